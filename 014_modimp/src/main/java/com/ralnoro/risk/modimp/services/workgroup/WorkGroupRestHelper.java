/*
 * Calls the work group REST service found through the service registry. It returns the current
 * user's work groups and the groups registered for this solution. Each call first resolves the
 * service root URL, then the root's link document, and then the href for a named relation, and it
 * caches all three lazily in instance fields. Responses are read as strings and parsed with
 * Jackson, so that a body that cannot be parsed can still be logged. Any failure is logged and
 * rethrown as RiskExternalServiceException with a localized message.
 */
package com.ralnoro.risk.modimp.services.workgroup;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.error.RiskExternalServiceException;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.TransformerUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestOperations;

public class WorkGroupRestHelper {
    private static final Logger logger = Logger.getLogger(WorkGroupRestHelper.class);

    public static final String WORK_GROUP_CURRENT_USER_GROUPS_REL = "workGroupCurrentUserGroups";

    public static final String WORK_GROUP_SOLUTION_REL = "workGroupSolution";

    /**
     * Passed as a URI template variable on the solution request, so it fills a placeholder in that
     * link's href if the href has one.
     */
    public static final String MODIMPSVRC_NAME = "modimpsvrc";

    public final ObjectMapper objectMapper = new ObjectMapper();

    private final ServiceRegistryInterface registry;

    private final RestOperations restTemplate;

    /**
     * When this is true, the lookup has already run, even if it found no service and left the root
     * URL null.
     */
    public boolean riskWorkGroupsUrlInitialized;

    public String riskWorkGroupRootUrl;

    /**
     * Root links document, fetched on the first link lookup and reused for every relation
     * afterwards.
     */
    private Links rwgRestLinks;

    public WorkGroupRestHelper(ServiceRegistryInterface registry, RestOperations restTemplate) {
        this.registry = registry;
        this.restTemplate = restTemplate;
    }

    /**
     * Asks the registry only once, for a REST service under a fixed name. If no service is
     * registered, the null URL is cached and the registry is not asked again.
     */
    public String getRiskWorkGroupsRootUrl() {
        if (!riskWorkGroupsUrlInitialized) {
            ServiceParameters parameters = new ServiceParameters("SASRiskWorkGroup", ServiceType.REST);
            RegisteredService service = registry.getService(parameters);
            if (service != null) {
                riskWorkGroupRootUrl = service.getUrl();
                logger.info("Risk work group root URL: " + riskWorkGroupRootUrl);
            }
            riskWorkGroupsUrlInitialized = true;
        }
        return riskWorkGroupRootUrl;
    }

    /**
     * The rootUrl argument matters only on the first call. Later calls resolve the relation
     * against the links that were already cached.
     */
    private String findLinkUrl(String rootUrl, String rel) throws Exception {
        if (rwgRestLinks == null) {
            rwgRestLinks = getForEntity(getRestTemplate(), objectMapper, rootUrl, Links.class);
        }
        List<Link> rootLinks = rwgRestLinks.getLinks();
        Link link = RestUtils.findLink(rootLinks, rel, true);
        logger.debug(String.format("Found link for %s, href: %s", rel, link.getHref()));
        return link.getHref();
    }

    private RestOperations getRestTemplate() {
        return this.restTemplate;
    }

    /**
     * The inner catch logs the raw response, which is null if the request itself failed. The outer
     * catch logs the cause and replaces it with the localized external service error.
     */
    public List<WorkGroupSummary> getUserWorkGroupSummaries() {

        try {
            String rwgRootUrl = getRiskWorkGroupsRootUrl();
            String userGroupsUrl = findLinkUrl(rwgRootUrl, WorkGroupRestHelper.WORK_GROUP_CURRENT_USER_GROUPS_REL);

            RestOperations restTemplate = getRestTemplate();

            ResponseEntity<String> resp = null;
            try {
                resp = restTemplate.getForEntity(userGroupsUrl, String.class);
                // A TypeReference is needed because a plain Class cannot carry the generic item
                // type of ResourceCollection.
                ResourceCollection<WorkGroupSummary> riskWorkGroupCollection = objectMapper.readValue(resp.getBody(),
                        new TypeReference<ResourceCollection<WorkGroupSummary>>() { });
                return riskWorkGroupCollection.getItems();
            } catch (Exception e) {
                logger.error("REST API response:\n" + resp + "\n----------");
                throw e;
            }
        } catch (Exception e) {
            logger.error("Failed to fetch Risk work groups", e);
            throw new RiskExternalServiceException(Messages.getString("WorkGroupRestHelper.Error.FailedToFetchRiskWorkGroups.txt"));
        }
    }

    /**
     * Returns the groups as the service reports them, which may be null, after asking for every
     * group of the solution rather than a subset.
     */
    public List<SolutionDetailsGroup> getSolutionWorkGroups() {
        try {
            String rwgRootUrl = getRiskWorkGroupsRootUrl();
            String groupsUrl = findLinkUrl(rwgRootUrl, WorkGroupRestHelper.WORK_GROUP_SOLUTION_REL);
            // request all work groups of the solution
            groupsUrl = RestUtils.getUrlWithParams(groupsUrl, "allWorkGroups=true");

            RestOperations restTemplate = getRestTemplate();
            SolutionDetails solutionDetails = getForEntity(restTemplate, objectMapper, groupsUrl, SolutionDetails.class, MODIMPSVRC_NAME);
            List<SolutionDetailsGroup> groups = solutionDetails.getGroups();

            // Reflectively calls getName on each group only to build the debug log line.
            Collection<String> groupNames = groups != null ? CollectionUtils.collect(groups, TransformerUtils.invokerTransformer("getName")) : null;
            logger.debug(String.format("Fetched MIP work groups: %s", groupNames));
            return groups;
        } catch (Exception e) {
            logger.error("Failed to fetch MIP risk work groups", e);
            throw new RiskExternalServiceException(Messages.getString("WorkGroupRestHelper.Error.FailedToFetchRiskWorkGroups.txt"));
        }
    }

    /**
     * Shared fetch-and-parse helper. Params are passed to RestOperations as URI template
     * variables. Reading the body as a string first means a mapping failure still has the response
     * available to log before the exception is rethrown unchanged.
     */
    private static <T> T getForEntity(RestOperations restTemplate, ObjectMapper objectMapper, String url, Class<T> clazz,
                                      Object... params) throws Exception {
        ResponseEntity<String> resp = null;
        try {
            resp = restTemplate.getForEntity(url, String.class, params);
            return objectMapper.readValue(resp.getBody(), clazz);
        } catch (Exception e) {
            logger.error("REST API response:\n" + resp + "\n----------");
            throw e;
        }
    }

}
