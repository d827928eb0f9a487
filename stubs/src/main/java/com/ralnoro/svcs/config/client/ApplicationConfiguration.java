// Stand-in for the platform's configuration service: the product an application belongs to.
package com.ralnoro.svcs.config.client;

public class ApplicationConfiguration {
  private String productName;
  private String productId;
  private String softwareVersion;
  public String getSoftwareVersion() { return softwareVersion; }
  public void setSoftwareVersion(String softwareVersion) { this.softwareVersion = softwareVersion; }

  public String getProductName() { return productName; }
  public void setProductName(String productName) { this.productName = productName; }
  public String getProductId() { return productId; }
  public void setProductId(String productId) { this.productId = productId; }
}
