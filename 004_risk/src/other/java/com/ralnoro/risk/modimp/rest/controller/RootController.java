package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.html.rest.util.RestEntryPointsProvider;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * The <code>RootController</code> populates the root entry point links exposed
 * by the model implementation.
 */
@Component("SASModelImplementationPlatform")
class RootController implements RestEntryPointsProvider {

    /**
     * Shared by every caller of addLink and read on each populateEntryPoints call; not
     * synchronized, so links are expected to be added during class initialization (static blocks)
     * before requests arrive.
     */
    private static final List<Link> ROOT_LINKS = new ArrayList<Link>();

    /**
     * This method populates the model implementation root entry points.
     * 
     * @see com.ralnoro.commons.html.rest.util.RestEntryPointsProvider#populateEntryPoints(com.ralnoro.commons.rest.links.Links,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void populateEntryPoints(Links links, HttpServletRequest request) {
        // Appends every registered link in registration order; nothing is removed or
        // de-duplicated, so a link added twice appears twice.
        for (Link link : ROOT_LINKS) {
            links.add(link);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.commons.html.rest.util.RestEntryPointsProvider#getType()
     */
    @Override
    public RestEntryPointsProvider.Type getType() {
        return RestEntryPointsProvider.Type.APPLICATION;
    }

    /**
     * Adds root links to the root entry point.
     * 
     * @param httpMethod
     *            the HTTP method to use when invoking the entry point.
     * @param rel
     *            the link relation this entry point bears to the current
     *            representation.
     * @param uri
     *            the URI of the entry point
     * @param type
     *            the media type the entry point consumes.
     */
    public static void addLink(HttpMethod httpMethod, String rel, String uri, String type) {
        Link link = new Link(httpMethod.name(), rel, uri, null);
        link.setType(type);
        ROOT_LINKS.add(link);
    }

}
