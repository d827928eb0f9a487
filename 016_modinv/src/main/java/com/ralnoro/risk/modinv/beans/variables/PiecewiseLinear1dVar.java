/*
 * One-dimensional piecewise-linear term derived from a single parent var and defined by a knot. A
 * group id and group name tie it to related terms. Validation runs the derived-var checks and then
 * requires a parent whose calc type matches this var's exactly. The optional text expression is
 * kept for display only.
 */
package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.math.BigDecimal;

/**
 *   pwl1  DECIMAL ,    --knot
 *   pwl_group_id  INT ,
 *   text_expression  nvarchar (260)  
 */
public class PiecewiseLinear1dVar extends AbstractDerivedVar {


  private BigDecimal knot;
  private int pwlGroupId;
  
  //optional. for display
  private String textExpression;
  
  public PiecewiseLinear1dVar() {
    super(VarType.pwl1d);
  }
  
  public BigDecimal getKnot() {
    return knot;
  }

  public void setKnot(BigDecimal knot) {
    this.knot = knot;
  }
  

  @Override
  public void assertValidForCodegen() throws MimCodeGenValidationException {
    super.assertValidForCodegen();
    
    if (getParentVar() == null ) { 
        throw new MimCodeGenValidationException(MimCodeGenErrorType.pwl1dvar_missing_basics, new Object[]{getName()});
    }
    
    // This is stricter than the base class parent checks. Any difference fails, e.g. a simulation
    // var on a staticCalc parent, which the base allows.
    if (getCalcType() != getParentVar().getCalcType() ) { 
      throw new MimCodeGenValidationException(MimCodeGenErrorType.pwl1dvar_calctype_mismatch, getName());
    }    
  }     
  
  public int getPwlGroupId() {
    return pwlGroupId;
  }

  public void setPwlGroupId(int pwlGroupId) {
    this.pwlGroupId = pwlGroupId;
  }

  /** The name of the group of piecewise linear variables this one belongs to. */
  private String pwlGroupName;

  public String getPwlGroupName() {
    return pwlGroupName;
  }

  public void setPwlGroupName(String pwlGroupName) {
    this.pwlGroupName = pwlGroupName;
  }

  public String getTextExpression() {
    return textExpression;
  }

  public void setTextExpression(String textExpression) {
    this.textExpression = textExpression;
  }


  /**
   * A null knot is reported as a missing variable; validation does not require a knot.
   */
  public boolean isMissingVariable() {
    return this.knot == null;
  }  

  
  
  @Override
  public String toString() {
    // This replaces the base format, so name, calc type and parent are absent from this output.
    return "PiecewiseLinear1dVar [knot=" + knot + ", pwlGroupId=" + pwlGroupId
        + ", textExpression=" + textExpression + "]";
  }
  
}
