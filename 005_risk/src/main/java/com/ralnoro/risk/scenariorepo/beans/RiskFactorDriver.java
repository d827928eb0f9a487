/*
 * Extends a risk factor group with a second list of driver factors, kept like the group's own
 * members: indexes left out of JSON and persistence, names serialized.
 */
package com.ralnoro.risk.scenariorepo.beans;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;

public class RiskFactorDriver extends RiskFactorGroup {
  @Transient
  @JsonIgnore
  private List<Integer> riskFactorDriverIndexes = new ArrayList<Integer>(0);

  private List<String> riskFactorDriverNames = new ArrayList<String>(0);

  public List<Integer> getRiskFactorDriverIndexes() {
    return this.riskFactorDriverIndexes;
  }

  public void setRiskFactorDriverIndexes(List<Integer> riskFactorDriverIndexes) {
    this.riskFactorDriverIndexes = riskFactorDriverIndexes;
  }

  public List<String> getRiskFactorDriverNames() {
    return this.riskFactorDriverNames;
  }

  public void setRiskFactorDriverNames(List<String> riskFactorDriverNames) {
    this.riskFactorDriverNames = riskFactorDriverNames;
  }
}
