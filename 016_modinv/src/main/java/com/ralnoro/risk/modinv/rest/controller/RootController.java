/*
 * Keeps a static list of root entry-point links and hands it to the REST entry-point listing.
 * Controllers call addLink from their static initializers; the model group controller registers
 * GET and POST on /modelGroups this way. populateEntryPoints then copies every registered link
 * into the supplied Links, in the order they were added.
 */
package com.ralnoro.risk.modinv.rest.controller;

import com.ralnoro.commons.html.rest.util.RestEntryPointsProvider;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Component("SASRiskModelExecutionLibrary")
class RootController implements RestEntryPointsProvider {

    /**
     * This list is shared by all instances and is only ever appended to by addLink.
     */
    private static final List<Link> ROOT_LINKS = new ArrayList<>();

    @Override
    public void populateEntryPoints(Links links, HttpServletRequest request) {
        for (Link link : ROOT_LINKS) {
            links.add(link);
        }
    }

    @Override
    public Type getType() {
        return Type.APPLICATION;
    }

    public static void addLink(HttpMethod httpMethod, String rel, String uri, String type) {
        // The type argument is kept as the root link's media type.
        Link link = new Link(httpMethod.name(), rel, uri, null);
        link.setType(type);
        ROOT_LINKS.add(link);
    }
}
