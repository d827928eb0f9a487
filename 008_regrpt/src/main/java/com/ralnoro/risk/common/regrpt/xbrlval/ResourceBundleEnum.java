package com.ralnoro.risk.common.regrpt.xbrlval;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Enumeration with various error and warning messages. The values are fetched from resources based on local that is passed
 *
 */
public enum ResourceBundleEnum {
	// Constants
	/**
	 * Error message when the properties file is not found
	 */
	PROPERTIES_FILE_NOT_FOUND("RegulatoryContext.propertiesFileNotFound.fmt"),
	/**
	 * Error message for unset Taxonomy Directory
	 */
	TAX_DIR_NOT_SET("RegulatoryContext.taxDirNotSet.fmt"),

	/**
	 * Default label for table name
	 */
	DEFAULT_LABEL("ValidationResult.defaultLabel.txt"),
	
	/** warning Message when output is invalid */
	INVALID_OUTPUT("XbrlExpressionProcessor.invalidOutput.fmt"),
	
	/** Error when the properties file is not present */
	MISSING_PROPERTIES_FILE("XpathQueryProperties.missingPropertiesFile.txt"),
	
	/** Error when the directory for error file is missing */
	MISSING_ERR_DIR("ErrorsLabelsXpathQueryHelper.errFileDirNotFound.txt"),
	
	/** Error when the module name is incorrect */
	MODULE_INCORRECT("XbrlInstanceXpathQueryHelper.unableToDeduceModule.txt"),
	
	/** Error when loading transformer */
	TRANSFORMER_NOT_FOUND("CustomFunctions.unableToLoadTransformer.txt"),
	
	/** report file is invalid */
	INVALID_REPORT("XbrlInstanceXpathQueryHelper.invalidReportFile.txt"),
	
	/**Duplicate Facts */
	DUPLICATE_FACTS("XbrlValidationProcessor.duplicateFacts.fmt"),
	
	/**Fallback Flag */
	ALL_FACTS_FALLBACK("XbrlValidationProcessor.allFactsFallback.fmt"),
	
	/** Required property not found */
	PROPERTY_NOT_FOUND("XpathQueryProperties.missingProperty.fmt"),

	/** Invalid variable in postfix */
	INVALID_EXPRESSION_VARIABLE("XbrlExpressionProcessor.invalidExpressionVariable.fmt"),
	
	/** Header for table */
	CSV_HEAD_TABLE("ValidationResult.table.txt"),
	
	/** Header for id*/
	CSV_HEAD_ID("ValidationResult.id.txt"),
	
	/** header for label */
	CSV_HEAD_LABEL("ValidationResult.label.txt"),
	
	/** header for message */
	CSV_HEAD_MESSAGE("ValidationResult.message.txt"),
	
	/** header for metric */
	CSV_HEAD_METRIC("ValidationResult.metric.txt"),
	
	/** header context */
	CSV_HEAD_CONTEXT("ValidationResult.context.txt"),
	
	/** header for status */
	CSV_HEAD_STATUS("ValidationResult.status.txt"),
	
	/** header for Severity */
	CSV_HEAD_SEVERITY("ValidationResult.severity.txt"),
	
	/** header for XBRL implemented error */
	CSV_HEAD_IMPLEMENTED_XBRL("ValidationResult.XBRL.implemented.txt"),
	
	/** Invalid contexts */
	INVALID_CONTEXT("XbrlValidationProcessor.contextCheck.fmt"),
	
	/**
	 * Keys name the owning class and message; ".fmt" entries are passed to MessageFormat, ".txt"
	 * entries are used as they are.
	 */
	DECIMAL_ATTRIBUTE_MISSING("FactValue.decimalAttributeMissing.txt"),
	
	//Error when report parts are null
	RPT_PART_NULL("ReportMetaData.partsNull.txt"),
	
	//Error when report id is null
	RPT_ID_NULL("ReportMetaData.reportIdNull.txt"),
	
	//Error when data for a sheet is null
	SHEET_DATA_NULL("ExcelRenderer.sheetDataNull.txt"),
	
	//Error when data for a row is null
	ROW_DATA_NULL("ExcelRenderer.rowDataNull.txt"),

	//Error when file name is null
	FILE_NAME_NULL("ExcelRenderer.invalidReportName.txt"),
	
	//Error when report data is null
	RPT_DATA_NULL("ReportRenderer.reportDataNull.fmt"),
	
	//Error for duplicate data points
	DUP_DATA_PTS("DuplicateDataPoint.dupErr.fmt"),
	
	//Error when value in fact is not valid
	INVALID_VAL("XbrlValidationProcessor.invalidVal.fmt"),
	
	//Error when row and column are not in ordered form
	ROW_COL_NOT_ORDERED("TaxonomyExcelRenderer.rowColNotOrdered.txt"),
	
	// Error when rows and columns having duplicate headers
	ROW_COL_DUP("TaxonomyExcelRenderer.rowColDup.txt"),

	// Error when brace is not balanced
	INVALID_BRACE("PostfixEvaluator.unbalancedBrace.txt"),
	
	// Error when expression is invalid
	INVALID_EXPR("PostfixEvaluator.invalidExpr.txt");
	;

	/**
	 * Static resource bundle This is set only once and reused for all messages
	 */
	private static ResourceBundle bundle;

	/** key */
	private String key;

	/** value */
	private String value;

	ResourceBundleEnum(String paramKey) {
		this.key = paramKey;
	}

	/** Resource file name */
	private final String RESOURCE_FILE = "resource";
	
	/** resource file path */
	private final String RESOURCE_PATH = "com.ralnoro.risk.common.regrpt.xbrlval.";

	/**
	 * Returns the message for the locale of the given context
	 * 
	 * @param context
	 * @return the message text
	 */
	public String getResource(RegulatoryContext context) {
		return getResource(context.getLocale());
	}

	/**
	 * Returns the message, loading the resource bundle for the given locale on first use
	 * 
	 * @param loc
	 * @return the message text
	 */
	public String getResource(Locale loc) {
		// The bundle is loaded once for all constants with the first locale asked for; later
		// locales are ignored.
		if (bundle == null) {
			String resFile = "resource";
			bundle = ResourceBundle.getBundle(RESOURCE_PATH + resFile, loc);
		}
		// Each constant caches its text after the first lookup, so it stays in the first bundle's
		// language; a missing key throws MissingResourceException.
		if (value == null)
			value = bundle.getString(key);
		return value;
	}

}
