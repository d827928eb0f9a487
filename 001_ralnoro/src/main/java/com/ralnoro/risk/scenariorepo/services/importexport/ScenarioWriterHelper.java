/*
 * Exports a list of scenarios as rows and columns, and leaves the cell output to subclasses
 * through the typed write methods and the open, close and writeCompleted hooks. writeScenarios
 * resets the shared ExportReport. It drops repeated name/version pairs, puts scenarios without a
 * baseline ahead of the others, and then writes each scenario as rows of the configured columns. A
 * failure inside one scenario is recorded against that scenario and the loop goes on. Any other
 * failure ends the run, and writeErrors then folds all failures into one error on the report.
 * Baseline and source keys resolve to name/version pairs through the scenario service and are
 * cached per instance, while variable metadata is loaded from a cube so value cells can be typed.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.analytics.riskhp.api.CubeDetails;
import com.ralnoro.analytics.riskhp.api.CubeMetadata;
import com.ralnoro.analytics.riskhp.api.CubeParms;
import com.ralnoro.analytics.riskhp.api.Format;
import com.ralnoro.analytics.riskhp.api.TypedVariable;
import com.ralnoro.analytics.riskhp.api.Variable;
import com.ralnoro.analytics.riskhp.api.VariableTree;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.risk.scenariorepo.api.IntervalType;
import com.ralnoro.risk.scenariorepo.api.Period;
import com.ralnoro.risk.scenariorepo.api.PerturbType;
import com.ralnoro.risk.scenariorepo.api.RiskFactorStress;
import com.ralnoro.risk.scenariorepo.api.RuleType;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.api.VariableStress;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocaleResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.rest.ErrorFormatter;
import com.ralnoro.risk.scenariorepo.services.CubeService;
import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;
import com.ralnoro.risk.scenariorepo.util.CubeLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * Instances hold run state: the name/version cache, the variable index and the optional cube. The
 * cache is never cleared in the shown code, so it lasts as long as the instance.
 */
public abstract class ScenarioWriterHelper {
    /**
     * Static logger used by the data-source helpers; getLogger supplies a separate logger named
     * after the runtime subclass.
     */
    static final Log log = LogFactory.getLog(ScenarioWriterHelper.class);

	/**
	 * The service is consulted only when a baseline or source key is numeric. The report must
	 * already hold non-null requested and scenario-exception collections, because they are used
	 * here without null checks.
	 */
	public ScenarioWriterHelper(IScenarioRepoService service, ExportReport targetReport) {
		_scenarioService = service;
		_exportReport = targetReport;
	}

    /**
     * The Cube Service (optional)
     */
    public CubeService getCubeService() { return _cubeService; }
    /**
     * Must be set before writing scenarios that have variables while a cube is set or a data
     * source resolves, since the variable and data-source helpers call it directly.
     */
    public void        setCubeService(CubeService service) { _cubeService = service; }

    /**
     * The Cube (optional)
     */
    public CubeDetails getCube() { return _cube; }
    /**
     * When a cube is set, it serves every scenario and the per-scenario data-source switching in
     * doWriteLoop is skipped.
     */
    public void        setCube(CubeDetails cube) { _cube = cube; }

	//
	// Subclasses needs to implement this for the required type
	//
	protected abstract void writeString (ScenarioColumn column, String nameVersion, int columnIndex, Object value) throws ExportException;
	protected abstract void writeDouble (ScenarioColumn column, String nameVersion, int columnIndex, Double value) throws ExportException;
	protected abstract void writeInteger (ScenarioColumn column, String nameVersion, int columnIndex, Integer value) throws ExportException;
	protected abstract void writeInteger (String PropertyName, String nameVersion, int columnIndex, Integer value) throws ExportException;
	protected abstract void writeDate   (ScenarioColumn column, String nameVersion, int columnIndex, Date value) throws ExportException;

	//
	// Lifecycle methods dependent on the consuming type
	//
	public ExportReport getExportReport() { return _exportReport; }
	/**
	 * Called once at the start of writeScenarios; close is called once at the end on every path,
	 * with its exceptions swallowed.
	 */
	public void open () { }
	public void close() { }
	
	//////////////////////////////////////////////////////////////////
	// The main API for doing a write operation
	/////////////////////////////////////////////////////////////////
	public void writeScenarios (final List<ScenarioDetails> scenarios) {
		// Failed and successful lists are replaced, but requested is not cleared, so
		// seperateBaselines appends to whatever the report already holds.
		ExportReport exportReport = getExportReport();
		exportReport.setFailed(new ArrayList<ScenarioDetails>());
		exportReport.setSuccesful(new ArrayList<ScenarioDetails>());
		exportReport.setExecuted(false);
		Exception failure = null;
		// Marks that a catch block has already run the wrap-up, so the finally block does not set
		// the body exception, call writeErrors or close a second time.
		boolean reported = false;
		try {
			open();
			// Must run before the loop: it fills requested, drops duplicates and orders baselines
			// ahead of dependent scenarios.
			List<ScenarioDetails> list = seperateBaselines(scenarios);
			doWriteLoop(list, exportReport);
			// Reached only if the whole loop returned normally.
			writeCompleted();
		} 
		catch (LocalizedException le) {
			failure = le;
			reported = true;
			exportReport.setExecuted(true);
			// An earlier body exception is kept, so the first one recorded wins.
			if (exportReport.getBodyException() == null)
				exportReport.setBodyException(failure);
			writeErrors(exportReport);
			// A failure while closing is ignored so it cannot replace the exception being
			// reported.
			try { close();} catch (Exception ex) { }
		}
		catch (Exception e) {
			failure = e;
			reported = true;
			exportReport.setExecuted(true);
			if (exportReport.getBodyException() == null)
				exportReport.setBodyException(failure);
			writeErrors(exportReport);
			try { close();} catch (Exception ex) { }
		}
		finally
		{
			// Normal completion: failure is null, so no body exception is added, but writeErrors
			// still runs to report per-scenario failures and scenarios that were never written.
			if (reported == false) {
				exportReport.setExecuted(true);
				if (exportReport.getBodyException() == null)
					exportReport.setBodyException(failure);
				writeErrors(exportReport);
				try { close();} catch (Exception ex) { }
			}
		}
	}

