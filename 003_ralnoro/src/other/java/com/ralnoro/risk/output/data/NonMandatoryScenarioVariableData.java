/*
 * Serves a project's scenario data as report cells, addressed by tuples of scenario name, column
 * and variable name. initialize loads the scenarios keyed by trimmed lower-case name; scenario
 * details, variable descriptions, scenario periods and variable history are then fetched on first
 * use through the scenario service or JDBC and kept in maps for the life of the instance. A date
 * column gives the value for that date's QUARTER time period, from a matching scenario period if
 * any, otherwise from recorded history. Old column settings are rewritten by turning time period
 * ids into end dates.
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
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IScenarioService;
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
import org.springframework.jdbc.core.JdbcTemplate;

public class NonMandatoryScenarioVariableData extends BaseData
{
  private static final Log log = LogFactory.getLog(NonMandatoryScenarioVariableData.class);
  private IConfigService _configService;
  private IScenarioService _scenarioService;
  private TimePeriodFinder tpFinder;
  private Map<String, Scenario> _scenarioMap;
  private Map<String, ScenarioDetails> _scenarioDataMap;
  private Project _project;
  /**
   * Maps each variable name in lower case to the casing the scenario service returned; filled in
   * fetchScenData so tuple row ids match whatever their case.
   */
  private Map<String, String> lowerVarToDefinedVar = new HashMap<String, String>();
  /**
   * Running counters behind the var_number column, one per scenario.
   */
  private HashMap<String, Integer> scenNameToVarNumber;
  /**
   * History lists keyed by "timePeriodId:varName"; the key holds no scenario name, so one
   * scenario's fetch serves later scenarios for the same period and variable.
   */
  private Map<String, List<VariableHistory>> varNameToVarHist = new HashMap<String, List<VariableHistory>>();
  private Map<String, String> varNameToVarDesc = new HashMap<String, String>();

  private JdbcTemplate jdbcTemplate;

  @Override
  public void initialize(ReportConfig config)
  {
    // Must run before get or listUniqueTuple3s, since the maps and services they use are set up
    // here.
    super.initialize(config);
    _scenarioService = (IScenarioService)BeanGetter.getBean("scenarioService");
    _configService = (IConfigService)BeanGetter.getBean("configService");
    _project = config.getProject();
    List<Scenario> scenarios = _scenarioService.getScenarios(_project.getKey());
    _scenarioMap = new HashMap<String, Scenario>();
    for (Scenario scen : scenarios)
    {
      // Keyed through getScenarioID to match the trimmed lower-case id in get; names that differ
      // only by case or surrounding spaces overwrite one another.
      _scenarioMap.put(getScenarioID(scen), scen);
    }
    _scenarioDataMap = new HashMap<String, ScenarioDetails>();
    tpFinder = new TimePeriodFinder();
    scenNameToVarNumber = new HashMap<String, Integer>();

  }

  @Override
  public TupleValue<?> get(Tuple tuple)
  {
    String id = tuple.getTuple(0);
    String sourceColumnId = tuple.getTuple(1);
    String sourceRowId = tuple.getTuple(2);
    TupleValue<?> tupleValue = null;

    // A blank scenario id returns null without any lookup.
    String scenName = id.trim().toLowerCase();
    if (scenName.length() > 0)
    {
      Scenario scen = _scenarioMap.get(scenName);
      if (scen != null)
      {
        // Fetching details also registers the variables' casings, which the lookup on the next
        // line depends on.
        ScenarioDetails scenData = getScenData(scenName);
        if (scenData != null)
        {
          String varName = this.lowerVarToDefinedVar.get(sourceRowId.toLowerCase());
          Stress stress = scenData.getStress(varName);
          if (stress != null)
          {
            if ("var_number".equalsIgnoreCase(sourceColumnId))
            {
              // Each var_number call bumps the scenario's counter, so values run 1, 2, 3 in call
              // order, not per variable; asking twice for one row gives two numbers.
              Integer num = scenNameToVarNumber.get(scenName);
              if (num == null)
                num = 0;
              scenNameToVarNumber.put(scenName, ++num);
              tupleValue = new TupleValue<Double>(num.doubleValue(), id, sourceColumnId, sourceRowId);
            }
            else if ("var_name".equalsIgnoreCase(sourceColumnId))
            {
              // Returns the row id as written in the tuple, not the casing stored by the scenario
              // service.
              tupleValue = new TupleValue<String>(sourceRowId, id, sourceColumnId, sourceRowId);
            }
            else if ("var_def".equalsIgnoreCase(sourceColumnId))
            {
              String desc = getVarDescription(varName, scenData);
              tupleValue = new TupleValue<String>(desc, id, sourceColumnId, sourceRowId);
            }
            else
            {
              String timePeriodDateStr = sourceColumnId;
              Date date = null;
              try
              {
                // Any other column is read as a date; if DateHelper cannot parse it, date stays
                // null and so does the result.
                date = DateHelper.toDate(timePeriodDateStr);
              }
              catch (ParseException e)
              {
                // Ignore error which allows for initial attempt at
                // converting of what could already be dates
              }
              if (date != null)
              {
                // The returned tuple carries the quarter's name in place of the original column,
                // e.g. year 2020 quarter 3 gives "2020Q3".
                TimePeriod tp = tpFinder.findTimePeriod("QUARTER", date);
                String colName = timePeriodToYYYYQQ(tp);
                Period period = timePeriodToScenarioPeriod(scenName, scenData, tp);
                if (period != null)
                {
                  double value = scenData.getValue(varName, period);
                  tupleValue = new TupleValue<Double>(value, id, colName, sourceRowId);
                }
                else
                {
                  // With no scenario period for the quarter, the recorded history value is used;
                  // if there is none either, the result stays null.
                  BigDecimal value = getVariableHistoryValue(scenName, varName, tp);
                  if (value != null)
                  {
                    tupleValue = new TupleValue<Double>(value.doubleValue(), id, colName, sourceRowId);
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

  private String timePeriodToYYYYQQ(TimePeriod tp)
  {
    // Starting from "" makes the numbers concatenate as text rather than add.
    return "" + tp.getYear() + "Q" + tp.getQuarter();
  }

  private String getVarDescription(String varName, ScenarioDetails scenData)
  {
    String desc = varNameToVarDesc.get(varName);
    if (desc == null)
    {
      // One query loads descriptions for all the scenario's variables; a name still absent gets ""
      // and, with nothing stored for it, repeats the query on its next call.
      JdbcTemplate jdbcTemplate = getJdbcTemplate();
      String sql = "select variable_definition_sk, variable_nm, variable_desc from VARIABLE_DEFINITION v where " + Utils.toLists("v.variable_nm", scenData.getVariables(), Utils.VM.Parens, Utils.VM.QuoteIfStr);
      List<Variable> vars = jdbcTemplate.query(sql, new Variable.Mapper());
      for (Variable var : vars)
      {
        varNameToVarDesc.put(var.getName(), var.getDescription());
      }
      desc = varNameToVarDesc.get(varName);
    }
    desc = (desc == null) ? "" : desc;
    return desc;
  }
  
  /* Cache of scenario periods per scenario, keyed by time period id */
  Map<String/*scenName*/, Map<String/*timePeriodId*/, Period>> scenName_to_timePeriodIDToPeriod = new HashMap<String, Map<String, Period>>();

  private Period timePeriodToScenarioPeriod(String scenName, ScenarioDetails scenData, TimePeriod tp)
  {
    Period p = null;
    // Scenario name maps to time period id maps to Period. Only found periods are stored, so a
    // quarter with no period rescans the list each time.
    Map<String/*timePeriodId*/, Period> timePeriodIDToPeriod = scenName_to_timePeriodIDToPeriod.get(scenName);
    if (timePeriodIDToPeriod == null)
    {
      timePeriodIDToPeriod = new HashMap<String, Period>();
      scenName_to_timePeriodIDToPeriod.put(scenName, timePeriodIDToPeriod);
    }
    p = timePeriodIDToPeriod.get(tp.getId());
    if (p == null)
    {
      List<Period> periods = scenData.getPeriods();
      p = findPeriodForTimePeriod(periods, tp);
      if (p != null)
      {
        timePeriodIDToPeriod.put(tp.getId(), p);
      }
    }
    return p;
  }

  private Period findPeriodForTimePeriod(List<Period> periods, TimePeriod tp)
  {
    Period out = null;
    for (Period p : periods)
    {
      // A period matches when its type equals the time period's type, ignoring case, and its date
      // equals the time period's start date; the first match wins.
      if (tp.getType().equalsIgnoreCase(p.getPeriodType()) && tp.getStartDate().equals(p.getDate()))
      {
        out = p;
        break;
      }
    }
    return out;
  }

  private ScenarioDetails getScenData(String scenName)
  {
    // Details come from the scenario service at most once per known scenario; unknown names return
    // null and are not stored.
    ScenarioDetails scenData = _scenarioDataMap.get(scenName);
    if (scenData == null)
    {
      Scenario scen = _scenarioMap.get(scenName);
      if (scen != null)
      {
        scenData = fetchScenData(scen.getScenarioKey());
        _scenarioDataMap.put(scenName, scenData);
      }
    }
    return scenData;
  }

  private ScenarioDetails fetchScenData(int scenKey)
  {
    ScenarioDetails scenData = _scenarioService.getScenarioData(scenKey);
    List<String> vars = scenData.getVariables();
    for (String var : vars)
    {
      // A later scenario overwrites entries for names it shares in lower case.
      lowerVarToDefinedVar.put(var.toLowerCase(), var);
    }
    return scenData;
  }

  private BigDecimal getVariableHistoryValue(String scenName, String varName, TimePeriod timePeriod)
  {
    // The history cache is keyed by time period id and variable name, so each period is fetched
    // once.
    String key = timePeriod.getId() + ":" + varName;
    List<VariableHistory> varHist = varNameToVarHist.get(key);
    if (varHist == null)
    {
      // A miss fetches history for every non-mandatory variable of the scenario in that period and
      // groups it by key, e.g. variable GDP in period P lands under "P:GDP".
      for (VariableHistory hist : fetchVariableHistory(scenName, timePeriod))
      {
        String histKey = timePeriod.getId() + ":" + hist.getVarName();
        List<VariableHistory> hists = varNameToVarHist.get(histKey);
        if (hists == null)
        {
          hists = new ArrayList<VariableHistory>();
          varNameToVarHist.put(histKey, hists);
        }
        hists.add(hist);
      }
      varHist = varNameToVarHist.get(key);
    }
    if (varHist != null)
    {
      for (VariableHistory hist : varHist)
      {
        TimePeriod tp = hist.getTimePeriod();
        // Entries are checked against the period id again, ignoring case, and the first match's
        // historic value is returned.
        if (tp != null && timePeriod.getId().equalsIgnoreCase(tp.getId()))
        {
          return hist.getHistoricValue();
        }
      }
    }
    return null;
  }

  private List<VariableHistory> fetchVariableHistory(String scenName, TimePeriod tp)
  {
    List<String> vars = getNonMandatoryScenarioVariables(scenName);
    JdbcTemplate jdbcTemplate = getJdbcTemplate();
    // The period id is bound as a query parameter, while the variable-name condition is built by
    // Utils.toLists from the scenario's non-mandatory variables.
    String sql = "select variable_nm, historic_val from VARIABLE_DEFINITION v inner join VARIABLE_HISTORY vh on v.variable_definition_sk = vh.variable_definition_sk where vh.period_id = ?   AND " + Utils.toLists("v.variable_nm", vars, Utils.VM.Parens, Utils.VM.QuoteIfStr);
    return jdbcTemplate.query(sql, new VariableHistory.VariableHistoryMapper(tp), tp.getId());
  }

  private String getScenarioID(Scenario scen)
  {
    // The one normalisation shared by the scenario map, get and listUniqueTuple3s.
    return scen.getName().trim().toLowerCase();
  }

  /* Returns the names of the non-mandatory scenario variables, sorted alphabetically */
  private List<String> getNonMandatoryScenarioVariables(String scenName)
  {
    List<String> vars;
    ScenarioDetails scenData = getScenData(scenName);
    if (scenData != null)
    {
      JdbcTemplate jdbcTemplate = getJdbcTemplate();
      // Get the scenario's variables whose occ_mandatory_variable flag is '0'
      String sql = "select variable_nm from VARIABLE_DEFINITION where occ_mandatory_variable = '0'   AND " + Utils.toLists("variable_nm", scenData.getVariables(), Utils.VM.Parens, Utils.VM.QuoteIfStr);
      vars = jdbcTemplate.queryForList(sql, String.class);
      Collections.sort(vars);
    }
    else
    {
      // An unknown scenario yields an empty list, which listUniqueTuple3s turns into an empty
      // array.
      vars = new ArrayList<String>(0);
    }
    return vars;
  }

  /**
   * Returns id combinations of columns, rows
   *
   * @param sourceId
   */
  @Override
  public String[] listUniqueTuple3s(String sourceId)
  {
    // Normalised like the scenario map keys, so case and surrounding spaces are ignored.
    List<String> vars = getNonMandatoryScenarioVariables(sourceId.trim().toLowerCase());
    return vars.toArray(new String[vars.size()]);
  }

  @Override
  public String migrate21TimePeriodsTo22Dates(String cols)
  {
    return recognizeAndReturnReplacementColsValue(cols);
  }

  // Assuming time period IDs separated by commas
  // 1) The tokens are "var_name", time period IDs, date IDs, or other
  // 2) "var_name" tokens are left as is
  // 3) time period id tokens are converted to dates (if it exists as a time
  // period id)
  // 4) date id tokens are left alone
  // 5) other tokens are left as is and logged as errors
  private String recognizeAndReturnReplacementColsValue(String colsValue)
  {
    String out = colsValue;
    // Only values beginning with "var_name," are rewritten; others return unchanged. For
    // "var_name,A,B" the result is "var_name", a comma, A's replacement, a comma, then B's.
    if (colsValue.startsWith("var_name,"))
    {
      String[] subVals = colsValue.split(",");
      StringBuilder sb = new StringBuilder();
      for (String subVal : subVals)
      {
        if (subVal.equals("var_name"))
        {
          sb.append(subVal);
        }
        else
        {
          sb.append(',');
          sb.append(getDateReplacement(subVal));
        }
      }
      out = sb.toString();
    }
    return out;
  }

  private String getDateReplacement(String possibleTimePeriodId)
  {
    try
    {
      // If a date, then leave as is
      DateHelper.toDate(possibleTimePeriodId);
      return possibleTimePeriodId;
    }
    catch (ParseException e)
    {
      // Assume its a time period id, and convert to a date
      TimePeriod tp = _configService.getTimePeriodById(possibleTimePeriodId);
      if (tp == null)
      {
        log.error("Time period ID not defined: " + possibleTimePeriodId);
        return possibleTimePeriodId;
      }
      return DateHelper.dateToString(tp.getEndDate());
    }
  }

  @Override
  public List<String> getRowRange(String sheetName, String fromRowId, String toRowId) {
      
      // Row and column ranges are not offered here; both methods return empty lists.
      List<String> rowRange =new ArrayList<String>();
      
      return rowRange;
  }

  @Override
  public List<String> getColumnRange(String sheetName, String fromColId, String toColId) {
      List<String> colRange= new ArrayList<String>();
      
      return colRange;
  }
  
  private JdbcTemplate getJdbcTemplate()
  {
     // Built from the stressDataSource bean on first use and reused by every query in this class.
     if (jdbcTemplate == null){
          AtomikosNonXADataSourceBean dataSource = (AtomikosNonXADataSourceBean)BeanGetter.getBean("stressDataSource");
          jdbcTemplate = new JdbcTemplate(dataSource);
     }      
     return jdbcTemplate;
  }

}
