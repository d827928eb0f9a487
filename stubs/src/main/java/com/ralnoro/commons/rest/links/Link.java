// Stand-in for the platform's REST link type: method, rel, uri, href, title and media types.
package com.ralnoro.commons.rest.links;

public class Link {

  private String method;
  private String rel;
  private String uri;
  private String href;
  private String title;
  private String type;
  private String itemType;
  private String responseType;
  private String responseItemType;

  public Link() {
  }

  public Link(String method, String rel) {
    this.method = method;
    this.rel = rel;
  }

  public Link(String method, String rel, String uri) {
    this(method, rel);
    this.uri = uri;
  }

  public Link(String method, String rel, String uri, String href) {
    this(method, rel, uri);
    this.href = href;
  }

  public Link(String method, String rel, String uri, String href, String title) {
    this(method, rel, uri, href);
    this.title = title;
  }

  public String getMethod() { return method; }
  public void setMethod(String method) { this.method = method; }
  public String getRel() { return rel; }
  public void setRel(String rel) { this.rel = rel; }
  public String getUri() { return uri; }
  public void setUri(String uri) { this.uri = uri; }
  public String getHref() { return href; }
  public void setHref(String href) { this.href = href; }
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
    return "Link[method=" + method + ", rel=" + rel + ", uri=" + uri + ", href=" + href + ", type=" + type + "]";
  }
}
