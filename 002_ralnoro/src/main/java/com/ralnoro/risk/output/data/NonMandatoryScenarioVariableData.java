/*
 * Serves report cells for one scenario's stress variables, looked up by a tuple of scenario name,
 * column selector and variable name. initialize keys the project's scenarios by trimmed
 * lower-cased name. get loads each scenario's details lazily, and that load also fills the
 * lower-case-to-defined variable map, so getScenData must run before any variable-name lookup. A
 * date column resolves to its containing quarter and reads the scenario's value for the matching
 * period, or else falls back to variable history queried over JDBC. Descriptions, periods, history
 * rows and the JdbcTemplate are cached in instance maps that nothing here clears.
 */
package com.ralnoro.risk.output.data;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.scenarios.Period;
import com.ralnoro.risk.scenarios.Stress;
import com.ralnoro.risk.scenarios.Variable;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.config.bean.VariableHistory;
import com.ralnoro.stress.rest.services.ConfigService;
import com.ralnoro.stress.rest.services.ScenarioService;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.springframework.jdbc.core.JdbcTemplate;

public class NonMandatoryScenarioVariableData extends BaseData {

	private static final Log log = LogFactory.getLog(NonMandatoryScenarioVariableData.class);

	private TimePeriodFinder tpFinder;

	/**
	 * Keyed by trimmed lower-cased scenario name, the same normalization get and listUniqueTuple3s
	 * apply to their input.
	 */
	private Map<String,Scenario> _scenarioMap;

	private Map<String,ScenarioDetails> _scenarioDataMap;

	private Project _project;

	/**
	 * Lower-cased variable name to the spelling the scenario defines; filled only by
	 * fetchScenData, so a later scenario overwrites entries that lower-case alike.
	 */
	private Map<String,String> lowerVarToDefinedVar = new HashMap<String,String>();

	/**
	 * Running counter per scenario, so the numbers follow call order rather than the variable:
	 * three var_number requests for one scenario return 1, 2 and 3, and repeating a variable gives
	 * it a new number.
	 */
	private HashMap<String, Integer> scenNameToVarNumber;

	/**
	 * Keyed by variable name, a "|" and the time period id.
	 */
	private Map<String,List<VariableHistory>> varNameToVarHist = new HashMap<String,List<VariableHistory>>();

	private Map<String,String> varNameToVarDesc = new HashMap<String,String>();

	private JdbcTemplate jdbcTemplate;

	@Override
	public void initialize(ReportConfig config) {
		super.initialize(config);

		_project = config.getProject();

		// Create Scenario Map
		List<Scenario> scenarios = ScenarioService.scenarioService.listScenarios(_project.getKey());
		_scenarioMap = new java.util.HashMap<String,Scenario>();
		for (Scenario scen : scenarios) {
			_scenarioMap.put(getScenarioID(scen), scen);
		}

		// Create Scenario Data Map
		_scenarioDataMap = new java.util.HashMap<String,ScenarioDetails>();

		tpFinder = new TimePeriodFinder();

		scenNameToVarNumber = new HashMap<String,Integer>();
	}

