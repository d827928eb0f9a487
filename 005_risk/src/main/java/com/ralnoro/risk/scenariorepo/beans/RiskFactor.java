/*
 * Describes one risk factor on top of RiskFactorBase: currency pair, maturity values and units,
 * base value, measurement level, market state, and references to the factors its volatility is of
 * and by. Each reference is kept twice, as an index that JSON and JPA mapping skip and as a name
 * that is serialized, so only the name survives a JSON round trip.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.analytics.riskhp.api.RiskFactorBase;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;

public class RiskFactor extends RiskFactorBase {
  /**
   * Measurement level codes; setMeasurementLevel keeps only RATIO and INTERVAL, so UNDEFINED is
   * reachable only as the initial field value.
   */
  public static final int UNDEFINED = 0;
  public static final int RATIO = 1;
  public static final int INTERVAL = 2;

  public static final double MACLOGBIG = 709.782712893384D;
  public static final double MACLOGSMALL = -708.3964185D;

  private String currency;
  private String fromcur;
  private double maturity;

  private double maturityProvided;
  private String maturityUnits;
  private double baseValue;
  /**
   * Starts at 0 (UNDEFINED) and changes only through the filtered setter.
   */
  private int measurementLevel;

  /**
   * Excluded from persistence and from JSON by the two annotations, so a deserialized object holds
   * 0 here until it is set again.
   */
  @Transient
  @JsonIgnore
  private int volatilityOfIndex;
  private String volatilityOfName;

  @Transient
  @JsonIgnore
  private int volatilityByIndex;
  private String volatilityByName;
  private boolean marketState;

  public String getCurrency() {
    return this.currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public String getFromcur() {
    return this.fromcur;
  }

  public void setFromcur(String fromcur) {
    this.fromcur = fromcur;
  }

  public double getMaturity() {
    return this.maturity;
  }

  public void setMaturity(double maturity) {
    this.maturity = maturity;
  }

  public double getMaturityProvided() {
    return this.maturityProvided;
  }

  public void setMaturityProvided(double maturityProvided) {
    this.maturityProvided = maturityProvided;
  }

  public String getMaturityUnits() {
    return this.maturityUnits;
  }

  public void setMaturityUnits(String maturityUnits) {
    this.maturityUnits = maturityUnits;
  }

  public double getBaseValue() {
    return this.baseValue;
  }

  public void setBaseValue(double baseValue) {
    this.baseValue = baseValue;
  }

  public int getMeasurementLevel() {
    return this.measurementLevel;
  }

  public void setMeasurementLevel(int measurementLevel) {
    // Any other value is dropped without an error and the previous level stays; e.g. setting 2 and
    // then 5 leaves 2.
    if ((measurementLevel == 1) || (measurementLevel == 2)) {
      this.measurementLevel = measurementLevel;
    }
  }

  public int getVolatilityOfIndex() {
    return this.volatilityOfIndex;
  }

  public void setVolatilityOfIndex(int volatilityOfIndex) {
    this.volatilityOfIndex = volatilityOfIndex;
  }

  public String getVolatilityOfName() {
    return this.volatilityOfName;
  }

  public void setVolatilityOfName(String volatilityOfName) {
    this.volatilityOfName = volatilityOfName;
  }

  public int getVolatilityByIndex() {
    return this.volatilityByIndex;
  }

  public void setVolatilityByIndex(int volatilityByIndex) {
    this.volatilityByIndex = volatilityByIndex;
  }

  public String getVolatilityByName() {
    return this.volatilityByName;
  }

  public void setVolatilityByName(String volatilityByName) {
    this.volatilityByName = volatilityByName;
  }

  /**
   * The get prefix on this boolean still maps to the bean property marketState for Jackson.
   */
  public boolean getMarketState() {
    return this.marketState;
  }

  public void setMarketState(boolean marketState) {
    this.marketState = marketState;
  }
}
