package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

/** Lag, difference, function derived variables, etc. */
public class FuncDerivedVar extends AbstractDerivedVar {
  
  private FuncType funcType;
  private int lagCount;   //applicable to lag & other lag-based derived var types
  
  public FuncDerivedVar() {
    super(VarType.functionalDerived);
  }
  
  public FuncType getFuncType() {
    return this.funcType;
  }
  public void setFuncType(FuncType funcType) {
    this.funcType = funcType;
  }  
  
  /** Return true if var's function type is based on lagged values */
  public boolean isLagBased() {
    // Lag-based types: lag, dif, lagReturn and ratio.
    return (funcType==FuncType.lag || funcType==FuncType.dif || funcType==FuncType.lagReturn || funcType==FuncType.ratio);
  }
  
  public int getLagCount() {
    return lagCount;
  }
  public void setLagCount(int lagCount) {
    this.lagCount = lagCount;
  }

  /** Check if user has defined function type; also validate parent var */
  @Override
  public void assertValidForCodegen() throws MimCodeGenValidationException {
    super.assertValidForCodegen();
    
    if (funcType == null) {
      throw new MimCodeGenValidationException(MimCodeGenErrorType.funcderivedvar_missing_functype, getName());      
    }
    
    //validate lag count for lag & dif vars
    if (funcType==FuncType.dif || funcType==FuncType.lag) {
      // Valid lag is 1 to 99; the default of 0 fails.
      if (lagCount <= 0 || lagCount > 99) {
        throw new MimCodeGenValidationException(MimCodeGenErrorType.funcderivedvar_invalid_horizon, 
            getName());
      }
    }
    
    // The parent is checked last, though the superclass call has already walked any parent it has.
    if (getParentVar()==null) {
      throw new MimCodeGenValidationException(MimCodeGenErrorType.funcderivedvar_missing_parent, 
          getName());      
    }
  }

  @Override
  public String toString() {
    return super.toString() + " funcType=" + (this.funcType==null?"<null>" : this.funcType) + " lagCount=" + lagCount;      
  }  

}
