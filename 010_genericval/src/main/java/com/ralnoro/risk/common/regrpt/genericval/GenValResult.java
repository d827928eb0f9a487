/*
 * Holds the outcome of running one generic validation in one context, and implements Result so
 * these outcomes can be reported through the same interface as XBRL assertion results. setVal must
 * run before most other calls, because it sets the default message and the message, CSV, id and
 * severity methods all read the validation. A new result starts as passed, not skipped and not
 * bypassed. setResultString or setAssertionPassed then settles the verdict, and setValues attaches
 * the operand cells that were read so failures can be traced to cells.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import com.ralnoro.risk.common.regrpt.validation.input.Result;
import com.ralnoro.risk.common.regrpt.xbrlval.ErrorLabel;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationResult;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.XbrlAssertion;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class  GenValResult implements Result
{
  /**
   * Null until setVal is called; toString, getCsvString, getAssertionId, isImplementedInXbrl and
   * severity dereference it.
   */
  private GenericValidation val;
  private Context context;
  private boolean isAssertionPassed;
  private boolean isAssertionSkipped;
  private boolean isAssertionBypassed;
  /**
   * Operand name mapped to the cells read for this context; stays null for skipped results, and
   * toString then prints "Not available".
   */
  private Map<String,List<CellValue>> values;
  private String message;
  /**
   * Default message layout, for example id "v1" with formula "A>0" gives "v1:A>0".
   */
  private String MSG_FMT= "%s:%s";
	
  public GenValResult()
  {
   // Passed is the default, so a result that is only marked skipped still reports passed as true;
   // getCsvString checks skipped first for that reason.
   isAssertionPassed=true;
   isAssertionBypassed= false;
   isAssertionSkipped= false;
  }
  
  public GenericValidation getVal() {
	return val;
}

public void setVal(GenericValidation val)
{
	this.val = val;
	// Replaces any earlier message, so a call to setMessage only lasts if it comes after setVal.
	message=String.format(MSG_FMT, val.getId(), val.getFormula());
}

@Override
  public boolean isAssertionPassed()
  { 
    return isAssertionPassed;
  }
  
  public void setAssertionPassed(boolean isAssertionPassed)
  {
    this.isAssertionPassed= isAssertionPassed;
  }
  
  @Override
  public boolean isAssertionSkipped()
  { 
    return isAssertionSkipped;
  }
  
  public void setAssertionSkipped(boolean isAssertionSkipped)
  {
    this.isAssertionSkipped= isAssertionSkipped;
  }
  
  public boolean isAssertionBypassed()
  { 
    return isAssertionBypassed;
  }
  
  public void setAssertionBypassed(boolean isAssertionBypassed)
  {
    this.isAssertionBypassed= isAssertionBypassed;
  }
  
  public Map<String, List<CellValue>> getValues() {
	return values;
  }

  public void setValues(Map<String, List<CellValue>> values) {
	this.values = values;
  }

  public Context getContext() {
	return context;
  }

  public void setContext(Context context) {
	this.context = context;
  }
  
  @Override
  public String getMessage()
  {
    return message;
  }


  public void setResultString(String resultString) 
  {
    try
    {
    	// Only text that parses to exactly zero passes: "0" and "-0" pass, "1" or "-2" fail, and
    	// text that does not parse, such as "0.0", " 0" or null, fails through the catch.
    	isAssertionPassed = (Integer.parseInt(resultString) == 0) ? true:false;
    }
    catch (NumberFormatException ex)
    {
     isAssertionPassed= false;
    }
  }
  
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("Generic Validation execution log {\n");
    builder.append(String.format("\tId [%s]\n",val.getId()));
    builder.append(String.format("\tFormula [%s]\n",val.getFormula()));
    builder.append(String.format("\tSeverity [%s]\n",val.getSeverity()));
    builder.append(String.format("\tType [%s]\n",val.getType()));
    // Needs the validation's rule and its expression to be set; a GenericValidation built from a
    // row with an empty id has no rule.
    builder.append(String.format("\tExpression [%s]\n",val.getRule().getExpr().getModifiedExpression()));
    builder.append(String.format("\tScope [%s]\n",val.getRule().getScope()));
    builder.append(String.format("\tContext [%s]\n",context==null ? "Not available" : context));
    builder.append(String.format("\tAssertion Passed [%s]\n",isAssertionPassed));
    builder.append(String.format("\tAssertion Skipped [%s]\n",isAssertionSkipped));
    builder.append(String.format("\tAssertion Bypassed [%s]\n",isAssertionBypassed));
    builder.append(String.format("\tValues [%s]\n",values == null ? "Not available" : values));
    builder.append(String.format("\tMessage [%s]\n",message));
    builder.append(String.format("\tNot implemented in XBRL [%b]",val.isNotImplementedInXbrl()));
    builder.append("}\n");
    return builder.toString();
  }
  

