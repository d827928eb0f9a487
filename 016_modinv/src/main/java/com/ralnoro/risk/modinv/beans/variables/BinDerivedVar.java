/*
 * Numeric variable that bins its parent into an interval written as text, such as "[0,5)". The
 * text is parsed lazily into a NumericBin that holds the two bounds and whether each is inclusive.
 * The result is cached until setBinDefinition replaces the text. assertValidForCodegen runs the
 * derived-var checks, requires a definition and a parent, and then forces a parse so malformed
 * text fails validation instead of failing on later use.
 */
package com.ralnoro.risk.modinv.beans.variables;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/** Numeric var derived by binning its parent var into an interval such as [a,b) */
public class BinDerivedVar extends AbstractDerivedVar {

  /**
   * Raw interval text as set by callers; numBiningDetails is its parsed cache.
   */
  private String binDefinition;
  private NumericBin numBiningDetails;
  
  public BinDerivedVar() {
    super(VarType.bin);
  }
  
  @Override
  public DataType getDataType() {
    return DataType.num;
  }
  
  public String getBinDefinition() {
    return this.binDefinition;
  }

  public void setBinDefinition(String binDefinition) {
    this.binDefinition = binDefinition;
    // Clearing the cache makes the next getNumBiningDetails call parse the new text.
    this.numBiningDetails = null;
  }  
  
  public NumericBin getNumBiningDetails() throws MimCodeGenValidationException {
    // This returns null when the parent is not numeric. Because null also marks the not-yet-parsed
    // state, such vars re-run the check on every call.
    if (this.numBiningDetails==null) {
      this.numBiningDetails = NumericBin.validateAndParseDefinition(this);
    }
    return this.numBiningDetails;
  }  
  
  
  /** Validate for codegen purposes */
  @Override
  public void assertValidForCodegen() throws MimCodeGenValidationException {
    super.assertValidForCodegen();
    
    if (this.binDefinition==null || this.binDefinition.length()==0) {
      throw new MimCodeGenValidationException(MimCodeGenErrorType.binvar_missing_definition, 
          new Object[] {getName()});      
    }
    
    if (getParentVar()==null) {
      throw new MimCodeGenValidationException(MimCodeGenErrorType.binvar_testvar_notset, 
          new Object[] {getName()});
    }
    
    // Called only for its exceptions; the parsed bin is cached as a side effect.
    getNumBiningDetails();        
  }
  
  
  @Override
  public String toString() {
    return super.toString() + " binDefinition=" + (this.binDefinition==null?"<null>" : this.binDefinition);      
  }

  // --------------------------------------------------------------------------------------------------
  // Specific binning subclass details
  // --------------------------------------------------------------------------------------------------  
  public static class NumericBin {
    
    public boolean leftInclusive;
    public boolean rightInclusive;
    public BigDecimal left;
    public BigDecimal right;
    
    /**
     * Only numeric parents are parsed. For any other parent data type this returns null without
     * reading the definition.
     */
    static NumericBin validateAndParseDefinition(BinDerivedVar binVar) 
        throws MimCodeGenValidationException {
      
      AbstractVar parent = binVar.getParentVar();
      if (parent == null) {
        throw new MimCodeGenValidationException(MimCodeGenErrorType.binvar_invalid_parent, 
            new Object[] {binVar.getName()});
      }
      
      if (parent.getDataType() == DataType.num) {
        final NumericBin out = parseDefinition(binVar);
        // parseDefinition signals bad brackets with null, which becomes the same
        // invalid-definition error used for comma problems.
        if (out == null) {
          throw new MimCodeGenValidationException(MimCodeGenErrorType.binvar_numeric_invalid, 
              new Object[] {binVar.getName()});        
        }
        return out;
      } else {
        return null;
      }
    }    
    
    /** Parse a numeric bin definition and return bean; return null if the enclosing brackets are invalid */
    public static NumericBin parseDefinition(BinDerivedVar binVar) throws MimCodeGenValidationException {
      final String binDefinition = binVar.getBinDefinition();
      // The bracket characters set inclusivity: "[" or "]" means inclusive, "(" or ")" exclusive.
      // A string that passes this check has at least two characters, so stripping the first and
      // last one below stays in range.
      final boolean lb = binDefinition.startsWith("[");
      final boolean lp = binDefinition.startsWith("(");
      final boolean rb = binDefinition.endsWith("]");
      final boolean rp = binDefinition.endsWith(")");
      if ((lb || lp) && (rb || rp)) {
        //ok
      } else {
        return null;
      }
      
      final String pared = binDefinition.substring(1, binDefinition.length()-1);      
      final int iComma = pared.indexOf(',');
      // Trace of "[1.5, 3)": pared is "1.5, 3" with a single comma at index 3, giving left 1.5
      // inclusive and right 3 exclusive after trimming. "[1,2,3]" has a second comma and "[]" has
      // none, so both throw.
      final int iComma2 = iComma==-1?-1 : pared.indexOf(',', (iComma+1));
      if (iComma==-1 || iComma2 != -1) {
        //definition must contain exactly one comma
        throw new MimCodeGenValidationException(MimCodeGenErrorType.binvar_numeric_invalid, 
            new Object[] {binVar.getName()});
      }
      
      NumericBin out = new NumericBin();
      out.leftInclusive = lb;
      out.rightInclusive = rb;
      out.left = convertStringToBigDecimal(pared.substring(0, iComma), binVar.getName());
      out.right = convertStringToBigDecimal(pared.substring(iComma+1), binVar.getName());
      
      return out;
    }

  }  
  // --------------------------------------------------------------------------------------------------
  
  private static BigDecimal convertStringToBigDecimal(String str, final String varname)
      throws MimCodeGenValidationException {    
    try {
      // Trimming allows spaces around the comma. An empty side such as "[,2)" still fails
      // BigDecimal parsing; the failure is logged and then reported as an invalid value that names
      // the text and the var.
      str = str.trim(); 
      return new BigDecimal(str);
    } catch(Exception e) {
      Logger.getLogger(BinDerivedVar.class).error("An invalid value >"+str+"< has been passed as "
          + " an attribute to the numeric bin var "+ varname+" "+e.getMessage(),e);
      MimCodeGenValidationException mce = 
          new MimCodeGenValidationException(MimCodeGenErrorType.binvar_numeric_invalid_value,  
          new Object[] {str, varname});  
      throw mce;
    }
  }  
  
}
