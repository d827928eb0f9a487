// Stand-in for the platform's REST collection (a data type): a page of items with its position, count and links.
package com.ralnoro.commons.rest.util;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ResourceCollection<T> {
    private String name;
    private String accept;
    private long start;
    private Integer limit;
    private long count;
    private List<T> items = new ArrayList<T>();
    private List<Link> links = new ArrayList<Link>();

    public ResourceCollection() {
    }

    public ResourceCollection(List<T> items, Number start, Integer limit, long count, Links links, String accept) {
        this(items, start, limit, count, links, accept, null);
    }

    /** A null start counts as 0. */
    public ResourceCollection(List<T> items, Number start, Integer limit, long count, Links links, String accept,
            String name) {
        if (items != null) {
            this.items = items;
        }
        this.start = start == null ? 0L : start.longValue();
        this.limit = limit;
        this.count = count;
        if (links != null) {
            this.links = links.getLinks();
        }
        this.accept = accept;
        this.name = name;
    }

    /** The accept value naming the given media types, for example "a+json, application/json". */
    public static String accepts(String... mediaTypes) {
        StringBuilder sb = new StringBuilder();
        for (String mediaType : mediaTypes) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(mediaType);
        }
        return sb.toString();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAccept() { return accept; }
    public void setAccept(String accept) { this.accept = accept; }
    public long getStart() { return start; }
    public void setStart(long start) { this.start = start; }
    public Integer getLimit() { return limit; }
    public void setLimit(Integer limit) { this.limit = limit; }
    public long getCount() { return count; }
    public void setCount(long count) { this.count = count; }
    public List<T> getItems() { return items; }
    public void setItems(List<T> items) { this.items = items; }
    public List<Link> getLinks() { return links; }
    public void setLinks(List<Link> links) { this.links = links; }
}
