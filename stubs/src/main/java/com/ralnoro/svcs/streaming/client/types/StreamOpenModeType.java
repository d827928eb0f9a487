// Stand-in for the compute server's stream open modes.
package com.ralnoro.svcs.streaming.client.types;

public enum StreamOpenModeType {
  READ, WRITE, APPEND
}
