/*
 * Wraps a string value with its coordinate tuples and reports its own simple class name as its
 * value type.
 */
package com.ralnoro.risk.output;

import com.ralnoro.risk.output.data.TupleValue;

public class RowRangeTupleValue extends TupleValue<String> {

    public RowRangeTupleValue(String value, String... tuples) {
        super(value, tuples);
    }

    @Override
    public String getValueType() {
        return this.getClass().getSimpleName();
    }
}
