// Stand-in for GemFire's bundled backport of java.util.Arrays.
package com.gemstone.bp.edu.emory.mathcs.backport.java.util;

import java.util.List;

public class Arrays {

  @SafeVarargs
  public static <T> List<T> asList(T... values) {
    return java.util.Arrays.asList(values);
  }
}
