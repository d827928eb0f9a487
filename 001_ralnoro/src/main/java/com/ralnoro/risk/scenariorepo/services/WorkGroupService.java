package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.template.ServiceTemplate;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.workgroups.core.util.CaseInsensitiveList;
import com.ralnoro.risk.workgroups.api.UserDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.common.service.ServiceTemplateWrapper;
import com.ralnoro.risk.workgroups.common.service.WorkGroupCachingRestHelper;
import com.ralnoro.risk.workgroups.common.service.WorkGroupRestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 
 * Service for working with SAS Risk Work Groups.
 * The REST based work group helper is kept in the user's session together with
 * its cache.
 */
public class WorkGroupService implements ApplicationContextAware
{
    // logger instance
    private Log log = LogFactory.getLog(this.getClass());
    
    /** the default work group name */
    protected String defaultWorkGroupName = null;
    
    /**
     * The application context is needed to build the REST service template wrapper on first use of
     * the helper.
     */
    public ApplicationContext getApplicationContext() { return _appCtxt; }
    @Autowired
    @Override
    public void setApplicationContext(ApplicationContext ctxt) { this._appCtxt = ctxt; }
    private ApplicationContext _appCtxt;

    public WorkGroupService()
    {
        super();
    }
    
    /**
     * Returns <code>true</code> if the calling user can see work groups.
     */
    public boolean canSeeWorkGroups() { return  getRestHelper().canSeeWorkGroups(); }
    
    /**
     * Return work group names associated with
     * the current user.
     * @return The list of work group names.
     */
    public List<String> getUserWorkGroupNames() throws Exception
    {
    	// A null or empty result from the query gives an empty list here, never null.
    	List<WorkGroupSummary> summaries =  getUserWorkGroups();
    	// Names go into a case-insensitive list, so lookups on the result ignore case.
    	CaseInsensitiveList list = new CaseInsensitiveList();
    	if(summaries != null && summaries.size() != 0)
        {
            for (WorkGroupSummary wgs : summaries)
                list.add(wgs.getName());
        }
        return list;
    }
    
    /**
     * Query the Work Groups visible to the current user.
     * 
     * @param request The request whose query string is used as the REST URL filter; may be <code>null</code>.
     * 
     * @return A list of SAS Risk Work Groups that match the requested query.
     */
    public List<WorkGroupSummary> queryUserWorkGroups(HttpServletRequest request)
    {
        try
        {
            // A null request sends an empty query string, so the query is unfiltered.
            return getRestHelper().getUserGroupSummaryList((request == null) ? "": request.getQueryString());
        } 
        catch (LocalizedException ew)
        {
            // log the error
            log.error(ew.getMessage(), ew);
            // Localized exceptions are rethrown unchanged so their message keys reach the caller.
            throw ew;
        }
        catch (Exception w)
        {
        	log.error(w.getMessage(), w);
            // Other failures are wrapped around their root cause, not the outer exception.
            throw new WorkGroupServiceException(ExceptionUtils.getRootCause(w));
        }
    }
    
    /**
     * Return work group ids and names associated with
     * the current user.
     * @return The list of work group ids and names.
     */
    public List <WorkGroupSummary> getUserWorkGroups() 
    {
        // The lock is the session object itself, so concurrent requests in the same session query
        // work groups one at a time.
        RiskSession session = RiskSessionHolder.getSession();
        List <WorkGroupSummary> workGroups = null;
        
        synchronized (session)
        {
            workGroups =  doGetUserWorkGroups();
        }
        return workGroups;
    }
    
    private List<WorkGroupSummary> doGetUserWorkGroups()
    {
        List<WorkGroupSummary> resourceList = this.queryUserWorkGroups(null);
        
        // A fresh list is always returned, so callers may change it without touching what the
        // helper returned.
        List<WorkGroupSummary> workGroups = new ArrayList<WorkGroupSummary>();
        if(resourceList != null)
            workGroups.addAll(resourceList);
        
        return workGroups;
    }
    
