package com.ralnoro.risk.common.regrpt.genericval;

import com.ralnoro.risk.common.regrpt.rptrend.ErrorMsg;
import com.ralnoro.risk.common.regrpt.rptrend.content.MultiReportsData;
import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;
import com.ralnoro.risk.common.regrpt.xbrlval.DomainValuesMap;
import com.ralnoro.risk.common.regrpt.xbrlval.RegulatoryContext;
import com.ralnoro.risk.common.regrpt.xbrlval.ValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

/**
 * Main class that processes all validations. It expects that all rules are
 * supplied in a ${link GenericValidation} of list.
 * 
 *
 */

public class GenericValidationProcessor {
	// ArrayList of GenericValidation objects
	private List<GenericValidation> valList;

	// multi report object that has to be validated
	private MultiReportsData multiReportData;
	/**
	 * Rules keyed by id, used to build the rule list only when no list was set or added directly.
	 */
	private Map<String, GenericValidation> validationInfoMap;
	// Main storage variable that stores all the results for all assertions
	private List<GenValResult> resultStore;
	// stores key,val pairs of value/label row/col, ..
	private DomainValuesMap dom;

	private static Logger logger = Logger.getLogger(GenericValidationProcessor.class);

	private boolean processOnlyNIXVals;
	
	private RegulatoryContext context;

	// scale applied to monetary facts in the validations
	private int scale;
	
	public GenericValidationProcessor(RegulatoryContext paramContext) throws ValidationException {
		this.context = paramContext;		
		this.resultStore = new ArrayList<>();
		this.dom = new DomainValuesMap(paramContext);	
		// By default only rules flagged as not implemented in XBRL are run; every other rule is
		// recorded as skipped.
		this.processOnlyNIXVals=true;
		// Monetary facts are compared at a scale of -3 unless setScaleForMonetaryFacts changes it
		// before runAssertions.
		this.scale=-3; // default scale 

	}

	public void setProcessOnlyNIXVals(boolean processOnlyNIXVals) {
		this.processOnlyNIXVals = processOnlyNIXVals;
	}

	public void addValidation(GenericValidation validation) {
		if (this.valList == null) {
			this.valList = new ArrayList<GenericValidation>();
		}
		this.valList.add(validation);		        
	}

	public void setValidationList(List<GenericValidation> list) {
		this.valList = list;		
	}	
	
	public void setValidationInfoMap(Map<String, GenericValidation> passedValidationInfoMap) {
		this.validationInfoMap = passedValidationInfoMap;		
	}

	public void setMultiReportData(MultiReportsData data) {
		this.multiReportData = data;
	}

	/**
	 * An explicit list always wins: if addValidation or setValidationList ran, the info map is
	 * ignored entirely. Rules of type "Unique identifier" (case-insensitive) are never run.
	 */
	private void setRuleList() {
		if (this.valList != null) {
			return;
		}
		if (this.validationInfoMap == null) {
			return;
		}		
		for (Entry<String, GenericValidation> valItem : this.validationInfoMap.entrySet()) {
			if (!valItem.getValue().getType().equalsIgnoreCase("Unique identifier")) {
				addValidation(valItem.getValue());
			} else {
				logger.info(String.format("Validation [%s] is skipped as it is a Unique Identifier type", valItem.getValue().getId() ));
			}
		}		
	}

	/**
	 * Results accumulate across calls because resultStore is never cleared, so a second run
	 * appends a second set of results. With no rules or no report data the list comes back
	 * unchanged.
	 */
	public List<GenValResult> runAssertions() throws ValidationException {
		setRuleList();
		if (this.valList == null) {
			return this.resultStore;
		}
		if (this.multiReportData == null) {
			return this.resultStore;
		}
		for (GenericValidation val : this.valList) {
			logger.info(val.getId());
			processOneRule(val);
		}		
		return this.resultStore;
	}

