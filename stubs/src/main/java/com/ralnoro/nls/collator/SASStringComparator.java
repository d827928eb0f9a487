// Stand-in for the platform's locale-aware string comparator: wraps java.text.Collator.
package com.ralnoro.nls.collator;

import java.text.Collator;
import java.util.Comparator;

public class SASStringComparator implements Comparator<String> {

  private final Collator collator;

  public SASStringComparator(Collator collator) {
    this.collator = collator;
  }

  @Override
  public int compare(String a, String b) {
    return collator.compare(a, b);
  }
}
