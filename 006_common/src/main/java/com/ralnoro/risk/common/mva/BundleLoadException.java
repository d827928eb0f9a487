/*
 * Raised when a bundle cannot be loaded, carrying either a message or the underlying cause up to
 * RiskException.
 */
package com.ralnoro.risk.common.mva;

import com.ralnoro.risk.common.RiskException;

public class BundleLoadException extends RiskException {

    private static final long serialVersionUID = 8109991143880063121L;

    public BundleLoadException(String msg) {
        super(msg);
    }

    public BundleLoadException(Throwable cause) {
        super(cause);
    }
}
