/*
 * Describes an array of risk factors on top of RiskFactorBase: a currency pair, member factors
 * held both as indexes and as serialized names, and maturity and implicit flags.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.analytics.riskhp.api.RiskFactorBase;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;

public class RiskFactorArray extends RiskFactorBase {
  private String currency;
  private String fromcur;

  @Transient
  @JsonIgnore
  private List<Integer> riskFactorIndexes = new ArrayList<Integer>(0);
  private List<String> riskFactorNames = new ArrayList<String>(0);
  private boolean hasMaturity;
  private boolean isImplicit;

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

  public List<Integer> getRiskFactorIndexes() {
    return this.riskFactorIndexes;
  }

  public void setRiskFactorIndexes(List<Integer> riskFactorIndexes) {
    this.riskFactorIndexes = riskFactorIndexes;
  }

  public List<String> getRiskFactorNames() {
    return this.riskFactorNames;
  }

  public void setRiskFactorNames(List<String> riskFactorNames) {
    this.riskFactorNames = riskFactorNames;
  }

  public boolean getHasMaturity() {
    return this.hasMaturity;
  }

  public void setHasMaturity(boolean hasMaturity) {
    this.hasMaturity = hasMaturity;
  }

  /**
   * Jackson derives the property name isImplicit from this getter, and hasMaturity from
   * getHasMaturity.
   */
  public boolean getIsImplicit() {
    return this.isImplicit;
  }

  public void setIsImplicit(boolean isImplicit) {
    this.isImplicit = isImplicit;
  }
}
