package com.ralnoro.risk.scenariorepo.api;

import org.joda.time.Chronology;
import org.joda.time.DurationField;
import org.joda.time.DurationFieldType;

// Placeholder duration field type for quarters; it provides no actual field.

class QuarterField extends DurationFieldType {
    private static final long serialVersionUID = 7534161367665184127L;

    public QuarterField() {
        super("quarter");
    }

    /**
     * Returns null for every chronology, so this type cannot back real duration arithmetic.
     */
    public DurationField getField(Chronology chronology) {
        return null;
    }
}
