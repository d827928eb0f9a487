/*
 * The two license tiers, each carrying a display name; advanced is the higher tier, and lite is
 * the fallback when only the lite product is licensed.
 */
package com.ralnoro.risk.modimp.services.system;

public enum MipLicenseType {

    advanced("Model Implementation Platform"), 
    lite("Model Implementation Platform for Model Delivery");
    
    private String productShortName;
    
    private MipLicenseType (String productShortName) {
        this.productShortName = productShortName;
    }
    
    public String getProductShortName() {
        return productShortName;
    }

}
