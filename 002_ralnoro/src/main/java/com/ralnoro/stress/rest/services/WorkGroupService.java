/*
 * Looks up a work group's solution location by name, case-insensitively. It fetches all solution
 * detail groups over REST from the risk work group service and caches a name-to-group map in the
 * current RiskSession. A session fetches only once: later calls in that session reuse the cached
 * map. Any failure in the REST call or JSON parsing is logged and rethrown as a StressException.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.rest.LinkUtils;
import com.ralnoro.risk.common.rest.ServiceTemplate;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.BeanGetter;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * An implementation of {@link IWorkGroupService}
 */
public class WorkGroupService implements IWorkGroupService {

    /**
     * The session attribute name starts from Class.toString(), so it reads "class
     * com.ralnoro.stress.rest.services.WorkGroupService.rfwWorkGroupNameToDetails".
     */
    private static final String SESSIONCACHED_RFW_WORKGROUP_NAME_TO_DETAILS = WorkGroupService.class + ".rfwWorkGroupNameToDetails";

    public static final MediaType COLLECTION_JSON_UTF8 = new MediaType("application", "vnd.sas.collection+json", Charset.forName("utf-8"));

    private Log logger = LogFactory.getLog(getClass());

    /**
     * One shared mapper is used, and its unknown-property setting is reapplied on every fetch.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
            
    /** Reference to this instance */
    public static WorkGroupService workGroupService; 
    
    public boolean riskWorkGroupsUrlInitialized;
    public String riskWorkGroupRootUrl;
    
    /**
     * Constructor
     */
    public WorkGroupService() {
    	// The static handle holds the most recently constructed instance.
    	workGroupService = this;
    }
    
    private ServiceTemplate getServiceTemplateForRWG() {
    	// The template is fetched by bean name on every call rather than held in a field.
    	ServiceTemplate template = (ServiceTemplate)BeanGetter.getBean("riskWorkGroupTemplate");
        
        return template;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getWorkGroupDataDir(String wgName) {
        CaseInsensitiveMap wgNameToWgDetails = getWgNameToWgDetails();
        // The map ignores case, so "Finance" and "FINANCE" find the same group; an unknown name
        // returns null.
        SolutionDetailsGroup dets = (SolutionDetailsGroup)wgNameToWgDetails.get(wgName);
        if (dets != null) {
            return dets.getSolutionLocation();
        }

        return null;
    }

    /**
     * Gets the work group details by name, cached in the session
     * @return work group details keyed by work group name
     */
    private CaseInsensitiveMap getWgNameToWgDetails() {

        RiskSession session = RiskSessionHolder.getSession();

        CaseInsensitiveMap wgNameToDets;

        // Locking on the session object makes concurrent requests in one session build and store
        // the map only once.
        synchronized (session) {
            Object obj = session.getAttribute(SESSIONCACHED_RFW_WORKGROUP_NAME_TO_DETAILS);
            // Anything other than a cached map, including an absent attribute, triggers a fetch. A
            // stored map is not refreshed for the rest of the session.
            if (obj instanceof CaseInsensitiveMap) {
                wgNameToDets = (CaseInsensitiveMap)obj;
            }

            else {
                List<SolutionDetailsGroup> dets = doListRFWWorkGroupDetails();
                wgNameToDets = new CaseInsensitiveMap();

                for (SolutionDetailsGroup det : dets) {
                    // If two groups share a name, ignoring case, the later one replaces the
                    // earlier.
                    wgNameToDets.put(det.getName(), det);
                }

                session.setAttribute(SESSIONCACHED_RFW_WORKGROUP_NAME_TO_DETAILS, wgNameToDets);
            }
        }

        return wgNameToDets;
    }

    /**
     * Rest call against RFW to get the work group details
     *
     * @return work group details
     */
    private List<SolutionDetailsGroup> doListRFWWorkGroupDetails() {

        try {

            ServiceTemplate template = getServiceTemplateForRWG();
            // The endpoint is found among the root links by relation name and media type, not from
            // a fixed URL.
            Link link = LinkUtils.findLink(template.getRootLinks(),
                    "workGroupSolution", "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8");
            
            String url = link.getHref();
            
            HttpHeaders rHeaders = template.makeLocaleHeaders();
            // The Accept header is taken from the media type advertised on the link.
            rHeaders.setAccept(MediaType.parseMediaTypes(link.getType()));
            HttpEntity<String> entity = new HttpEntity<String>("parameters", rHeaders);
            ResponseEntity<String> resp = template.exchange(url, HttpMethod.GET, entity, String.class, "stresssvrc");
            
            // Unknown JSON properties are ignored, so extra fields in the response do not break
            // parsing.
            objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            SolutionDetails solutionDetails = objectMapper.readValue(resp.getBody(), new TypeReference<SolutionDetails>(){});
            
            return solutionDetails.getGroups();
        }

        catch (Exception e) {
            // Every exception is logged with its stack trace, then wrapped with a message key and
            // its message as the format argument.
            logger.error(e.getMessage(), e);

            throw new StressException("services.workgroups.for.rfw.retrieval.failed.fmt.txt",
                    new Object[]{e.getMessage()}, e);
        }
    }
}
