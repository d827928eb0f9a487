/*
 * Emits data declarations for risk data objects. Each declaration is a marketdata statement naming
 * a generated data source, followed by a scenariocf, parameter or valuedata statement that binds
 * the object name to that source. The entry points take either run-instance risk data maps, which
 * supply the physical data name, or a model group, whose objects all get the placeholder "_foo_"
 * as data name. Dispatch on the object's type picks one of three builders. Each builder asks the
 * shared multi-name context for a global source name and registers the object name in the shared
 * risk object name map, logging a name conflict into errorCode when registration is refused.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.MarketDataType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.risk.modimp.util.DirectoryHelper;

import java.util.List;

public class RiskDataObjectGenerator extends CodeGenBaseHelper
{

	public RiskDataObjectGenerator( CodeGenContext cgContext , boolean isDebugOn ,
			boolean hasPreExecutionProgram )
	{
		super( cgContext , isDebugOn , hasPreExecutionProgram );
	}

	/**
	 * Generate risk data definitions for a list of model group risk data maps.
	 * The risk data definitions are typically the logical data declarations. But
	 * in some cases, there are program variable definitions.
	 */
	public String generateCodeForRiskDataObjects( List<RiskDataMapRep> riskDataMaps ,
			StringBuilder errorCode )
	{
		// A null or empty list yields an empty string rather than a lone newline.
		if ( riskDataMaps == null || riskDataMaps.size() == 0 )
			return "";

		StringBuilder code = new StringBuilder();
		// Each map's output is followed by a newline even when it is empty, so a map of an
		// unhandled type still contributes one blank line.
		for ( RiskDataMapRep riskDataMap : riskDataMaps )
		{
			String riskDataDefinitions = generateCodeForRiskDataObject(
					riskDataMap , errorCode );
			code.append( riskDataDefinitions );
			code.append( "\n" );
		}
		return code.toString();
	}

	public String generateCodeForRiskDataObject( RiskDataMapRep riskDataMap ,
			StringBuilder errorCode )
	{
		return generateCodeForRiskDataObject(
				riskDataMap.getRiskDataObject() ,
				riskDataMap.getDataName() , errorCode );
	}

	/**
	 * Generate code for risk data definition, the actual physical data is
	 * specified using a data name. The data name typically matches a risk data
	 * object name.
	 */
	public String generateCodeForRiskDataObject( RiskDataObjectRep riskData ,
			String dataName , StringBuilder errorCode )
	{
		// A missing object or an empty data name produces no code at all; all three builders
		// repeat this guard.
		if ( riskData == null || isEmpty( dataName ) )
			return "";

		// Every branch passes indent=true, so statements reached through this dispatch are always
		// indented.
		if ( riskData.getType() == RiskDataObjectType.cashFlow )
		{
			return generateCodeForCashFlowData( riskData , dataName , true ,
					errorCode );
		}
		else if ( riskData.getType() == RiskDataObjectType.pmxData )
		{
			return generateCodeForPmx(
					riskData ,
					dataName , true ,
					errorCode );
		}
		else if ( riskData.getType() == RiskDataObjectType.valueData )
		{
			return generateCodeForValueData(
					riskData ,
					dataName , true ,
					errorCode );
		}
		// Types other than the three handled ones produce no code and no error.
		return "";
	}

	/**
	 * The format fields are source name, market data type and file, so ("src", "T", "lib.cf")
	 * gives "marketdata src type=T file=lib.cf;".
	 */
	final private static String MARKETDATA_STATEMENT_FMT = "marketdata %s type=%s file=%s;";
	final private static String SCENARIOCF_STATEMENT_FMT = "scenariocf %s data=%s novalue;";
	final private static String PARAMETER_STATEMENT_FMT = "parameter %s data=%s;";
	final private static String VALUEDATA_STATEMENT_FMT = "valuedata %s data=%s;";
	/**
	 * Six spaces are prefixed to each emitted statement when the indent flag is true.
	 */
	final private static String PROC_STATEMENT_INDENT = "      ";
	/**
	 * The prefixes below are handed to genGlobalName, one per data kind, to build the data source
	 * names.
	 */
	final private static String SCENARIOCF_DATA_SOURCE_NAME_PREFIX = "scenario_cf_data";
	final private static String VALUE_DATA_SOURCE_NAME_PREFIX = "value_data";
	final private static String PARAMETER_DATA_SOURCE_NAME_PREFIX = "parameter_data";

	/**
	 * Generate cashflow data definition.
	 * 
	 * MARKETDATA DATA_SOURCE_NAME TYPE=SCENARIO_CF
	 * FILE=mim.SCENARIO_CASHFLOWS_20110630;
	 * 
	 * SCENARIOCF ForwardRateSwapSc DATA=DATA_SOURCE_NAME NOVALUE;
	 */
	public String generateCodeForCashFlowData( RiskDataObjectRep riskData ,
			String dataName , boolean indent , StringBuilder errorCode )
	{
		if ( riskData == null || isEmpty( dataName ) )
			return "";
		// A type mismatch returns "" so that calling a builder directly with the wrong kind of
		// object emits nothing.
		if ( riskData.getType() != RiskDataObjectType.cashFlow )
			return "";
		StringBuilder code = new StringBuilder();
		String indentTxt = indent ? PROC_STATEMENT_INDENT : "";
		// A data name that DirectoryHelper says already carries a libref is used unchanged;
		// otherwise it is qualified with the cashflow libname, so "CF" becomes "<cashflow
		// libname>.CF".
		String dataFullName = ( DirectoryHelper.isDataWithLibref( dataName ) ) ? dataName
				: getLibrefs().getCashflowDataLibname() + "." + dataName;
		// The same source name is written into both statements, which is what ties the scenariocf
		// declaration to its marketdata source.
		String dataSourceName = getMultiNameContext().genGlobalName(
				SCENARIOCF_DATA_SOURCE_NAME_PREFIX );
		code.append( indentTxt );
		code.append( String.format( MARKETDATA_STATEMENT_FMT , dataSourceName ,
				MarketDataType.scenario_cf.toString() , dataFullName ) );
		code.append( "\n" );

		code.append( indentTxt );
		// The definition text is kept in a variable because it is both appended to the output and
		// stored as the registered value for the name.
		String cashFlowDefinition = String.format(
				SCENARIOCF_STATEMENT_FMT , riskData.getName() , dataSourceName );
		code.append( cashFlowDefinition );
		code.append( "\n" );
		// register
		if ( ! getRiskObjectNameMap().registerName( riskData.getName() ,
				cashFlowDefinition ) )
		{
			// A conflict is only logged; the declarations are still returned and appear in the
			// generated code.
			writeErrorMsgUserLog( CodeGenErrorType.RiskObjectNameConflict ,
					errorCode , null , riskData.getName() );
		}
		return code.toString();
	}

	/**
	 * Model group objects carry no physical data, so this non-empty placeholder lets them pass the
	 * empty-name guards and be qualified like a real table name.
	 */
	private static final String FAKE_DATA_NAME = "_foo_";

	/**
	 * Generate parameter data definition.
	 * 
	 * PARAMETER varName DATA=parameterData;
	 */
	public String generateCodeForPmx( RiskDataObjectRep riskData , String dataName ,
			boolean indent , StringBuilder errorCode )
	{
		if ( riskData == null || isEmpty( dataName ) )
			return "";
		if ( riskData.getType() != RiskDataObjectType.pmxData )
			return "";
		StringBuilder code = new StringBuilder();
		String indentTxt = indent ? PROC_STATEMENT_INDENT : "";
		// Same libref rule as for cashflows, but an unqualified name is prefixed with the
		// parameter (pmx) libname.
		String dataFullName = ( DirectoryHelper.isDataWithLibref( dataName ) ) ? dataName
				: getLibrefs().getPmxDataLibname() + "." + dataName;
		String dataSourceName = getMultiNameContext().genGlobalName(
				PARAMETER_DATA_SOURCE_NAME_PREFIX );
		code.append( indentTxt );
		code.append( String.format( MARKETDATA_STATEMENT_FMT , dataSourceName ,
				MarketDataType.parameter.toString() , dataFullName ) );
		code.append( "\n" );

		code.append( indentTxt );
		String pmxDefinition = String.format( PARAMETER_STATEMENT_FMT ,
				riskData.getName() , dataSourceName );
		code.append( pmxDefinition );
		code.append( "\n" );
		// register the PMX name
		if ( ! getRiskObjectNameMap().registerName( riskData.getName() ,
				pmxDefinition ) )
		{
			// As with cashflows, the conflict is logged without suppressing the returned code.
			writeErrorMsgUserLog( CodeGenErrorType.RiskObjectNameConflict ,
					errorCode , null , riskData.getName() );
		}
		return code.toString();
	}

	/**
	 * Generate value data definition.
	 * 
	 * VALUEDATA varName DATA=valueData;
	 */
	public String generateCodeForValueData( RiskDataObjectRep riskData ,
			String dataName , boolean indent , StringBuilder errorCode )
	{
		if ( riskData == null || isEmpty( dataName ) )
			return "";
		if ( riskData.getType() != RiskDataObjectType.valueData )
			return "";
		StringBuilder code = new StringBuilder();
		String indentTxt = indent ? PROC_STATEMENT_INDENT : "";
		// An unqualified name is prefixed with the value data libname.
		String dataFullName = ( DirectoryHelper.isDataWithLibref( dataName ) ) ? dataName
				: getLibrefs().getValueDataLibname() + "." + dataName;
		String dataSourceName = getMultiNameContext().genGlobalName(
				VALUE_DATA_SOURCE_NAME_PREFIX );
		code.append( indentTxt );
		code.append( String.format( MARKETDATA_STATEMENT_FMT , dataSourceName ,
				MarketDataType.valuedata.toString() , dataFullName ) );
		code.append( "\n" );

		code.append( indentTxt );
		String valueDataDefinition = String.format( VALUEDATA_STATEMENT_FMT ,
				riskData.getName() , dataSourceName );
		code.append( valueDataDefinition );
		code.append( "\n" );
		// register
		if ( ! getRiskObjectNameMap().registerName( riskData.getName() ,
				valueDataDefinition ) )
		{
			// The conflict is logged and the value data declarations are still returned.
			writeErrorMsgUserLog( CodeGenErrorType.RiskObjectNameConflict ,
					errorCode , null , riskData.getName() );
		}
		return code.toString();
	}

	// --------------------------------------------------------
	// following methods are for model group
	// --------------------------------------------------------

	public String generateCodeForRiskDataObjects( ModelGroupRep modelGroup ,
			StringBuilder errorCode )
	{
		if ( modelGroup == null )
			return "";
		// The model group's own object list drives generation; null or empty yields "".
		List<RiskDataObjectRep> riskDatas = modelGroup.getRiskDataObjects();
		if ( riskDatas == null || riskDatas.size() == 0 )
			return "";
		StringBuilder code = new StringBuilder();
		for ( RiskDataObjectRep riskData : riskDatas )
		{
			// Resolves to the private two-argument overload, which substitutes the placeholder
			// data name.
			String riskDataDefinitions = generateCodeForRiskDataObject( riskData ,
					errorCode );
			code.append( riskDataDefinitions );
			code.append( "\n" );
		}
		return code.toString();
	}

	/**
	 * Generate the risk data definition for a single model group risk data
	 * object, using a placeholder data name.
	 */
	private String generateCodeForRiskDataObject( RiskDataObjectRep riskData ,
			StringBuilder errorCode )
	{
		if ( riskData == null )
			return "";
		if ( riskData.getType() == RiskDataObjectType.cashFlow )
		{
			return generateCodeForCashFlowData( riskData , FAKE_DATA_NAME , true ,
					errorCode );
		}
		else if ( riskData.getType() == RiskDataObjectType.pmxData )
		{
			return generateCodeForPmx( riskData , FAKE_DATA_NAME , true ,
					errorCode );
		}
		else if ( riskData.getType() == RiskDataObjectType.valueData )
		{
			return generateCodeForValueData( riskData , FAKE_DATA_NAME ,
					true , errorCode );
		}
		return "";
	}

}
