/*
 * Root-level variable that holds a fixed BigDecimal value and is always typed numeric. Validation
 * adds a non-null value check after the base name and calc type check.
 */
package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.math.BigDecimal;

public class ConstantNumericVar extends AbstractVar {

  private BigDecimal value;
  
  public ConstantNumericVar() {
    super(VarType.constant);
  }
  
  public BigDecimal getValue() {
    return this.value;
  }
  public void setValue(BigDecimal value) {
    this.value = value;
  }  

  @Override
  public DataType getDataType() {
    return DataType.num;
  }
  /**
   * Null and num are accepted and ignored, since getDataType fixes the type. Any other type
   * throws, wrapped in a RuntimeException because the base method declares no checked exception.
   */
  @Override
  public void setDataType(DataType dataType) {
    //intentional no-op for numeric
    if (dataType != null && dataType != DataType.num) {
      RuntimeException rte = new RuntimeException(new MimCodeGenException(MimCodeGenErrorType.constant_var_numeric_nonnum_datatype, (Object[])null));
      throw rte;
    }
  }

  @Override
  public boolean isReferencibleOnly() {
    return false;
  }

  @Override
  public void assertValidForCodegen() throws MimCodeGenValidationException {
    // The base check cannot fail on data type here, because getDataType never returns null. Only
    // name and calc type can trip it.
    super.assertValidForCodegen();
    
    if (this.value == null) {
      throw new MimCodeGenValidationException(MimCodeGenErrorType.constant_var_no_value, 
          new Object[] {getName()});    
    }
  }
  
  @Override
  public String toString() {
    return super.toString() + " value=" + (value==null?"<null>" : value.toString());      
  }

}
