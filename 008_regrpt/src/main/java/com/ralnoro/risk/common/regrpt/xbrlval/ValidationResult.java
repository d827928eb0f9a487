/*
 * Holds the outcome of evaluating one XBRL assertion (passed, skipped, deactivated or bypassed
 * flags, the variable values bound during evaluation, label, message and severity) and renders it
 * either as a readable block or as CSV rows. setAssertion must be called before toString,
 * getCsvString or the id getters, since they all dereference the assertion, and it also derives
 * reportList from the master assertion set file name. CSV rows come out once per table group per
 * context/metric pair, where table groups come from TableGroupSplitter and pairs come from the
 * facts in expressionMemberValueMap. Bypassed results instead take their metric names from the
 * filters of the execution contexts in factExecCtxMap.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.validation.input.Result;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.ExecutionContext;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.Fact;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.XbrlAssertion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValidationResult implements Result {

	private XbrlAssertion assertion;
	private boolean assertionSkipped;
	private boolean assertionPassed;
	private boolean assertionDeactivated;
    private boolean assertionBypassed;
	/**
	 * Maps each expression variable name to its evaluated value; it stays null until set, and
	 * toString and getMetricStringList both treat null as having no variables.
	 */
	private Map<String, FactValue> expressionMemberValueMap;
	private RegulatoryContext context;
	private ErrorLabel errorLabel;
	private String businessMessage;
	private List<String> reportList;
	/**
	 * Read only by appendSkippedValidations; the setter may replace it with null, which that
	 * method checks before iterating.
	 */
	private Map<String, List<ExecutionContext>> factExecCtxMap;
	private boolean  isImplementedInXbrl;
	private String severity;
	/**
	 * Filter values are split at this separator, and a value whose first part contains METRIC is a
	 * metric filter whose second part is the metric name.
	 */
	public static final String regex = ":";
	public static final String METRIC = "_met";

	/**
	 * Eight slots ending in a trailing comma; the fourth slot takes an already joined
	 * "context,metric" pair, so each row and the header have nine columns.
	 */
	public static final String FIELD_LEVEL_FORMAT = "%s,%s,%s,%s,%s,%s,%s,%s,";
	public static final String QUOTED_STRING = "\"%s\"";
	public static final String CONTEXT_METRIC_FORMAT = "%s,%s";
	
	public static final String QUOTE = "\"";

	public ValidationResult(RegulatoryContext paramContext)
	{
		this.context = paramContext;
		// Default label built from the context; setErrorLabel ignores null, so this default
		// survives when no label is found for the assertion.
		errorLabel = new ErrorLabel(context);
		// A fresh result reads as passed and evaluated until the setters say otherwise.
		assertionPassed = true;
		assertionBypassed = false;
		assertionSkipped = false;
		assertionDeactivated = false;
		factExecCtxMap = new HashMap<String, List<ExecutionContext>>();
		
	}


	@Override
	public void setErrorLabel(ErrorLabel errorLabel)
	{
		// ValidationResultList passes null when its label map has no entry for the assertion, and
		// this guard keeps the current label instead.
		if(errorLabel != null) {
			this.errorLabel = errorLabel;
		}
	}


	public ErrorLabel getErrorLabel()
	{
		return this.errorLabel;
	}

	public void setBusinessMessage(String message)
	{
		this.businessMessage = message;
	}
	/**
	 * Extracts the file name from a path, independent of the platform's separator.
	 *
	 * @param fileName file name or file path
	 * @return the file name without the path
	 */
	private String extractFileName(String fileName){
		File locFile = new File(fileName);//reuse java io file to get around windows/unix issues
		return locFile.getName();
	}

	@Override
	public String getAssertionId() {

		return this.assertion.getId();
	}

	@Override
	public String getValFileName(){

		return this.assertion.getValFileName();

	}

	@Override
	public XbrlAssertion getAssertion() {
		return this.assertion;
	}

	public void setAssertion(XbrlAssertion assertion) {
		this.assertion = assertion;
		TableGroupSplitter splitter = new TableGroupSplitter(this.context);
		/* 
		 * validation results are put against the name of the master assertion set file.
		 */
		reportList = splitter.getTableGroupId(extractFileName(assertion.getMasterAssertionSetFile()));
	}

	@Override
	public List<String> getReportList() {
		return reportList;
	}

	@Override
	public boolean isAssertionSkipped() {
		return this.assertionSkipped;
	}

	public boolean isAssertionBypassed() {
		return assertionBypassed;
	}

	public void setAssertionBypassed(boolean assertionBypassed) {
		this.assertionBypassed = assertionBypassed;
	}
	public void setAssertionSkipped(boolean assertionSkipped) {
		this.assertionSkipped = assertionSkipped;
	}

	@Override
	public boolean isAssertionPassed() {
		return this.assertionPassed;
	}

	public void setAssertionPassed(boolean assertionPassed)
		throws ValidationException
	{
		this.assertionPassed = assertionPassed;
	}

	@Override
	public boolean isAssertionDeactivated()
	{
		return assertionDeactivated;
	}

	public void setAssertionDeactivated(boolean assertionDeactivated)
	{
		this.assertionDeactivated = assertionDeactivated;
	}

	@Override
	public Map<String, FactValue> getExpressionMemberValueMap()
	{
		return expressionMemberValueMap;
	}

	public void setExpressionMemberValueMap(Map<String, FactValue> expressionMemberValueMap)
	{
		this.expressionMemberValueMap = expressionMemberValueMap;
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		String newLine = "\n";

		result.append( "{" ).append( newLine );
		result.append(String.format("Id: [%s]",assertion.getId())).append(newLine);
		result.append(String.format("Label: [%s]",errorLabel.getLabel())).append(newLine);
		result.append(String.format("Validation File: [%s]",extractFileName(assertion.getValFileName()))).append(newLine);
		result.append(String.format("Assertion Set: [%s]",extractFileName(assertion.getMasterAssertionSetFile()))).append(newLine);
		result.append(String.format("Assertion Skipped ?: [%b]",assertionSkipped)).append(newLine);
		result.append(String.format("Assertion Deactivated ?: [%b]",assertionDeactivated)).append(newLine);
		result.append(String.format("Assertion Bypassed ?: [%b]",assertionBypassed)).append(newLine);
		result.append(String.format("Test: [%s]",assertion.getAssertExpressionString())).append(newLine);
		if(this.businessMessage != null)
		{
			result.append(String.format("Business Exception Message: [%s]",this.businessMessage)).append(newLine);
		}
		// Pass/fail state, error message and variable values are printed only for assertions that
		// were actually evaluated.
		if (!assertionSkipped && !assertionDeactivated)
		{
			result.append(String.format("Assertion Passed ?: [%b]",assertionPassed)).append(newLine);
			if (!assertionPassed)
			{
				result.append(String.format("Message: [%s]",errorLabel.getErrorMessage())).append(newLine);
			}

			if (expressionMemberValueMap != null)
			{
				for (Map.Entry<String,FactValue> key : expressionMemberValueMap.entrySet())
				{
					result.append( "(" ).append( newLine );
					result.append(String.format("\tVariable: [%s]",key.getKey())).append(newLine);
					result.append(String.format("\tValue: [%s]",key.getValue())).append(newLine);
					result.append( ")" ).append( newLine );
				}
			}
		}
		
		return result.append( "}" ).toString();
	}
	
	public static String getCsvHeader(RegulatoryContext passedContext)
	{
		// Context and metric headers are joined first so they fill the single fourth slot, keeping
		// header columns aligned with the rows from getCsvString.
		String contextMetricString = String.format(CONTEXT_METRIC_FORMAT, ResourceBundleEnum.CSV_HEAD_CONTEXT.getResource(passedContext.getLocale()), 
				ResourceBundleEnum.CSV_HEAD_METRIC.getResource(passedContext.getLocale()));

		String csvHeader = String.format(FIELD_LEVEL_FORMAT, 
				ResourceBundleEnum.CSV_HEAD_TABLE.getResource(passedContext.getLocale()),
				ResourceBundleEnum.CSV_HEAD_ID.getResource(passedContext.getLocale()),
				ResourceBundleEnum.CSV_HEAD_STATUS.getResource(passedContext.getLocale()),		
				contextMetricString,		
				ResourceBundleEnum.CSV_HEAD_LABEL.getResource(passedContext.getLocale()),
				ResourceBundleEnum.CSV_HEAD_MESSAGE.getResource(passedContext.getLocale()),
				ResourceBundleEnum.CSV_HEAD_IMPLEMENTED_XBRL.getResource(passedContext.getLocale()),
				ResourceBundleEnum.CSV_HEAD_SEVERITY.getResource(passedContext.getLocale()))
				;
		return csvHeader;		
	}

	@Override
	public String getCsvString()
	{
		StringBuilder csvString = new StringBuilder();
		String errorMessage = getMessage();
		// Later checks overwrite earlier ones: deactivated wins over skipped, and bypassed wins
		// over both and returns early with its own rows.
		String assertionStatus =  isAssertionPassed() ? "PASSED" : "FAILED"; 
		TableGroupSplitter splitter = new TableGroupSplitter(context);
		// Same computation as reportList in setAssertion, repeated here from the current
		// assertion.
		List<String> tableGroupIdList = splitter.getTableGroupId(extractFileName(assertion.getMasterAssertionSetFile()));
		/* validation results are put against the name of the master assertion set file.
		 */
	
		if(this.isAssertionSkipped())
		{
			assertionStatus = "SKIPPED";
		}
		if(this.isAssertionDeactivated())
		{
			assertionStatus = "DEACTIVATED";
		}
		if(this.isAssertionBypassed())
		{
			assertionStatus = "SKIPPED";
			csvString = appendSkippedValidations(csvString, tableGroupIdList, assertionStatus, errorMessage, this.isImplementedInXbrl, this.severity);
			return csvString.toString();
		}
		
		// For example, 2 table groups and 3 context/metric pairs give 6 rows; getMetricStringList
		// returns at least one entry, so each table group yields at least one row.
		for (String tableGroupId : tableGroupIdList) {
			for(String metricContext:getMetricStringList()) 
			{
				/*
				 * set table to upper cases
				 */
				csvString.append(String.format(FIELD_LEVEL_FORMAT, tableGroupId.toUpperCase(), assertion.getId(), assertionStatus, metricContext, addQuotes(errorLabel.getLabel()), addQuotes(errorMessage),
						(this.isImplementedInXbrl()), addQuotes(this.severity))).append("\n");
			}
		}
		
		return csvString.toString();
	}

	/**
	 * Builds the rows for a bypassed assertion from the distinct metric names found in filter
	 * values, with a single space in the context column. When no metric filter is found, no rows
	 * are appended. HashSet iteration gives no fixed row order.
	 */
	private  StringBuilder appendSkippedValidations(StringBuilder csvString, List<String>  tableGroupIdList, String assertionStatus, String errorMessage, boolean isImplementedInXBRL, String severity) {
		Set<String> metricSet = new HashSet<String>();
		if(factExecCtxMap  != null && !factExecCtxMap.isEmpty())
		{
			Iterator<Map.Entry<String, List<ExecutionContext>>> itr = factExecCtxMap.entrySet().iterator();

			while (itr.hasNext())
			{
				Map.Entry<String, List<ExecutionContext>> entry =itr.next();
				for (ExecutionContext execCtx:entry.getValue()) 
				{
					String metric= null;
					List<FactFilter> FactFilterList = execCtx.getFilterList();
					for (FactFilter factFilter :FactFilterList) {
						for (String string : factFilter.getFilter().getValues()) {
							// For example "x_met:ABC" splits into "x_met" and "ABC", so ABC is
							// recorded as a metric.
							String[] parts = string.split(regex);
							if(parts[0].contains(METRIC)) {
								metric = parts[1];
								// The set removes metrics repeated across facts or contexts, so
								// each appears once per table group.
								metricSet.add(metric);
							}
						}
					}					
				}
			}					
		}

		for (String tableGroupId :tableGroupIdList ) {
			if(!metricSet.isEmpty()) {
				Iterator<String> itr = metricSet.iterator();
				while (itr.hasNext())
				{
					String entry = itr.next();
					String metricContext = String.format(CONTEXT_METRIC_FORMAT," ", entry);
					csvString.append(String.format(FIELD_LEVEL_FORMAT,tableGroupId.toUpperCase(), assertion.getId(), assertionStatus,metricContext, addQuotes(errorLabel.getLabel()), addQuotes(errorMessage),isImplementedInXBRL,addQuotes(severity))).append("\n");
				}
			}
		}
		return csvString;
	}


	/**
	 * Null and empty labels are returned as they are, without surrounding quotes. Otherwise outer
	 * quotes are stripped, inner quotes doubled for CSV, and one pair of quotes is wrapped around
	 * the result; for example a"b becomes "a""b".
	 */
	public static String addQuotes(String label) {
		String returnValue = label;
		if(returnValue == null||(label.length() == 0))
		{
			return returnValue;
		}

		// remove leading quotes
		returnValue = returnValue.replaceAll("^\"+", ""); 
		
		// remove trailing quotes
		returnValue = returnValue.replaceAll("\"+$", ""); 
		
		/*
		 * replace all any double quotes with double double quotes
		 */
		returnValue = returnValue.replaceAll("\"", "\"\"");
		
		//collapse quotes that were already doubled in the input
		//so they are not escaped twice
		returnValue = returnValue.replaceAll("\"\"\"\"", "\"\"");
		
		//now add just one(!) double quote to the beginning and end
		return String.format(QUOTED_STRING, returnValue);
		
		
	}

	/**
	 * Returns one "contextRef,name" entry per fact across all variables; a variable with no facts,
	 * or an empty or null map, contributes the empty pair ",".
	 */
	private List<String> getMetricStringList() {
		List<String> metricList = new ArrayList<String>();

		if (expressionMemberValueMap != null && !expressionMemberValueMap.isEmpty()) {
			for (Map.Entry<String,FactValue> key : expressionMemberValueMap.entrySet()) 
			{
				if (key.getValue().getFactList().isEmpty()) {
					metricList.add(String.format(CONTEXT_METRIC_FORMAT, "", ""));
					continue;
				}

				for (Fact fact : key.getValue().getFactList()) {
					metricList.add(String.format(CONTEXT_METRIC_FORMAT, fact.getContextRef(), fact.getName()));
				}
			}
		} else {
			metricList.add(String.format(CONTEXT_METRIC_FORMAT,"", ""));
		}
		return metricList;
	}


	@Override
	public String getMessage()
	{
		// A business message replaces the text even for a passed assertion; a passed assertion
		// with no business message yields an empty string.
		String errorMessage = isAssertionPassed() ? "" : errorLabel.getErrorMessage();
		errorMessage = this.businessMessage == null ? errorMessage : this.businessMessage ; 
		return errorMessage;
	}


	/**
	 * Only bypassed results use this map; passing null makes appendSkippedValidations produce no
	 * rows.
	 */
	public void setFactExecCtxMap(Map<String, List<ExecutionContext>> factExecCtxMap) {
		this.factExecCtxMap = factExecCtxMap;
	}


	@Override
	public boolean isImplementedInXbrl() {
		return isImplementedInXbrl;
	}


	@Override
	public String severity() {
		return this.severity;
	}


	@Override
	public void setImplementedInXbrl(boolean isImplementedInXbrl) {
		this.isImplementedInXbrl = isImplementedInXbrl;
	}


	@Override
	public void setSeverity(String severity) { this.severity = severity;}

}
