/*
 * Contract for resolving a bundle id into a parsed SasCodeBundle, failing with
 * BundleLoadException.
 */
package com.ralnoro.risk.common.mva;

public interface BundleLoader {
    SasCodeBundle loadBundle(String bundleId) throws BundleLoadException;
}
