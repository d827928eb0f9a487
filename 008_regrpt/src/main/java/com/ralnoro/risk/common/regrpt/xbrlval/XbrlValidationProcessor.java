/*
 * Runs XBRL validation of one report instance. Setters collect the instance (as a file name or a
 * stream), the validation files, the locale and the directories into the RegulatoryContext, and
 * each perform call then builds fresh helpers and a fresh result list from them.
 * performOneAssertion first records results for invalid contexts, then loads the assertions of
 * each validation file and runs either all of them or only the one with the given id. Running an
 * assertion either records it as skipped or deactivated, or splits it into execution contexts,
 * binds matching facts to each fact variable, applies implicit filtering, and evaluates the
 * expression once per resulting bind set. performAllAssertions also copies severity and
 * implementation flags from generic validation metadata onto the results and appends the generic
 * check results.
 */
package com.ralnoro.risk.common.regrpt.xbrlval;

import com.ralnoro.risk.common.regrpt.genericval.GenValResult;
import com.ralnoro.risk.common.regrpt.genericval.GenericValidation;
import com.ralnoro.risk.common.regrpt.rptrend.RegulatoryReport;
import com.ralnoro.risk.common.regrpt.validation.input.Result;
import com.ralnoro.risk.common.regrpt.validation.input.ValidationProcessor;
import com.ralnoro.risk.common.regrpt.xbrlval.assertion.XbrlExpressionProcessor;
import com.ralnoro.risk.common.regrpt.xbrlval.config.XpathQueryProperties;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.ExecutionContext;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.ExecutionContextsUtil;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.Fact;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactFilter;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactValue;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.FactVariable;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.Parameter;
import com.ralnoro.risk.common.regrpt.xbrlval.elements.XbrlAssertion;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * This class is the main controller of the calling program.
 * <p>
 * This class performs following activities:
 * <ul>
 * <li>Validates and processes the XBRL instance provided to it</li>
 * <li>It uses the relevant Validation XML files related to this instance</li>
 * <li>Extracts Value Assertions from the Validation files</li>
 * <li>Performs filtering of Facts and generates Variable Bind Set</li>
 * <li>Validates Variable Bind Set</li>
 * </ul>
 *
 */
public class XbrlValidationProcessor implements ValidationProcessor {
	private XbrlValidationHelper xbrlVal;
	private XbrlInstanceXpathQueryHelper instQueryHelper;
	private List<XbrlAssertion> valueAssertionList;
	private XbrlExpressionProcessor processor;
	private DeactivatedValidations deactivatedValidations;
	private PreConditionXpathQueryHelper precFile;
	private List<String> valFileList;
	/**
	 * Parameter names mapped to values evaluated against the instance; null when the validation
	 * files directory has no params file.
	 */
	private Map<String, String> paramValues;
	/**
	 * Created anew by initValidationProcessor; every result is added here and the same object is
	 * returned to the caller.
	 */
	private ValidationResultList resultsStore;
	private StreamSource xbrlStream;
	private RegulatoryContext context;
	/**
	 * When set, this file name is used and xbrlStream is ignored by initValidationProcessor.
	 */
	private String reportInstance;
	private Locale valLocale;

	private final String PARAMS_FILE = "params.xml";

	private static Logger logger = Logger.getLogger(XbrlValidationProcessor.class);

	public XbrlValidationProcessor(String regContextIdentifier) throws ValidationException {
		context = new RegulatoryContext(regContextIdentifier);
		valFileList = new ArrayList<String>();
	}

	/**
	 * Called at the start of each perform run, so every run gets new helpers and an empty result
	 * list. The module href is set on the context before the validation, expression, deactivation,
	 * precondition and result helpers are built with it.
	 */
	private void initValidationProcessor() throws ValidationException {
		context.validate();

		this.instQueryHelper = new XbrlInstanceXpathQueryHelper(context);

		if (this.reportInstance != null) {
			this.instQueryHelper.setReportInstance(this.reportInstance);
		} else {
			this.instQueryHelper.setReportStreamSource(this.xbrlStream);
		}

		context.setModuleHref(this.instQueryHelper.getModuleURL());

		this.xbrlVal = new XbrlValidationHelper(context);

		this.processor = new XbrlExpressionProcessor(context);

		this.deactivatedValidations = new DeactivatedValidations(context);
		this.precFile = new PreConditionXpathQueryHelper(context, this.instQueryHelper);
		this.paramValues = setParamValues(this.instQueryHelper);
		this.resultsStore = new ValidationResultList(context);
	}

