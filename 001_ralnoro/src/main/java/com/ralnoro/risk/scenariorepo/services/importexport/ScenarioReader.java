package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.api.IntervalType;
import com.ralnoro.risk.scenariorepo.api.Period;
import com.ralnoro.risk.scenariorepo.api.PerturbType;
import com.ralnoro.risk.scenariorepo.api.RiskFactorStress;
import com.ralnoro.risk.scenariorepo.api.RuleType;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.VariableStress;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Enable reading of scenarios from scenario set data.
 * The rows in the scenario set data are scanned, extracting
 * scenario definitions from uniquely named scenarios.
 * 
 */
public abstract class ScenarioReader {

	private static final Log log = LogFactory.getLog(ScenarioReader.class);

	/**
	 * Defines the date when SAS dates have the value 0.
	 */
	public static DateTime SAS_EPOCH = new DateTime("1960-01-01");

	/**
	 * Truncate string in a way that respects UTF-16, which the database works
	 * with.
	 * 
	 * @param str
	 *            a string to check for truncation
	 * @param limit
	 *            length to truncate to
	 * @return a truncated string no longer than limit, or the passed string if
	 *         it is below that length already
	 */
	protected static String utf16Truncate(String str, int limit) {
		// Null and strings already within the limit come back unchanged, since StringUtils.length
		// treats null as length 0.
		if (StringUtils.length(str) <= limit) {
			return str;
		}

		// The loop leaves last at the cut point. A string made up only of marks or surrogates can
		// be trimmed all the way to an empty string.
		int last;
		// drop chars from the end until the cut neither splits a surrogate
		// pair nor separates a mark from its base char
		for (last = limit; (last > 0) && (invalidFinalChar(str.charAt(last)) || Character.isHighSurrogate(str.charAt(last - 1))); last--)
			;

		// return the truncated string that ends on a proper boundary
		return new String(str.toCharArray(), 0, last);
	}

	/**
	 * Is this char one that a truncated string may not be cut in front of?
	 * This holds for high surrogates and for non-spacing, enclosing and
	 * combining spacing marks.
	 * 
	 * @param ch
	 *            a char
	 * @return true if a string must not be cut just before this char
	 */
	public static boolean invalidFinalChar(char ch) {
		// The type test only covers single UTF-16 chars. Marks outside the Basic Multilingual
		// Plane show up here as surrogate halves, not as marks.
		int type = Character.getType(ch);
		return Character.isHighSurrogate(ch) || (type == Character.COMBINING_SPACING_MARK) || (type == Character.ENCLOSING_MARK) || (type == Character.NON_SPACING_MARK);
	}

	/**
	 * Convert a Scenario with multiple risk factors and a MTM perturbation into
	 * a Scenario with a single variable. All other perturbations are moved to
	 * the new scenario.
	 * 
	 * @param scen
	 *            a MTM value (a scenario with 0 or 1 periods)
	 * @param varName
	 *            the variable to pick, or null for any
	 * @return a new scenario having the specified values and a variable stress
	 *         as needed
	 */
	public static ScenarioDetails convertMtMtoVariable(ScenarioDetails scen, String varName) {
		// Only the metadata is copied into newScen. The source scenario is left untouched and
		// every stress is rebuilt below.
		ScenarioDetails newScen = ScenarioDetails.copyScenarioMeta(scen, new ScenarioDetails());
		// The source must have at least one period, or get(0) throws. The values picked as
		// variable values are the ones at this first period.
		Period firstPeriod = scen.getPeriods().get(0);
		for (String rf : scen.getRiskFactors()) {
			RiskFactorStress rfStress = scen.getRiskFactorStress(rf);
			// With a blank varName every risk factor turns into a variable. With a name given,
			// only the matching one (ignoring case) turns into a variable and the rest keep their
			// per-period risk-factor values.
			if (StringUtils.isBlank(varName)) {
				newScen.setValue(rf, rfStress.getPertType(), String.valueOf(scen.getValue(rf, firstPeriod)));
			} else if (varName.equalsIgnoreCase(rf)) {
				newScen.setValue(rf, rfStress.getPertType(), String.valueOf(scen.getValue(rf, firstPeriod)));
			} else {
				for (Period p : scen.getPeriods()) {
					newScen.setValue(rf, p, scen.getValue(rf, p));
				}
			}
		}
		// Variable stresses already on the source are carried over as they are, with their rule
		// type and rule value.
		for (VariableStress stress : scen.getVariableStresses()) {
			newScen.setValue(stress.getVariable(), stress.getPertType(), stress.getChangeValue(), stress.getRuleType(), stress.getRuleValue());
		}

		return newScen;
	}

