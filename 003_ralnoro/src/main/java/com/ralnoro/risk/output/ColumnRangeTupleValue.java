/*
 * A TupleValue holding a String, whose value type is reported as the simple name of its runtime
 * class.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.TupleValue;

public class ColumnRangeTupleValue extends TupleValue<String> {
	
	public ColumnRangeTupleValue(final String value, final String... tuples) {
		super(value, tuples);
	}
	
	@Override
	public String getValueType() {
		return this.getClass().getSimpleName();
	}
}
