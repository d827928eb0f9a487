package com.ralnoro.risk.workgroups.services;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionSummary;
import com.ralnoro.risk.workgroups.api.UserDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.core.Criteria;
import com.ralnoro.risk.workgroups.core.SASRiskWorkGroups;
import com.ralnoro.risk.workgroups.rest.OldRiskWorkGroupLinks;
import com.ralnoro.risk.workgroups.rest.RiskWorkGroupLinks;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Session-bound entry point for work group lookups. Each call builds a new
 * SASRiskWorkGroupsConstrained for the current session's user, so membership filtering applies to
 * every lookup. The application context is kept so the workspace handler bean can be fetched by
 * name.
 */
public class RiskWorkGroupServiceImpl implements ApplicationContextAware {

    Log log = LogFactory.getLog(RiskWorkGroupServiceImpl.class);

    /**
     * Cache key attribute on the session.
     */
    public static final String USER_WORKGROUP_CACHE_KEY = "RWG_UserWorkGroupDetails";
    /**
     * A Cache key attribute on the session.
     */
    public static final String USER_WORKGROUP_PARAMS_CACHE_KEY = "RWG_UserWorkGroupDetails_URL";
    
    private List<Link> rootLinks;

    private ApplicationContext _appCtxt;

    /**
     * List hypermedia links for the service.
     * 
     * @return A listing of links to the user level service APIs.
     */
    public List<Link> getRootLinks() throws Exception {

        // Built on first use and reused afterwards; current links come before the old ones.
        if (rootLinks == null) {
            List<Link> links = new ArrayList<Link>();
            links.addAll(RiskWorkGroupLinks.getRootLinks());
            links.addAll(OldRiskWorkGroupLinks.getRootLinks());
            rootLinks = links;
        }
        return rootLinks;
    }

    /**
     * The name of the work group should one not be specified and one is needed.
     * 
     * @return The group name
     */
    public String getDefaultWorkGroupName() throws Exception {
        // false means no workspace connection is opened for this lookup.
        SASRiskWorkGroups workGroupRetrieve = createSASRiskWorkGroups(false);
        return workGroupRetrieve.getDefaultGroupName();
    }

    /**
     * Retrieve a listing of the risk work groups.
     * 
     * @param searchCriteria supports specifying a custom label and list of work group names.
     * @return A List of WorkGroupDetails object or an empty list.
     */
    public List<WorkGroupDetails> getWorkGroups(Criteria searchCriteria) throws Exception {
        // whoAreYou reads the session user, so even these log lines need a bound session with a
        // user.
        log.trace(whoAreYou() + " Entry getWorkGroups");
        try {
            SASRiskWorkGroups workGroupRetrieve = createSASRiskWorkGroups(false);
            List<WorkGroupDetails> groups = workGroupRetrieve.getWorkGroups(searchCriteria);
            return groups;
        } catch (Exception e) {
            // Logged and rethrown unchanged so callers still see the original exception.
            log.error(whoAreYou() + " An error occured in retrieving the work group listing. " + e.getMessage());
            throw e;
        } finally {
            log.trace(whoAreYou() + " Completed getWorkGroups");
        }
    }

    /**
     * Retrieve a listing of the risk work groups, each work group contains the work group name and
     * group label only.
     * 
     * @param searchCriteria supports specifying a custom label and list of work group names.
     * @return A listing of the risk work groups, each work group contains the work group name and
     *         group label only, or an empty list.
     * @throws Exception
     */
    public List<WorkGroupSummary> getWorkGroupSummaries(Criteria searchCriteria) throws Exception {
        log.trace(whoAreYou() + " Entry getWorkGroups");
        try {
            SASRiskWorkGroups workGroupRetrieve = createSASRiskWorkGroups(false);
            List<WorkGroupSummary> groups = workGroupRetrieve.getWorkGroupSummaries(searchCriteria);
            return groups;
        } catch (Exception e) {
            log.error(whoAreYou() + " An error occured in retrieving the work group summaries. " + e.getMessage(), e);
            throw e;
        } finally {
            log.trace(whoAreYou() + " Completed getWorkGroupSummaries ");
        }
    }
    
