/*
 * Derived variable that stores a mean and a standard deviation alongside its parent link.
 * Validation runs all derived-var checks (base fields, lineage loop, parent calc type, parent
 * recursion) and then requires both numbers to be set.
 */
package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.math.BigDecimal;

/** Derived var standardized by a mean and standard deviation */
public class StandardizedVar extends AbstractDerivedVar {

  private BigDecimal mean;
  private BigDecimal stdDev;
  
  public StandardizedVar() {
    super(VarType.constant);
  }
  
  public BigDecimal getMean() {
    return this.mean;
  }
  public void setMean(BigDecimal v) {
    this.mean = v;
  } 
  
  public BigDecimal getStdDev() {
    return this.stdDev;
  }
  public void setStdDev(BigDecimal v) {
    this.stdDev = v;
  }  
  
  @Override
  public void assertValidForCodegen() throws MimCodeGenValidationException {
    super.assertValidForCodegen();
    
    // Only presence is checked; no range is enforced on either value.
    if (mean==null || stdDev==null) {
      throw new MimCodeGenValidationException(MimCodeGenErrorType.standardizdvar_missing_basics, 
          getName());      
    }
    
  }
  
  @Override
  public String toString() {
    return super.toString()
        + " mean=" + (this.mean==null?"<null>" : this.mean)
        + " stdDev=" + (this.stdDev==null?"<null>" : this.stdDev);
  }  
  
}
