/*
 * Maps each workspace file to its file name, for Commons Collections transforms such as turning a
 * file list into names.
 */
package com.ralnoro.risk.modimp.util;

import com.ralnoro.svcs.workspace.client.types.SASFile;

import org.apache.commons.collections.Transformer;

public final class SASFileToNameTransformer implements Transformer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.commons.collections.Transformer#transform(java.lang.Object)
	 */
	public Object transform(Object input) {
		// A non-SASFile input throws ClassCastException.
		return ((SASFile) input).getFileName();
	}

}
