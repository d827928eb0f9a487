/*
 * Holds an ordered list of string identifiers and gives it value semantics, so tuples can be
 * printed, hashed and compared element by element. Reads past the end return an empty string
 * instead of failing, which lets callers probe optional trailing parts.
 */
package com.ralnoro.risk.output.data;

/**
 * A sequence of string identifiers (sheet name, axis data keys and optional filter values).
 */
public class Tuple
{
    private final String[] _tuples;
    
    public Tuple( String ... tuples )
    {
        _tuples = tuples;
    }

    /**
     * Shares the source's array instead of copying it, so both tuples see the same elements.
     */
    public Tuple( Tuple tuple )
    {
        _tuples = tuple._tuples;
    }

    public int getNumTuples()
    {
        return _tuples.length;
    }
    
    public String getTuple( int idx )
    {
        // Any index at or beyond the length gives "", e.g. getTuple(3) on a three-part tuple.
        return idx < _tuples.length ? _tuples[idx] : "";
    }
    
    public String[] getTuples()
    {
        return _tuples;
    }
    
    @Override
    public String toString()
    {
        StringBuilder tupleStr = new StringBuilder();
        tupleStr.append( "(" );
        for( int i = 0; i < _tuples.length; i++ )
        {
            if ( i > 0)
            {
                tupleStr.append( ", " );
            }
            tupleStr.append( _tuples[i] );
        }
        tupleStr.append( ")" );
        
        return tupleStr.toString();
    }
    
    @Override
    public int hashCode()
    {
        // Folds each element into a 31-based running hash in order, so ("a","b") and ("b","a")
        // usually differ, while tuples that are equal under equals always hash alike.
        int result = 1;

        for( String tuple : _tuples )
        {
            result = result * 31 + tuple.hashCode();
        }
        
        return result;
    }
    
    @Override
    public boolean equals( Object obj )
    {
        // Object's equals is identity, so the same instance returns true at once.
        if ( super.equals( obj ) )
        {
            return true;
        }
        
        if ( !( obj instanceof Tuple ) )
        {
            return false;
        }
        
        Tuple that = (Tuple) obj;
        
        if ( this._tuples.length != that._tuples.length )
        {
            return false;
        }
        
        for( int i = 0; i < this._tuples.length; i++ )
        {
            if ( !this._tuples[i].equals( that._tuples[i] ) )
            {
                return false;
            }
        }
        
        return true;
    }
}