	/**
	 * Get a result set for reading.
	 * 
	 * @return A result set from which rows will be read and parsed into
	 *         Scenarios
	 * @throws SQLException
	 *             If there is any failure with the database
	 */
	public abstract ResultSet getResultSet() throws SQLException;

	/**
	 * Get all the Scenarios found in the result Set.
	 * 
	 * @param historyDate
	 *            If non-null, all perturbations of type "value" with a date no
	 *            later than this date will be assigned to a variable-named
	 *            scenario with this name.
	 * @return A list of all the Scenarios
	 * @throws SQLException
	 */
	public List<ScenarioDetails> getScenarios(Date historyDate) throws SQLException {

		List<ScenarioDetails> myScenarios = new ArrayList<ScenarioDetails>();
		ResultSet rs = getResultSet();

		// Moving to the first row here lets the loops below treat "current row" as always valid.
		// An empty result set gives an empty list.
		if (!rs.next()) {
			return myScenarios;
		}

		// Use global for scenario name and version
		// as they are on the first row of each scenario
		ScenarioDetails history = null;
		// The name and version are read from the row ahead of the scenario they start. After each
		// rs.next() inside the loop they are refreshed from the new row, so the inner loop
		// condition can tell where the next scenario begins.
		String scenName = Scenario.scrubName(getString(ScenarioColumn.SCENARIO_NAME));
		String scenVersion = getOptionalString(ScenarioColumn.SCENARIO_VERSION);
		// An empty version is turned into null so that it matches the null version kept on the
		// scenario, through equalsIgnoreCase (null equals null).
		if(StringUtils.isEmpty(scenVersion)){
			scenVersion = null;
		}

		// Each outer pass builds one scenario from a run of consecutive rows. Rows for the same
		// name and version that are not next to each other become separate scenarios.
		while (!rs.isAfterLast()) {
			ScenarioDetails scenario = new ScenarioDetails();
			scenario.setName(scenName);
			scenario.setVersion(scenVersion);
			// The label, description, baseline and source are taken only from the first row of
			// each scenario. Later rows of the same scenario do not change them.
			scenario.setLabel(getOptionalString(ScenarioColumn.LABEL));
			if (StringUtils.isEmpty(scenario.getLabel())) {
				// default the label to the name, if not already assigned.
				scenario.setLabel(scenario.getName());
			}
			scenario.setDescription(getOptionalString(ScenarioColumn.LONGLABEL));
			String baseline_name = getOptionalString(ScenarioColumn.BASELINE);
			if (StringUtils.isNotBlank(baseline_name)) {
				baseline_name = Scenario.scrubName(baseline_name);
			}
			String baseline_var = getOptionalString(ScenarioColumn.BASELINE_VERSION);
			// The key becomes "name/version" only when a baseline version is given. Otherwise it
			// is the bare name, which may be null or blank.
			scenario.setBaselineKey(StringUtils.isNotBlank(baseline_var) ? baseline_name + "/" + baseline_var : baseline_name);

			String source_name = getOptionalString(ScenarioColumn.SOURCE_NAME);
			if (StringUtils.isNotBlank(source_name)) {
				source_name = Scenario.scrubName(source_name);
			}
			String source_var = getOptionalString(ScenarioColumn.SOURCE_VERSION);
			scenario.setSourceKey(StringUtils.isNotBlank(source_var) ? source_name + "/" + source_var : source_name);

			// The loop keeps running while the current row's name and version match the scenario
			// being built (ignoring case). For example, rows A/1, A/1, B/null give scenario A with
			// two perturbations, and B starts on the next outer pass.
			while (StringUtils.equalsIgnoreCase(scenName, scenario.getName()) && StringUtils.equalsIgnoreCase(scenVersion, scenario.getVersion())) {

				// Read all the variable info for this scenario
				String varName = getString(ScenarioColumn.VARIABLE_NAME); // required
				// A null variable name aborts the whole read. No partial list is returned.
				if (rs.wasNull()) {
					throw new SQLException(I18NResolver.getText("scenario.import.missing.variable.txt"));
				}
				// Remove extraneous whitespace
				varName = varName.trim();
				Period period = getPeriod();
				double value = getNumber(ScenarioColumn.CHANGE_VALUE);
				// NaN marks "no numeric value". setPerturbation relies on this to tell numeric
				// input from character or rule input.
				if (rs.wasNull()) {
					value = Double.NaN;
				}
				String charValue = getOptionalString(ScenarioColumn.CHANGE_VALUE_CHAR);
				if (rs.wasNull()) {
					charValue = null;
				}
				String chgType = getString(ScenarioColumn.CHANGE_TYPE);
				// A missing change type defaults to VALUE, so such rows can count as historical.
				if (rs.wasNull()) {
					chgType = PerturbType.VALUE.name();
				}

				// History values are collected alongside the scenario, not instead of it. The same
				// row is also applied as a normal perturbation below.
				if (historyDate != null && isHistorical(historyDate, period, chgType)) {
					if (history == null) {
						history = ScenarioDetails.makeVariableHistory(scenario.getNameVersion(), historyDate);
					}
					history.setValue(varName, period, value);
				}

				String ruleType = getOptionalString(ScenarioColumn.RULE_TYPE);
				String ruleValue = getOptionalString(ScenarioColumn.RULE_VALUE);

				// Set perturbation
				scenario = setPerturbation(scenario, varName, period, PerturbType.fromString(chgType), value, charValue, RuleType.fromString(ruleType), ruleValue);

				if (!rs.next()) {
					break; // done
				} else {

					// Later scenario names only have "/" replaced by "_". They do not go through
					// the scrubName call used for the first row, so for the same raw name the two
					// paths may give different names.
					scenName = getString(ScenarioColumn.SCENARIO_NAME).replaceAll("[/]", "_");
					scenVersion = getOptionalString(ScenarioColumn.SCENARIO_VERSION);
					if(StringUtils.isEmpty(scenVersion)){
						scenVersion = null;
					}
				}
			}

			List<Period> periods = scenario.getPeriods();
			// A scenario with no periods gets the MTM period when no baseline is named. Otherwise
			// it copies periods from a baseline that appears earlier in this same result. If the
			// baseline comes later or is absent, the scenario stays without periods.
			if (periods.size() == 0) {
				if (StringUtils.isEmpty(baseline_name)) {
					scenario.addPeriod(Period.MTM_PERIOD);
				} else {
					ScenarioDetails baseline = Scenario.findByName(myScenarios, baseline_name, baseline_var);
					if (baseline != null) {
						scenario.setPeriodType(baseline.getPeriodType());
						for (Period p : baseline.getPeriods()) {
							scenario.addPeriod(p);
						}
					}
				}
			}

			// This uses the list fetched before periods were copied from a baseline. Whether it
			// sees those copied periods depends on getPeriods returning a live list.
			if (IntervalType.isImplicit(scenario.getPeriodType()) && periods.size() > 1) {
				// type is implicit ==> these were all assigned over horizon/interval definitions
				// instead of explicit dates, so derive the period type from the periods themselves.
				IntervalType type = IntervalType.guess(periods.get(0).getDate(), periods.get(1).getDate());
				if (type != null) {
					scenario.setPeriodType(type.name());
				}
			}

			myScenarios.add(scenario);
			// The history scenario is added right after its source scenario and then reset, so
			// each scenario gets at most one history of its own.
			if (history != null) {
				myScenarios.add(history);
				history = null; // this is for each scenario
			}
		} // end each scenario in the list
		return myScenarios;
	}