    /**
     * Returns the work group details for the logged in user.
     *
     * @return UserDetails object for the logged in user.
     * @throws WorkGroupUserNotFoundException The user cannot be found.
     */
    public UserDetails getUserDetails()
    {
    	// The user name is read before the call only for the warning and exception message.
    	String userNm = RiskSessionHolder.getSession().getUser().getName();
        UserDetails user = null;
        try
        {
            Exception et = null;
            try
            {
            	// Any failure of the call is kept as the cause and reported the same way as a
            	// missing user.
            	user = getRestHelper().getUserDetails("");
            } 
            catch (Exception e)
            {
                et = e;
            }
            // A null result and a failed call both end in WorkGroupUserNotFoundException.
            if (user == null)
            {
                log.warn("The work group assignment details were requested for user " + userNm + ". No details were found. "
                        + "This user may not have permissions to view workgroups or an error occurred with the retrieval.");
                throw new WorkGroupUserNotFoundException(new Object[]{userNm}, et);
            }
            return user;
                
        } 
        catch (LocalizedException le) 
        { throw le;}
        catch (Exception e) 
        { 
            // Runtime exceptions pass through unchanged; only checked exceptions are wrapped.
            if (e instanceof RuntimeException) 
                throw (RuntimeException)e;
            throw new WorkGroupServiceException(ExceptionUtils.getRootCause(e));
        }
    }	
        
    /**
     * This retrieves the "Public" work group information from the service.
     * 
     * @return The name of the public work group.
     */
    public String getPublicWorkGroupName()
    { 
        return getRestHelper().getPublicWorkGroupName(); 
    }
    
    /**
     * Keys are prefixed with the class name to keep them apart from other session attributes.
     */
    private static final String RWG_CACHE_KEY = WorkGroupService.class.getName()+"[RWGCache]"; 
    private static final String RWG_REST_HELPER_KEY = WorkGroupService.class.getName()+"[RWGHelper]";

    /**
     * Returns the work group REST helper of the current session, creating it on first use.
     */
    protected WorkGroupRestHelper getRestHelper()
    {
        RiskSession session = RiskSessionHolder.getSession();
        Object attribute = (WorkGroupRestHelper) session.getAttribute(RWG_REST_HELPER_KEY);
        // The helper is created once per session and then reused; its cache lives in a separate
        // session attribute.
        if(attribute == null)
        {
            ServiceTemplateWrapper wrapper = new RepoRWGServiceTemplateWrapper("riskWorkGroupTemplate", this.getApplicationContext());
            // The caching helper is handed this service's per-session map, so cached entries go
            // with the session.
            attribute = new WorkGroupCachingRestHelper(wrapper, true)
            {
                @Override
                protected Map getRWGCache()
                {
                    return WorkGroupService.this.getRWGCache();
                }}; 
            
            session.setAttribute(RWG_REST_HELPER_KEY, attribute);           
        }
        return (WorkGroupRestHelper)attribute;
    }
    
    protected class RepoRWGServiceTemplateWrapper extends ServiceTemplateWrapper
    {

        public RepoRWGServiceTemplateWrapper(String templateBeanName,
                ApplicationContext applicationContext)
        {
            super(templateBeanName, applicationContext);
        }

        @SuppressWarnings("unchecked")
        public Map getRWGCache()
        {
            return WorkGroupService.this.getRWGCache();
        }

        public List<Link> getRootLinks() throws Exception
        {
            ServiceTemplate template = (ServiceTemplate) getTemplate();
            return template.getRootLinks();
        }
    }
    
    /**
     * Creates the cache map on first use and stores it in the session so later calls see the same
     * map.
     */
    @SuppressWarnings("unchecked")
    protected Map getRWGCache()
    {
        // per-session cache map used by the work group REST helper
        RiskSession session = RiskSessionHolder.getSession();
        Map map = (Map)session.getAttribute(RWG_CACHE_KEY);
        if(map == null)
        {
            map = new HashMap();
            session.setAttribute(RWG_CACHE_KEY, map);
        }
        return map;
    }
}
