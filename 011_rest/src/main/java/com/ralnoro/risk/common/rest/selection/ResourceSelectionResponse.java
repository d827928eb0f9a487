/*
 * Records selected ids as map keys, each mapped to one shared empty map.
 */
package com.ralnoro.risk.common.rest.selection;

import java.util.HashMap;

public class ResourceSelectionResponse extends HashMap<Integer,Object> {

  private static final Object empty = new HashMap<Integer,Object> ();

  public void add (Integer id) {
    this.put(id, empty);
  }

}