	@Override
	public TupleValue<?> get(Tuple tuple) {
		String id = tuple.getTuple(0); // scenario name
		String sourceColumnId = tuple.getTuple(1); // "var_number", "var_name", "var_def", or a date
		String sourceRowId = tuple.getTuple(2); // variable name

		TupleValue<?> tupleValue = null;

		String scenName = id.trim().toLowerCase();
		if (scenName.length() > 0) {
			Scenario scen = _scenarioMap.get(scenName);
			if (scen != null) {
				ScenarioDetails scenData = getScenData(scenName);
				if (scenData != null) {
    				// This lookup depends on getScenData above having filled the map; a row id
    				// outside the scenario's variables maps to null.
    				String varName = lowerVarToDefinedVar.get(sourceRowId.toLowerCase());
    				Stress stress = scenData.getStress(varName);
    				if (stress != null) {
    					if ("var_number".equalsIgnoreCase(sourceColumnId)) {
    						Integer num = scenNameToVarNumber.get(scenName);
    						if (num == null) {
    							num = 0;
    						}
    						num = num + 1;
   							scenNameToVarNumber.put(scenName, num);
   							tupleValue = new TupleValue<Number>(Double.valueOf(num), id, sourceColumnId, sourceRowId);
    					} else if ("var_name".equalsIgnoreCase(sourceColumnId)) {
    						tupleValue = new TupleValue<String>(sourceRowId, id, sourceColumnId, sourceRowId);
    					} else if ("var_def".equalsIgnoreCase(sourceColumnId)) {
    						String desc = getVarDescription(varName, scenData);
    						tupleValue = new TupleValue<String>(desc, id, sourceColumnId, sourceRowId);
    					} else { // date
    						// sourceColumnId should be a date; anything that does not parse yields no value
    						String timePeriodDateStr = sourceColumnId;
    						Date date = null;
    						try {
    							// A column id that fails to parse leaves date null, so the cell
    							// gets no value.
    							date = DateHelper.toDate(timePeriodDateStr);
    						} catch (ParseException e) {
    						    // do nothing
    						}
    						if (date != null) {
    							// find the quarter that contains the date
        						TimePeriod tp = tpFinder.findTimePeriod("QUARTER", date);
        						// The returned value carries this quarter label as its column id
        						// in place of the requested date string.
        						String colName = timePeriodToYYYYQQ(tp);
        						Period period = timePeriodToScenarioPeriod(scenName, scenData, tp);
        						if (period != null) {
        							// get the value from the scenario
    								double value = scenData.getValue(varName, period);
   									tupleValue = new TupleValue<Number>(Double.valueOf(value), id, colName, sourceRowId);
        						} else {
        							// if the date is not within the defined time periods or the scenario, then pull the variable history value
	    							// for the tp and variable of the scenario.  this assumes that there is only one item in the tp that corresponds to the
	    							// date_id.  most likely this will be a quarter or a year
	    							BigDecimal value = getVariableHistoryValue(scenName, varName, tp);
	    							if (value != null) {
	    								tupleValue = new TupleValue<Number>(Double.valueOf(value.doubleValue()), id, colName, sourceRowId);
	    							}
        						}
    						}
    					}
    				}
				}
			}
		}

		return tupleValue;
	}

	private String timePeriodToYYYYQQ(TimePeriod tp) {
		DateTime startDate = new DateTime(tp.getStartDate());
		// Months 1-3 give quarter 1, and so on; a start date in August gives (8 - 1) / 3 + 1 = 3,
		// so the label is the year followed by "Q3".
		int quarter = (startDate.getMonthOfYear() -1 )/ 3 + 1;
		return "" + startDate.getYear() + "Q" + quarter;
	}

	private String getVarDescription(String varName, ScenarioDetails scenData) {

		String desc = varNameToVarDesc.get(varName);
		if (desc == null) {
			JdbcTemplate jdbcTemplate = getJdbcTemplate();

			// One query loads descriptions for every variable of the scenario, so later lookups
			// hit the cache; a name with no row stays uncached, is queried again each time and
			// comes back as "".
			String sql = "select variable_definition_sk, variable_nm, variable_desc from VARIABLE_DEFINITION v where "
	                + Utils.toLists("v.variable_nm", scenData.getVariables(), Utils.VM.Parens, Utils.VM.QuoteIfStr);
			List<Variable> vars = jdbcTemplate.query(sql, new Variable.Mapper());
			for (Variable var : vars) {
				varNameToVarDesc.put(var.getName(), var.getDescription());
			}
			desc = varNameToVarDesc.get(varName);
		}

		desc = (desc == null ? "" : desc);
		return desc;
	}

	/**
	 * Per scenario, maps a time period id to the matching scenario Period; misses are not stored,
	 * so an unmatched period is searched again on every call.
	 */
	Map<String,Map<String,Period>> scenName_to_timePeriodIDToPeriod = new HashMap<String,Map<String,Period>>();

