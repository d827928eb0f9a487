/*
 * Turns risk data objects into generated program text. For each object it emits a marketdata
 * statement, which binds a newly requested global data source name to a library-qualified data
 * set, and then a scenariocf, parameter or valuedata statement that names the object and points at
 * that source. The run-instance entry points take the real data set name from each data map. The
 * model-group entry point uses a placeholder data set name. Both dispatch on the object's type to
 * one of three builders, and each builder registers its definition in the shared risk object name
 * map and records name conflicts in the caller's errorCode buffer.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.MarketDataType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.risk.modimp.util.DirectoryHelper;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class RiskDataObjectGenerator extends CodeGenBaseHelper {

  /**
   * Only generateCodeForValueData uses the keyed form on the next line, and only for objects named
   * in the scoring list; the cash flow and parameter builders always use this plain form.
   */
  private static final String MARKETDATA_STATEMENT_FMT = "marketdata %s type=%s file=%s;";	
  private static final String MARKETDATA_STATEMENT_KEY_FMT = "marketdata %s type=%s file=%s key=%s;";

  private static final String SCENARIOCF_STATEMENT_FMT = "scenariocf %s data=%s novalue;";
  private static final String PARAMETER_STATEMENT_FMT  = "parameter %s data=%s;";
  private static final String VALUEDATA_STATEMENT_FMT = "valuedata %s data=%s;";  
    
  /**
   * Prepended when indent is true; every dispatch path in this class passes true.
   */
  private static final String PROC_STATEMENT_INDENT = "      ";

  /**
   * These prefixes are passed to genGlobalName to request a data source name for each statement
   * pair.
   */
  private static final String SCENARIOCF_DATA_SOURCE_NAME_PREFIX = "scenario_cf_data";
  private static final String VALUE_DATA_SOURCE_NAME_PREFIX = "value_data";
  private static final String PARAMETER_DATA_SOURCE_NAME_PREFIX = "parameter_data";

  // Placeholder data set name used when a model group has no mapped data
  private static final String FAKE_DATA_NAME = "_foo_";
  
  public RiskDataObjectGenerator(final CodeGenContext cgContext,
                                 final boolean isDebugOn,
                                 final boolean hasPreExecutionProgram) {
    super(cgContext, isDebugOn, hasPreExecutionProgram);
  }
    
  /**
   * Each map's output is followed by a newline, so a map whose object is null or of another type
   * still adds an empty line. errorCode gathers conflicts across all maps, and a null or empty
   * list returns "".
   */
  public String generateCodeForRiskDataObjects(final List<RiskDataMapRep> riskDataMaps, 
		  									   final List<String> scoringValueDataObjectNames,
		  									   StringBuilder errorCode) {
	    if (riskDataMaps == null || riskDataMaps.size() == 0) {
	      return "";
	    }

	    StringBuilder code = new StringBuilder();
	    for (RiskDataMapRep riskDataMap : riskDataMaps) {
	      String riskDataDefinitions = generateCodeForRiskDataObject(riskDataMap, scoringValueDataObjectNames, errorCode);
	      code.append(riskDataDefinitions);
	      code.append("\n");
	    }

    return code.toString();
  }

  public String generateCodeForRiskDataObject(final RiskDataMapRep riskDataMap, 
		  									  final List<String> scoringValueDataObjectNames,
		  									  StringBuilder errorCode) {
    // Splits the map into the object and the data set name it is bound to in the run instance.
    return generateCodeForRiskDataObject(riskDataMap.getRiskDataObject(), riskDataMap.getDataName(), scoringValueDataObjectNames, errorCode);
  }
  
  public String generateCodeForRiskDataObject(final RiskDataObjectRep riskData, 
		  									  final String dataName, 
		  									  final List<String> scoringValueDataObjectNames,
		  									  StringBuilder errorCode) {
    // A missing object or an empty data name yields "", as does any type other than the three
    // handled below.
    if (riskData == null || isEmpty(dataName)) {
      return "";
    }

    if (riskData.getType() == RiskDataObjectType.cashFlow) {
      return generateCodeForCashFlowData(riskData, dataName, true, errorCode);
    }
    else if (riskData.getType() == RiskDataObjectType.pmxData) {
      return generateCodeForPmx(riskData, dataName, true, errorCode);
    }
    else if (riskData.getType() == RiskDataObjectType.valueData) {
        return generateCodeForValueData(riskData, dataName, scoringValueDataObjectNames, true, errorCode);
    }
    return "";
  }

  
  public String generateCodeForCashFlowData(final RiskDataObjectRep riskData, 
		                                    final String dataName, 
		                                    final boolean indent,
		                                    StringBuilder errorCode) {

    if (riskData == null || isEmpty(dataName)) {
      return "";
    }

    if (riskData.getType() != RiskDataObjectType.cashFlow) {
      return "";
    }

    StringBuilder code = new StringBuilder();

    String indentTxt = indent ? PROC_STATEMENT_INDENT : "";

    // If DirectoryHelper reports that the name already carries a libref, it is used as is.
    // Otherwise the cash flow libname is prepended with a dot, so "cfdata" becomes "<cashflow
    // libname>.cfdata".
    String dataFullName = DirectoryHelper.isDataWithLibref(dataName) ? dataName : getLibrefs().getCashflowDataLibname() + "." + dataName;
    String dataSourceName = getMultiNameContext().genGlobalName(SCENARIOCF_DATA_SOURCE_NAME_PREFIX);

    code.append(indentTxt);
    // With source S and full name L.D this appends "marketdata S type=<scenario_cf string>
    // file=L.D;". It must come before the scenariocf line, which refers to S.
    code.append(String.format(MARKETDATA_STATEMENT_FMT, dataSourceName, MarketDataType.scenario_cf.toString(), dataFullName));
    code.append("\n");
    
    code.append(indentTxt);
    // The definition string is kept separately so the same text can be registered under the
    // object's name.
    String cashFlowDefinition = String.format(SCENARIOCF_STATEMENT_FMT, riskData.getName(), dataSourceName);
    code.append(cashFlowDefinition);
    code.append("\n");
    // The code is returned even when registration fails. The conflict is only written to errorCode
    // and the user log, keyed by the object's name.
    if(!getRiskObjectNameMap().registerName(riskData.getName(), cashFlowDefinition)) {
    	writeErrorMsgUserLog(CodeGenErrorType.RiskObjectNameConflict, errorCode, null, riskData.getName());    	
    }    
    
    return code.toString();
  }

  public String generateCodeForPmx(final RiskDataObjectRep riskData, 
		                           final String dataName, 
		                           final boolean indent,
		                           StringBuilder errorCode) {

    if (riskData == null || isEmpty(dataName)) {
      return "";
    }

    if (riskData.getType() != RiskDataObjectType.pmxData) {
      return "";
    }

    StringBuilder code = new StringBuilder();

    String indentTxt = indent ? PROC_STATEMENT_INDENT : "";

    // This follows the same steps as the cash flow builder, but uses the pmx libname, the
    // parameter market data type and a parameter statement.
    String dataFullName = DirectoryHelper.isDataWithLibref(dataName) ? dataName : getLibrefs().getPmxDataLibname() + "." + dataName;
    String dataSourceName = getMultiNameContext().genGlobalName(PARAMETER_DATA_SOURCE_NAME_PREFIX);

    code.append(indentTxt);
    code.append(String.format(MARKETDATA_STATEMENT_FMT, dataSourceName, MarketDataType.parameter.toString(), dataFullName));
    code.append("\n");

    code.append(indentTxt);
    String pmxDefinition = String.format(PARAMETER_STATEMENT_FMT, riskData.getName(), dataSourceName);
    code.append(pmxDefinition);
    code.append("\n");
    if(!getRiskObjectNameMap().registerName(riskData.getName(), pmxDefinition)) {
    	writeErrorMsgUserLog(CodeGenErrorType.RiskObjectNameConflict, errorCode, null, riskData.getName());    	
    }    
    return code.toString();
  }
  
  public String generateCodeForValueData(final RiskDataObjectRep riskData, 
		  								 final String dataName,
		  								 final List<String> scoringValueDataObjectNames,
		  								 final boolean indent,
			                             StringBuilder errorCode) {

    if (riskData == null || isEmpty(dataName)) {
      return "";
    }

    if (riskData.getType() != RiskDataObjectType.valueData) {
      return "";
    }

    StringBuilder code = new StringBuilder();

    String indentTxt = indent ? PROC_STATEMENT_INDENT : "";

    // This uses the value data libname, with the same libref rule as the other builders.
    String dataFullName = DirectoryHelper.isDataWithLibref(dataName) ? dataName : getLibrefs().getValueDataLibname() + "." + dataName;
    String dataSourceName = getMultiNameContext().genGlobalName(VALUE_DATA_SOURCE_NAME_PREFIX);

	
    code.append(indentTxt);
    // Value data used for scoring is keyed by counterparty id
    String idVar = "CPTYID";
    // The match is case-insensitive. With scoring list ["Exposure"] and object "EXPOSURE", the
    // keyed form is written with key=CPTYID. A null or empty list, as passed on the model group
    // path, always gives the unkeyed form.
    if(!CollectionUtils.isEmpty(scoringValueDataObjectNames) && new CaseInsensitiveList(scoringValueDataObjectNames).contains(riskData.getName())) {
    	code.append(String.format(MARKETDATA_STATEMENT_KEY_FMT, dataSourceName, MarketDataType.valuedata.toString(), dataFullName, idVar));    	    	
    } else {
        code.append(String.format(MARKETDATA_STATEMENT_FMT, dataSourceName, MarketDataType.valuedata.toString(), dataFullName));    	
    }
    code.append("\n");

    code.append(indentTxt);
    String valueDataDefinition = String.format(VALUEDATA_STATEMENT_FMT, riskData.getName(), dataSourceName);
    code.append(valueDataDefinition);
    code.append("\n");
    // The same conflict handling applies here as for cash flow and parameter data.
    if(!getRiskObjectNameMap().registerName(riskData.getName(), valueDataDefinition)) {
    	writeErrorMsgUserLog(CodeGenErrorType.RiskObjectNameConflict, errorCode, null, riskData.getName());    	
    }    
    
    return code.toString();
  }
  
  /**
   * This entry point works from a model group with no run-instance mapping, so each object is
   * emitted against the placeholder data set name. Output is newline-separated as in the map-based
   * variant.
   */
  public String generateCodeForRiskDataObjects(final ModelGroupRep modelGroup, StringBuilder errorCode) {
    if (modelGroup == null) {
      return "";
    }

    List<RiskDataObjectRep> riskDatas = modelGroup.getRiskDataObjects();
    if (riskDatas == null || riskDatas.size() == 0) {
      return "";
    }

    StringBuilder code = new StringBuilder();
    for (RiskDataObjectRep riskData : riskDatas) {
      String riskDataDefinitions = generateCodeForRiskDataObject(riskData, errorCode);
      code.append(riskDataDefinitions);
      code.append("\n");
    }

    return code.toString();
  }  

  /**
   * Passes FAKE_DATA_NAME as the data set name and a null scoring list, so value data reached this
   * way is never keyed.
   */
  private String generateCodeForRiskDataObject(final RiskDataObjectRep riskData, StringBuilder errorCode) {
	    if (riskData == null) {
	      return "";
	    }

	    if (riskData.getType() == RiskDataObjectType.cashFlow) {
	      return generateCodeForCashFlowData(riskData, FAKE_DATA_NAME, true, errorCode);
	    }
	    else if (riskData.getType() == RiskDataObjectType.pmxData) {
	      return generateCodeForPmx(riskData, FAKE_DATA_NAME, true, errorCode);
	    }
	    else if (riskData.getType() == RiskDataObjectType.valueData) {
	        return generateCodeForValueData(riskData, FAKE_DATA_NAME, null, true, errorCode);
	     }	    	
	    return "";
	
	  }      
}
