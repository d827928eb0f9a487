// Stand-in for the platform's REST link (a data type): method, relation, target and media types of a resource link.
package com.ralnoro.commons.rest.links;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Link {
    private String method;
    private String rel;
    private String href;
    private String uri;
    private String title;
    private String type;
    private String itemType;
    private String responseType;
    private String responseItemType;

    public Link() {
    }

    public Link(String method, String rel) {
        this(method, rel, null);
    }

    /** The href is the uri until a full address is set. */
    public Link(String method, String rel, String uri) {
        this(method, rel, uri, uri);
    }

    public Link(String method, String rel, String uri, String href) {
        this(method, rel, uri, href, null);
    }

    public Link(String method, String rel, String uri, String href, String title) {
        this.method = method;
        this.rel = rel;
        this.uri = uri;
        this.href = href;
        this.title = title;
    }

    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getRel() { return rel; }
    public void setRel(String rel) { this.rel = rel; }
    public String getHref() { return href; }
    public void setHref(String href) { this.href = href; }
    public String getUri() { return uri; }
    public void setUri(String uri) { this.uri = uri; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getItemType() { return itemType; }
    public void setItemType(String itemType) { this.itemType = itemType; }
    public String getResponseType() { return responseType; }
    public void setResponseType(String responseType) { this.responseType = responseType; }
    public String getResponseItemType() { return responseItemType; }
    public void setResponseItemType(String responseItemType) { this.responseItemType = responseItemType; }

    @Override
    public String toString() {
        return method + " " + rel + " " + (href != null ? href : uri);
    }
}
