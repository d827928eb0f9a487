/*
 * Subclass of the shared Error type used as the JSON error body in this package: ServiceTemplate
 * builds one for an unknown service, and Jackson fills one through the no-argument constructor
 * when parsing an error response.
 */
package com.ralnoro.stress.rest.util;

import com.ralnoro.commons.rest.links.Links;

import java.util.List;

public class StressError extends com.ralnoro.commons.rest.util.Error {

    public StressError() {
       super();
    }

    public StressError(int statusCode, int errorCode, String message) {
        super(statusCode, errorCode, message);
    }

    public StressError(int statusCode, int errorCode, String message,
            List<String> details, String remediation, Links links) {
        super(statusCode, errorCode, message, details, remediation, links);
    }

    /**
     * Copies each field from any Error, wrapping its link list in a new Links.
     */
    public StressError(com.ralnoro.commons.rest.util.Error e) {
        this(e.getHttpStatusCode(), e.getErrorCode(), e.getMessage(), e
                .getDetails(), e.getRemediation(), new Links(e.getLinks()));
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ":" + "[version=" + getVersion() + ",status=" + getHttpStatusCode() + ",err=" + getErrorCode() + ",message="
                + getMessage() + ",detail=" + getDetails() + ",remediation=" + getRemediation() + ",links=" + getLinks() + "]";
    }

}