    /**
     * Clear the cached information about the user.
     * 
     * @param reload  Currently unused.
     */
    public void clearCurrentUserCache(boolean reload) {
        // Pull session details 
        RiskSession session = RiskSessionHolder.getSession();

        String userName = (session != null && session.getUser() != null) ? session.getUser().getName() : "";

        // The criteria key is cleared only together with the details key, and only when details
        // are present.
        if (session.getAttribute(USER_WORKGROUP_CACHE_KEY) != null) {
            log.debug(whoAreYou() + "   Clearing User Details " + userName + " cache.");
            session.setAttribute(USER_WORKGROUP_CACHE_KEY, null);
            session.setAttribute(USER_WORKGROUP_PARAMS_CACHE_KEY, null);

        }     

        
    }
    
    /**
     * Retrieve details of the current user
     *  
     * @param reloadCache Clear cache information about user before continuing.
     * @param noCache  Clear cache information about user before continuing and do not cache the result.
     * @param searchCriteria A searchCriteria that affects the details returned and the hence the contents of the details.
     * @return The details of the current user.
     * @throws Exception
     */
    public UserDetails getCurrentUser(boolean reloadCache, boolean noCache, Criteria searchCriteria) throws Exception {
        // searchCriteria must not be null; toDebugString is called before any other work.
        log.trace(whoAreYou() + " Begin getCurrentUser request. " + searchCriteria.toDebugString());
        try {

            return getCurrentUserA(reloadCache, noCache, searchCriteria);

        } catch (Exception e) {
            log.error(whoAreYou() + " Failed getCurrentUser request. " + e.getMessage());
            throw e;
        } finally {
            log.trace(whoAreYou() + " Completed getCurrentUser request. ");
        }
    }
    
    /**
     * A cached result is returned only when the session holds details and the stored criteria
     * equal the requested ones. Otherwise the core is asked again through a dedicated workspace
     * connection.
     */
    protected UserDetails getCurrentUserA(boolean reloadCache, boolean noCache, Criteria searchCriteria) throws Exception {

        // The search criteria parameter is used to track changes between the cached contents and requested contents.
        
        // Pull session details 
        RiskSession session = RiskSessionHolder.getSession();

        String userName = (session != null && session.getUser() != null) ? session.getUser().getName() : "";


        UserDetails userDetails = null;
        // Is the user details cached?
        if (noCache || reloadCache) {
            clearCurrentUserCache(true);
            
        } else {

            userDetails = (UserDetails) session.getAttribute(USER_WORKGROUP_CACHE_KEY);
            
            Criteria cacheURLParms = (Criteria) session.getAttribute(USER_WORKGROUP_PARAMS_CACHE_KEY);
            // With no stored criteria a default Criteria stands in, but a hit still needs cached
            // details.
            if (cacheURLParms == null ) {
                cacheURLParms = new Criteria();
            }
            
            log.debug(whoAreYou() + " Cached user details?  " + (userDetails != null));
            // Is the item in the cache the same as what is being requested?
            // If the user details and the parms are cached AND the parms do not have changes, we can return the details.
            // If not, we ask the core to get the details but indicate if we can/can't cache them.
            if (cacheURLParms.equals(searchCriteria) && userDetails != null) {
                log.debug(whoAreYou() + "   User Details " + userName + " found in cache.  Returning.");
                
                return userDetails;
            }   
            
        }

        log.debug(whoAreYou() + "   User Details " + userName + " not found in cache.");
        // Cached or not we need the workspace server connection.
        WorkspaceServiceInterface  wsi = null;
        // Unlike the other lookups, this path opens its own workspace connection and releases it
        // in the finally block.
        try {

            // The handler returns null when the user has no workspace OS access; the tool is then
            // built without a workspace.
            wsi = createWorkspace();
            SASRiskWorkGroups workGroupRetrieve = createSASRiskWorkGroups(wsi);
            log.trace(whoAreYou() + "(" + Objects.whoAreYou(wsi) + ") User Details invoking core getCurrentUser ");
            
            // Not in the cache or we asked for it not to be cached.
            // We should reload the cached items.
            userDetails = workGroupRetrieve.getCurrentUser(searchCriteria);

            List<UserDetails> users = new ArrayList<UserDetails>();
            users.add(userDetails);
            
            // Should the user information be cached?
            if (!noCache) {
                log.debug(whoAreYou() + "   User Details " + userName + " stored in cache.");
                // Update the details that we are saving. 
                session.setAttribute(USER_WORKGROUP_CACHE_KEY, userDetails);
                // Details and criteria are stored together so the next request compares against
                // the criteria that produced them.
                session.setAttribute(USER_WORKGROUP_PARAMS_CACHE_KEY, searchCriteria);
            } else {
                log.debug(whoAreYou() + "   User Details " + userName + " will not be cached.");
            }


            return userDetails;
        } finally {
            // A destroy failure is only logged, so it cannot replace the returned result or an
            // exception already in flight.
            if (wsi != null) {
                try {
                    log.trace(whoAreYou() + "(" + Objects.whoAreYou(wsi) + ") requesting workspace server connection destroy.");
                    wsi.destroy();
                } catch (Exception e) {
                    log.warn(whoAreYou() + "  failed to destroy workspace server connection. " + e.getMessage(), e);
                }
            }
        }


    }
    