	/**
	 * Template Method: Subclasses should implement to provide local action
	 */
	protected void writeCompleted() {}

    /**
     * The local cache of Variable Metadata
     */
    public Map<String, Variable> getIndex() { return _variableIndex; }
    /**
     * Replaced for each scenario that has variables; read by the CHANGE_VALUE and
     * CHANGE_VALUE_CHAR cells.
     */
    public void setIndex(Map<String, Variable> index) { _variableIndex = index; }

	/**
	 * The target write Columns 
	 */
    private ScenarioColumn[] _columns = ScenarioWriter.DEFAULT_WRITE_COLUMNS;
	/**
	 * Array order is output order; the element at index i is written as column i + 1.
	 */
	public ScenarioColumn[] getColumns() { return _columns; }
	public void setColumns(ScenarioColumn[] columns) { _columns = columns; }
	
	/**
	 * Determine if the Name and Version is combined for single output of scenario name and version or if they columns are written
	 * separate
	 */
	private boolean _useCombinedNameVersion = true;
	/**
	 * When true, name, baseline and source cells carry "name/version" whenever the version is
	 * non-empty, for example "Rates" and "2" give "Rates/2".
	 */
	public boolean isCombineNameVersion() { return _useCombinedNameVersion; }
	public void setCombineNameVersion(boolean b) { _useCombinedNameVersion = b; }
	
	/**
	 * When false, every scenario gets exactly one row holding only its properties.
	 */
	private boolean _writeValues = true;
	public boolean isWriteValuesEnabled() { return _writeValues; }
	public void setWriteValuesEnabled(boolean b) { _writeValues = b; }
	
	/////////////////////////////////////////////////////////////////
	// Write the rows of the Main Body for scenarios input
	// 1) Baselines must be first as there may be dependencies by deltas
	// 2) Deltas must be last
	// 3) Order of scenarios must be generally maintained if possible so
	//    use report pattern to allow exception generation
	// 4) Write all the risk factors and variables as rows for each scenario
	/////////////////////////////////////////////////////////////////
	protected void doWriteLoop(final List<ScenarioDetails> scenarios, final ExportReport results) {
		// Columns and the values flag are read once, so changing them mid-run has no effect on the
		// current write.
		final ScenarioColumn[] columns = getColumns();
		final boolean writeValues        = isWriteValuesEnabled();
		
		final List<ScenarioDetails> success = results.getSuccessful();
		final List<ScenarioDetails> errors  = results.getFailed();

		// Keeps the data source open across consecutive scenarios that name the same source, and
		// switches only for scenarios with variables when no fixed cube is set.
		CubeDetails currentCube = null;
		for (final ScenarioDetails scenario: scenarios) {
			List<String> variables = scenario.getVariables();
			try {
				// see if we need to switch cubes =====
                if (CollectionUtils.isNotEmpty(variables) && _cube == null && !sameDataSource(currentCube, scenario)) {
                	// The previous source is closed before the next is opened; a close failure
                	// throws and is recorded against the current scenario.
                	closeDataSource(currentCube);
                    // Null when cubes cannot be seen, when no source is named or when the lookup
                    // fails; a null source yields an empty variable index.
                    currentCube = getDataSource(scenario);
                }

                // get variable definitions =====
                if (CollectionUtils.isNotEmpty(variables)) {
                    // A fixed cube takes precedence over the per-scenario source.
                    CubeDetails dataSource = (_cube == null) ? currentCube : _cube;
                    setIndex(loadVariableDefinitions(dataSource, variables));
                }

				// do the processing
				writeScenario(scenario, columns, writeValues);
				// Rows already written for a scenario that later fails are not undone here; only
				// the success or failure list differs.
				success.add(scenario);
			}
			catch (Exception e) {
				errors.add(scenario);
				Exception putE = e;
				// Plain exceptions are wrapped with the name-included flag false, so writeErrors
				// prefixes the scenario name to their message.
				if (!(e instanceof ExportException)) {
					putE = new ExportException(scenario.getNameVersion(), "", e, false);
				}
				// Keyed by name/version; only the first failure per key is kept.
				addScenarioSpecificFailure(scenario.getNameVersion(), putE);
			}
		}

		// Final close; its failure is ignored so the report built so far is left unchanged.
		if (currentCube != null) {
        	try {
        		closeDataSource(currentCube);
        	}
        	catch (Exception e) { }
		}
	}

