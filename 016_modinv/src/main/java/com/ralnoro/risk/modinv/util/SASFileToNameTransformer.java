/*
 * Maps each SASFile to its file name string; passing any other object type throws
 * ClassCastException.
 */
package com.ralnoro.risk.modinv.util;

import com.ralnoro.svcs.workspace.client.types.SASFile;

import org.apache.commons.collections.Transformer;

public final class SASFileToNameTransformer implements Transformer {
	@Override
	public Object transform(Object file) {
		return ((SASFile) file).getFileName();
	}
}
