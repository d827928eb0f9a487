/*
 * Groups risk factors and risk factor arrays, each member set kept as a list of indexes that JSON
 * and JPA skip and a list of names that is serialized. All four lists are non-null after
 * construction, the index lists through field initializers and the name lists in the constructor.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.analytics.riskhp.api.RiskFactorBase;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;

public class RiskFactorGroup extends RiskFactorBase {
  @Transient
  @JsonIgnore
  private List<Integer> riskFactorIndexes = new ArrayList<Integer>(0);
  private List<String> riskFactorNames;

  @Transient
  @JsonIgnore
  private List<Integer> riskFactorArrayIndexes = new ArrayList<Integer>(0);
  private List<String> riskFactorArrayNames;

  /**
   * Subclasses such as RiskFactorDriver run this too, so their inherited name lists are non-null
   * before any setter is called.
   */
  public RiskFactorGroup() {
    this.riskFactorNames = new ArrayList<String>(0);
    this.riskFactorArrayNames = new ArrayList<String>(0);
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

  public List<Integer> getRiskFactorArrayIndexes() {
    return this.riskFactorArrayIndexes;
  }

  public void setRiskFactorArrayIndexes(List<Integer> riskFactorArrayIndexes) {
    this.riskFactorArrayIndexes = riskFactorArrayIndexes;
  }

  public List<String> getRiskFactorArrayNames() {
    return this.riskFactorArrayNames;
  }

  public void setRiskFactorArrayNames(List<String> riskFactorArrayNames) {
    this.riskFactorArrayNames = riskFactorArrayNames;
  }
}