	private Period timePeriodToScenarioPeriod(String scenName, ScenarioDetails scenData, TimePeriod tp) {
		Period p = null;
		Map<String,Period> timePeriodIDToPeriod = scenName_to_timePeriodIDToPeriod.get(scenName);
		if (timePeriodIDToPeriod == null) {
			timePeriodIDToPeriod = new HashMap<String,Period>();
			scenName_to_timePeriodIDToPeriod.put(scenName, timePeriodIDToPeriod);
		}
		p = timePeriodIDToPeriod.get(tp.getId());
		if (p == null) {
			List<Period> periods = scenData.getPeriods();
			p = findPeriodForTimePeriod(periods, tp);
			if (p != null) {
				timePeriodIDToPeriod.put(tp.getId(), p);
			}
		}
		return p;
	}

	private Period findPeriodForTimePeriod(List<Period> periods, TimePeriod tp) {
		Period out = null;
		for (Period p : periods) {
			// A match needs the same period type, ignoring case, and an equal start date; the
			// first match in list order wins.
			if (tp.getType().equalsIgnoreCase(p.getPeriodType()) && tp.getStartDate().equals(p.getDate())) {
				// same period type and start date
				out = p;
				break;
			}
		}
		return out;
	}

	private ScenarioDetails getScenData(String scenName) {
		ScenarioDetails scenData = _scenarioDataMap.get(scenName);
		if (scenData == null) {
			Scenario scen = _scenarioMap.get(scenName);
			if (scen != null) {
				scenData = fetchScenData(scen.getScenarioKey());
				_scenarioDataMap.put(scenName, scenData);
			}
		}
		return scenData;
	}

	private ScenarioDetails fetchScenData(int scenKey) {
		ScenarioDetails scenData = ScenarioService.scenarioService.getScenarioDetails(scenKey);

		List<String> vars = scenData.getVariables();
		for (String var : vars) {
			// Registers every variable of the loaded scenario so get can map a lower-cased row id
			// to its defined name.
			lowerVarToDefinedVar.put(var.toLowerCase(), var);
		}

		return scenData;
	}

	private BigDecimal getVariableHistoryValue(String scenName, String varName, TimePeriod timePeriod) {

		// Cached by variable name and time period, while the query is limited to the scenario
		// requested first for that period. A variable with no history is queried again each time.
		List<VariableHistory> varHist = varNameToVarHist.get(varName + "|" + timePeriod.getId());
		if (varHist == null) {
			// One query returns history for all of the scenario's non-mandatory variables in this
			// period, grouped here under each variable's own key.
			for (VariableHistory hist : fetchVariableHistory(scenName, timePeriod)) {
				List<VariableHistory> hists = varNameToVarHist.get(hist.getVarName() + "|" + timePeriod.getId());
				if (hists == null) {
					hists = new ArrayList<VariableHistory>();
					varNameToVarHist.put(hist.getVarName() + "|" + timePeriod.getId(), hists);
				}
				hists.add(hist);
			}
			varHist = varNameToVarHist.get(varName + "|" + timePeriod.getId());
		}

		if (varHist != null) {
			for (VariableHistory hist : varHist) {
				TimePeriod tp = hist.getTimePeriod();
				// Returns the first entry whose period id matches, ignoring case, or null when
				// there is none.
				if (tp != null && timePeriod.getId().equalsIgnoreCase(tp.getId())) {
					return hist.getHistoricValue();
				}
			}
		}
		return null;
	}

	private List<VariableHistory> fetchVariableHistory(String scenName, TimePeriod tp) {

		List<String> vars = getNonMandatoryScenarioVariables(scenName);

		JdbcTemplate jdbcTemplate = getJdbcTemplate();

		String sql = "select variable_nm, historic_val from VARIABLE_DEFINITION v inner join VARIABLE_HISTORY vh on " +
				"v.variable_definition_sk = vh.variable_definition_sk where vh.period_id = ? " +
				"  AND " +
		        Utils.toLists("v.variable_nm", vars, Utils.VM.Parens, Utils.VM.QuoteIfStr);

		// The period id is bound as a parameter, while the variable names are written into the SQL
		// text by Utils.toLists.
		return jdbcTemplate.query(sql, new VariableHistory.VariableHistoryMapper(tp), new Object[] {tp.getId()});
	}

