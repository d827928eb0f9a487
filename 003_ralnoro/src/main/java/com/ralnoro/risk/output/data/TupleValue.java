/*
 * Attaches a value of any type to a tuple's identifiers and turns that value into display text,
 * optionally through a java.text.Format.
 */
package com.ralnoro.risk.output.data;

import java.text.Format;

public class TupleValue<T> extends Tuple
{
    private final T _value;
    
    public TupleValue( T value, String ... tuples )
    {
        super( tuples );
        _value = value;
    }

    public TupleValue( T value, Tuple tuple )
    {
        super( tuple );
        _value = value;
    }

    public T getValue()
    {
        return _value;
    }
    
    public String getStringValue( Format formatter )
    {
        if ( formatter != null )
        {
            String strVal = formatter.format( _value );
            // java.text.DecimalFormat prints NaN as U+FFFD by default, so a NaN value, as used for
            // empty cells, shows as a blank.
            if ( strVal.equals( "\uFFFD" ) )
            {
                strVal = "";
            }
            return strVal;
        }
        
        return _value.toString();
    }
    
    public String getValueType()
    {
        return _value.getClass().getSimpleName();
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( super.toString() );
        sb.append( " = " );
        // A null value prints as the tuple followed by " = " with nothing after it.
        if ( _value != null )
        {
            sb.append( _value );
        }
        return sb.toString();
    }
}
