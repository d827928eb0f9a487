/*
 * Contract for turning the raw text stream of a bundle into a SasCodeBundle.
 */
package com.ralnoro.risk.common.mva;

import java.io.InputStream;

public interface BundleParser {
    
    public SasCodeBundle parse(InputStream iStream) throws BundleParseException;
}