public void setMessage(String passedMessage) {
	message =	passedMessage;
	
}


//Implementing Abstract methods of Result Interface
/**
 * Methods not supported for generic validations are implemented as no-ops
 * or return null, so that callers don't break.
 */

@Override
public void setErrorLabel(ErrorLabel errorLabel) {
}

@Override
public String getCsvString() {
String status="";
	// Skipped or bypassed is tested before passed because skipped results keep the default passed
	// flag.
	if(isAssertionSkipped() || isAssertionBypassed())
	{
		status="SKIPPED";		
	}
	else if(isAssertionPassed())
	{
		status="PASSED";
		
	}
	else if(isAssertionDeactivated())
	{
		status="DEACTIVATED";
	}else
	{
		status="FAILED";
	}
	// Report ids are joined with "_" and upper-cased; for example ["c_01", "c_02"] gives
	// "C_01_C_02". If the scope lists no reports (its list is then null), the table group is empty.
	List<String> tableIds =val.getRule().getScope().getReports();
	StringBuilder tableGroupId = new StringBuilder();
	// The null check lets a scope with no report list fall through to an empty table group instead
	// of failing.
	for(String tableId : tableIds == null ? Collections.<String>emptyList() : tableIds)
	{
		tableGroupId.append(tableId+"_");
	}
	// Cuts the trailing "_" by keeping everything before the last "_"; when nothing was appended,
	// lastIndexOf gives -1 and Math.max turns it into an empty substring.
	tableGroupId= new StringBuilder(tableGroupId.substring
			(0, Math.max(0, tableGroupId.lastIndexOf("_"))).toUpperCase()) ;
	
	StringBuilder csvString = new StringBuilder();
	String FIELD_LEVEL_FORMAT ="%s,%s,%s,%s,%s,%s,%s,%s,%s";
	// Nine columns: table group, "eba_" plus the id (so "v1" becomes "eba_v1"), status, two empty
	// fields, quoted formula, quoted message, whether the rule is implemented in XBRL, and quoted
	// severity.
	csvString.append(String.format(FIELD_LEVEL_FORMAT
			, tableGroupId.toString(),"eba_"+val.getId(),status
			,"","",ValidationResult.addQuotes(val.getFormula()),
			ValidationResult.addQuotes(getMessage()),
			!val.isNotImplementedInXbrl(),
			ValidationResult.addQuotes(val.getSeverity())));
	csvString.append("\n");
	return csvString.toString();
}

@Override
public boolean isAssertionDeactivated() {
	return false;
}

@Override
public String getAssertionId() {
	return val.getId();
}

@Override
public String getValFileName() {
	return null;
}

@Override
public XbrlAssertion getAssertion() {
	return null;
}

@Override
public Map<String, FactValue> getExpressionMemberValueMap() {
	return null;
}

@Override
public List<String> getReportList() {
	return null;
}

@Override
public boolean isImplementedInXbrl(){
	// The inverse of the validation's not-implemented flag.
	return !val.isNotImplementedInXbrl();
}

@Override
public void setImplementedInXbrl(boolean isImplementedInXBRL) {
	
}

@Override
public void setSeverity(String severity) {
	
}

@Override
public String severity() {
	return val.getSeverity();
}
  
}
