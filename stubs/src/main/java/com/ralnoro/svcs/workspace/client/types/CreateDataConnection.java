// Stand-in for the compute server's request for a data (JDBC) connection.
package com.ralnoro.svcs.workspace.client.types;

import java.util.List;

public class CreateDataConnection {

  private List<NameValuePair> properties;

  public List<NameValuePair> getProperties() { return properties; }
  public void setProperties(List<NameValuePair> properties) { this.properties = properties; }
}
