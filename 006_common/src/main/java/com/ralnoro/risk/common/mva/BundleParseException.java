/*
 * Raised by a BundleParser; DefaultBundleParser wraps any error from reading its input in one, and
 * DefaultBundleLoader rewraps it in a BundleLoadException.
 */
package com.ralnoro.risk.common.mva;

import com.ralnoro.risk.common.RiskException;

public class BundleParseException extends RiskException {

    private static final long serialVersionUID = -1611021153116213611L;

    public BundleParseException(String bundle) {
        super(bundle);
    }

    public BundleParseException() {
    }

    public BundleParseException(Throwable cause) {
        super(cause);
    }

}
