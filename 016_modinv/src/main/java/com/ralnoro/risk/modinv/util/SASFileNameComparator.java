package com.ralnoro.risk.modinv.util;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.util.Comparator;
import java.util.Locale;

/**
 * A comparator that sorts SASFile objects using the locale-sensitive
 * SAS string collator.
 */
public class SASFileNameComparator implements Comparator<SASFile> {

	private final SASStringComparator collator;

	/** Pass the locale you want to sort for. */
	public SASFileNameComparator(final Locale locale) {
		// The collator is built once per comparator, so reuse a comparator instead of making one
		// per comparison.
		collator = SASCollatorFactory.createCollator(locale);
	}

	@Override
	public int compare(final SASFile o1, final SASFile o2) {
		// Gives a locale-aware order rather than plain code-point order.
		return collator.compare(o1.getFileName(), o2.getFileName());
	}

}
