/*
 * Link subclass that LinkUtils uses for every link it makes or rewrites; it adds only constructors
 * that pass through to Link and a toString that prints the method, rel, uri, href, all four type
 * fields and title.
 */
package com.ralnoro.stress.rest.util;

import com.ralnoro.commons.rest.links.Link;

public class StressLink extends Link {

    public StressLink() {
        super();
    }

    public StressLink(String method, String rel, String uri) {
        super(method, rel, uri);
    }

    public StressLink(String method, String rel, String uri, String href) {
        super(method, rel, uri, href);
    }

    public StressLink(String method, String rel, String uri, String href, String title) {
        super(method, rel, uri, href, title);
    }

    public StressLink(String method, String rel) {
        super(method, rel);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ":" + "[method=" + getMethod() + ",rel=" + getRel() + ",uri=" + getUri() + ",href="
                + getHref() + ",type=" + getType() + ",responseType="
                + getResponseType() + ",itemType=" + getItemType()
                + ",responseItemType=" + getResponseItemType() + ",title="
                + getTitle() + "]";
    }

}
