package com.ralnoro.commons.html.rest.util;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The root of a REST service: the entry point links of every {@link RestEntryPointsProvider} of its
 * context, as {"links":[...]}. A link's uri is relative to the service; its href is the full
 * address of the uri at the address the request came to.
 */
@Controller
public class RestEntryPointsController {

    /**
     * When no provider beans exist, the injection is skipped and this empty list stays, so the
     * root returns no links.
     */
    @Autowired(required = false)
    private List<RestEntryPointsProvider> providers = new ArrayList<RestEntryPointsProvider>();

    @RequestMapping(value = "/", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public Links getEntryPoints(HttpServletRequest request) {
        Links links = new Links();
        for (RestEntryPointsProvider provider : providers) {
            provider.populateEntryPoints(links, request);
        }
        String url = request.getRequestURL().toString();
        String root = url.substring(0, url.length() - request.getRequestURI().length())
            + request.getContextPath() + request.getServletPath();
        for (Link link : links.getLinks()) {
            // Links whose uri is null or does not start with "/" keep the href they already had.
            if (link.getUri() != null && link.getUri().startsWith("/")) {
                link.setHref(root + link.getUri());
            }
        }
        return links;
    }
}
