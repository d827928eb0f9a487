/*
 * BundleLoadException subtype that DefaultBundleLoader raises, with the bundle id as message, when
 * the bundle resource cannot be opened.
 */
package com.ralnoro.risk.common.mva;

public class BundleNotFoundException extends BundleLoadException {

    private static final long serialVersionUID = -1496420503602833346L;

    public BundleNotFoundException(String bundle) {
        super(bundle);
    }

}
