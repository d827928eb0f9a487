package com.ralnoro.risk.common.rest.utils;

import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;

import java.util.List;

public class ResourceCollectionUtils {

  /**
   * A collection that holds all the given items (start 0, no limit), without links yet.
   */
  public static <T> ResourceCollection<T> createResourceCollection(List<T> items, String itemMediaType, String name) {
    // The list is used as given, and the total equals its size because nothing is paged.
    return new ResourceCollection<T>(items, 0L, -1, items.size(), new Links(), itemMediaType, name);
  }
}