	/** Write for a given Scenario
	 * 
	 * @param scenario - Scenario whose values needs to be output
	 * @param columns - The columns to write
	 * @param writeValues - Boolean to indicate if values need to be written or just the scenario properties
	 * @throws ExportException 
	 */
	protected void writeScenario(final ScenarioDetails scenario, final ScenarioColumn[] columns, boolean writeValues) throws ExportException {
		// Rows are produced in order: each risk factor crossed with each period, then each
		// variable stress.
		String scenarioNameVersion = scenario.getNameVersion();
		// One counter runs across both risk-factor and variable rows and feeds CHANGE_ORDER, so
		// with 2 risk factors, 3 periods and 1 variable stress the rows are numbered 1 to 9.
		int rowNumber = 1;

		final List<String> riskFactors = scenario.getRiskFactors();
		final List<Period> periods     = scenario.getPeriods();
		final List<String> variables = scenario.getVariables();

		// Without risk factor values and without variables there is nothing but the scenario properties to write
		if (writeValues && (riskFactors.size() == 0 || periods.size() == 0) && variables.size() == 0) {
			// Example: 3 risk factors, no periods and no variables leads here, and one
			// property-only row is written.
			writeValues = false;
		}
		if (writeValues) {
			for (final String riskFactor: riskFactors) {
				// Writing Standard Horizons
				for (Period period: scenario.getPeriods()) {
					// A null period is skipped without using a row number.
					if (period == null) continue;
					try {
						writeRow(rowNumber++, scenario, riskFactor,  period, columns);
					} 
					catch (ExportException e) {
						// An ExportException passes through unchanged so its message and name flag
						// survive.
						throw e;
					}
					catch (Exception se) {
						throw composePeriodHorizonWriteFailure(scenarioNameVersion, riskFactor, period, se);
					}
				}
			}

			// Writing Special Variables
			for (final VariableStress stress : scenario.getVariableStresses()) {
				String variable = stress.getVariable();
				RuleType ruleType = stress.getRuleType();
				String ruleValue  = stress.getRuleValue();
				try {
					if (CollectionUtils.isEmpty(scenario.getPeriods())) {
						// With no periods, each variable stress still gets one row, at the MTM
						// period.
						writeRow(rowNumber++, scenario, variable, Period.MTM_PERIOD, ruleType, ruleValue, columns);
					} else
						for (Period period: scenario.getPeriods()) {
							writeRow(rowNumber++, scenario, variable,  period, ruleType, ruleValue, columns);
						}
				} 
				catch (ExportException e) {
					throw e;
				}
				catch (final Exception se) {
					throw composePeriodHorizonWriteFailure(scenarioNameVersion, variable, null, se);
				}
			}
		} else {
			// No Standard Horizon values so write a single Row
			try {
				// Null risk factor and period: HORIZON and DATE are written as null, INTERVAL as
				// "", and the value cells come from lookups made with a null name.
				writeRow(rowNumber++, scenario, null, null, columns);
			} 
			catch(ExportException e) {
				throw e;
			}
			catch (final Exception e) {
				// The message format already includes the name/version, hence the name-included
				// flag true.
				throw new ExportException(scenarioNameVersion, "", new LocalizedException(ScenarioErrorCode.INVALID_INPUT, "scenario.export.error.single.failed.fmt", new Object[] {scenarioNameVersion}), true);
			}
		}
	}
	
	/**
	 * Risk-factor row; rule type and value are passed as null, so any variable-stress lookup uses
	 * nulls for them.
	 */
	protected void writeRow (final int rowNumber, final ScenarioDetails scenario, final String riskFactor, final Period period, final ScenarioColumn[] columns) throws Exception {
		int length = columns == null ? 0 : columns.length;
		for (int colIdx = 0; colIdx < length; colIdx++) {
			final ScenarioColumn col = columns[colIdx];
			writeColumn (colIdx + 1, rowNumber, scenario, riskFactor, period, null, null ,col);
		}
	}
	
	/**
	 * Variable row; the rule type and value select the matching variable stress for each cell.
	 */
	protected void writeRow (final int rowNumber, final ScenarioDetails scenario, final String variable, final Period period, final RuleType ruleType, final String ruleValue, final ScenarioColumn[] columns) throws Exception {
		int length = columns == null ? 0 : columns.length;
		for (int colIdx = 0; colIdx < length; colIdx++) {
			final ScenarioColumn col = columns[colIdx];
			// 1 is the first column
			writeColumn (colIdx + 1, rowNumber, scenario, variable, period, ruleType, ruleValue, col);
		}
	}
	
