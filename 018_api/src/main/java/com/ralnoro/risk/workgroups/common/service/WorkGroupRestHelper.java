package com.ralnoro.risk.workgroups.common.service;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.workgroups.api.UserDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Asks the work groups service, through the links at its root, about the current user: the
 * user's work groups, the user's details and the public work group.
 */
public class WorkGroupRestHelper {

    /** Root link relations of the work groups service. */
    public static final String CURRENT_USER_GROUPS_REL = "workGroupCurrentUserGroups";
    /**
     * Compared case-sensitively and exactly against the rel of each root link.
     */
    public static final String CURRENT_USER_REL = "workGroupCurrentUser";
    public static final String PUBLIC_GROUP_SUMMARY_REL = "workGroupSummaryPublic";

    private static final Log log = LogFactory.getLog(WorkGroupRestHelper.class);

    private final ServiceTemplateWrapper wrapper;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public WorkGroupRestHelper(ServiceTemplateWrapper wrapper) {
        this.wrapper = wrapper;
        // Fields the service adds later do not fail deserialization.
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Returns <code>true</code> when the work groups service answers the calling user (its root
     * links can be read).
     */
    public boolean canSeeWorkGroups() {
        // Null links or any exception count as unreachable; the cause is logged only at debug
        // level.
        try {
            return wrapper.getRootLinks() != null;
        } catch (Exception e) {
            log.debug("The work groups service cannot be reached: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * The summaries of the current user's work groups.
     *
     * @param query query string passed on to the service (for example a filter); may be empty.
     */
    public List<WorkGroupSummary> getUserGroupSummaryList(String query) throws Exception {
        // TypeReference keeps the generic type, so items arrive as WorkGroupSummary, not as maps.
        ResourceCollection<WorkGroupSummary> groups =
            objectMapper.readValue(get(CURRENT_USER_GROUPS_REL, query), new TypeReference<ResourceCollection<WorkGroupSummary>>() { });
        return groups.getItems();
    }

    /**
     * The details of the current user: the user's work groups and their solutions.
     *
     * @param query query string passed on to the service; may be empty.
     */
    public UserDetails getUserDetails(String query) throws Exception {
        return objectMapper.readValue(get(CURRENT_USER_REL, query), UserDetails.class);
    }

    /**
     * The name of the public work group (the group of all users).
     */
    public String getPublicWorkGroupName() {
        try {
            // A null query means nothing is appended to the link.
            return objectMapper.readValue(get(PUBLIC_GROUP_SUMMARY_REL, null), WorkGroupSummary.class).getName();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("The public work group cannot be read: " + e.getMessage(), e);
        }
    }

    /**
     * GETs the resource of the root link with that relation, the query appended; the body is
     * returned as text.
     */
    protected String get(String rel, String query) throws Exception {
        // Root links are asked for on every request; the caching subclass stores only bodies.
        Link link = findLink(wrapper.getRootLinks(), rel);
        String url = link.getHref();
        // A null or empty query adds nothing. The query is joined with "&" when the href already
        // holds one: ".../groups?start=0" plus "limit=10" gives ".../groups?start=0&limit=10".
        if (query != null && query.length() > 0) {
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpHeaders headers = new HttpHeaders();
        // The link's type may list several media types; without one, the template's default Accept
        // header applies.
        if (link.getType() != null) {
            headers.setAccept(MediaType.parseMediaTypes(link.getType()));
        }
        // The body is returned as raw text; callers deserialize it.
        return wrapper.getTemplate().exchange(url, HttpMethod.GET, new HttpEntity<String>(headers), String.class).getBody();
    }

    private static Link findLink(List<Link> links, String rel) {
        for (Link link : links) {
            // The first link with an exactly equal rel wins; if none matches, the call fails with
            // IllegalStateException.
            if (rel.equals(link.getRel())) {
                return link;
            }
        }
        throw new IllegalStateException("The work groups service has no link " + rel);
    }
}