	/**
	 * Create a period from the data in the given result set. This may return
	 * one of the pre-created period objects (for MTM) or for a typical period
	 * create a new object. This assumes that exactly one of the following cases
	 * holds:
	 * <ul>
	 * <li>interval == 'IMPLICIT'</li>
	 * <li>numeric horizon, possibly with custom interval</li>
	 * <li>date, possibly with custom interval</li>
	 * </ul>
	 * 
	 * @return a period with the type, date, and horizon from the current row.
	 * @throws SQLException
	 *             if there is a bad data point
	 */
	private Period getPeriod() throws SQLException {
		int horizon = getOptionalInt(ScenarioColumn.HORIZON);
		String ivalName = getOptionalString(ScenarioColumn.INTERVAL);
		if(ivalName == null){
			ivalName = ""; // controlled strings get nulled; we don't want that.
		}
		IntervalType type = IntervalType.fromSASInterval(ivalName);
		// A positive horizon wins over any date in the same row. The interval name is kept as
		// written only for CUSTOM intervals.
		if (horizon > 0) {
			if (type == IntervalType.IMPLICIT) {
				log.warn("Strange combination: IMPLICIT horizon type, non-negative horizon");
			}
			return new Period(type == IntervalType.CUSTOM ? ivalName : type.toString(), horizon);
		}
		Date date = getOptionalDate(ScenarioColumn.DATE);
		if (date != null) {
			return new Period(ivalName, date);
		}
		// no date and no horizon, or horizon is negative
		if (type == IntervalType.IMPLICIT) {
			return Period.MTM_PERIOD;
		}
		// return horizon type whether horizon is negative
		// or absent - cannot determine which was intended
		return new Period(type == IntervalType.CUSTOM ? ivalName : type.toString(), horizon);
	}

