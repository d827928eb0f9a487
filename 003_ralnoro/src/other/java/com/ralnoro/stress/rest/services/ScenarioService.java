/*
 * Stores and maintains stress scenarios for a project in relational tables through Spring JDBC.
 * Scenario headers go in scenario_definition, per-variable ordering in scenario_variable_seq, and
 * the variable-by-period value grid in scenario_value, with variables and history kept in
 * variable_definition and variable_history. Imports run in this order: a master service parses or
 * registers the scenarios, each entry is validated, and then either its history is merged or its
 * scenario is inserted or updated by name and version. One TimePeriodFinder, and for addScenarios
 * one StressMatrix, is created per public call and passed to the private helpers. The public write
 * paths that take a project key first check whether that project is locked.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenarios.IntervalType;
import com.ralnoro.risk.scenarios.Period;
import com.ralnoro.risk.scenarios.PerturbType;
import com.ralnoro.risk.scenarios.Stress;
import com.ralnoro.risk.scenarios.StressMatrix;
import com.ralnoro.risk.scenarios.Variable;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.mapper.ScenarioMapper;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.Pair;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

public class ScenarioService extends BaseService implements IScenarioService
{
    private static final Log log = LogFactory.getLog(ScenarioService.class);
    /**
     * Source of scenario data (registration, id-based queries, Excel parsing) that this service
     * then writes to its own tables.
     */
    private IScenarioMasterService masterSvc;
    private JdbcTemplate jdbcTemplate;
    /**
     * Used where parameters come from a bean or map by name, and for inserts that must hand back a
     * generated key.
     */
    private NamedParameterJdbcTemplate namedParmTemplate;
    private IKeyService keyService;
    private IConfigService configService;

    /**
     * Both templates are built on the same DataSource, so under a Spring transaction they work on
     * the same transactional connection.
     */
    @Autowired
    public ScenarioService(DataSource dataSource, IScenarioMasterService repoSvc, IKeyService keyService, 
    		IConfigService configService)
    {
        super();
        log.info("ScenarioService: RepoService = " + repoSvc);
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.namedParmTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.masterSvc = repoSvc;
        this.keyService = keyService;
        this.configService = configService;
    }
    
    /**
     * Returns every definition row of the project, mapped by ScenarioMapper; an unknown project
     * gives an empty list rather than an exception.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Scenario> getScenarios(int projectKey)
    {
        String scenarioTable = "scenario_definition scen";
        String sql = "select * from " + scenarioTable + " where project_definition_sk=?";
        List<Scenario> scens = jdbcTemplate.query(sql, new Object[] { projectKey }, new ScenarioMapper());

        return scens;
    }
    
    /**
     * Looks up by the surrogate key; queryForObject throws EmptyResultDataAccessException when no
     * row matches, unlike the private lookups below, which return null.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Scenario getScenario(int scenarioKey)
    {
        log.debug("getScenario for scenarioKey=" + scenarioKey);
        String sql = "select * from scenario_definition where scenario_definition_sk=?";
        Scenario scen = jdbcTemplate.queryForObject(sql, new Object[] { scenarioKey }, new ScenarioMapper());
        return scen;
    }

    /**
     * Looks up by li_key within one project; like the key lookup, it throws when no row matches.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public Scenario getScenario(int projectKey, String liKey)
    {
        String sql = "select * from scenario_definition where li_key=? and project_definition_sk=?";
        Scenario scen = jdbcTemplate.queryForObject(sql, new Object[] { liKey, projectKey }, new ScenarioMapper());
        return scen;
    }
    
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public List<Scenario> getScenarios(List<Integer> scenarioKeys) {
        log.debug("getScenario for scenarioKeys=" + scenarioKeys);
    	// Utils.toLists writes the key list into the SQL text, so the query runs without bound
    	// parameters.
    	String sql = "select * from scenario_definition where " + 
    			Utils.toLists("scenario_definition_sk", scenarioKeys, Utils.VM.Parens);
    	List<Scenario> scenarios = jdbcTemplate.query(sql, new ScenarioMapper());
    	return scenarios;
    }

    /**
     * Matches on scenario_rk, the external scenario id, within the project rather than on the
     * surrogate key. It returns null when nothing matches, so listExcelScenarios can tell updates
     * from additions.
     */
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    private Scenario lookupScenarioByKey(int projectKey, int scenarioId)
    {
        log.debug("getScenario for scenarioId=" + scenarioId);
        String sql = "select * from scenario_definition where project_definition_sk=? and scenario_rk=?";
        Scenario scen;
        try {
        	scen = jdbcTemplate.queryForObject(sql, new Object[] { projectKey, scenarioId }, new ScenarioMapper());
        }
        catch (EmptyResultDataAccessException e) {
        	scen = null;
        }
        return scen;
    }

    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    private Scenario lookupScenarioByNameVersion(int projectKey, String name, String version)
    {
    	try {
	        log.debug("lookupScenarioByName for name=\"" + name + "\", version=" + version);
	        // Name and version are compared case-insensitively. The version is passed through
	        // Utils.toPersistedVersion, which is the same form the inserts and updates write
	        // through the persistedVersion bean property.
	        String sql = "select * from scenario_definition where project_definition_sk=? and upper(scenario_nm)=upper(?) and upper(scenario_version_txt)=upper(?)";
	        Scenario scen = jdbcTemplate.queryForObject(sql, new Object[] { projectKey, name, Utils.toPersistedVersion(version) }, new ScenarioMapper());
	        return scen;
    	}
    	catch (EmptyResultDataAccessException e) {
    		return null;
    	}
    }

    /**
     * Builds the details in two steps: the header is copied from the definition row, and then each
     * stored value is placed into the matrix by variable name and Period.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.SUPPORTS)
    public ScenarioDetails getScenarioData(int scenarioKey)
    {
        // getScenario throws for an unknown key, so nothing past this point runs for a missing
        // scenario.
        ScenarioDetails scenDtls = copyScenario(getScenario(scenarioKey), new ScenarioDetails());
        log.debug("getScenarioData for scenarioKey=" + scenarioKey);
        // get all the stresses for the scenario
        String valueSql = "select var.variable_nm, per.period_type_cd, per.start_dt, val.scenario_val\n" +
                " from scenario_value val\n" +
                " inner join time_period per on per.period_id = val.period_id\n" +
                " inner join variable_definition var on val.variable_definition_sk = var.variable_definition_sk\n" +
                " left outer join scenario_variable_seq seq\n" +
                " on val.scenario_definition_sk = seq.scenario_definition_sk and val.variable_definition_sk = seq.variable_definition_sk\n" +
                " where val.scenario_definition_sk=? order by seq.sequence_no, val.variable_definition_sk, per.start_dt\n";
        SqlRowSet rowset = jdbcTemplate.queryForRowSet(valueSql, new Object[] { scenDtls.getScenarioKey() });
        while (rowset.next()) {
            String varName = rowset.getString("variable_nm");
            String periodType = rowset.getString("period_type_cd");
            Date startDt = rowset.getDate("start_dt");
            double value = rowset.getDouble("scenario_val");
            // The Period is rebuilt from the stored type code and start date, and it is the key
            // the values are filed under.
            Period p = new Period(periodType, startDt);
            scenDtls.setValue(varName, p, value); 
        }
        return scenDtls;
    }
    /**
     * Creates only a header row, with no values, a fixed version of "1.0" and the session user as
     * modifier.
     */
    @Override
    @Deprecated
    @Transactional
    public Scenario addScenario(int projectKey, String name, String desc, IntervalType period)
    {
        // Only interval types accepted by IntervalType.isStressType may be stored; anything else
        // is rejected before a row is built.
        if (!IntervalType.isStressType(period))
        {
            throw new StressException("rest.scenario.import.invalid.period.txt", "rest.scenario.import.invalid.period.remediation.txt");
        }
        Scenario scen = new Scenario();
        scen.setName(name);
        scen.setLabel(name);
        scen.setDescription(desc);
        scen.setPeriodType(period.name());
        scen.setUserModified(RiskSessionHolder.getSession().getUser().getName());
        // version
        scen.setVersion("1.0");
        
        return doAddStressScenario(projectKey, scen);
    }

	/**
	 * Main import path. After the lock check, the master service registers the scenarios and
	 * returns one master Scenario per non-history entry. The period types of those masters are
	 * checked, and then each details entry is processed in list order.
	 */
	@Override
	@Transactional
    public List<Scenario> addScenarios(int projectKey, List<ScenarioDetails> scenarios) throws Exception
    {
        String lockedProjects = configService.getLockedProjects(String.valueOf(projectKey));
        // getLockedProjects returns a non-empty string for a locked project; any non-empty result
        // stops the call before anything is written here.
        if(!lockedProjects.isEmpty())
        {
            throw new StressException("services.scenario.cannot.modify.locked.project.txt");
        }
        List<Scenario> masterScens = masterSvc.addScenarios(scenarios); 
        
        // Counts the entries that are not variable history, since only those have a master
        // counterpart.
        int addedScens = CollectionUtils.countMatches(scenarios, new Predicate() {
			public boolean evaluate(Object item) {
				return !ScenarioDetails.isVariableHistory((Scenario)item);
			}
		});
        if(addedScens != masterScens.size())
        {
        	// one master scenario is expected per non-history scenario
        	throw new RuntimeException("shouldn't happen -- didn't get the right #scenarios");
        }
        // Every master period type is checked before the loop below writes anything.
        for(Scenario scenario : masterScens)
        {
            String periodType = scenario.getPeriodType();
            if (StringUtils.isEmpty(periodType))
            {
                throw new StressException("services.scenario.import.missing.period.type.txt",
                		"services.scenario.import.invalid.period.remediation.txt");
            }
    		IntervalType period = IntervalType.fromSASInterval(periodType);
            if (!IntervalType.isStressType(period))
            {
                throw new StressException("rest.scenario.import.invalid.period.txt",
                		"rest.scenario.import.invalid.period.remediation.txt");
            }
        }
           
        TimePeriodFinder tpFinder = new TimePeriodFinder();
        List<Scenario> list = new ArrayList<Scenario>();
        // Holds the history values applied so far in this call, so a later history entry that
        // gives a different value for the same variable and period fails as a conflict.
        StressMatrix cache = new StressMatrix();
        int masterIdx = 0;
        for (int i = 0; i < scenarios.size(); ++i)
        {
        	ScenarioDetails details = scenarios.get(i);
            // Validation applies to history entries as well as scenarios, before either kind is
            // written.
            validateScenario(details, tpFinder);
        	if (ScenarioDetails.isVariableHistory(details)) {
                doAddUpdateVariableHistory(details, cache, tpFinder);
            } else {
	            // Taken by a separate position that advances only for non-history entries, since
	            // masterScens holds no entries for variable history.
	            Scenario master = masterScens.get(masterIdx++);
	            // Existing rows are matched by the master's label and version. For example, a
	            // second import of label "Base", version "1.0" finds the first one and takes the
	            // update branch.
	            Scenario existing = lookupScenarioByNameVersion(projectKey, master.getLabel(), master.getVersion());
	            if (existing != null) {
	                if(!AppSettings.areVersionUpdatesAllowed())
	                {
	                	throw new StressException("services.scenario.cannot.import.over.same.version.fmt.txt", new Object[]{master.getLabel(), master.getVersion()});
	                }
	                // perform update
	                master.setScenarioKey(existing.getScenarioKey());
	                Scenario updated = doUpdateStressScenario(master);
	                details.setScenarioKey(existing.getScenarioKey());
	                // Replaces the values: the old value and sequence rows are deleted and the
	                // details are reinserted under the existing key.
	                doUpdateScenarioDetails(details, tpFinder);
	                list.add(updated);
	            } else {
	                // The header comes from the master, but the values come from the matching
	                // details entry, saved under the newly generated key.
	                Scenario added = doAddStressScenario(projectKey, master);
	                doAddScenarioDetails(projectKey, added.getScenarioKey(), details, tpFinder);
	                list.add(added);
	            }
            }
        }
        return list;		
    }
    
	@Override
	@Transactional
	public List<Scenario> addScenarioMetas(int projectKey, List<Scenario> scenarios) throws Exception {
        String lockedProjects = configService.getLockedProjects(String.valueOf(projectKey));
        if(!lockedProjects.isEmpty())
        {
            throw new StressException("services.scenario.cannot.modify.locked.project.txt");
        }
		List<Integer> keys = new ArrayList<Integer>();
		for(Scenario scen : scenarios) {
			keys.add(scen.getScenarioId());
		}
		// Builds a single filter for all ids; for example, ids 4 and 7 give "id=4|7".
		String filter = "id=" + StringUtils.join(keys, "|");
		List<ScenarioDetails> details = masterSvc.queryScenarioData(filter);
        TimePeriodFinder tpFinder = new TimePeriodFinder();
        List<Scenario> list = new ArrayList<Scenario>();
		for(int i = 0; i < scenarios.size(); i++) {
			// Details are taken by position, so the master query must return them in the order of
			// the given scenarios and at least as many of them.
			ScenarioDetails master = details.get(i);
	        validateScenario(master, tpFinder);
	        Scenario added = doAddStressScenario(projectKey, master);
	        doAddScenarioDetails(projectKey, added.getScenarioKey(), master, tpFinder);
	        list.add(added);			
		}
		return list;
	}
	
    @Override
    @Transactional
    public void removeScenario(int projectKey, int scenarioKey)
    {
        String lockedProjects = configService.getLockedProjects(String.valueOf(projectKey));
        if(!lockedProjects.isEmpty())
        {
            throw new StressException("services.scenario.cannot.modify.locked.project.txt");
        }
    	// Fails when any model_group_run row of the project refers to this scenario, before
    	// anything is deleted.
    	assertNotUsedByModelGroup(projectKey, scenarioKey);
        String sql = "DELETE FROM scenario_definition where project_definition_sk=? and scenario_definition_sk=?";
        int deleted = jdbcTemplate.update(sql, new Object[] { projectKey, scenarioKey });
        // Value and sequence rows are cleared only when the project's definition row was deleted.
        if (deleted > 0) {
            deleteScenarioDetails(scenarioKey);
        }
        //TODO: FIX:
        // variable_definition -- delete if there are no variables referencing it
    }

   /**
    * Collects the names of the runs that use the scenario and, if there are any, throws a message
    * naming the scenario and those runs.
    */
   private void assertNotUsedByModelGroup(int projectKey, int scenarioKey) {
    	List<String> runNames = jdbcTemplate.queryForList("select run.run_nm from model_group_run run where run.project_definition_sk=? and run.scenario_definition_sk=?",
			new Object[]{Integer.valueOf(projectKey), Integer.valueOf(scenarioKey)}, String.class);
    	if(runNames.size() > 0)
    	{
	    	 String runNamesStr = runNames.toString();
	    	 // Strips the brackets from List.toString; for example, "[RunA, RunB]" becomes "RunA,
	    	 // RunB".
	    	 runNamesStr = runNamesStr.substring(1, runNamesStr.length()-1);
	    	 String scenName = jdbcTemplate.queryForObject("select sd.scenario_nm  from scenario_definition sd where sd.scenario_definition_sk=?",
	 			new Object[]{Integer.valueOf(scenarioKey)}, String.class);

    		 throw new StressException("services.scenario.delete.failed.used.by.model.group.run.fmt.txt", new Object[]{scenName, runNamesStr});
    	}
	}

	@Override
	@Transactional
    public void removeScenarios(List<Integer> projectKeys)
    {
        String projectWhere = Utils.toLists("project_definition_sk", projectKeys, Utils.VM.Parens);
        String scenarioWhere = "scenario_definition_sk in (select scenario_definition_sk from scenario_definition where " + projectWhere + ")";
        jdbcTemplate.update("DELETE FROM scenario_value WHERE " + scenarioWhere);
        jdbcTemplate.update("DELETE FROM scenario_variable_seq WHERE " + scenarioWhere);
        jdbcTemplate.update("DELETE FROM scenario_definition where " + projectWhere);
        //TODO: FIX:
        // variable_definition -- delete if there are no variables referencing it
    }

    @Transactional
    @Override
	public List<List<ScenarioDetails>> listExcelScenarios(int projectKey, MultipartFile file, java.util.Date histDate) throws Exception {
        List<List<ScenarioDetails>> report = masterSvc.listExcelScenarios(file, histDate);
        List<ScenarioDetails> scensAdded = report.get(0);
        List<ScenarioDetails> scensUpdated = report.get(1);
        TimePeriodFinder tpFinder = new TimePeriodFinder();
        // i advances only when an entry stays; after a removal the next entry has shifted into
        // position i. j places the moved entries at the front of the additions in their original
        // order.
        for (int i = 0, j = 0; i < scensUpdated.size(); ) {
        	ScenarioDetails updated = scensUpdated.get(i);
            validateScenario(updated, tpFinder);
            // An update is recognised by scenario_rk through the parsed scenario id, not by name.
            Scenario existing = lookupScenarioByKey(projectKey, updated.getScenarioId());
            if (existing != null) {
            	updated.setProjectKey(projectKey);
            	updated.setScenarioKey(existing.getScenarioKey());
            	i++;
            } else {
            	// The entry is inserted before it is removed, so it is never absent from both
            	// lists. Moved entries are checked again in the second loop by label and version.
            	scensAdded.add(j++, updated);
            	scensUpdated.remove(i);
            }
        }
        for (int j = 0; j < scensAdded.size(); ) {
        	ScenarioDetails added = scensAdded.get(j);
            validateScenario(added, tpFinder);
            Scenario existing = lookupScenarioByNameVersion(projectKey, added.getLabel(), added.getVersion());
            if (existing != null) {
            	added.setProjectKey(projectKey);
            	added.setScenarioKey(existing.getScenarioKey());
            	scensUpdated.add(added);
            	// j stays put after a removal for the same index-shift reason as in the first
            	// loop.
            	scensAdded.remove(j);
            } else {
            	j++;
            }
        }
        return report;
    }

    @Transactional
    @Override
    public List<Scenario> importExcelScenarios(int projectKey, MultipartFile file, java.util.Date histDate) throws Exception {
        String lockedProjects = configService.getLockedProjects(String.valueOf(projectKey));
        if(!lockedProjects.isEmpty())
        {
            throw new StressException("services.scenario.cannot.modify.locked.project.txt");
        }
        List<List<ScenarioDetails>> report = listExcelScenarios(projectKey, file, histDate);
        List<ScenarioDetails> saves = new ArrayList<ScenarioDetails>();
        saves.addAll(report.get(0));
        saves.addAll(report.get(1));
        if (report.size() >= 4) {
        	saves.addAll(report.get(3));
        }
        return addScenarios(projectKey, saves);
    }
    
    @Override
    @Transactional
	public Map<TimePeriod, Pair<java.util.Date, Double>> getHistory(String varName) {
        final Map<TimePeriod, Pair<java.util.Date, Double>> results = new HashMap<TimePeriod, Pair<java.util.Date, Double>>();
        final TimePeriodFinder periods = new TimePeriodFinder();
        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put("varName", varName.toUpperCase());
        String sql = "select period_type_cd, start_dt, historic_val, observation_dt from variable_history hist\n" +
				 " join time_period time on hist.period_id = time.period_id\n" + 
				 " join variable_definition var on hist.variable_definition_sk = var.variable_definition_sk\n" +
				 " where upper(var.variable_nm)=upper(:varName)";
	    namedParmTemplate.query(sql, parms, new RowCallbackHandler() {
			public void processRow(ResultSet rs) throws SQLException {
				String periodType = rs.getString("period_type_cd");
				Date startDate = rs.getDate("start_dt");
				// getDouble returns 0 for an SQL NULL, so a missing historic_val reads as 0.0.
				Double histValue = rs.getDouble("historic_val");
				Date obsDate = rs.getDate("observation_dt");
				results.put(periods.findTimePeriod(periodType, startDate), 
						    new Pair<java.util.Date, Double>(obsDate, histValue));
			}
	    });
		return results;
	}
    
    /**
     * Works on a copy, so the caller's object is left untouched. It stamps the session user and
     * the current time, then updates the header by surrogate key. scenario_nm takes the label; the
     * project, li_key and scenario_rk columns are not changed.
     */
    private Scenario doUpdateStressScenario(Scenario scenario)
    {
        Scenario copy = copyScenario(scenario, new Scenario());
        copy.setUserModified(RiskSessionHolder.getSession().getUser().getName());
        copy.setDateModified(new Timestamp(new java.util.Date().getTime()));
        // Each :name placeholder is resolved through the bean getter of the same name, including
        // getPersistedVersion for the version column.
        SqlParameterSource parms = new BeanPropertySqlParameterSource(copy);
        String sql = "UPDATE scenario_definition\n" +
           " set scenario_nm=:label, scenario_desc=:description, updated_user_id=:userModified," +
           "      period_type_cd=:periodType, updated_dttm=:dateModified, scenario_version_txt=:persistedVersion" +
           "  where scenario_definition_sk=:scenarioKey";
        namedParmTemplate.update(sql, parms);
        return copy;
    }

    /**
     * Inserts a copy tied to the given project, with an li_key derived by KeyService from the name
     * and version, and the current time. The modifying user is whatever the scenario already
     * holds. The generated surrogate key is set on the returned copy.
     */
    private Scenario doAddStressScenario(int projectKey, Scenario scenario)
    {
        Scenario copy = copyScenario(scenario, new Scenario());
        copy.setProjectKey(projectKey);
        copy.setLiKey(keyService.getLiKey(KeyService.KeyPrefix.Scenario, new Object[] { scenario.getName(), scenario.getVersion() }));
        copy.setDateModified(new Timestamp(new java.util.Date().getTime()));
        SqlParameterSource parms = new BeanPropertySqlParameterSource(copy);
        String sql = "INSERT INTO scenario_definition\n" +
           " (project_definition_sk, scenario_rk, scenario_nm, scenario_desc, updated_user_id, updated_dttm, period_type_cd, li_key, scenario_version_txt)\n" +
           " VALUES (:projectKey, :scenarioId, :label, :description, :userModified, :dateModified, :periodType, :liKey, :persistedVersion)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParmTemplate.update(sql, parms, keyHolder, new String[] { "scenario_definition_sk" });
        // The key is read by column name from the returned key map, so the insert must report
        // scenario_definition_sk as its generated column.
        copy.setScenarioKey(((Number) keyHolder.getKeys().get("scenario_definition_sk")).intValue());
        return copy;
    }

    /**
     * Deletes then reinserts, so the stored values always exactly match the given details.
     */
    private Scenario doUpdateScenarioDetails(ScenarioDetails scenario, TimePeriodFinder tpFinder)
    {
    	int scenKey = scenario.getScenarioKey();
        deleteScenarioDetails(scenKey);
        return doAddScenarioDetails(scenario.getProjectKey(), scenario.getScenarioKey(), scenario, tpFinder);
    }

    /**
     * Removes the value and sequence rows of one scenario and leaves its definition row in place.
     */
    private void deleteScenarioDetails(int scenarioKey)
    {
        MapSqlParameterSource mapParms = new MapSqlParameterSource();
        mapParms.addValue("scenarioKey", scenarioKey);
        String valSql = "DELETE FROM scenario_value WHERE scenario_definition_sk=:scenarioKey";
        namedParmTemplate.update(valSql, mapParms);
        String seqSql = "DELETE FROM scenario_variable_seq WHERE scenario_definition_sk=:scenarioKey";
        namedParmTemplate.update(seqSql, mapParms);
        //TODO: FIX:
        // variable_definition -- delete if there are no variables referencing it
    }

    /**
     * Resolves each Period to a time_period id, makes sure every variable exists, and then writes
     * two batches. The first records each variable's 1-based position; the second writes one value
     * row per variable and period.
     */
    private ScenarioDetails doAddScenarioDetails(int projectKey, final int scenarioId, final ScenarioDetails scenario, TimePeriodFinder tpFinder)
    {
        Map<Period, String> periodIdx = new HashMap<Period, String>();
            for (Period period : scenario.getPeriods()) {
            	// A period with no date is rejected before any time period lookup or insert
            	// happens.
            	if (period.getDate() == null) {
            		throw new StressException("services.scenario.import.missing.dates.txt");
            	}
            	TimePeriod tp = tpFinder.findTimePeriod(period.getPeriodType(), new Date(period.getDate().getTime()));
                periodIdx.put(period, tp.getId());
            }
        final List<String> variableNames = scenario.getVariables();
        final Map<String, Variable> variablesByName = new HashMap<String, Variable>();
        for (String variableName : variableNames)
        {
            Variable variable = addFindVariable(variableName);
            // The map is keyed by the upper-cased name so the batch setters find variables
            // regardless of case; names that differ only by case share one entry.
            variablesByName.put(variable.getName().toUpperCase(), variable);
        }
        final int numVariables = variableNames.size();
        final int numPeriods = scenario.getPeriods().size();
        
        // save the variable sequencing
        String sequenceSql = "INSERT INTO scenario_variable_seq\n" +
            " (scenario_definition_sk, variable_definition_sk, sequence_no)\n" +
            " VALUES (?,?,?)";
        // A one-element array serves as a counter the anonymous setter can change, numbering
        // variables 1..numVariables in list order; three variables get 1, 2 and 3.
        final int[] sequence = new int [] { 0 };
        jdbcTemplate.batchUpdate(sequenceSql, new BatchPreparedStatementSetter() {
            @Override
            public int getBatchSize()
            {
                return numVariables;
            }
            @Override
            public void setValues(PreparedStatement ps, int index) throws SQLException
            {
                final int variableIndex = index;
                Variable var = variablesByName.get(variableNames.get(variableIndex).toUpperCase());
                int i = 0;
                ps.setInt(++i, scenarioId);
                ps.setInt(++i, var.getVariableKey());
                ps.setInt(++i, ++sequence[0]);
            }
        });
        
        // save the actual values
        String valueSql = "INSERT INTO scenario_value\n" +
            " (scenario_definition_sk, variable_definition_sk, period_id, scenario_val)\n" +
            " VALUES (?,?,?,?)";
        jdbcTemplate.batchUpdate(valueSql, new BatchPreparedStatementSetter()
        {
            @Override
            public void setValues(PreparedStatement ps, int index) throws SQLException
            {
                // Rows run variable-major. For example, with numPeriods 4, index 9 is variable 2
                // and period 1. With no periods the batch size is 0, so this division is never
                // reached.
                int variableIndex = index / numPeriods;
                int periodIndex = index % numPeriods;
                Variable var = variablesByName.get(variableNames.get(variableIndex).toUpperCase()); 
                Period period = scenario.getPeriods().get(periodIndex);
                String periodId = periodIdx.get(period);
                int i = 0;
                ps.setInt(++i, scenarioId);
                ps.setInt(++i, var.getVariableKey());
                ps.setString(++i, periodId);
                // The value is looked up by the Variable's stored name, which comes from
                // variable_definition when the variable already existed.
                double changeValue = scenario.getValue(var.getName(), period);                
                ps.setDouble(++i, changeValue);
            }
            @Override
            public int getBatchSize()
            {
                return numVariables * numPeriods;
            }
        });
        return scenario;
    }
    
    
    /**
     * Merges one history entry into variable_history, one variable at a time. For each period a
     * value already applied in this call is skipped if equal and causes a conflict if different.
     * Otherwise the stored point is inserted if missing, or updated if this entry's date is after
     * the stored observation date and the value differs. All other cases leave the stored point
     * alone.
     */
    private ScenarioDetails doAddUpdateVariableHistory(ScenarioDetails history, StressMatrix cache, TimePeriodFinder tpFinder) {
    	// The entry's creation date becomes the observation date of every point it writes.
    	Date historyDate = new Date(history.getDateCreated().getTime());
    	for (String varName : history.getVariables()) {
    		Map<TimePeriod, Pair<java.util.Date, Double>> oldHistory = null;
    		Variable var = addFindVariable(varName);
    		Map<TimePeriod, Double> newBatch = new HashMap<TimePeriod, Double>();
    		Map<TimePeriod, Double> oldBatch = new HashMap<TimePeriod, Double>();
	        for (Period period : history.getPeriods()) {
	            TimePeriod tp = tpFinder.findTimePeriod(period.getPeriodType(), period.getDate());
	    		Double newHistValue = history.getValue(varName, period);
	            if (cache.hasValue(varName, period)) {
	            	Double cacheValue = cache.getValue(varName, period);
	            	// Double.equals is used, so an identical value from an earlier entry is
	            	// silently skipped rather than reported.
	            	if (cacheValue.equals(newHistValue)) {
	            		continue;
	            	}
	            	Object[] msgArgs = new Object[] {history.getDescription(), varName, tp, cacheValue, newHistValue}; 
	            	log.info("Historic value conflict for " + var.getName() + " at " + period + " from " + cacheValue + " to " + newHistValue);
	    			throw new StressException("services.variable.history.conflict.fmt.txt", 
	    					msgArgs, "services.variable.history.conflict.remediation.txt");
	            } 
	            // Stored history is loaded at most once per variable, and only when some period
	            // gets past the cache check.
	            if (oldHistory == null) {
	            	oldHistory = getHistory(varName);
	            }
	            Pair<java.util.Date, Double> oldObservation = oldHistory.get(tp);
	            if (oldObservation == null) {
	        		newBatch.put(tp, newHistValue);
	            } else {
	            	Double oldHistValue = oldObservation.getSecond();
	            	java.util.Date oldObsDate = oldObservation.getFirst();
	            	// Example: a stored value of 1.5 with an older observation date and a new
	            	// value of 2.0 is updated. An equal or later stored date keeps 1.5.
	            	if (historyDate.after(oldObsDate) && !newHistValue.equals(oldHistValue)) {
		        		oldBatch.put(tp, newHistValue);
	            	} 
	            }
	            // The value is cached even when neither batch changes, so later entries in the
	            // same import are compared against it.
	            cache.setValue(varName, period, newHistValue);
	        }
	        // add the multiple values in a single txn
	        doAddHistory(var, historyDate, newBatch);
	        doUpdateHistory(var, historyDate, oldBatch);
    	}
    	return history;
    }
    
    /**
     * Matches an existing variable by name regardless of case and returns the first match.
     * Otherwise it inserts a new Variable built from the name and sets its generated
     * variable_definition_sk on it.
     */
    private Variable addFindVariable(String name)
    {
        String querySql = "select * from variable_definition where upper(variable_nm)=upper(?)";
        List<Variable> variables = jdbcTemplate.query(querySql, new Variable.Mapper(), new Object[] { name });
        if (variables.size() > 0)
        {
            return variables.get(0);
        }
        String sql = "INSERT INTO variable_definition (variable_nm, variable_desc) VALUES (:name, :description)";
        Variable var = new Variable(name);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        SqlParameterSource parms = new BeanPropertySqlParameterSource(var);
        namedParmTemplate.update(sql, parms, keyHolder, new String[] { "variable_definition_sk" });
        var.setVariableKey(((Number) keyHolder.getKeys().get("variable_definition_sk")).intValue());
        return var;
    }

    /**
     * The map keys are copied into a list so each batch index points to one fixed period. Every
     * row gets the same observation date.
     */
    private void doAddHistory(final Variable var, final Date historyDate, final Map<TimePeriod, Double> batch)
    {
    	final List<TimePeriod> periods = new ArrayList<TimePeriod>(batch.keySet());
        String insertSql = "insert into variable_history (variable_definition_sk, period_id, historic_val, observation_dt) values (?, ?, ?, ?)";
        jdbcTemplate.batchUpdate(insertSql, new BatchPreparedStatementSetter() {
            @Override
            public int getBatchSize()
            {
                return batch.size();
            }
            @Override
            public void setValues(PreparedStatement ps, int idx) throws SQLException
            {
            	TimePeriod p = periods.get(idx);
                int i = 0;
                ps.setInt(++i, var.getVariableKey());
                ps.setString(++i, p.getId());
                ps.setDouble(++i, batch.get(p));
                ps.setDate(++i, historyDate);
            }
        });
	}   
		
    /**
     * Parameters follow the SQL order: the new value and date first, then the variable key and
     * period id of the WHERE clause.
     */
    private void doUpdateHistory(final Variable var, final Date historyDate, final Map<TimePeriod, Double> batch)
    {
    	final List<TimePeriod> periods = new ArrayList<TimePeriod>(batch.keySet());
        String updateSql = "update variable_history set historic_val=?, observation_dt=? where variable_definition_sk=? and period_id=?";
        jdbcTemplate.batchUpdate(updateSql, new BatchPreparedStatementSetter() {
            @Override
            public int getBatchSize()
            {
                return batch.size();
            }
            @Override
            public void setValues(PreparedStatement ps, int idx) throws SQLException
            {
            	TimePeriod p = periods.get(idx);
                int i = 0;
                ps.setDouble(++i, batch.get(p));
                ps.setDate(++i, historyDate);
                ps.setInt(++i, var.getVariableKey());
                ps.setString(++i, p.getId());
            }
        });
	}   

	/**
     * Common copy of the scenario fields from source to target.
     */
    private <T extends Scenario> T copyScenario(Scenario source, T target)
    {
        // Generic so it can fill either a Scenario or a ScenarioDetails. It sets only these header
        // fields through setters, so a ScenarioDetails target gets no values, and it returns the
        // target.
        target.setProjectKey(source.getProjectKey());
        target.setScenarioKey(source.getScenarioKey());
        target.setScenarioId(source.getScenarioId());
        target.setName(source.getName());
        target.setLabel(source.getLabel());
        target.setDescription(source.getDescription());
        target.setPeriodType(source.getPeriodType());
        target.setUserCreated(source.getUserCreated());
        target.setDateCreated(source.getDateCreated());
        target.setUserModified(source.getUserModified());
        target.setDateModified(source.getDateModified());
        target.setLinks(source.getLinks());
        target.setVersion(source.getVersion());
        target.setBaselineId(source.getBaselineId());
        target.setReadOnly(source.isReadOnly());
        target.setDeprecated(source.isDeprecated());
        target.setDataSourceName(source.getDataSourceName());
        target.setDataSourceType(source.getDataSourceType());
        target.setReason(source.getReason());
        return target;
    }

    /**
     * Rejects a scenario whose interval type is not a stress type, that has no periods, whose
     * first period is MTM_PERIOD, that has any period with a positive horizon, or that has any
     * stress not of type VALUE. Each period is also passed to the shared finder.
     */
    private void validateScenario(ScenarioDetails scen, TimePeriodFinder finder) 
    {
        IntervalType period = IntervalType.fromSASInterval(scen.getPeriodType());
        if (!IntervalType.isStressType(period))
        {
            throw new StressException("rest.scenario.import.invalid.period.txt", "rest.scenario.import.invalid.period.remediation.txt");
        }
        
        List<Period> periods = scen.getPeriods();
        if(CollectionUtils.isEmpty(periods)) {
			throw new StressException("scenario.import.missing.perts.txt", new Object[]{scen}, "services.scenario.import.missing.perts.remediation.txt");
        }
        // validate periods
        if(periods.get(0) == Period.MTM_PERIOD) {
            throw new StressException("rest.scenario.import.multiple.horizons.txt", "rest.scenario.import.multiple.horizons.remediation.txt");
        }
        for (Period p : periods) {
        	if(p.getHorizon() > 0) {
        		// relative intervals are not supported
                throw new StressException("rest.scenario.import.relative.intervals.txt", "rest.scenario.import.invalid.period.remediation.txt");
        	}
            // The returned time period is not used here; the same finder is passed on to the later
            // writes.
            finder.findTimePeriod(p.getPeriodType(), new Date(p.getDate().getTime()));
		}

        // Every stress in the scenario's stress map is checked, not only those matching listed
        // periods.
        for(Stress str : scen.getStresses().values()) {
        	if(str.getPertType() != PerturbType.VALUE) {
        		// only absolute values are supported
                throw new StressException("services.scenario.import.invalid.change.txt");
        	}
        }
    }
}