	/**
	 * Both stress lookups run for every cell using varName. Where both exist, the risk-factor
	 * stress is checked first in CHANGE_TYPE, CHANGE_VALUE and CHANGE_VALUE_CHAR.
	 */
	protected void writeColumn(int columnIndex, int rowNumber, final ScenarioDetails scenario, final String varName, final Period period, final RuleType ruleType, final String ruleValue, ScenarioColumn column)
			throws ExportException {
		String nameVersion = scenario.getNameVersion();
		RiskFactorStress rfStress = scenario.getRiskFactorStress(varName);
		VariableStress varStress  = scenario.getVariableStress(varName, ruleType, ruleValue);

		// A column with no case here writes nothing, so that cell is never passed to a writer.
		switch (column) {
		case SCENARIO_NAME:
			String scenarioName = scenario.getName();
			if (isCombineNameVersion()) {
				String scenarioVersion = scenario.getVersion();
				if (!StringUtils.isEmpty(scenarioVersion)) scenarioName += "/" + scenario.getVersion();
			}
			writeString(column, nameVersion, columnIndex, scenarioName);
			break;
			
		case SCENARIO_VERSION:
			writeString(column, nameVersion, columnIndex, scenario.getVersion());
			break;
			
		case LABEL:
			writeString(column, nameVersion, columnIndex, scenario.getLabel());
			break;
			
		case LONGLABEL:
			writeString(column, nameVersion, columnIndex, scenario.getDescription());
			break;

		case BASELINE: {
			// Uses the cache; a scenario without a baseline gives {"",""}, so the cell becomes an
			// empty name.
			String[] baselineNameVer = lookupBaselineNameVar(scenario, true);
			String baselineName = baselineNameVer[0];
			if (isCombineNameVersion()) {
				if (!StringUtils.isEmpty(baselineNameVer[1]))
					baselineName += "/" + baselineNameVer[1];
			}
			writeString(column, nameVersion, columnIndex, baselineName);
			break;
		}

		case BASELINE_VERSION: {
			String[] nameVer = lookupBaselineNameVar(scenario, true);
			writeString(column, nameVersion, columnIndex, ((nameVer == null) || (nameVer.length <= 1)) ? null : nameVer[1]);
			break;
		}

		case SOURCE_NAME: {
			String[] sourceNameVer = lookupSourceNameVar(scenario, true);
			String sourceName = sourceNameVer[0];
			if (isCombineNameVersion()) {
				if (!StringUtils.isEmpty(sourceNameVer[1]))
					sourceName += "/" + sourceNameVer[1];
			}
			writeString(column, nameVersion, columnIndex, sourceName);
			break;
		}

		case SOURCE_VERSION: {
			String[] srcNameVer = lookupSourceNameVar(scenario, true);
			writeString(column, nameVersion, columnIndex, ((srcNameVer == null) || (srcNameVer.length <= 1)) ? null : srcNameVer[1]);
			break;
		}

		case HORIZON: {
			Integer value = null;
			// A negative horizon marks a date-based period. HORIZON and DATE are exclusive:
			// horizon 5 writes HORIZON 5 and DATE null, while horizon -1 writes HORIZON null and
			// the period date.
			if (period != null) value = period.getHorizon();
			if (value != null) {
				if (value.intValue() < 0) value = null;
			}
			writeInteger(column, nameVersion, columnIndex, value);
			break;
		}

		case DATE: {
			// Same sign test as HORIZON, so only a date-based period writes a date.
			final Date pdate = (period != null) ? ((period.getHorizon() < 0) ? period.getDate() : null) : null;
			writeDate(column, nameVersion, columnIndex, pdate);
			break;
		}

		case INTERVAL:
			// Blank for a missing period, for a date-based period and for any type
			// IntervalType.isImplicit accepts.
			String periodType = (period == null) ? "" : (period.getHorizon() < 0) ? "" : period.getPeriodType();
			if (IntervalType.isImplicit(periodType))
				periodType = "";
			writeString(column, nameVersion, columnIndex, periodType);
			break;
			
		case CHANGE_TYPE:
			String chg_type = "";
			if (rfStress != null) {
				PerturbType pt = rfStress.getPertType();
				// A stress without a perturbation type is written as VALUE; a row with neither
				// stress writes "".
				chg_type = ((pt != null) ? pt.toString() : PerturbType.VALUE.toString());
			} 
			else if (varStress != null) {
				PerturbType pt = varStress.getPertType();
				chg_type = ((pt != null) ? pt.toString() : PerturbType.VALUE.toString());
			}
			writeString(column, nameVersion, columnIndex, chg_type);
			break;
			
		case CHANGE_VALUE:
			// Change value is equal to our price shock

			// We are a double value for risk Factors
			if (rfStress != null) {
				// Risk-factor values are stored per period and read as a Double.
				Double dblValue = scenario.getValue(varName, period);
				writeDouble(column, nameVersion, columnIndex, dblValue);
			} 
			// For us to be a valid variable, we must be a numeric type	
			else if (isVariableKnown(varName) && !isVariableNumeric(varName)) {
				// A known character variable writes a missing number here; its text goes to
				// CHANGE_VALUE_CHAR instead. An unknown variable falls through and is parsed.
				writeDouble(column, nameVersion, columnIndex, null); // written as SAS missing
			} 
			else {
				final String strValue = scenario.getValue(varName, ruleType, ruleValue);
				if (StringUtils.isEmpty(strValue)) {
					writeDouble(column, nameVersion, columnIndex, null);  // written as SAS missing
				} else {
					try {
						// Example: "1.5" writes 1.5, while "abc" fails to parse and writes a
						// missing value.
						final Double dblValue = Double.valueOf(strValue);
						writeDouble(column, nameVersion, columnIndex, dblValue);
					} catch (NumberFormatException x) {
						writeDouble(column, nameVersion, columnIndex, null);  // written as SAS missing
					}
				}
			}
			break;

		case VARIABLE_NAME:
			writeString(column, nameVersion, columnIndex, varName);
			break;
			
		case CHANGE_VALUE_CHAR:
			// Used for string value shocks
			// For Risk Factors its always blank
			if (rfStress != null) {
				writeString(column, nameVersion, columnIndex, "");
			} 
			// For us to be a valid character type, we must be a string
			else if (isVariableKnown(varName) && isVariableNumeric(varName)) { 
				// Mirrors CHANGE_VALUE: a known numeric variable leaves this cell blank, but an
				// unknown variable writes its raw text here and may also write a parsed number.
				writeString(column, nameVersion, columnIndex, "");
			} 
			else {
				final String strValue = scenario.getValue(varName, ruleType, ruleValue);
				if (StringUtils.isNotEmpty(strValue)) {
					writeString(column, nameVersion, columnIndex, strValue);
				} else {
					writeString(column, nameVersion, columnIndex, "");
				}
			}
			break;

		case RULE_TYPE:
			// writeString accepts Object, so the RuleType is passed as is; "" is written when no
			// variable stress matched.
			writeString(column, nameVersion, columnIndex, ((varStress != null) ? varStress.getRuleType() : ""));
			break;
		
		case RULE_VALUE:
			writeString(column, nameVersion, columnIndex, (varStress != null) ? varStress.getRuleValue() : "");
			break;

		case CHANGE_ORDER:
			// The row number within the scenario
			writeInteger(column, nameVersion, columnIndex, rowNumber);
			break;
			
		default:
			// Ignore the column
			break;
		}
	}