	/**
	 * Get a string out of the assigned result set. It will be trimmed and
	 * truncated, if needed, to suit the column length
	 * 
	 * @param column
	 *            The column for which to extract the current value value
	 * @return A string
	 * @throws SQLException
	 *             If there is a problem reading from the database
	 */
	private String getString(ScenarioColumn column) throws SQLException {
		// The value is trimmed before truncation, so leading spaces do not use up the column
		// length. A SQL null stays null.
		return utf16Truncate(StringUtils.trim(getResultSet().getString(column.toString())), column.getLength());
	}

	/**
	 * Get a string out of the assigned result set, returning null if the column
	 * was not found or was null.
	 * 
	 * @param column
	 *            The column for which to extract the current value value
	 * @return A string
	 * @throws SQLException
	 *             If there is a problem reading from the database
	 */
	private String getOptionalString(ScenarioColumn column) throws SQLException {
		// An absent column reads as null, the same as a null value. Callers cannot tell the two
		// apart.
		return hasColumn(getResultSet(), column) ? getString(column) : null;
	}

	/**
	 * Get a integer out of the assigned result set, returning zero if the
	 * column was not found or was null.
	 * 
	 * @param column
	 *            The column for which to extract the current value value
	 * @return An int
	 * @throws SQLException
	 *             If there is a problem reading from the database
	 */
	private int getOptionalInt(ScenarioColumn column) throws SQLException {
		// An absent column or a SQL null both read as 0, which getPeriod treats as "no horizon".
		return hasColumn(getResultSet(), column) ? getInt(column) : 0;
	}

	/**
	 * Get a numeric column out of the assigned result set.
	 * 
	 * @param column
	 *            The column for which to extract the current value value
	 * @return A double
	 * @throws SQLException
	 *             If there is a problem reading from the database
	 */
	private double getNumber(ScenarioColumn column) throws SQLException {
		return getResultSet().getDouble(column.toString());
	}

	/**
	 * Get an integer column out of the assigned result set.
	 * 
	 * @param column
	 *            The column for which to extract the current value value
	 * @return An int
	 * @throws SQLException
	 *             If there is a problem reading from the database
	 */
	protected int getInt(ScenarioColumn column) throws SQLException {
		return getResultSet().getInt(column.toString());
	}

	/**
	 * Get a property of the assigned result set as a java.util.Date object.
	 * 
	 * @param column
	 *            The column for which the date field is to be retrieved
	 * @return The date, or null if the column was not found or was null
	 */
	protected Date getOptionalDate(ScenarioColumn column) throws SQLException {
		return hasColumn(getResultSet(), column) ? getDate(column) : null;
	}

	private Date getDate(ScenarioColumn column) throws SQLException {
		// Get the property as a SAS date, which counts days from 1/1/1960
		double sasDate = getResultSet().getDouble(column.toString());
		// wasNull has to be checked right after the getDouble call, before any other column is
		// read.
		if (getResultSet().wasNull()) {
			return null;
		}
		// The fractional part of the day count is dropped by the long cast. For example, 366.7
		// becomes 366 days, which is 1961-01-01.
		LocalDate localDate = new LocalDate(SAS_EPOCH.getMillis() + (long) (sasDate) * 24 * 60 * 60 * 1000);
		return localDate.toDate();
	}

