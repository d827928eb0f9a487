package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Parent of all model variables in MPA model */
public abstract class AbstractVar implements Comparable<AbstractVar> {
  
  /**
   * -1 until stored; isNew treats any key of zero or below as unsaved.
   */
  private int dbKey = -1;             //key in database 
  private int modelKey = -1;
  private VarType varType;            //supported subclasses listed in VarType enum
  /**
   * Starts empty, not null, so equals and hashCode do not fail before a name is set; setName(null)
   * would break them.
   */
  private String name = ""; 
  private String desc = "";
  private CalcType calcType;
  private DataType dataType;
  private BigDecimal coefficient = null;
  /** The line items the variable stands for (held for the stress testing service). */
  private List<String> liKeys = new ArrayList<String>();
 
  
  public AbstractVar(VarType varType) {
    this.varType = varType;
  }
  
  public List<String> getLiKeys() {
    return liKeys;
  }

  public VarType getVarType() {
    return this.varType;
  }

  /** subclasses which are used exclusively as referencible roots within an MPA model return true;
      in codegen, 'referencible only' vars cannot be used directly as transfer, criterion or predictor.
      e.g. predefined roots are always referencible only. */
  public abstract boolean isReferencibleOnly();
  
  /** Return true if var is a descendant of a parent var */
  public boolean isDerived() {
    return false;
  }

  /** Return true if var is explicitly marked as risk factor (subclass manages details) */
  public boolean isRiskFactor() {
    return false;
  }
  
  /** Return true if this var has never been stored in the database */
  public boolean isNew() {
    return this.dbKey<=0;
  }  
  
  public String getName() {
    return this.name;
  }
  public void setName(String name) {
    this.name = name;
  }
  
  /** Get parent var name - null for non-derived vars */
  public String getParentName() {
    return null;
  }
  
  /** Get 2nd parent var name - null for most vars */
  public String getParentName2() {
    return null;
  }  

  public String getDesc() {
    return this.desc;
  }
  public void setDesc(String desc) {
    this.desc = desc;
  }
  
  public CalcType getCalcType() {
    return this.calcType;
  }
  public void setCalcType(CalcType calcType) {
    this.calcType = calcType;
  }
  
  public DataType getDataType() {
    return this.dataType;
  }
  public void setDataType(DataType dataType) {
    this.dataType = dataType;
  }

  /**
   * Identity is the case-insensitive name only; "Rate" and "RATE" are equal, whatever the type or
   * model.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof AbstractVar) {
      AbstractVar that = (AbstractVar)o;
      return this.name.equalsIgnoreCase(that.name);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Upper-casing keeps hashCode consistent with the case-insensitive equals.
    return this.name.toUpperCase().hashCode();
  }
  
  @Override
  public int compareTo(AbstractVar v) {
    // Ordering matches equals: case-insensitive by name.
    return this.getName().compareToIgnoreCase(v.getName());
  }
  
  /** Return key of model which current var belongs to */
  public int getModelKey() {
    return this.modelKey;
  }
  public void setModelKey(int modelKey) {
    this.modelKey = modelKey;
  }  
  
  /**
   * Requires a non-empty name, a calc type and a data type; subclasses call this first, then add
   * their own checks.
   */
  public void assertValidForCodegen() throws MimCodeGenValidationException {
    final DataType dt = getDataType();
    // Uses getDataType() so subclasses that fix the data type pass this check.
    if (this.name==null || this.name.length()==0 || calcType==null || dt==null) {
      throw new MimCodeGenValidationException(MimCodeGenErrorType.var_missingbasics, 
          new Object[] {this.name==null?"":this.name.trim(), (calcType==null?"":calcType.name()),
          (dt==null?"":dt.name())});    
    }
  }    
  
  @Override
  public String toString() {
    return  "type=" + this.getClass().getSimpleName() + 
            " name=" + this.name + 
            " calcType=" + (this.calcType==null?"<null>" : this.calcType) + 
            " dataType=" + (this.getDataType()==null?"<null>" : this.getDataType()) +
            " desc=" + this.desc;      
  }
  public int getDbKey() {
    return dbKey;
  }
  public void setDbKey(int dbKey) {
    this.dbKey = dbKey;
  }

  /** The expression that indexes this variable by age, as the model implementation service keeps it. */
  private String ageIndexByExp;

  public String getAgeIndexByExp() {
    return ageIndexByExp;
  }

  public void setAgeIndexByExp(String ageIndexByExp) {
    this.ageIndexByExp = ageIndexByExp;
  }

  /** Get imported coefficient */
  public BigDecimal getCoefficient() {
    return this.coefficient;
  }
  public void setCoefficient(BigDecimal coefficient) {
    this.coefficient = coefficient;
  }

  /** Parent var - null if not applicable */
  public AbstractVar getParentVar() {
    return null;
  }
  /** Set parent var, if applicable for the var subclass */
  public void setParentVar(AbstractVar parentVar) {
    
  }  
  
  /** Parent var 2 - null if not applicable */
  public AbstractVar getParentVar2() {
    return null;
  }
  /** Set parent var 2, if applicable for the var subclass */
  public void setParentVar2(AbstractVar parent2Var) {
  }

  /** parent key - -1 if not applicable */
  public int getParentKey() {
    return -1;
  }
  /** parent key 2 - -1 if not applicable */
  public int getParentKey2() {
    return -1;
  }
  
}
