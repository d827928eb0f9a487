package com.ralnoro.commons.html.rest.wip.util;

import com.ralnoro.commons.rest.links.Links;

import javax.servlet.http.HttpServletRequest;

/**
 * A service's contribution to the entry points of its REST root: the links a client starts from.
 */
public interface RestEntryPointsProvider {

    /**
     * What the provider stands for: an application or a library.
     */
    enum Type {
        APPLICATION, LIB
    }

    /**
     * Adds this provider's entry point links.
     */
    void populateEntryPoints(Links links, HttpServletRequest request);

    Type getType();
}