	/**
	 * Does the result set contain the give column name
	 * 
	 * @param rs
	 *            result set
	 * @param column
	 *            the column
	 * @return true if rs has a column by that name
	 */
	private boolean hasColumn(ResultSet rs, ScenarioColumn column) {
		try {
			// findColumn throws for an unknown name, so the catch below is what reports the column
			// as absent.
			return rs.findColumn(column.toString()) >= 0;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Check if a perturbation corresponds to a historic use of a variable. This
	 * facilitates historical time series where the perturbation is of value
	 * type (not delta or percent change) and the Date parameter is no later
	 * than the given time.
	 * 
	 * @param historyDate
	 *            if specified, a cut-off date for which periods may be
	 *            considered historical
	 * @param period
	 *            the period defining the perturbation
	 * @param chgType
	 *            the type definining delta, percent value, or value
	 *            perturbation
	 * @return true if the historic date is not null, the period is an explicit
	 *         period with a date, the type is 'value', and the perturbation
	 *         value is no later than that date.
	 */
	private boolean isHistorical(Date historyDate, Period period, String chgType) {
		if (!chgType.equalsIgnoreCase(PerturbType.VALUE.name())) {
			return false;
		}
		if (historyDate == null || period == null) {
			return false;
		}

		Date periodDate = period.getDate();
		// A period with no date, such as a horizon-based or MTM period, is never historical. A
		// period on the cutoff date itself is included.
		return periodDate != null && !historyDate.before(periodDate);
	}

	/**
	 * Set a perturbation for the scenario. This may convert the scenario from a
	 * risk factor scenario to one with multiple variables.
	 * 
	 * @param scenario
	 *            the scenario to update
	 * @param varName
	 *            the varible being used
	 * @param period
	 *            the period for the perturbation, which is assumed to be MTM in
	 *            the rule case
	 * @param pertType
	 *            the type (value, delta, etc)
	 * @param value
	 *            the numeric value, if non-null
	 * @param charValue
	 *            the character value, if non-blank (mutually exclusive with
	 *            numeric value)
	 * @param ruleType
	 *            the custom rule, if any
	 * @param ruleValue
	 *            the picture for the rule, if given
	 * @return the (possibly new) scenario with the perturbation applied
	 * @throws LocalizedException
	 *             if double or character values are both assigned or if an
	 *             ambiguous variable perturbation sequence is detected.
	 */
	protected ScenarioDetails setPerturbation(ScenarioDetails scenario, String varName, Period period, PerturbType pertType, double value, String charValue, RuleType ruleType,
			String ruleValue) throws LocalizedException {

		boolean hasAmount = !Double.isNaN(value);
		boolean hasValue = StringUtils.isNotEmpty(charValue);

		// A row may carry a numeric value or a character value, not both.
		if (hasAmount && hasValue) {
			Object args[] = { value, charValue, varName };
			throw new LocalizedException(I18NResolver.getText("scenario.import.ambiguous.perturbation.fmt", args));
		}

		// Character values and rules are only allowed on variables. If the name already exists as
		// a risk factor with at most one perturbation, the scenario is rebuilt so that risk factor
		// becomes a variable.
		if (hasValue || ruleType != null) {
			RiskFactorStress stress = scenario.getRiskFactorStress(varName);
			if (stress != null) {
				if (stress.getPerturbations().size() > 1) {
					// 1 or 0 occurences of a variable is legal, anything else is an error; we're
					// seeing an extra case here
					throw new LocalizedException(I18NResolver.getText("scenario.import.ambiguous.variable.fmt", varName));
				}

				scenario = convertMtMtoVariable(scenario, varName);
			}

			// Variable stress with a value (including character values) or a
			// perturbation rule is trivial to handle.
			doSetVariablePert(scenario, varName, pertType, value, charValue, ruleType, ruleValue);
		} else { // neither a rule nor double nor string value spec, so this
					// must be a numeric value specification
			if (scenario.getPeriods().size() == 0) {
				// if there have been no periods, this cannot be a variable
				// (would not have a name if it were.) Use risk factor
				// assignments regardless
				doSetRiskFactorPert(scenario, varName, period, pertType, value);
			} else if (Period.MTM_PERIOD.equals(period)) {
				// Term structure of length > 0 and an MTM period is abiguous.
				if (scenario.isMtM()) {
					doSetRiskFactorPert(scenario, varName, period, pertType, value);
				} else {
					doSetVariablePert(scenario, varName, pertType, value, charValue, ruleType, ruleValue);
				}
			} else {
				// This is a term structure period other than MTM, so risk
				// factors won't work.
				// However, risk factor MTM and variables may.
				if (scenario.isMtM() && scenario.getRiskFactors().size() > 0) {
					scenario = convertMtMtoVariable(scenario, null);
					doSetRiskFactorPert(scenario, varName, period, pertType, value);
				} else {
					doSetRiskFactorPert(scenario, varName, period, pertType, value);
				}
			}
		}
		return scenario;
	}

	private void doSetRiskFactorPert(ScenarioDetails scenario, String varName, Period period, PerturbType pertType, double value) {
		scenario.setValue(varName, period, value);
		// This assumes setValue has created the stress for varName. Otherwise getRiskFactorStress
		// returns nothing to set the type on.
		scenario.getRiskFactorStress(varName).setPertType(pertType);
	}

	private void doSetVariablePert(ScenarioDetails scenario, String varName, PerturbType pertType, double value, String charValue, RuleType ruleType, String ruleValue) {
		// A NaN value means the character value, which may be null for rule-only rows, is stored
		// instead of the number.
		scenario.setValue(varName, pertType, Double.isNaN(value) ? charValue : String.valueOf(value), ruleType, ruleValue);
	}

}
