/*
 * Keeps SASFile entries whose name is not CVS, ignoring case; non-SASFile input throws
 * ClassCastException.
 */
package com.ralnoro.risk.modinv.util;

import com.ralnoro.svcs.workspace.client.types.SASFile;

import org.apache.commons.collections.Predicate;

final class NotCVSDirectoryPredicate implements Predicate {
	@Override
	public boolean evaluate(Object file) {
		return !"CVS".equalsIgnoreCase(((SASFile) file).getFileName());
	}
}