	/**
	 * Groups failed results by report id, then by cell, with one message per failing rule per
	 * cell. Literal operand values have no report id and so never produce a cell error.
	 */
	public Map<String, Map<CellLocator, List<ErrorMsg>>> getReportErrors() {
		Map<String, Map<CellLocator, List<ErrorMsg>>> combinedErrorMap = new HashMap<String, Map<CellLocator, List<ErrorMsg>>>();

		for (GenValResult res : this.resultStore) {
			if (res.isAssertionPassed()) {
				continue;
			}
			if (res.getValues() == null) {
				continue;
			}
			for (Entry<String, List<CellValue>> opItem : res.getValues().entrySet()) {
				for (CellValue cell : opItem.getValue()) {
					if (cell.getReportId() == null) {
						continue;
					}
					Map<CellLocator, List<ErrorMsg>> reportMap = combinedErrorMap.get(cell.getReportId());
					if (reportMap == null) {
						reportMap = new HashMap<CellLocator, List<ErrorMsg>>();
						combinedErrorMap.put(cell.getReportId(), reportMap);
					}
					List<ErrorMsg> cellErrors = reportMap.get(cell.getLocator());
					if (cellErrors == null) {
						cellErrors = new ArrayList<ErrorMsg>();
						reportMap.put(cell.getLocator(), cellErrors);
					}
					cellErrors.add(new ErrorMsg(res.getMessage(), res.getVal().isNonBlocking()));
				}
			}
		}
		return combinedErrorMap;
	}

	/**
	 * Each skipped rule still adds one result marked as skipped, so callers can count every rule.
	 * The XBRL check runs before the data-availability check.
	 */
	private boolean skipRule(GenericValidation val, Scope scope) {
		if (this.processOnlyNIXVals && !val.isNotImplementedInXbrl()) {
			GenValResult result = new GenValResult();
			result.setVal(val);
			result.setAssertionSkipped(true);
			this.resultStore.add(result);
			logger.info(result);
			logger.info("Validation skipped as it has been implemented in XBRL");
			return true;
		}		
		if (scope.skipRule(this.multiReportData)) {
			GenValResult result = new GenValResult();
			result.setVal(val);
			result.setAssertionSkipped(true);
			this.resultStore.add(result);
			logger.info(result);
			logger.info("Validation skipped as report data for reports is not available");
			return true;
		}
		return false;
	}

	// performs one validation rule
	// and captures the list of contexts that can be processed 
	private void processOneRule(GenericValidation val) throws ValidationException {
		Rule rule = val.getRule(); // get the ${link Rule} associated with this GenericValidation
										// object
		Scope scope = rule.getScope();		
		if (skipRule(val, scope)) {
			return;
		}
		// get the list of 1 or more contexts that have to be processed (based on matching Dimensions)
		// from the multiReport data. A Context object is basically a collection of Dimension,Member pairs
		List<Context> ctxList = scope.getContexts(this.multiReportData);
		// One processor per rule; its values map is replaced for each context, so contexts do not
		// share operand data.
		RuleProcessor proc = new RuleProcessor(context);
		proc.setExpr(rule.getExpr());
		proc.setValidationType(val.getType());
		proc.setScaleForMonetaryValidations(scale);
		// go through each context and perform the rule check
		for (Context ctx : ctxList) {			
			GenValResult result = new GenValResult();
			result.setVal(val);
			result.setContext(ctx);	
			// get all data values required by the rule for this context
			Map<String, List<CellValue>> valuesMap = getValuesMap(ctx, rule.getExpr());											
			proc.setValuesMap(valuesMap);
			// process the rule for this context
			try {
				result.setResultString(proc.processRule(ctx));						
			} catch (ValidationException ex) {
				logger.info("Processing failed :- ", ex);
				result.setMessage(ex.getMessage());
				result.setAssertionPassed(false);
			}
			result.setValues(valuesMap);
			logger.info(result);
			this.resultStore.add(result);
		}
	}

	// get all the data values required for any rule expressed as a list of
	// operands
	private Map<String, List<CellValue>> getValuesMap(Context ctx, Expression expr) throws ValidationException {
	    // Each operand key maps to its cell values for this context, e.g. two operands give a map
	    // of two lists.
	    Map<String, Operand> operandMap = expr.getOperandMap();
	    Map<String, List<CellValue>> valuesMap = new HashMap<String, List<CellValue>>();
	    for (Entry<String, Operand> item : operandMap.entrySet()) {
	    	List<CellValue> locatorWithValues = item.getValue().getValues(ctx, this.multiReportData, this.dom);
            valuesMap.put(item.getKey(), locatorWithValues);
	    }	    
		return valuesMap;
	}

    public void setScaleForMonetaryFacts(int passedScale) {
    	this.scale = passedScale;
	}
}
