// Stand-in for the platform's list of REST links (a data type), serialized as {"links":[...]}.
package com.ralnoro.commons.rest.links;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Links {
    private List<Link> links = new ArrayList<Link>();

    public Links() {
    }

    public Links(Link... links) {
        this.links.addAll(Arrays.asList(links));
    }

    public Links(Collection<Link> links) {
        if (links != null) {
            this.links.addAll(links);
        }
    }

    public List<Link> getLinks() { return links; }

    public void setLinks(List<Link> links) { this.links = links != null ? links : new ArrayList<Link>(); }

    public boolean add(Link link) { return links.add(link); }

    public boolean addAll(Collection<Link> more) { return links.addAll(more); }

    public int size() { return links.size(); }

    public void clear() { links.clear(); }
}
