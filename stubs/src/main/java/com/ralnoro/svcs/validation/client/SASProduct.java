// Stand-in for the platform's system validation client: a licensed product (its number and whether the site holds its licence).
package com.ralnoro.svcs.validation.client;

public class SASProduct {
  private final String productNumber;
  private final boolean licensed;

  public SASProduct(String productNumber, boolean licensed) {
    this.productNumber = productNumber;
    this.licensed = licensed;
  }

  public String getProductNumber() {
    return productNumber;
  }

  public boolean isLicensed() {
    return licensed;
  }
}
