/*
 * Built-in root variable that model code can reference but not use directly. It carries a risk
 * variable category and a cross-class flag. Both the setter and the getter map null to
 * notApplicable, so callers never see a null category, and isRiskFactor is derived from that
 * category.
 */
package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

/** Model variables built into MPA, and which can be referenced by model designers */
public class PredefinedRootVar extends AbstractVar {
  
  private RiskVarType riskVarType = RiskVarType.notApplicable;  
  private boolean isCrossClass = false;
  
  public PredefinedRootVar() {
    super(VarType.predefinedRoot);
  }

  @Override
  public boolean isReferencibleOnly() {
    return true;
  }
  
  public RiskVarType getRiskVarType() {
    if (this.riskVarType == null) {
      return RiskVarType.notApplicable;
    } else {
      return riskVarType;
    }
  }

  @Override
  public boolean isRiskFactor() {
    return getRiskVarType()==RiskVarType.riskFactor;
  }
  
  public void setRiskVarType(RiskVarType vt) {
    if (vt==null) {
      vt = RiskVarType.notApplicable;
    }
    this.riskVarType = vt;
  }

  public boolean isCrossClass() {
    return this.isCrossClass;
  }

  public void setCrossClass(boolean crossClass) {
    this.isCrossClass = crossClass;
  }
  
  
  
}