	/**
	 * Returns null when params.xml does not exist. Otherwise each parameter's select expression is
	 * evaluated against the instance, and parameters that evaluate to null are left out of the
	 * map.
	 */
	private Map<String, String> setParamValues(XbrlInstanceXpathQueryHelper xbrlInst) throws ValidationException {
		File paramFileName = new File(context.getValFilesDir(), PARAMS_FILE);
		if (!paramFileName.exists()) {
			return null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		ParamsXpathQueryHelper paramFile = new ParamsXpathQueryHelper(context, paramFileName.getName());
		List<Parameter> paramList = paramFile.getParameterList();
		for (Parameter param : paramList) {
			String paramValue = xbrlInst.processParamSelect(param.getSelect());
			if (paramValue != null) {
				paramsMap.put(param.getName(), paramValue);
			}
		}
		return paramsMap;
	}

	public XbrlValidationProcessor(String regContextIdentifier, String propertiesFile) throws ValidationException {
		context = new RegulatoryContext(regContextIdentifier, propertiesFile);
		valFileList = new ArrayList<String>();
	}

	@Override
	public void setLocale(Locale locale) {
		this.valLocale = locale;
		context.setLocale(this.valLocale);
	}
	
	@Override
	public void executeDeactivatedValidations(boolean state) {
		context.executeDeactivatedValidations(state);
	}

	@Override
	public void setTaxonomyFilesDirectory(String directory) {
		context.setValFilesDir(directory);
	}

	@Override
	public void setReportInstance(String xbrlInstanceFileName) throws ValidationException {
		this.reportInstance = xbrlInstanceFileName;
	}

	@Override
	public void setReportStream(InputStream passedStream) throws ValidationException {
		this.xbrlStream = new StreamSource(passedStream);
	}

	@Override
	public void setValidationRule(String valFileName) {
		this.valFileList.add(valFileName);
	}

	@Override
	public void setTaxonomyRoot(String directory) {
		context.setTaxonomyRoot(directory);
	}

	

	@Override
	public ValidationResultList performOneAssertion(String validationId) throws ValidationException {

		// A ValidationException is rethrown, and any other exception is logged and rethrown as a
		// ValidationException.
		try {
			initValidationProcessor();
			checkFilingRules();

			for (String valFileName : getValidListOfFiles()) {

				logger.info("Processing file - " + valFileName);

				// Repointing the single helper reloads its filter maps, so assertions are fetched
				// from one file at a time.
				this.xbrlVal.setValidationFile(valFileName);
				this.valueAssertionList = this.xbrlVal.fetchAssertionList();

				for (XbrlAssertion assertion : this.valueAssertionList) {
					logger.info(assertion.getAssertExpressionString());
					logger.info(assertion.getId());
					if (validationId != null) {
						// running a single assertion
						if (validationId != null && validationId.equals(assertion.getId())) {
							runAssertion(assertion);
						}
					} else {
						runAssertion(assertion);
					}

				}

				logger.info("Processed file - " + valFileName);
			} // for each val file
			logger.info(String.format("Total validation count = [%d]", this.resultsStore.getResultList().size()));

		} catch (ValidationException exception) {
			logger.error("Error in performing performOneAssertion  ", exception);
			throw exception;
		} catch (Exception exception) {
			logger.error("Error in performing performOneAssertion  ", exception);
			throw new ValidationException(exception);
		}

		return this.resultsStore;

	}

	/**
	 * Each invalid context yields a failed result with id CONTEXTCHECK whose message is formatted
	 * with the map value and then the context key. The file name is the instance file name, or
	 * "XBRL" when the report came from a stream.
	 */
	private void checkFilingRules() {

		Map<String, String> invalidContexts = this.instQueryHelper.getInvalidContexts();

		for (final Entry<String, String> ctx : invalidContexts.entrySet()) {
			FilingRulesCheckResult filRuleCheck = new FilingRulesCheckResult(this.context);
			filRuleCheck.setValidationId("CONTEXTCHECK");
			filRuleCheck.setContextRef(ctx.getKey());
			filRuleCheck.setAssertionBypassed(false);
			filRuleCheck.setAssertionDeactivated(false);
			filRuleCheck.setAssertionPassed(false);
			filRuleCheck.setAssertionSkipped(false);
			String errorMessage = MessageFormat.format(ResourceBundleEnum.INVALID_CONTEXT.getResource(Locale.getDefault()), ctx.getValue(),
					ctx.getKey());
			filRuleCheck.setBusinessMessage(errorMessage);
			filRuleCheck.setFileName(this.reportInstance);
			if (this.reportInstance == null)
				filRuleCheck.setFileName("XBRL");
			this.resultsStore.addResult(filRuleCheck);

		}

	}

	/**
	 * User-supplied files are returned as given. Otherwise files are searched for the instance's
	 * module using the comma-separated prefix property and the suffix property, e.g. prefixes
	 * "a,b" give ["a", "b"].
	 */
	private List<String> getValidListOfFiles() throws ValidationException {

		// use any user provided validation assertion set files
		if (this.valFileList.size() > 0) {
			return this.valFileList;

		}

		// use validation files that match specified prefixes
		ValidationFileList valFileList = new ValidationFileList(context);
		valFileList.setModule(this.instQueryHelper.getModule());

		String[] prefixList = XpathQueryProperties.VAL_FILES_PREFIX.get(context).split(",");
		String suffix = XpathQueryProperties.VAL_FILES_SUFFIX.get(context);

		List<String> filesList = valFileList.findFiles(prefixList, suffix);

		return filesList;

	}

	@Override
	public ValidationResultList performAllAssertions() throws ValidationException {
		return performAssertionForAllValidations();
	}

	/**
	 * Generic metadata is loaded only after the main validations finish, and it is applied to the
	 * results they produced.
	 */
	private ValidationResultList performAssertionForAllValidations() throws ValidationException {
		// perform our main validations
		ValidationResultList result = performOneAssertion(null);	
		
		// Also perform Generic Checks
		RegulatoryReport regulatoryReport = RegulatoryReport.regulatoryReport;
		regulatoryReport.populateGenericValidationMetaData();
		
		Map<String, GenericValidation> map = regulatoryReport.getValidationXlsReader().getValInfo();
		List<Result> results = result.getResultList();
		for (Result res: results){
			// Takes the part after the first underscore, e.g. "x_v12" gives "v12"; with no
			// underscore, indexOf returns -1 and the whole id is used.
			String validationId = res.getAssertionId().substring(res.getAssertionId().indexOf("_")+1);
			GenericValidation validation = map.get(validationId);
			if(validation!=null){
				res.setImplementedInXbrl(!validation.isNotImplementedInXbrl());
				res.setSeverity(validation.getSeverity());
			}
		}
		
		// Generic results are added to the list object obtained from result, so they appear in the
		// returned ValidationResultList.
		List<GenValResult> genericValidationResults = regulatoryReport.runAllGenericChecks();
		for (GenValResult genValResult: genericValidationResults){
			results.add(genValResult);
		}
		
		return result;

	}

	private void runAssertion(XbrlAssertion assertion) throws ValidationException {

		ValidationResult validationResult;

		// this is to distinguish Assertion Deactivated validation results
		final boolean deactivated = this.deactivatedValidations.isDeactivated(assertion.getId());

		final boolean skipped = skipValidation(assertion);

		// skipped or deactivated Assertions are recorded without being run
		if (skipped || deactivated) {

			validationResult = new ValidationResult(context);
			validationResult.setAssertion(assertion); // Assertion Metadata
			validationResult.setAssertionDeactivated(deactivated);
			validationResult.setAssertionSkipped(skipped);

			this.resultsStore.addResult(validationResult);

		} else {

			// Assertion is valid to be run
			// Break Assertion into each execution/binding context
			ExecutionContextsUtil ctx = new ExecutionContextsUtil(this.instQueryHelper);
			// Expands the assertion's global filters and boolean trees into execution contexts;
			// each context is evaluated on its own.
			List<ExecutionContext> execCtxList = ctx.getExecutionContexts(assertion.getVariableFilterSetList(),
					assertion.getBooleanFilterList(), false);

			// If the value assertion does not have any filters defined, then execute it
			// anyways
			if (execCtxList.size() == 0) {
				// An empty ExecutionContext adds no global filters, so only the fact variables'
				// own filters apply.
				processAssertionInstance(assertion, new ExecutionContext());
			} else {

				for (ExecutionContext execCtx : execCtxList) {

					processAssertionInstance(assertion, execCtx);

				}
			}
		}

	}

	/**
	 * For each fact variable, the execution context's filters are combined with the variable's own
	 * filters, expanded into per-variable contexts, and the facts matching every context are
	 * gathered into one FactValue. The filter processor then turns the map of FactValues into bind
	 * sets, and each bind set is checked, evaluated and recorded as its own result.
	 */
	private void processAssertionInstance(XbrlAssertion assertion, ExecutionContext execCtx) throws ValidationException {

		ValidationResult validationResult;

		ExecutionContextsUtil ctx = new ExecutionContextsUtil(this.instQueryHelper);

		// batch up all filtering logic here
		XbrlFilterProcessor filterProc = new XbrlFilterProcessor(this.context);

		boolean pivotFlag = false;

		Map<String, FactValue> factMap = new HashMap<String, FactValue>();
		Map<String, List<FactFilter>> factDimMap = new HashMap<String, List<FactFilter>>();

		filterProc.setXbrlInstance(this.instQueryHelper);

		Map<String, List<ExecutionContext>> factExecCtxMap = new HashMap<String, List<ExecutionContext>>();
		for (FactVariable factVar : assertion.getFactVarList()) {

			// Pivot variables are never bound to facts; they only set pivotFlag, which is passed
			// to the execution check.
			if (factVar.getName().equals("pv") || "pvar:_pivot".equals(factVar.getName())) {
				pivotFlag = true;
				logger.info("Pivot variable found");
				continue;
			}

			List<Fact> matchingFactList = new ArrayList<Fact>();

			// combine local and global filters for a factVar to create
			// ExecutionContext
			List<FactFilter> filterList = new ArrayList<FactFilter>();
			filterList.addAll(execCtx.getFilterList());
			filterList.addAll(factVar.getVariableFilterList());

			List<ExecutionContext> factExecCtxList = ctx.getExecutionContexts(filterList, factVar.getBooleanFilterList(), true);
			if (factExecCtxList.size() == 0) {
				logger.debug("Something not quite alright");
			}

			factExecCtxMap.put(factVar.getName(), factExecCtxList);

			for (ExecutionContext factExecCtx : factExecCtxList) {

				boolean supressStrictFiltering = factVar.getBindAsSequence();

				// Technical assertions always suppress strict filtering; other assertions follow
				// the variable's bind-as-sequence flag.
				supressStrictFiltering = assertion.isTechnical() ? true : supressStrictFiltering;
				List<Fact> locFactList = this.instQueryHelper.getMatchingFacts(factExecCtx.getFilterList(), supressStrictFiltering);
				matchingFactList.addAll(locFactList);

				// Overwritten on every loop pass, so only the filter list of the variable's last
				// execution context is kept.
				factDimMap.put(factVar.getName(), factExecCtx.getFilterList());
			}

			if (matchingFactList.size() == 0) {
				logger.info("Unable to locate the metric - " + factVar.getName());
			}

			if (!factVar.isListType() && matchingFactList.size() > 1) {
				logger.info(
						"Non sequence fact bound to multiple values. This would result in multiple validation executions.");

			}

			FactValue locFactValue = new FactValue();
			locFactValue.setBindAsSequence(factVar.getBindAsSequence());
			locFactValue.setFallbackValueString(factVar.getFallbackValue());
			locFactValue.setFactList(matchingFactList);
			factMap.put(factVar.getName(), locFactValue);

		}

		// Technical assertions are always split. The count passed on includes pivot variables,
		// even though they are absent from factMap.
		boolean splitContext = assertion.isTechnical() ? true : splitExecutionContext(factMap, assertion.getFactVarList().size());
		if (splitContext)
			logger.info("Executions contexts would be split.");

		List<Map<String, FactValue>> validationInstances = filterProc.performImplicitFilteringAndSplitContexts(factMap, factDimMap,
				splitContext);

		for (Map<String, FactValue> exprValueMap : validationInstances) {

			// Applies typed-dimension tests to trim each bind set before it is checked and
			// evaluated.
			Map<String, FactValue> trimmedValueMap = filterProc.applyTypedDimTests(exprValueMap, factDimMap);

			validationResult = new ValidationResult(context);
			validationResult.setAssertion(assertion);

			logger.debug(trimmedValueMap);

			// Check for Execution bypass/duplicates etc
			try {
				// A business exception marks the bind set as bypassed, records its message and
				// skips evaluation.
				this.checkAssertionExecutionContext(trimmedValueMap, pivotFlag, assertion.isExistence(), assertion.getAssertExpressionString());
			} catch (ValidationBusinessException businessException) {
				validationResult.setAssertion(assertion);
				validationResult.setFactExecCtxMap(factExecCtxMap);
				validationResult.setBusinessMessage(businessException.getMessage());
				validationResult.setAssertionBypassed(true);
				this.resultsStore.addResult(validationResult);
				continue;
			}
			validationResult.setExpressionMemberValueMap(trimmedValueMap);

			// The expression processor is shared, so its values map is reset for each bind set
			// before evaluation.
			this.processor.setValuesMap(trimmedValueMap);
			this.processor.setExistence(assertion.isExistence());

			if (this.paramValues != null) {
				this.processor.setParamsMap(this.paramValues);
			}
			try {
				boolean passed = this.processor.evaluate(assertion.getAssertExpression());
				validationResult.setAssertionPassed(passed);
			} catch (ValidationException businessException) {
				logger.info(businessException.getMessage());
				if (!businessException.getMessage().equalsIgnoreCase("false|false"))
					validationResult.setAssertionBypassed(true);
				validationResult.setAssertionPassed(false);
				this.resultsStore.addResult(validationResult);
				String errorMessage = MessageFormat.format(ResourceBundleEnum.INVALID_VAL.getResource(Locale.getDefault()), validationResult.getMessage());
				validationResult.setBusinessMessage(errorMessage);
				continue;

			}

			this.resultsStore.addResult(validationResult);
		}
	}

	/**
	 * Splits when any non-list value is bound to more than one fact, but never when there are more
	 * than two fact variables. For example, two variables with one of them holding three facts
	 * gives true, while three variables gives false.
	 */
	private boolean splitExecutionContext(Map<String, FactValue> expressionMemberValueMap, int numFactVars) {
		boolean split = false;
		for (Entry<String, FactValue> key : expressionMemberValueMap.entrySet()) {
			if (!key.getValue().isListType()) {
				if (key.getValue().getFactList() != null && key.getValue().getFactList().size() > 1)
					split = true;
			}

		}

		// assertions with more than two fact variables are never split
		if (numFactVars > 2)
			split = false;
		return split;
	}

	/**
	 * Throws when a non-list value holds more than one fact, or when no value holds any fact. That
	 * second case is exempt for existence assertions, and for single-variable maps whose
	 * expression contains "has-fallback-value" or "empty". An empty map counts as all fallback and
	 * throws unless the assertion is an existence assertion.
	 */
	private void checkAssertionExecutionContext(Map<String, FactValue> expressionMemberValueMap, boolean pivotFlag, boolean existance, String expression)
			throws ValidationBusinessException {
		// Check for Execution Bypass

		boolean allFallback = true;
		for (Entry<String, FactValue> key : expressionMemberValueMap.entrySet()) {

			if (key.getValue().getFactList() != null && key.getValue().getFactList().size() > 0) {
				allFallback = false;
			}

			if (!key.getValue().isListType()) {
				if (key.getValue().getFactList() != null && key.getValue().getFactList().size() > 1) {
					String errorMessage = MessageFormat.format(ResourceBundleEnum.DUPLICATE_FACTS.getResource(Locale.getDefault()), key.getKey());
					logger.info(errorMessage);
					logger.debug(key.getValue().getFactList());
					throw new ValidationBusinessException(errorMessage);
				}
			}

		}

		if (allFallback) {
			if (!existance) {
				// Single variable rules testing fallback or emptiness are exempt
				if (!(expressionMemberValueMap.size() == 1
						&& (expression.contains("has-fallback-value") || expression.contains("empty")))) {
					String errorMessage = ResourceBundleEnum.ALL_FACTS_FALLBACK.getResource(Locale.getDefault());
					logger.info(errorMessage);
					throw new ValidationBusinessException(errorMessage);
				}
			}
		}

	}

	/**
	 * A false precondition marks the assertion as skipped, but existence and technical assertions
	 * are never skipped, whatever their precondition.
	 */
	private boolean skipValidation(XbrlAssertion assertion) throws ValidationException {

		boolean skipValidation = false;
		if (!this.precFile.getPreConditionValue(assertion.getValFileName(), assertion.getId()))
			skipValidation = true;

		if (assertion.isExistence()) {
			logger.info("Existence Assertion. Should not be skipped");
			skipValidation = false;
		}

		if (assertion.isTechnical()) {
			logger.info("Technical Assertion. Should not be skipped");
			skipValidation = false;
		}

		logger.info("Validation Skipped - " + skipValidation);
		return skipValidation;
	}

}
