/*
 * Filters workspace files with Commons Collections, keeping only those whose type category is the
 * directory category.
 */
package com.ralnoro.risk.modimp.util;

import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;

import org.apache.commons.collections.Predicate;

public class SASFileDirectoryPredicate implements Predicate {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.commons.collections.Predicate#evaluate(java.lang.Object)
	 */
	public boolean evaluate(Object object) {
		// A null or non-SASFile input throws an exception here instead of yielding false.
		return ((SASFile) object).getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY;
	}

}