	/** Is Variable numeric or character ? */
	private boolean isVariableNumeric (String varName) {
		// Called only after isVariableKnown returned true, which implies a non-null index. Only a
		// format that maps to the "string" data type counts as character.
		Variable var = _variableIndex.get(varName);
		if (var instanceof TypedVariable) {
			TypedVariable tvar = (TypedVariable) var;
			Format format = tvar.getFormat();
			String sastype = Format.getSASDataType(format.getType());
			boolean result = !("string".equals(sastype));
			return result;
		}
		return true;  // untyped variables are treated as numeric
	}

	/** Is Variable known or unknown to the model ? */
	private boolean isVariableKnown (String varName) {
		// Treats a missing index as not knowing any variable.
		Variable var = (_variableIndex == null) ? null : _variableIndex.get(varName);
		boolean result = var != null;
		return result;
	}

	/**
	 * An existing entry is kept, so the first failure recorded for a name/version wins.
	 */
	protected void addScenarioSpecificFailure (String name, Exception exception) {
		Map<String, Exception> scenarioExceptions = getExportReport().getScenarioExceptions();
		if (scenarioExceptions.containsKey(name)) return;
		scenarioExceptions.put(name, exception);
	}

	
	//////////////////////////////////////////////////////////////////////
	//  BEGIN - Helpers for Baseline/Source lookups
	/////////////////////////////////////////////////////////////////////
	private IScenarioRepoService _scenarioService = null;
	protected IScenarioRepoService getScenarioService() { return _scenarioService; }

	/**
	 * A single cache is shared by baseline and source keys and keyed by the raw key text, so equal
	 * keys share one entry.
	 */
	private Map<String, String[]> _baselineKeys = new HashMap<String, String[]>();
	protected void cacheNameVersion(String key, String[] nameAndVer) {	_baselineKeys.put(key, nameAndVer); }
	protected String[] getCachedNameVersion(String key) {	return _baselineKeys.get(key); }

	/**
	 * Result is every non-duplicate scenario whose baseline lookup succeeded: those without a
	 * baseline first, then the rest, each group in input order.
	 */
	protected List<ScenarioDetails> seperateBaselines(List<ScenarioDetails> scenarios) {

		List<ScenarioDetails> baselines    = new ArrayList<ScenarioDetails>();
		List<ScenarioDetails> notBaselines = new ArrayList<ScenarioDetails>();

		ExportReport exportReport = getExportReport();
		List<ScenarioDetails> errors = exportReport.getFailed();

		List<String> dropDuplicates = new ArrayList<String>();
		for (ScenarioDetails scenario: scenarios) {
			// Every input goes into requested, including duplicates and scenarios that fail below.
			exportReport.getRequested().add(scenario);
			
			// Example: name " rates " and version "v1" give "[RATES][V1]"; a null name becomes
			// "NULL" through String.valueOf.
			String duplicateKey = createDupCheckKey(scenario);				
			// A repeated key is neither written nor recorded as failed here.
			if (dropDuplicates.contains(duplicateKey))
				continue;   // ignore duplicates
			dropDuplicates.add(duplicateKey);

			try {
				// Skips the cache read, but a successful lookup still fills the cache for the
				// column writes later.
				String[] baselineFields = lookupBaselineNameVar(scenario, false);
				// Null, empty and all-blank results all count as having no baseline.
				if (isEmptyArray(baselineFields))
					baselines.add(scenario);   // Out first set
				else
					notBaselines.add(scenario);  // Out second set
			} 
			catch (Exception ee) {
				errors.add(scenario);
				Exception putE = ee;
				if (!(ee instanceof ExportException)) {
					putE = new ExportException(scenario.getNameVersion(), "", ee, false);
				}
				addScenarioSpecificFailure(scenario.getNameVersion(), putE);
			}
		}
		// Baselines come ahead of dependent scenarios so that they are written before the
		// scenarios that refer to them.
		baselines.addAll(notBaselines);
		return baselines;
	}
	
	private boolean isEmptyArray (String[] arr) {
		// True for null, for an empty array and for arrays such as {"",""} whose entries are all
		// blank.
		if (ArrayUtils.isEmpty(arr)) return true;
		for (String str : arr)
			if (StringUtils.isNotBlank(str)) return false;
		return true;
	}
	
	/**
	 * Case-insensitive and trim-insensitive identity used only for dropping duplicates.
	 */
	private String createDupCheckKey(Scenario scenario) {
		return ("[" + String.valueOf(scenario.getName()).trim() + "][" + String.valueOf(scenario.getVersion()).trim() + "]").toUpperCase();
	}
	
