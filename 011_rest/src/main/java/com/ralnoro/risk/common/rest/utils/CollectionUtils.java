package com.ralnoro.risk.common.rest.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CollectionUtils {

  /**
   * The names without repeats, where names that differ only in case repeat each other; the first
   * of each is kept, in the original order.
   */
  public static List<String> uniqueSetCaseInsensitive(List<String> names) {
    Set<String> seen = new HashSet<String>();
    List<String> unique = new ArrayList<String>();
    for (String name : names) {
      if (seen.add(name == null ? null : name.toUpperCase(Locale.ROOT))) {
        unique.add(name);
      }
    }
    return unique;
  }
}
