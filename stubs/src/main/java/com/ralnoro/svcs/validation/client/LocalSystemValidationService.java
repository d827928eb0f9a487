// Stand-in for the platform's system validation service (the licence server): it holds no licence, so every product it is asked about is unlicensed.
package com.ralnoro.svcs.validation.client;

public class LocalSystemValidationService implements SystemValidationServiceInterface {
  private final SASSite site;

  public LocalSystemValidationService(String siteNumber, String siteName) {
    this.site = new SASSite(siteNumber, siteName);
  }

  @Override
  public SASSite getSiteInformation() {
    return site;
  }

  /** Always refuses: the product is not licensed here. */
  @Override
  public SASProduct getProductInformation(String productNumber) {
    return new SASProduct(productNumber, false);
  }
}
