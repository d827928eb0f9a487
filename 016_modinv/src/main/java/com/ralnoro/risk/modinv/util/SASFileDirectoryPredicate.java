package com.ralnoro.risk.modinv.util;

import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;

import org.apache.commons.collections.Predicate;

/**
 * Predicate used to filter SASFile objects that are in actuality directories.
 * 
 */
public class SASFileDirectoryPredicate implements Predicate {
	@Override
	public boolean evaluate(Object file) {
		// Compares by identity, which holds as long as TypeCategoriesType values are singleton
		// constants.
		return ((SASFile) file).getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY;
	}
}
