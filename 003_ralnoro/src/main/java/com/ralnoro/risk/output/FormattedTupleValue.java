/*
 * A TupleValue of any type that also carries a format string, a scale and a precision, each set
 * and read through plain accessors. Nothing here applies them to the value; they are only stored
 * for whatever reads them later.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.Tuple;
import com.ralnoro.risk.output.data.TupleValue;

public class FormattedTupleValue<T> extends TupleValue<T> {
	
	/**
	 * Stays null, and scale and precision stay zero, until the matching setter is called.
	 */
	private String _format;
	private int _scale;
	private int _precision;
	
	public FormattedTupleValue(final T value, final String... tuples) {
		super(value, tuples);
	}
	
	public FormattedTupleValue(final T value, final Tuple tuple) {
		super(value, tuple);
	}
	
	public void setFormat(final String format) {
		this._format = format;
	}
	public String getFormat() {
		return this._format;
	}
	public void setScale(final int scale) {
		this._scale = scale;
	}
	public int getScale() {
		return this._scale;
	}
	public void setPrecision(final int precision) {
		this._precision = precision;
	}
	public int getPrecision() {
		return this._precision;
	}	
}
