// Stand-in for the platform's information service: the definition of a repository it can connect to.
package com.ralnoro.services.information;

public class RepositoryDef {
  private final String name;

  public RepositoryDef(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
