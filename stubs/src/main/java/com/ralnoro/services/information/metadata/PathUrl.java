// Stand-in for the platform's metadata path (a folder path such as "/Products/App/Task").
package com.ralnoro.services.information.metadata;

public class PathUrl {

  private final String path;

  public PathUrl(String path) {
    this.path = path;
  }

  public String getPath() { return path; }
  /** The path as shown to users; the same as getPath here. */
  public String getDisplayPath() { return path; }

  @Override
  public String toString() { return path; }
}
