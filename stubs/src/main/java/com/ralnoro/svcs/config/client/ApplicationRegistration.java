// Stand-in for the platform's configuration service: where an application is deployed, inside and as seen from outside.
package com.ralnoro.svcs.config.client;

public class ApplicationRegistration {
  private String protocol;
  private String host;
  private int port;
  private String context;
  private String externalProtocol;
  private String externalHost;
  private int externalPort;
  private String externalContext;

  public String getProtocol() { return protocol; }
  public void setProtocol(String protocol) { this.protocol = protocol; }
  public String getHost() { return host; }
  public void setHost(String host) { this.host = host; }
  public int getPort() { return port; }
  public void setPort(int port) { this.port = port; }
  public String getContext() { return context; }
  public void setContext(String context) { this.context = context; }
  public String getExternalProtocol() { return externalProtocol; }
  public void setExternalProtocol(String externalProtocol) { this.externalProtocol = externalProtocol; }
  public String getExternalHost() { return externalHost; }
  public void setExternalHost(String externalHost) { this.externalHost = externalHost; }
  public int getExternalPort() { return externalPort; }
  public void setExternalPort(int externalPort) { this.externalPort = externalPort; }
  public String getExternalContext() { return externalContext; }
  public void setExternalContext(String externalContext) { this.externalContext = externalContext; }

  /** protocol://host:port/context (protocol://host:port without a context), or null without a host. */
  public String getUrl() { return url(protocol, host, port, context); }

  /** The same as seen from outside, or null without an external host. */
  public String getExternalUrl() { return url(externalProtocol, externalHost, externalPort, externalContext); }

  private static String url(String protocol, String host, int port, String context) {
    if (host == null) {
      return null;
    }
    return protocol + "://" + host + ":" + port + (context == null || context.isEmpty() ? "" : "/" + context);
  }
}
