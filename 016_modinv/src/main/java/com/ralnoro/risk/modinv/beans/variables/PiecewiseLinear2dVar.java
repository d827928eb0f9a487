/*
 * Two-dimensional piecewise-linear term built from two parent vars, each with its own knot, name,
 * key and display expression. It overrides the base second-parent accessors, so the inherited
 * cycle check also follows parentVar2 when walking ancestors. Validation requires both parents,
 * validates the second one explicitly, and requires both parents to share this var's calc type.
 */
package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.math.BigDecimal;

public class PiecewiseLinear2dVar extends AbstractDerivedVar {


  private BigDecimal knot1;
  private BigDecimal knot2;
  /**
   * Only this class stores a second parent; the other var types shown return null from
   * getParentVar2.
   */
  private AbstractVar parentVar2;
  private int parentKey2;
  private String parentName2;
  
  private int pwlGroupId;
  //optional. for display
  private String textExpression1;
  private String textExpression2;  
  
  public PiecewiseLinear2dVar() {
    super(VarType.pwl2d);
  }
  
  public BigDecimal getKnot1() {
    return knot1;
  }

  public void setKnot1(BigDecimal knot) {
    this.knot1 = knot;
  }  
  
  public BigDecimal getKnot2() {
    return knot2;
  }

  public void setKnot2(BigDecimal knot) {
    this.knot2 = knot;
  }
  
  /** Parent var 2 - null if not applicable */
  @Override
  public AbstractVar getParentVar2() {
    return parentVar2;
  }
 
  /** Set parent var 2, if applicable for the var subclass */
  @Override
  public void setParentVar2(AbstractVar parent2Var) {
    this.parentVar2 = parent2Var;
  }

  @Override
  public void assertValidForCodegen() throws MimCodeGenValidationException {
    super.assertValidForCodegen();
    
    if ((getParentVar() == null ) || (parentVar2 == null )) { 
         throw new MimCodeGenValidationException(MimCodeGenErrorType.pwl2dvar_missing_basics, getName());
    }
    
    // Needed because the inherited validation recurses only into the first parent. parentVar2 runs
    // its own full checks, including its own lineage check if it is a derived var.
    parentVar2.assertValidForCodegen();
    
    // Both parents must match exactly. For example, if this var and parent 1 are simulation but
    // parent 2 is staticCalc, validation fails with a calc type mismatch.
    if (getCalcType() != getParentVar().getCalcType() ||
        getCalcType()!= parentVar2.getCalcType()) { 
          throw new MimCodeGenValidationException(MimCodeGenErrorType.pwl2dvar_calctype_mismatch, getName());
    }    
  }     
  
  /** Get parent var 2 name */
  @Override
  public String getParentName2() {
    return parentName2;
  }

  public void setParentName2(String parent2Name) {
     parentName2 = parent2Name;
  }


  @Override
  public int getParentKey2() {
    return parentKey2;
  }


  public void setParentKey2( int parent2Key) {
    parentKey2 = parent2Key;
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

  public String getTextExpression1() {
    return textExpression1;
  }

  public void setTextExpression1(String textExpression1) {
    this.textExpression1 = textExpression1;
  }
  
  public String getTextExpression2() {
    return textExpression2;
  }

  public void setTextExpression2(String textExpression2) {
    this.textExpression2 = textExpression2;
  }


  /**
   * Each flag reports a null knot on its side; validation requires neither knot.
   */
  public boolean isMissingVariable1() {
    return this.knot1 == null;
  } 
  
  public boolean isMissingVariable2() {
    return this.knot2 == null;
  } 

  @Override
  public String toString() {
    // This replaces the base format and embeds the second parent's own toString.
    return "PiecewiseLinear2dVar [knot1=" + knot1 + ", knot2=" + knot2 + ", parentVar2=" + parentVar2
        + ", parentKey2=" + parentKey2 + ", parentName2=" + parentName2
        + ", pwlGroupId=" + pwlGroupId
        + ", textExpression1=" + textExpression1 + ", textExpression2=" + textExpression2 + 
        "]";
  }
  
}
