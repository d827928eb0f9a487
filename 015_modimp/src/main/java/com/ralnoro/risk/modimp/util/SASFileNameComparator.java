/*
 * Sorts workspace files by file name using a locale-aware collator, so ordering follows that
 * locale's collation rules instead of raw character codes.
 */
package com.ralnoro.risk.modimp.util;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.util.Comparator;
import java.util.Locale;

public class SASFileNameComparator implements Comparator<SASFile> {
	private final SASStringComparator collator;

	public SASFileNameComparator(Locale locale) {
		// The collator is created once per comparator and reused for every comparison.
		collator = SASCollatorFactory.createCollator(locale);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(SASFile o1, SASFile o2) {
		return collator.compare(o1.getFileName(), o2.getFileName());
	}

}
