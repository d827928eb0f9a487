package com.ralnoro.risk.common.rest.utils;

import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.links.LinkUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.MediaType;

public class PaginationUtils {

  /**
   * One page of the items: at most limit items from index start (a negative limit takes all that
   * follow). The count is the size of the whole list; the self link names the page.
   */
  public static <T> ResourceCollection<T> buildCollection(List<T> items, String collectionUri, String name,
      MediaType itemMediaType, int start, int limit) {
    // A start past the end gives an empty page rather than an exception, and a negative start
    // reads from 0.
    int from = Math.min(Math.max(start, 0), items.size());
    // The long sum cannot overflow for a large limit. For example size 10, start 8 and limit 5
    // give items 8 and 9.
    int to = limit < 0 ? items.size() : (int) Math.min((long) from + limit, items.size());
    List<T> page = new ArrayList<T>(items.subList(from, to));

    ResourceCollection<T> collection =
        new ResourceCollection<T>(page, from, limit, items.size(), new Links(), itemMediaType.toString(), name);
    String selfUri = LinkUtils.makeRelativeUri(collectionUri, null, "start=" + from + "&limit=" + limit);
    LinkUtils.addSelfLink(collection, selfUri, itemMediaType.toString());
    return collection;
  }
}
