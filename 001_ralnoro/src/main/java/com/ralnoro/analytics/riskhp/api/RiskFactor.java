/*
 * Holds a single risk factor: maturity data, base value, measurement level, currency pair and
 * links to related volatility factors. Name, role and group are kept by RiskFactorBase. JSON goes
 * through RiskFactorWriter and RiskFactorReader, not default bean mapping. Volatility links are
 * kept both as indexes, which are transient and skipped by JSON, and as names, which travel in
 * JSON. Code that reads a deserialized instance should therefore resolve the names and not rely on
 * the indexes.
 */
package com.ralnoro.analytics.riskhp.api;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using = RiskFactorWriter.class)
@JsonDeserialize(using = RiskFactorReader.class)
public class RiskFactor extends RiskFactorBase
{
    private static final long serialVersionUID = -4603549805131049153L;

    /**
     * Measurement level codes. UNDEFINED is also the field's default, because an int field starts
     * at 0.
     */
    public static final int UNDEFINED = 0;
    public static final int RATIO = 1;
    public static final int INTERVAL = 2;
    public static final double MACLOGBIG  = 709.782712893384;
    public static final double MACLOGSMALL = -708.3964185;

    private String currency;
    private String fromcur;
    private double maturity;
    private double maturityProvided;
    private String maturityUnits;
    private double baseValue;
    private int    measurementLevel;
    /**
     * Index of the factor this one is the volatility of; -1 means none, as toString shows. It is
     * left out of persistence and JSON, so only volatilityOfName survives a round trip.
     */
    @Transient @JsonIgnore
    private int volatilityOfIndex;
    private String volatilityOfName;
    /**
     * Index of this factor's volatility factor. It uses the same -1 convention and the same
     * exclusion as volatilityOfIndex.
     */
    @Transient @JsonIgnore
    private int volatilityByIndex;
    private String volatilityByName;
    private boolean marketState;


    /** Default constructor */
    public RiskFactor()
    {
        // Leaves both volatility indexes at 0, not -1, so toString reports them as set until the
        // setters run.
        super();
    }

    /** Constructor */
    public RiskFactor( String name,
                        String label,
                        String role,
                        String group,
                        int index,
                        double maturity,
                        double maturityProvided,
                        String maturityUnits,
                        int measurementLevel,
                        double baseValue,
                        boolean marketState,
                        String currency,
                        String fromcur )
    {
        // Tags the item as ItemType.riskFactor and passes role and group through unchanged.
        super( ItemType.riskFactor, name, label, role, group, index );

        this.maturity = maturity;
        this.maturityProvided = maturityProvided;
        this.maturityUnits = maturityUnits;
        this.measurementLevel = measurementLevel;
        this.baseValue = baseValue;
        // -1 marks that there is no volatility link, matching the check in toString.
        this.volatilityOfIndex = -1;
        this.volatilityByIndex = -1;
        this.marketState = marketState;
        this.currency = currency;
        this.fromcur = fromcur;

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

    public double getMaturity()
    {
        return maturity;
    }

    public void setMaturity( double maturity )
    {
        this.maturity = maturity;
    }

    public double getMaturityProvided()
    {
        return maturityProvided;
    }

    public void setMaturityProvided( double maturityProvided )
    {
        this.maturityProvided = maturityProvided;
    }

    public String getMaturityUnits()
    {
        return maturityUnits;
    }

    public void setMaturityUnits( String maturityUnits )
    {
        this.maturityUnits = maturityUnits;
    }

    public double getBaseValue()
    {
        return baseValue;
    }

    public void setBaseValue( double baseValue )
    {
        this.baseValue = baseValue;
    }

    public int getMeasurementLevel()
    {
        return measurementLevel;
    }

    /**
     * Accepts only RATIO or INTERVAL and silently ignores anything else. After
     * setMeasurementLevel(2), a call with 0 or 5 leaves the level at 2. Other values can enter
     * only through the constructor, which assigns without this check.
     */
    public void setMeasurementLevel( int measurementLevel )
    {
        if ( measurementLevel == RATIO
                || measurementLevel == INTERVAL )
        {
            this.measurementLevel = measurementLevel;
        }
    }

    public int getVolatilityOfIndex()
    {
        return volatilityOfIndex;
    }

    public void setVolatilityOfIndex( int volatilityOfIndex )
    {
        this.volatilityOfIndex = volatilityOfIndex;
    }

    public String getVolatilityOfName()
    {
        return volatilityOfName;
    }

    public void setVolatilityOfName( String volatilityOfName )
    {
        this.volatilityOfName = volatilityOfName;
    }

    public int getVolatilityByIndex()
    {
        return volatilityByIndex;
    }

    public void setVolatilityByIndex( int volatilityByIndex )
    {
        this.volatilityByIndex = volatilityByIndex;
    }

    public String getVolatilityByName()
    {
        return volatilityByName;
    }

    public void setVolatilityByName( String volatilityByName )
    {
        this.volatilityByName = volatilityByName;
    }

    public boolean getMarketState()
    {
        return marketState;
    }

    public void setMarketState( boolean marketState )
    {
        this.marketState = marketState;
    }

    /**
     * Adds to the base description. Each volatility index prints as true with the index, or as
     * false when it is -1.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( super.toString() );
        sb.append( " maturity=" + this.maturity );
        sb.append( " maturityProvided=" +  this.maturityProvided );
        sb.append( " maturityUnits=" +  this.maturityUnits );
        sb.append( " measurementLevel=" +  this.measurementLevel );
        sb.append( " baseValue=" +  this.baseValue );
        sb.append( " isVolatility=" );
        if ( volatilityOfIndex != -1 )
            sb.append( "true [" + volatilityOfIndex + "]" );
        else
            sb.append( "false" );
        sb.append( " hasVolatility=" );
        if ( volatilityByIndex != -1 )
            sb.append( "true [" + volatilityByIndex + "]" );
        else
            sb.append( "false" );
        sb.append( " marketState=" ).append( marketState ? "true" : "false" );
        sb.append( " currency=" ).append( currency );
        sb.append( " fromcur=" ).append( fromcur );
        return sb.toString();
    }

}