    /**
     * List the work groups that the current user belongs to.
     * 
     * @return A listing of the work groups for the current user, or empty list.
     * 
     * @throws Exception
     */
    public List<WorkGroupSummary> getCurrentUsersGroups(Criteria searchCriteria)
            throws Exception {
        log.trace(whoAreYou() + " Begin getCurrentUsersGroups request. ");

        try {
            SASRiskWorkGroups workGroupRetrieve = createSASRiskWorkGroups(false);

            List<WorkGroupSummary> groups = workGroupRetrieve.getCurrentUsersGroups(searchCriteria);
            return groups;

        } catch (Exception e) {
            log.error(whoAreYou() + " Failed getCurrentUsersGroups request. " + e.getMessage());
            throw e;
        } finally {
            log.trace(whoAreYou() + " Completed getCurrentUsersGroups request. ");
        }
    }

    public List<SolutionSummary> getSolutionSummaries(Criteria searchCriteria) throws Exception {
        SASRiskWorkGroups workGroupRetrieve = createSASRiskWorkGroups(false);
        List<SolutionSummary> solutions = workGroupRetrieve.getSolutionSummaries(searchCriteria);
        return solutions;
    }

    public List<SolutionDetails> getSolutionDetails(Criteria searchCriteria) throws Exception {
        SASRiskWorkGroups workGroupRetrieve = createSASRiskWorkGroups(false);
        List<SolutionDetails> solutions = workGroupRetrieve.getSolutionDetails(searchCriteria);
        return solutions;
    }

    
    /**
     * The handler's getWorkspace opens a new connection on every call; nothing is reused.
     */
    public WorkspaceServiceInterface getWorkspace() throws Exception {
        SASWorkspaceHandler workspaceHandler =
                (SASWorkspaceHandler) getApplicationContext().getBean("riskWorkGroupWorkspaceHdlr");
        return workspaceHandler.getWorkspace();
    }

    private WorkspaceServiceInterface createWorkspace() throws Exception {
        SASWorkspaceHandler workspaceHandler =
                (SASWorkspaceHandler) getApplicationContext().getBean("riskWorkGroupWorkspaceHdlr");
        return workspaceHandler.createSASWorkspace();
    }
    /**
     * true attaches a newly opened workspace connection; false builds the tool without one.
     */
    protected SASRiskWorkGroups createSASRiskWorkGroups(boolean workspace) throws Exception {
        return createSASRiskWorkGroups (!workspace ? null : getWorkspace());
    }
    /**
     * A null connection selects the user-only constructor.
     */
    protected SASRiskWorkGroups createSASRiskWorkGroups(WorkspaceServiceInterface wsi) throws Exception {
        UserContextInterface user = FoundationHelper.getUserContext(RiskSessionHolder.getSession());
        log.debug("Creating SAS Risk Work Groups tool instance. Mapping = " + whoAreYou() +  "(" + Objects.whoAreYou(wsi) + ")" );
        if (wsi != null) {
            return new SASRiskWorkGroupsConstrained(user, wsi);
        } else {
            return new SASRiskWorkGroupsConstrained(user);
        }

    }

