// Stand-in for the platform's shared maps: a map that other parts of the program can read at the same time.
package com.ralnoro.svcs.commons.util;

import java.util.concurrent.ConcurrentHashMap;

public class EventingMap<K, V> extends ConcurrentHashMap<K, V> {
  private static final long serialVersionUID = 1L;
}
