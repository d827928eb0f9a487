/*
 * Declares a Joda duration field type named "quarter"; getField returns null for every chronology,
 * so no duration field is ever supplied.
 */
package com.ralnoro.risk.scenarios;

import org.joda.time.Chronology;
import org.joda.time.DurationField;
import org.joda.time.DurationFieldType;

class QuarterField extends DurationFieldType {

  private static final long serialVersionUID = 3412915135185057193L;

  public QuarterField() {
    super("quarter");
  }

  @Override
  public DurationField getField(Chronology chronology) {
    return null;
  }

}
