// Stand-in for the platform's holder of the client application's name (set by the start, read by the code).
package com.ralnoro.framework.commons.holders;

public class ClientApplicationNameHolder {

  private static volatile String baseApplicationName;

  public static String getBaseApplicationName() {
    return baseApplicationName;
  }

  public static void setBaseApplicationName(String name) {
    baseApplicationName = name;
  }
}