    /**
     * Renders entries as query-style pairs, each prefixed by "&"; for example {a=1, b=null} gives
     * "&a=1&b=null", in the map's iteration order. A null or empty map gives an empty string.
     */
    protected String optionsToString(Map<String, Object> options) {
        if ((options == null) || options.size() == 0) {
            return "";
        }

        // Initial capacity of 40 characters per entry; the builder grows if that is exceeded.
        StringBuilder sb = new StringBuilder(options.size() * 40);

        Iterator<Map.Entry<String, Object>> iter = options.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();

            sb.append("&").append(String.valueOf(entry.getKey())).append("=").append(String.valueOf((entry.getValue())));
        }

        return sb.toString();
    }

    public ApplicationContext getApplicationContext() {
        return _appCtxt;
    }

    @Autowired
    public void setApplicationContext(ApplicationContext ctxt) {
        _appCtxt = ctxt;
    }

    /**
     * Log prefix made of the user name, the session identity and the user context identity. It
     * needs a bound session with a user.
     */
    protected String whoAreYou() {
        RiskSession session = RiskSessionHolder.getSession();
        String identity = "(" + session.getUser().getName() + ")(" + Objects.whoAreYou(session) + ")";
        UserContextInterface uci = FoundationHelper.getUserContext(session);
        identity = identity + "(" + Objects.whoAreYou(uci) + ")";
        return identity;
    }




    // The same searches by name lists, as the controllers of package rest call them.

    public List<WorkGroupDetails> getWorkGroups(List<String> workGroupNames) throws Exception {
        // Only work group names narrow this search; the user and solution lists are passed as
        // null.
        return getWorkGroups(workGroupNames, null, null);
    }

    public List<WorkGroupDetails> getWorkGroups(List<String> workGroupNames, List<String> userNames,
            List<String> solutionNames) throws Exception {
        return getWorkGroups(new Criteria(workGroupNames, userNames, solutionNames));
    }

    public List<WorkGroupSummary> getWorkGroupSummaries(List<String> workGroupNames, List<String> userNames,
            List<String> solutionNames) throws Exception {
        return getWorkGroupSummaries(new Criteria(workGroupNames, userNames, solutionNames));
    }

    /** The public (default) work group, or null. */
    public WorkGroupDetails getDefaultWorkDetails() throws Exception {
        // Looked up by name; a null or empty result gives null, otherwise the first match.
        List<WorkGroupDetails> groups = getWorkGroups(Collections.singletonList(getDefaultWorkGroupName()));
        return groups == null || groups.isEmpty() ? null : groups.get(0);
    }

    /** The summary of the public (default) work group, or null. */
    public WorkGroupSummary getDefaultWorkSummary() throws Exception {
        List<WorkGroupSummary> groups = getWorkGroupSummaries(Collections.singletonList(getDefaultWorkGroupName()), null, null);
        return groups == null || groups.isEmpty() ? null : groups.get(0);
    }

    public UserDetails getCurrentUser(boolean reloadCache, boolean noCache) throws Exception {
        // A new Criteria is the same default that a missing cached criteria is compared against.
        return getCurrentUser(reloadCache, noCache, new Criteria());
    }

    public List<WorkGroupSummary> getCurrentUsersGroups() throws Exception {
        return getCurrentUsersGroups(new Criteria());
    }

    public List<SolutionSummary> getSolutionSummaries() throws Exception {
        return getSolutionSummaries(new Criteria());
    }

    public List<SolutionDetails> getSolutionDetails(List<String> solutionNames) throws Exception {
        return getSolutionDetails(null, null, solutionNames);
    }

    public List<SolutionDetails> getSolutionDetails(List<String> workGroupNames, List<String> userNames,
            List<String> solutionNames) throws Exception {
        return getSolutionDetails(new Criteria(workGroupNames, userNames, solutionNames));
    }
}
