package com.ralnoro.risk.scenariorepo.beans;

import org.joda.time.Chronology;
import org.joda.time.DurationField;
import org.joda.time.DurationFieldType;

/**
 * Duration field type for codifying quarterly intervals.
 */
class QuarterField extends DurationFieldType
{
  private static final long serialVersionUID = 7534161367665184127L;

  public QuarterField ()
  {
    super ("quarter");
  }

  @Override
  public DurationField getField (Chronology chronology)
  {
    // no chronology-specific field is provided
    return null;
  }
}