	private String getScenarioID(Scenario scen) {
		return scen.getName().trim().toLowerCase();
	}

	private List<String> getNonMandatoryScenarioVariables(String scenName) {
		List<String> vars;
		ScenarioDetails scenData = getScenData(scenName);
		if (scenData != null) {
			JdbcTemplate jdbcTemplate = getJdbcTemplate();

			// Keeps only variables flagged non-mandatory ('0') that the scenario defines; sorting
			// makes listUniqueTuple3s return them in alphabetical order.
			String sql = "select variable_nm from VARIABLE_DEFINITION " +
					"where occ_mandatory_variable_flg = '0' " +
					"  AND " +
					Utils.toLists("variable_nm", scenData.getVariables(), Utils.VM.Parens, Utils.VM.QuoteIfStr);
			vars = jdbcTemplate.queryForList(sql, String.class);
			Collections.sort(vars);
		} else {
			// An unknown scenario gives an empty list, so no history query filters on an empty
			// name list.
			vars = new ArrayList<String>(0);
		}
		return vars;
	}

	@Override
	public String[] listUniqueTuple3s(String sourceId) {
		List<String> vars = getNonMandatoryScenarioVariables(sourceId.trim().toLowerCase());
		return vars.toArray(new String[vars.size()]);
	}

	@Override
	public String migrate21TimePeriodsTo22Dates(String cols) {
		// cols might be a comma delimited string of columns.  we only care to recognize a comma delimited string that starts with the "var_name" key word
		return recognizeAndReturnReplacementColsValue(cols);
	}

	private String recognizeAndReturnReplacementColsValue(String colsValue) {
		String out = colsValue;
		// Only values starting with "var_name," are rewritten: "var_name,A,B" becomes "var_name,"
		// plus the replacement for A, a comma, and the replacement for B; any other value is
		// returned unchanged.
		if (colsValue.startsWith("var_name,")) {
			String[] subVals = colsValue.split(",");
			StringBuilder sb = new StringBuilder();
			for (String subVal : subVals) {
				if (subVal.equals("var_name")) {
					sb.append(subVal);
				} else {
					sb.append(',');
					String replacement = getDateReplacement(subVal);
					sb.append(replacement);
				}
			}
			out = sb.toString();
		}
		return out;
	}

	private String getDateReplacement(String possibleTimePeriodId) {
		// find the time period corresponding to the id.  Its endDate will be the date
		// assume the value is a date already
		try {
			// A value that already parses as a date is kept; otherwise it is treated as a time
			// period id and replaced by that period's end date, and an unknown id is logged and
			// kept.
			DateHelper.toDate(possibleTimePeriodId);
			return possibleTimePeriodId;
		} catch (ParseException e) {
			TimePeriod tp = ConfigService.configService.getTimePeriodById(possibleTimePeriodId);
			if (tp == null) {
				log.error("Time period ID not defined: " + possibleTimePeriodId);
				return possibleTimePeriodId;
			} else {
				return DateHelper.dateToString(tp.getEndDate());
			}
		}
	}

	@Override
	public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
		// this is selected for auto fill purposes.  there really is no known range for the scenario variables using non-mandatory variables.
		List<String> rowRange = new ArrayList<String>();
		return rowRange;
	}

	@Override
	public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
		// this is selected for auto fill purposes.  there really is no known range for the scenario variables using non-mandatory variables.
		List<String> colRange = new ArrayList<String>();
		return colRange;
	}

	private JdbcTemplate getJdbcTemplate() {
		// Built on first use from the "stressDataSource" bean and reused for every later query.
		if (jdbcTemplate == null) {
			AtomikosNonXADataSourceBean dataSource = (AtomikosNonXADataSourceBean) BeanGetter.getBean("stressDataSource");
			jdbcTemplate = new JdbcTemplate(dataSource);
		}
		return jdbcTemplate;
	}

}
