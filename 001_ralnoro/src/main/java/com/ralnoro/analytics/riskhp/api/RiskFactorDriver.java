/*
 * Extends RiskFactorGroup with a list of driver factors, tags itself as ItemType.riskFactorDriver
 * and uses RiskFactorDriverWriter and RiskFactorDriverReader for JSON. Driver members are kept as
 * indexes, which are transient and ignored by JSON, and as names, which serialization carries. The
 * full constructor passes the factor and array index lists to RiskFactorGroup and keeps only the
 * driver indexes here, with names starting empty.
 */
package com.ralnoro.analytics.riskhp.api;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using = RiskFactorDriverWriter.class)
@JsonDeserialize(using = RiskFactorDriverReader.class)
public class RiskFactorDriver extends RiskFactorGroup
{
    private static final long serialVersionUID = 9005542700340518550L;

    /**
     * Left out of persistence and JSON, so only riskFactorDriverNames crosses the wire.
     */
    @Transient @JsonIgnore
    private List<Integer> riskFactorDriverIndexes;
    private List<String> riskFactorDriverNames;


    /** Default constructor */
    public RiskFactorDriver()
    {
        super();
        riskFactorDriverIndexes = new ArrayList<Integer>( 0 );
        riskFactorDriverNames = new ArrayList<String>( 0 );
    }

    /** Constructor */
    public RiskFactorDriver( String name,
                                  String label,
                                  int index,
                                  List<Integer> riskFactorIndexes,
                                  List<Integer> riskFactorArrayIndexes,
                                  List<Integer> riskFactorDriverIndexes )
    {
        super( ItemType.riskFactorDriver, name, label, index, riskFactorIndexes, riskFactorArrayIndexes );
        // Stores the caller's list itself. Null is accepted, and toString handles it.
        this.riskFactorDriverIndexes = riskFactorDriverIndexes;
        riskFactorDriverNames = new ArrayList<String>( 0 );
    }


    public List<Integer> getRiskFactorDriverIndexes()
    {
        return riskFactorDriverIndexes;
    }

    public void setRiskFactorDriverIndexes( List<Integer> riskFactorDriverIndexes )
    {
        this.riskFactorDriverIndexes = riskFactorDriverIndexes;
    }

    public List<String> getRiskFactorDriverNames()
    {
        return riskFactorDriverNames;
    }

    public void setRiskFactorDriverNames( List<String> riskFactorDriverNames )
    {
        this.riskFactorDriverNames = riskFactorDriverNames;
    }

    /**
     * Prints at most ten driver indexes: 12 entries give TRUNCATED(10 of 12) followed by indexes 0
     * to 9. Names are never printed, and a null list prints as empty brackets.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( super.toString() );
        sb.append( " riskFactorDriverIndexes [" );
        if ( riskFactorDriverIndexes != null )
        {
            int count = riskFactorDriverIndexes.size();
            if ( count > 10 )
            {
                count = 10;
                sb.append( "TRUNCATED(" + count + " of " + riskFactorDriverIndexes.size() + ") " );
            }
            for ( int i = 0; i < count; i++ )
            {
                if ( i > 0 ) sb.append( " " );
                sb.append( riskFactorDriverIndexes.get( i ) );
            }
        }
        sb.append( "]" );
        return sb.toString();
    }

}//RiskFactorDriver