	/**
	 * A key is either "name/version" or a numeric scenario id, for example "Base/3" gives
	 * {"Base","3"} and "42" is looked up through the service.
	 */
	protected String[]  lookupBaselineNameVar (ScenarioDetails scenario, boolean checkCache) throws ExportException {
		if (!scenario.hasBaseline())
			return new String[] { "", "" };
		
		String baselineKey = scenario.getBaselineKey();
		if (StringUtils.isEmpty(baselineKey)) 
			return new String[] { "", "" };

		// Check the cache
		String[] baselineInfo;
		if (checkCache) {
			baselineInfo = getCachedNameVersion(baselineKey);
			// A cache hit returns the stored array itself, not a copy.
			if (baselineInfo != null) return baselineInfo;
		}
		// See if key is numeric or a name/version combination
		baselineInfo = parseKey(baselineKey);
		// Only the part before the first slash is tested, so a key whose name part is empty means
		// no baseline.
		if (StringUtils.isEmpty(baselineInfo[0])) {
			return new String[] { "", "" };
		} else if (!StringUtils.isNumeric(baselineKey)) {
			// Its a name/version combination so just return
			cacheNameVersion(baselineKey, baselineInfo);
			return baselineInfo;
		}

		// BaselineKey is a Numeric so lookup value representing a scenarioId
		final String nameVersion = scenario.getNameVersion(); // For error messages
		try {
			// The numeric test covers the whole key, so "12/3" was handled above as a name. A
			// numeric key beyond int range makes Integer.valueOf throw, and this catch does not
			// handle that exception.
			ScenarioDetails baseline = getScenarioService().getScenarioData(Integer.valueOf(baselineKey));
			if (baseline == null) throw new ExportException(nameVersion, "",new LocalizedException(ScenarioErrorCode.BASELINE_ID_NOT_FOUND, "scenario.export.error.single.invalidBaseline.fmt", new Object[] {nameVersion, baselineKey}), true);
			baselineInfo = new String[] { baseline.getName(), baseline.getVersion() };
			cacheNameVersion(baselineKey, baselineInfo);
			return baselineInfo;
		} catch (LocalizedException le) {
			// A missing baseline gets our own localized message
			if ((le.getMessageId() == ScenarioErrorCode.BASELINE_ID_NOT_FOUND.getValue()) || 
				(le.getMessageId() == ScenarioErrorCode.SCENARIO_ID_NOT_FOUND.getValue())) {
					// A not-found baseline or scenario id becomes this module's own message, which
					// already names the scenario.
					throw new ExportException(nameVersion, "",new LocalizedException(ScenarioErrorCode.BASELINE_ID_NOT_FOUND, "scenario.export.error.single.invalidBaseline.fmt", new Object[] {nameVersion, baselineKey}), true);
			}
			// Other service errors are wrapped with the name flag false so writeErrors adds the
			// name prefix.
			throw new ExportException(nameVersion, "",le, false);
		}
	}
	

	/**
	 * Same key forms and caching as the baseline lookup, but a missing source yields an empty pair
	 * instead of an error, and service errors are not wrapped.
	 */
	protected String[]  lookupSourceNameVar (ScenarioDetails scenario, boolean checkCache) throws ExportException {
		if (!scenario.hasSourceId())
			return new String[] { "", "" };
		
		String sourceKey = scenario.getSourceKey();
		if (StringUtils.isEmpty(sourceKey)) 
			return new String[] { "", "" };

		// Check the cache
		String[] sourceInfo;
		if (checkCache) {
			sourceInfo = getCachedNameVersion(sourceKey);
			if (sourceInfo != null) return sourceInfo;
		}
		// See if key is numeric or a name/version combination
		sourceInfo = parseKey(sourceKey);
		// Only the part before the first slash is tested, so a key whose name part is empty means
		// no source.
		if (StringUtils.isEmpty(sourceInfo[0])) {
			return new String[] { "", "" };
		} else if (!StringUtils.isNumeric(sourceKey)) {
			// Its a name/version combination so just return
			cacheNameVersion(sourceKey, sourceInfo);
			return sourceInfo;
		}

		// SourceKey is a Numeric so lookup value representing a scenarioId
		ScenarioDetails source = getScenarioService().getScenarioData(Integer.valueOf(sourceKey));
		// An id the service does not find leaves the source cells empty and is not cached.
		if (source == null) return new String[] { "", "" };
		sourceInfo = new String[] { source.getName(), source.getVersion() };
		cacheNameVersion(sourceKey, sourceInfo);
		return sourceInfo;
	}
	
	/**
	 * Splits at the first slash only, so "A/B/C" gives {"A","B/C"}. A leading slash is not a split
	 * point: "/x" gives {"/x",""}.
	 */
	protected String[] parseKey(String key) {
		if (key == null) return new String[] { "", "" };
		String version = null;
		int delim = key.indexOf("/");
		if (delim > 0) {
			version = key.substring(delim +1);
			key = key.substring(0, delim);
		}
		if (version == null) version = "";
		if (key == null) key = "";
		return new String[] { key, version };
	}
	//////////////////////////////////////////////////////////
	//  END        Helpers for Baseline/Source lookups
	/////////////////////////////////////////////////////////

	private Log _log = null;
	/**
	 * Created lazily on first use and named after the runtime class.
	 */
	protected Log getLogger() {
		if (_log != null) return _log;
		_log = LogFactory.getLog(getClass());
		return _log;
	}
	

