/*
 * Describes a group of risk factors handled as one item, with a currency pair, maturity and
 * implicit flags, and the member factors. Members are tracked both by index, which is transient
 * and left out of JSON, and by name, which RiskFactorArrayWriter and RiskFactorArrayReader carry
 * over the wire. The full constructor fills only the indexes, so names stay empty until set. A
 * deserialized instance has names but no indexes.
 */
package com.ralnoro.analytics.riskhp.api;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using = RiskFactorArrayWriter.class)
@JsonDeserialize(using = RiskFactorArrayReader.class)
public class RiskFactorArray extends RiskFactorBase
{
    private static final long serialVersionUID = -7610400825946171467L;

    private String currency;
    private String fromcur;
    @Transient @JsonIgnore
    private List<Integer> riskFactorIndexes;
    private List<String> riskFactorNames;
    private boolean hasMaturity;
    private boolean isImplicit;


    /** Default Constructor */
    public RiskFactorArray()
    {
        super();
        // Both lists start empty, so the reader can append names and toString can loop without a
        // null check.
        riskFactorIndexes = new ArrayList<Integer>( 0 );
        riskFactorNames = new ArrayList<String>( 0 );
    }

    /** Constructor */
    public RiskFactorArray( String name,
                                  String label,
                                  String role,
                                  String group,
                                  int index,
                                  String currency,
                                  String fromcur,
                                  List<Integer> riskFactorIndexes,
                                  boolean hasMaturity,
                                  boolean isImplicit )
    {
        super( ItemType.riskFactorArray, name, label, role, group, index );
        this.currency = currency;
        this.fromcur = fromcur;
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.riskFactorIndexes = riskFactorIndexes;
        this.hasMaturity = hasMaturity;
        this.isImplicit = isImplicit;
        // Names are not derived from the indexes; callers fill them separately.
        this.riskFactorNames = new ArrayList<String>( 0 );
    }


    public String getCurrency()
    {
        return currency;
    }

    public void setCurrency( String currency )
    {
        this.currency = currency;
    }

    public String getFromcur()
    {
        return fromcur;
    }

    public void setFromcur( String fromcur )
    {
        this.fromcur = fromcur;
    }

    public List<Integer> getRiskFactorIndexes()
    {
        return riskFactorIndexes;
    }

    public void setRiskFactorIndexes( List<Integer> riskFactorIndexes )
    {
        this.riskFactorIndexes = riskFactorIndexes;
    }

    /**
     * Returns the stored list itself, and the reader appends to it directly.
     */
    public List<String> getRiskFactorNames()
    {
        return riskFactorNames;
    }
    public void setRiskFactorNames( List<String> riskFactorNames )
    {
        this.riskFactorNames = riskFactorNames;
    }

    public boolean getHasMaturity()
    {
        return hasMaturity;
    }

    public void setHasMaturity( boolean hasMaturity )
    {
        this.hasMaturity = hasMaturity;
    }

    public boolean getIsImplicit()
    {
        return isImplicit;
    }

    public void setIsImplicit( boolean isImplicit )
    {
        this.isImplicit = isImplicit;
    }

    /**
     * Lists at most the first ten indexes; with 25 indexes it prints TRUNCATED(10 of 25) followed
     * by indexes 0 through 9. A null list prints as empty brackets, and names are never printed.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( super.toString() );
        sb.append( " currency=" + currency );
        sb.append( " fromcur=" + fromcur );
        String hasMaturityStr = hasMaturity ? "true" : "false";
        sb.append( " hasMaturity=" + hasMaturityStr );
        String isImplicitStr = isImplicit ? "true" : "false";
        sb.append( " isImplicit=" + isImplicitStr );
        sb.append( " riskFactorIndexes [" );
        if ( riskFactorIndexes != null )
        {
            int count = riskFactorIndexes.size();
            if ( count > 10 )
            {
                count = 10;
                sb.append( "TRUNCATED(" + count + " of " + riskFactorIndexes.size() + ") " );
            }
            for ( int i = 0; i < count; i++ )
            {
                if ( i > 0 ) sb.append( " " );
                sb.append( riskFactorIndexes.get( i ) );
            }
        }
        sb.append( "]" );
        return sb.toString();
    }

}//RiskFactorArray
