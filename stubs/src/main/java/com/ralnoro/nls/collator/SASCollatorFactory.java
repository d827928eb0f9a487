// Stand-in for the platform's collator factory: locale-aware comparators from java.text.Collator.
package com.ralnoro.nls.collator;

import java.text.Collator;
import java.util.Locale;

public class SASCollatorFactory {

  /** Compares strings in the order of the given locale (the default locale when null). */
  public static SASStringComparator createCollator(Locale locale) {
    return new SASStringComparator(Collator.getInstance(locale == null ? Locale.getDefault() : locale));
  }

  /** Compares strings of the default locale, ignoring case (and nothing else). */
  public static SASStringComparator createComparatorIgnoreCase() {
    Collator collator = Collator.getInstance(Locale.getDefault());
    collator.setStrength(Collator.SECONDARY);
    return new SASStringComparator(collator);
  }
}