	/**
	 * Builds one failure for the whole export and stores it as the report's failure cause.
	 */
	public void writeErrors (final ExportReport results) {
		//-------------------------------------------------------------
		// Some scenarios may have been missed because of the top level exception thrown
		//-------------------------------------------------------------
		List<ScenarioDetails> missedDueToFatalError = new ArrayList<ScenarioDetails>();
		// Example: 5 requested, a fatal error after 2 successes and 1 failure leaves 2 missed, so
		// failed grows to 3.
		missedDueToFatalError.addAll(results.getRequested());
		missedDueToFatalError.removeAll(results.getSuccessful());
		missedDueToFatalError.removeAll(results.getFailed());
		
		// Now add the result to the failure list
		results.getFailed().addAll(missedDueToFatalError);
		
		//-------------------------------------------------------------
		// Process Main Body Exception and all Scenario Specific exceptions
		//-------------------------------------------------------------
		Map<String, Exception> scenarioExceptions = results.getScenarioExceptions();
		int scenariosFailedCnt = scenarioExceptions.size();
		Exception mainBodyException = results.getBodyException();
		// With no body exception and no scenario failures, the report's failure cause is left as
		// it was.
		if (mainBodyException == null && scenariosFailedCnt == 0) return;

		final Locale usersLocale = getLocale();
		ErrorFormatter ef = new ErrorFormatter();
		LocalizedException mainException = null;

		// Main error depends on if a scenario failure or not
		if (scenariosFailedCnt > 0) {
			// The message arguments are the failed count, missed scenarios included, and the
			// requested count.
			mainException = new LocalizedException(ScenarioErrorCode.UNSPECIFIED, "scenario.export.failure.fmt", new Object[] { results.getFailed().size(), results.getRequested().size() });		
		} else {
			mainException = new LocalizedException(ScenarioErrorCode.UNSPECIFIED,"scenario.export.failure.generic.txt");		
		}

		com.ralnoro.commons.rest.util.Error returnError = null;
		if (mainBodyException != null) {
			com.ralnoro.commons.rest.util.Error mainError = ef.getError(mainBodyException);
			// For a server error, the body error's own message is replaced by the summary.
			if (mainError.getHttpStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
				returnError = ef.getError(mainException);  // So we still have the HTTP return code as Internal Server Error
			} else {
				// Otherwise the body error's status, code, details and remediation are kept and
				// the summary is put before its message, separated by a blank line.
				returnError =
						new com.ralnoro.commons.rest.util.Error
						(
							mainError.getHttpStatusCode()
							, mainError.getErrorCode()
							, mainException.getMessage(usersLocale) + "\n\n" + mainError.getMessage()
							, mainError.getDetails()
							, mainError.getRemediation()
							, null
						);
				// Links are copied separately because the constructor is given none.
				returnError.setLinks(mainError.getLinks());
			}
		} else {
			returnError = ef.getError(mainException);
		}
		
		// Now see if we have scenario exceptions and add to the details
		if (scenariosFailedCnt > 0) {
			Exception scenarioExcep;  // Want to use the inner exception
			Exception cause ;   // Want to use the inner exception
			// Each scenario's message is appended to the returned error's detail list.
			List<String> errorDetails = returnError.getDetails();
			for (Iterator<String> names = scenarioExceptions.keySet().iterator(); names.hasNext();) {
				String scenarioName = names.next();
				scenarioExcep = scenarioExceptions.get(scenarioName);
				// The inner cause is used only for ExportException entries; other entries are
				// formatted as they are.
				Throwable cause1 = scenarioExcep.getCause();
				cause = null;
				if ((cause1 != null) && (cause1 instanceof Exception)) {
					cause = (Exception) cause1;
				}

				// Non-export entries are formatted directly; a server error hides the message
				// behind the per-scenario internal text.
				if (!(scenarioExcep instanceof ExportException)) {
					com.ralnoro.commons.rest.util.Error causeError = ef.getError(scenarioExcep);
					// If its Internal Service Error, do not pass the message
					if (causeError.getHttpStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
						errorDetails.add(getErrorInternalServerText(scenarioName));
					} else {
						// Prepend the generic message unless the scenario name is already in the message
						String errorMsg = causeError.getMessage();
						// Avoids naming the scenario twice when the message already contains it.
						if (errorMsg.contains(scenarioName)) {
							errorDetails.add(errorMsg);
						} else {
							errorDetails.add(getErrorGenericText(scenarioName) + "  " + errorMsg);
						}
					}
					continue;
				}
				
				ExportException ee = (ExportException) scenarioExcep;
				// An ExportException without an Exception cause has no message to show, so the
				// internal text stands in.
				if (cause == null) {
					errorDetails.add(getErrorInternalServerText(scenarioName));  
					continue;
				}
				
				com.ralnoro.commons.rest.util.Error causeError = ef.getError(cause);
				String errorMsg = causeError.getMessage();
				// The flag set when the ExportException was built decides whether the scenario
				// name prefix is added.
				if (ee.isNameAlreadyIncluded()) {
					errorDetails.add(errorMsg);   // Name was already added into the message.  
				} else {
					errorDetails.add(getErrorGenericText(scenarioName) + "  " + errorMsg); // Add the Prefix text 
				}
			}
		}
		// Set whenever there was any failure, including a run with only a body exception.
		results.setFailureCause(returnError);
	}

