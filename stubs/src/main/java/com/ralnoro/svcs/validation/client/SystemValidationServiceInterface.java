// Stand-in for the platform's system validation client: information on the site.
package com.ralnoro.svcs.validation.client;

public interface SystemValidationServiceInterface {

    SASSite getSiteInformation();

    /** The product of the number and whether the site holds its licence. */
    SASProduct getProductInformation(String productNumber);
}
