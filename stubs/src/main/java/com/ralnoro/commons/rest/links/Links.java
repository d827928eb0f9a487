// Stand-in for the platform's REST link list: a representation holding a list of links.
package com.ralnoro.commons.rest.links;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Links {

  private List<Link> links = new ArrayList<Link>();

  public Links() {
  }

  public Links(List<Link> links) {
    setLinks(links);
  }

  public Links(Link... links) {
    this.links.addAll(Arrays.asList(links));
  }

  public List<Link> getLinks() { return links; }

  public void setLinks(List<Link> links) {
    this.links = links == null ? new ArrayList<Link>() : new ArrayList<Link>(links);
  }

  public boolean add(Link link) { return links.add(link); }

  public boolean addAll(Collection<? extends Link> more) { return links.addAll(more); }

  public int size() { return links.size(); }
}
