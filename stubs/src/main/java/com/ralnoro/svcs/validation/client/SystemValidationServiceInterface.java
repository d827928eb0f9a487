// Stand-in for the platform's system validation client: information on the site.
package com.ralnoro.svcs.validation.client;

public interface SystemValidationServiceInterface {

    SASSite getSiteInformation();
}