	//////////////////////////////////////////////////
	// Private messages Helper 
	//////////////////////////////////////////////////
	protected ExportException composePeriodHorizonWriteFailure(String scenarioNameVersion, String variable, final Period period, final Exception e) {
		// An ExportException is returned unchanged. Implicit interval types use the date message,
		// with the date formatted at medium date and time style or "" when absent; other types use
		// the type and horizon message.
		if (e instanceof ExportException) return (ExportException) e;
		
		// Build the error message
		String errorKey = null;
		Object[] errorValues = new Object[0];
		if (IntervalType.isImplicit(period.getPeriodType())) {
			Date pdate = period.getDate();
			if (pdate == null) {
				errorKey = "scenario.export.error.variable.periodwdate.fmt";
				errorValues = new Object[] { scenarioNameVersion, variable, "" };
			} else {
				errorKey = "scenario.export.error.variable.periodwdate.fmt";
				errorValues = new Object[] { scenarioNameVersion, variable, SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM, LocaleResolver.getLocale()).format(pdate) };
			}
		} else {
			errorKey = "scenario.export.error.variable.periodwtype.fmt";
			errorValues = new Object[] {scenarioNameVersion, variable, period.getPeriodType(), period.getHorizon() };
		}
		Log log = getLogger();
		// The full period detail and stack trace go to the log, while the user sees only the
		// localized message.
		log.error("ExecuteUpdate failed to write scenario " + scenarioNameVersion + " for variable " + variable + " period=" + period.getPeriodType() + " date=" + period.getDate() + " value=" + period.getHorizon() + " error=" + e.getMessage(), e);
		// The message arguments start with the name/version, hence the flag true.
		return new ExportException(scenarioNameVersion, "", new LocalizedException(ScenarioErrorCode.INVALID_INPUT, errorKey, errorValues), true);
	}
	

	private String getErrorInternalServerText(String scenarioName) {
		// Text used when a cause is a server error or missing.
		return I18NResolver.getText("scenario.export.error.single.internal.fmt", getLocale(), new Object[] { scenarioName } );
	}

	private String getErrorGenericText(String scenarioName) {
		// Prefix added when a message does not already name the scenario.
		return I18NResolver.getText("scenario.export.error.single.failed.fmt", getLocale(), new Object[] { scenarioName } );
	}


	/**
	 * Every localized message here uses this locale; subclasses may override it.
	 */
	public Locale getLocale() { return LocaleResolver.getLocale(); }
	
	/**
	 * DATE gets the quoted literal form shown here; every other column uses its lowercase enum
	 * name.
	 */
	public String getDatasetColumnName(ScenarioColumn columns) {
		if (columns.equals(ScenarioColumn.DATE))
			return "\'date\'n";
		else
			return columns.name().toLowerCase();
				
	}
	
	/**
	 * Example: LABEL looks up "scenario.export.tablecol.label.label.txt". A lookup that throws,
	 * returns empty or echoes the key gives "".
	 */
	public String getDatasetColumnLabel(ScenarioColumn column) {
		final String rbkey = "scenario.export.tablecol." + column.name().toLowerCase() + ".label.txt";
		// set default label in case rb is missing it
		String label = "";
		try {
			label = I18NResolver.getText(rbkey);
		} catch (Exception e) {}
		if (!StringUtils.isEmpty(label)) {
			if(!label.startsWith(rbkey)) // skip unresolved lookups that echo the key
				return label;
		}
		
		return "";
	}
	
	/** The Cube Service (optional) */
	private CubeService _cubeService;

	/** The Cube (optional) */
	private CubeDetails _cube;

	/** The local cache of Variable Metadata */
	private Map<String, Variable> _variableIndex;

	/** The overall result */
	private ExportReport _exportReport = null ;
	
    /**
     * Load the variable definitions for the specified variable names.
     * 
     * @param names - The variables definitions to load.
     * @throws Exception - An error occurred loading the variable definitions.
     */
    private Map<String, Variable> loadVariableDefinitions(CubeDetails cube, List<String> names) throws Exception {
        // With no cube every name is unknown, so CHANGE_VALUE tries to parse each variable value.
        if (cube == null)
            return Collections.emptyMap();

        // create the index
        final Map<String, Variable> index = new LinkedCaseInsensitiveMap();
        
        // open cube
        CubeMetadata metadata = _cubeService.openCube(cube);
        
        // get variable definitions
        List<VariableTree.Node> varDefs = _cubeService.getVariableDefinitions(metadata, names);
        
        // close cube
        _cubeService.closeCube(cube);

        // process result
        for (VariableTree.Node node: varDefs)
            index.put(node.getName(), node.getVariable());
        
        // The index is case-insensitive, so the cell lookups match variable names regardless of
        // case.
        return index;
    }

    /**
     * Resolves the scenario's named data source to a cube, or null.
     */
    private CubeDetails getDataSource(ScenarioDetails scenario) throws RestException {
            String dsName = scenario.getDataSourceName();
            String dsArgs = scenario.getDataSourceArgsDecoded();
            // Needs cube visibility and at least one of name or decoded arguments.
            if (CubeService.canSeeCubes() && (!StringUtils.isEmpty(dsName) || !StringUtils.isEmpty(dsArgs))) {
                try {
                    return _cubeService.getCube(dsName, dsArgs);
                } catch (Exception x) {
                	// A failure is not fatal but warn only
                	log.warn(x.getMessage());
                }
            }
        // Reached when no lookup was tried or when it failed; the failure was logged as a warning
        // only.
        return null;
    }

    /**
     * Decides whether the open cube already matches the scenario's source, so doWriteLoop can skip
     * reopening.
     */
    private boolean sameDataSource(CubeDetails cube, ScenarioDetails scenario) {
        String dsName = scenario.getDataSourceName();
        String dsArgs = scenario.getDataSourceArgsDecoded();
        // With no open cube, a scenario matches only if it names no source at all.
        if (cube == null) {
            // same if no data source was set
            return (StringUtils.isEmpty(dsName) && StringUtils.isEmpty(dsArgs));
        } else {
            // Workgroup, application and relative path are parsed from the decoded arguments.
            CubeLocation cubeLoc = new CubeLocation(dsArgs);
            CubeParms.getQueryString(cubeLoc.getParms());
            // All four parts must match ignoring case.
            return (StringUtils.equalsIgnoreCase(cube.getName(), dsName) &&
                    StringUtils.equalsIgnoreCase(cube.getWorkGroup(), cubeLoc.workGroup) &&
                    StringUtils.equalsIgnoreCase(cube.getApplication(), cubeLoc.application) &&
                    StringUtils.equalsIgnoreCase(cube.getRelPath(), cubeLoc.relPath));
        }
    }

    /**
     * A null cube is ignored.
     */
    private void closeDataSource(CubeDetails cube) throws RestException {
        if(cube != null){
            try {
                _cubeService.closeCube(cube);
            } catch (Exception x){
                log.error(x);
                // The close failure is logged and turned into a RestException carrying the default
                // server error for the current locale.
                throw new RestException(new ErrorFormatter(LocaleHolder.get()).getDefaultServerError(x));
            }
        }
    }
	}
