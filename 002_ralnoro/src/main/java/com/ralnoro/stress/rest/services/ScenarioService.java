/*
 * Keeps a project's copy of stress scenarios in the database: definition rows in
 * scenario_definition, values in scenario_value, variable order in scenario_variable_seq and
 * shared variable history in variable_history. Imports go through ScenarioMasterService, which
 * supplies the repository scenarios; their details are then re-read with a history date taken from
 * the project's as-of date, and each one either updates the project scenario that has the same
 * label and version or is inserted as a new one. Detail rows are never edited in place: they are
 * deleted and inserted again. Most methods that change a project first reject it if ConfigService
 * reports it as locked.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenarios.IntervalType;
import com.ralnoro.risk.scenarios.Period;
import com.ralnoro.risk.scenarios.StressMatrix;
import com.ralnoro.risk.scenarios.Variable;
import com.ralnoro.stress.config.bean.Project;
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

/**
 * Service layer for Scenarios. Service for adding/updating/removes Scenario details.
 * (Business logic and transaction management)
 * 
 * The api operations that deal with maintaining (create, delete, validate) potential
 * scenario workbooks (a.k.a. master scenarios) are provided by ScenarioMasterService.
 * 
 * This class contains the lower level busines logic that deals with the scenario details.
 *
 */
public class ScenarioService extends BaseService implements IScenarioService {

	private static final Log log = LogFactory.getLog(ScenarioService.class);

	/**
	 * Runs the queries that use positional '?' parameters, including every batch insert and
	 * update.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Runs the statements that use ':name' parameters, filled from a map or from bean getters. It
	 * is built from the same DataSource as jdbcTemplate.
	 */
	private NamedParameterJdbcTemplate namedParmTemplate;
	/**
	* Access the singleton object
	*/
	public static IScenarioService scenarioService;

	/**
	 * Builds both templates from the injected DataSource and stores this instance in the static
	 * scenarioService field so that other classes can reach it without injection. Each new
	 * instance replaces the one stored before it.
	 */
	@Autowired
	public ScenarioService(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParmTemplate = new NamedParameterJdbcTemplate(dataSource);
		scenarioService = this;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
	public List<Scenario> listScenarios(int projectKey){
		// Returns an empty list when the project has no scenarios.
		String sql = "select * from scenario_definition where project_definition_sk=?";
		List<Scenario> scens = jdbcTemplate.query(sql, new ScenarioMapper(), projectKey);
		return scens;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
	public Scenario getScenario(int scenarioKey){
		log.debug("getScenario for scenarioKey=" + scenarioKey);
		String sql = "select * from scenario_definition where scenario_definition_sk=?";
		// Spring's queryForObject throws EmptyResultDataAccessException when no row matches. This
		// method does not catch it, unlike the private lookup helpers, so an unknown key reaches
		// the caller as an exception.
		Scenario scen = jdbcTemplate.queryForObject(sql,
				new Object[]{scenarioKey},new ScenarioMapper() );
		return scen;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
	public Scenario getScenario(int projectKey, String liKey) {
		// The li_key is matched only within the given project. Zero or several matches make
		// queryForObject throw.
		String sql = "select * from scenario_definition where li_key=? and project_definition_sk=?";
		Scenario scen = jdbcTemplate.queryForObject(sql,
				new Object[] { liKey, projectKey }, new ScenarioMapper());
		return scen;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
	public List<Scenario> getScenarios(List<Integer> scenarioKeys){
		log.debug("getScenario for scenarioKeys=" +scenarioKeys);
		// Utils.toLists turns the key list into a condition on scenario_definition_sk, and that
		// text is concatenated into the SQL, so this query has no bind parameters.
		String sql = "select * from scenario_definition where " + Utils.toLists("scenario_definition_sk", scenarioKeys, Utils.VM.Parens);
		List<Scenario> scenarios = jdbcTemplate.query(sql, new ScenarioMapper());
		return scenarios;
	}

	/**
	 * Finds the project scenario that has the given repository id (scenario_rk) and returns null
	 * instead of throwing when there is none.
	 */
	@Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
	private Scenario lookupScenarioByKey(int projectKey, int scenarioId){
		log.debug("getScenario for scenarioId=" + scenarioId);
		String sql = "select * from scenario_definition where project_definition_sk=? and scenario_rk=?";
		try {
			Scenario scen = jdbcTemplate.queryForObject(sql,
					new Object[]{projectKey, scenarioId}, new ScenarioMapper());
			return scen;
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	/**
	 * Compares name and version without regard to case, after passing the version through
	 * Utils.toPersistedVersion so that it matches the stored form. Returns null when nothing
	 * matches; several matches still throw.
	 */
	private Scenario lookupScenarioByNameVersion(int projectKey, String name, String version){
		try{
			log.debug(new StringBuilder("lookupScenarioByName for name=\"")
					.append(name)
					.append("\", version=")
					.append(version).toString());

			String sql = "select * from scenario_definition where project_definition_sk=? and upper(scenario_nm)=upper(?) and upper(scenario_version_txt)=upper(?)";
			Scenario scen = jdbcTemplate.queryForObject(sql,
					new Object[]{projectKey, name, Utils.toPersistedVersion(version)}, new ScenarioMapper());
			return scen;
		} catch (EmptyResultDataAccessException e){
			return null;
		}
	}

	/**
	 * Matches on name alone, ignoring case and version. doAddScenarioMeta uses this to reject a
	 * second scenario with the same name even when its version differs.
	 */
	private Scenario lookupScenarioByName(int projectKey, String name){
		try{
			log.debug(new StringBuilder("lookupScenarioByName for name=\"")
					.append(name)
					.append("\"")
					.toString());

			String sql = "select * from scenario_definition where project_definition_sk=? and upper(scenario_nm)=upper(?)";
			Scenario scen = jdbcTemplate.queryForObject(sql,
					new Object[]{projectKey, name}, new ScenarioMapper());
			return scen;
		} catch (EmptyResultDataAccessException e){
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	@Transactional(readOnly=true, propagation = Propagation.SUPPORTS)
	public ScenarioDetails getScenarioDetails(int scenarioKey){
		// The definition is read first and copied into a new details object. An unknown key throws
		// at this point, before the value query runs.
		ScenarioDetails scenDtls = copyScenario(getScenario(scenarioKey), new ScenarioDetails());

		log.debug("getScenarioData for scenarioKey=" + scenarioKey);
		// The left outer join keeps values whose variable has no sequence row. Sorting by
		// sequence_no returns the variables in the order doAddScenarioDetails saved them, and
		// sorting by end_dt keeps each variable's periods in date order.
		String valueSql = new StringBuilder()
			.append("select var.variable_nm, lower(per.period_type_cd) as period_type_cd, per.end_dt, val.scenario_val, val.orig_scen_period_dt")
			.append("\n from scenario_value val")
			.append("\n inner join time_period per on per.period_id = val.period_id")
			.append("\n inner join variable_definition var on val.variable_definition_sk = var.variable_definition_sk")
			.append("\n left outer join scenario_variable_seq seq")
			.append("\n on val.scenario_definition_sk = seq.scenario_definition_sk and val.variable_definition_sk = seq.variable_definition_sk")
			.append("\n where val.scenario_definition_sk=? ")
			.append("\n order by seq.sequence_no, val.variable_definition_sk, per.end_dt")
			.append("\n")
			.toString();

		SqlRowSet rowset = jdbcTemplate.queryForRowSet(valueSql, scenDtls.getScenarioKey());
		while(rowset.next()){
			String varName = rowset.getString("variable_nm");
			String periodType = rowset.getString("period_type_cd");
			// The original period date saved with the value wins. When it is null, the end date of
			// the matching time_period is used instead.
			java.sql.Date periodDate = rowset.getDate("orig_scen_period_dt");
			if(periodDate==null){
				periodDate = rowset.getDate("end_dt");
			}

			// getDouble returns 0 for SQL NULL, so wasNull turns a missing value back into NaN.
			// This mirrors doAddScenarioDetails, which writes NaN as NULL.
			double value = rowset.getDouble("scenario_val");
			if (rowset.wasNull()) {
				value = Double.NaN;
			}
			// period_type_cd was lower-cased in the SELECT, so every Period built here carries a
			// lower-case type.
			Period p = new Period(periodType, periodDate);
			scenDtls.setValue(varName, p, value);
		}

		return scenDtls;
	}

	/** {@inheritDoc} */
	@Override
	@Deprecated
	@Transactional
	public Scenario addScenario(int projectKey, String name, String desc, IntervalType period){
		// The period type is checked before anything is built. The new scenario gets version 1.0,
		// is flagged natively compatible and records the session user as its last modifier.
		if(! TimePeriod.isSupportedPeriodType(period.name())){
			throw new StressException("rest.scenario.import.invalid.period.txt", "rest.scenario.import.invalid.period.remediation.txt");
		}
		Scenario scen = new Scenario();

		scen.setName(name);
		scen.setLabel(name);
		scen.setDescription(desc);
		scen.setPeriodType(period.name());
		scen.setUserModified(RiskSessionHolder.getSession().getUser().getName());
		scen.setVersion("1.0");
		scen.setNativelyCompatible(true);
		scen.setRepoModified(new Timestamp(System.currentTimeMillis()));

		return doAddScenarioMeta(projectKey, scen);
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public List<Scenario> addScenarios(int projectKey, List<ScenarioDetails> unfixedScenDets) throws Exception {
		// A non-empty string from getLockedProjects means the project is locked, and no change is
		// made.
		String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectKey));
		if(! lockedProjects.isEmpty()){
			throw new StressException("services.scenario.cannot.modify.locked.project.txt");
		}

		// The scenarios are added to the master repository first. The master returns one Scenario
		// for each input that is not a variable history, and the count check below enforces this.
		List<Scenario> repoScens = ScenarioMasterService.scenarioMasterService.addScenarios(unfixedScenDets);
		// Counts the inputs that are not variable histories. That count must equal the number of
		// scenarios the master returned, or the position-based pairing below would go wrong.
		int addedScens = CollectionUtils.countMatches(unfixedScenDets, new Predicate() {
			public boolean evaluate(Object item) {
				return !ScenarioDetails.isVariableHistory((Scenario) item);
			}
		});
		if (addedScens != repoScens.size()) {
			throw new RuntimeException("shouldn't happen -- didn't get the right #scenarios");
		}
		// Every returned scenario must have a non-empty, supported period type, and this is
		// checked before any project row is written.
		for (Scenario scenario : repoScens) {
			String periodType = scenario.getPeriodType();
			if (StringUtils.isEmpty(periodType)) {
				throw new StressException("services.scenario.import.missing.period.type.txt",
						"services.scenario.import.invalid.period.remediation.txt");
			}
			if (!TimePeriod.isSupportedPeriodType(periodType)) {
				throw new StressException("rest.scenario.import.invalid.period.txt",
						"rest.scenario.import.invalid.period.remediation.txt");
			}
		}

		Project proj = ConfigService.configService.getProject(projectKey);
		List<ScenarioDetails> fixedDetsToUse = new ArrayList<ScenarioDetails>();
		int unfixedIdx = 0;
		for (int i = 0; i < repoScens.size(); i++) {
			Scenario repoScen = repoScens.get(i);
			String periodType = repoScen.getPeriodType();
			// The history date is the end date of the period, of this scenario's type, that
			// contains the project's as-of date. The details are re-read from the master with that
			// date.
			java.util.Date repoHistDate = getHistoryDateForNonNativelyCompatibleScens(periodType, proj.getAsOfDate());
			ScenarioDetails det = ScenarioMasterService.scenarioMasterService.getScenarioDetails(repoScen.getScenarioId(),
					repoHistDate);
			fixedDetsToUse.add(det);
			// repoScens.get(i) is paired by position with the i-th non-history input. This assumes the
			// master service returns the added scenarios in input order; variable-history items are skipped.
			while (ScenarioDetails.isVariableHistory(unfixedScenDets.get(unfixedIdx))) {
				unfixedIdx++;
			}
			// Compatibility is judged on the caller's original details, not on the copy re-read
			// with the history date.
			repoScen.setNativelyCompatible(ScenarioMasterService.isNativelyCompatibleWithRFW(unfixedScenDets.get(unfixedIdx++)));
		}
		// Variable histories are appended after all scenario details. This makes index i below
		// 0..repoScens.size()-1 line up with repoScens.get(i), while the histories take the
		// indexes after that.
		for (ScenarioDetails det : unfixedScenDets) {
			if (ScenarioDetails.isVariableHistory(det)) {
				fixedDetsToUse.add(det);
			}
		}

		TimePeriodFinder tpFinder = new TimePeriodFinder();
		List<Scenario> out = new ArrayList<Scenario>();
		// One cache is shared by all histories in the call. Two histories that give the same
		// variable and period different values therefore raise a conflict instead of overwriting
		// each other.
		StressMatrix cache = new StressMatrix(); // for storing variable histories
		for (int i = 0; i < fixedDetsToUse.size(); i++) {
			ScenarioDetails fixedDet = fixedDetsToUse.get(i);
			// Validation runs item by item, so earlier items may already be written when a later
			// one fails. StressException is unchecked here, and under Spring's default rollback
			// rule those writes are undone with the transaction.
			validateScenario(fixedDet);
			if (ScenarioDetails.isVariableHistory(fixedDet)) {
				doAddUpdateVariableHistory(fixedDet, cache, tpFinder);
			} else {
				// This index is safe because scenario details occupy the first repoScens.size()
				// slots of fixedDetsToUse.
				Scenario master = repoScens.get(i);
				// A match needs the same label and version. A scenario that shares the name but
				// not the version falls to the add branch, where doAddScenarioMeta rejects the
				// name.
				Scenario existing = lookupScenarioByNameVersion(projectKey, master.getLabel(), master.getVersion());
				if (existing != null) {
					if (!AppSettings.areVersionUpdatesAllowed()) {
						throw new StressException("services.scenario.cannot.import.over.same.version.fmt.txt",
								new Object[]{master.getLabel(), master.getVersion()});
					}
					// scenario already exists -- copy key from existing to scenario so that updateScenario doesn't think its a new
					// scenario.
					master.setScenarioKey(existing.getScenarioKey());
					// The metadata is updated first. The detail rows are then deleted and
					// reinserted under the existing key.
					Scenario updated = doUpdateScenarioMeta(master);
					fixedDet.setScenarioKey(existing.getScenarioKey());
					doUpdateScenarioDetails(fixedDet, tpFinder);
					out.add(updated);
				} else {
					// The generated scenario_definition_sk from the metadata insert becomes the
					// key of every detail row.
					Scenario added = doAddScenarioMeta(projectKey, master);
					doAddScenarioDetails(projectKey, added.getScenarioKey(), fixedDet, tpFinder);
					out.add(added);
				}
			}
		}
		return out;
	}

	/**
	 * Returns the end date of the time period of the given type that contains the project as-of date.
	 *
	 * @param interval
	 * @param projAsOfDate
	 * @return the end date of that time period
	 */
	private java.util.Date getHistoryDateForNonNativelyCompatibleScens(
			String interval, java.util.Date projAsOfDate) {

		// An unsupported interval throws StressException here, before a TimePeriod is built from
		// it.
		validatePeriodType(interval);

		TimePeriod tp = new TimePeriod(interval, projAsOfDate);
		return tp.getEndDate();
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public List<Scenario> addScenariosFromRepo(int projectKey, List<Scenario> scenarios) throws Exception {
		// Each entry from the caller supplies only its scenarioId. Everything else is read again
		// from the master repository.
		String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectKey));
		if(! lockedProjects.isEmpty()){
			throw new StressException("services.scenario.cannot.modify.locked.project.txt");
		}

		Project project = ConfigService.configService.getProject(projectKey);

		List<Integer> scenIds = new ArrayList<Integer>();
		for(Scenario scen: scenarios){
			scenIds.add(scen.getScenarioId());
		}

		TimePeriodFinder tpFinder = new TimePeriodFinder();
		List<Scenario> list = new ArrayList<Scenario>();
		for (int scenId : scenIds) {
			Scenario repoScen = ScenarioMasterService.scenarioMasterService.getScenarioById(scenId);
			String periodType = repoScen.getPeriodType();
			// The details are taken at the history date, as addScenarios does. A second read with
			// a null date is used only to decide the natively-compatible flag.
			java.util.Date repoHistDate = getHistoryDateForNonNativelyCompatibleScens(periodType, project.getAsOfDate());
			ScenarioDetails fixedDet = ScenarioMasterService.scenarioMasterService.getScenarioDetails(scenId,
					repoHistDate);
			validateScenario(fixedDet);
			ScenarioDetails unfixedDet = ScenarioMasterService.scenarioMasterService.getScenarioDetails(scenId, null);
			fixedDet.setNativelyCompatible(ScenarioMasterService.isNativelyCompatibleWithRFW(unfixedDet));
			// This path only inserts. A scenario whose name already exists in the project makes
			// doAddScenarioMeta throw, with no update fallback.
			Scenario added = doAddScenarioMeta(projectKey, fixedDet);
			doAddScenarioDetails(projectKey, added.getScenarioKey(), fixedDet, tpFinder);
			list.add(added);
		}
		return list;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void refreshNonNativelyCompatibleProjectScenarios(int projectId) throws Exception{
		// Only scenarios that are not natively compatible are refreshed. Each one is matched to
		// the repository by its scenarioId.
		List<Scenario> projScens = listScenarios(projectId);
		List<Scenario> repoScens = ScenarioMasterService.scenarioMasterService.listScenarios();
		HashMap<Integer, Scenario> repoScenIdToScen = new HashMap<Integer, Scenario>();
		for(Scenario repoScen: repoScens){
			repoScenIdToScen.put(repoScen.getScenarioId(), repoScen);
		}

		List<Scenario> needToRefreshTheseScens = new ArrayList<Scenario>();
		List<String> missingRepoScenNames = new ArrayList<String>();
		for(Scenario projScen: projScens){
			if(projScen.isNativelyCompatible()){
				continue;
			}
			Scenario repoScen = repoScenIdToScen.get(projScen.getScenarioId());
			if(repoScen==null){
				missingRepoScenNames.add(projScen.getName());
			}
			else{
				needToRefreshTheseScens.add(projScen);
			}
		}

		// All missing names are gathered and reported together before any refresh runs, so no
		// scenario is updated when even one has no repository source.
		if(missingRepoScenNames.size()>0){
			throw new StressException("services.project.scenarios.cannot.be.refreshed.fmt.txt", new Object[]{missingRepoScenNames});
		}

		for(Scenario projScen: needToRefreshTheseScens){
			// Each refresh runs its own lock check, metadata update and detail replacement.
			updateScenarioFromRepo(projectId, projScen.getScenarioKey(), projScen.getScenarioId());
		}
	}

	/**
	 * Updates a scenario by getting the latest definition from the repo.
	 *
	 * @param projectKey
	 * @param scenarioKey
	 * @param scenarioId
	 * @return the scenario details for the refreshed scenario.
	 * @throws Exception
	 */
	private ScenarioDetails updateScenarioFromRepo(int projectKey, int scenarioKey, int scenarioId) throws Exception{
		// The same lock check as the public methods, repeated for every scenario refreshed.
		String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectKey));
		if(! lockedProjects.isEmpty()){
			throw new StressException("services.scenario.cannot.modify.locked.project.txt");
		}

		Project project = ConfigService.configService.getProject(projectKey);

		Scenario repoScen = ScenarioMasterService.scenarioMasterService.getScenarioById(scenarioId);
		String periodType = repoScen.getPeriodType();
		java.util.Date repoHistDate = getHistoryDateForNonNativelyCompatibleScens(periodType,
				project.getAsOfDate());
		ScenarioDetails fixedDet = ScenarioMasterService.scenarioMasterService
				.getScenarioDetails(scenarioId, repoHistDate);
		// The project's key is set on the details so that the metadata update and the detail
		// delete and reinsert target the project row, not anything tied to the repository id.
		fixedDet.setScenarioKey(scenarioKey);

		Scenario updatedMeta = doUpdateScenarioMeta(fixedDet);
		doUpdateScenarioDetails(fixedDet, new TimePeriodFinder());
		// The saved metadata, including the new modified time and user, is copied back so that the
		// returned details match the stored row.
		copyScenario(updatedMeta, fixedDet);
		return fixedDet;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void removeScenario(int projectKey, int scenarioKey){
		String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectKey));
		if(! lockedProjects.isEmpty()){
			throw new StressException("services.scenario.cannot.modify.locked.project.txt");
		}

		// The check for runs comes before any delete, so a scenario used by a model group run is
		// left whole.
		assertNotUsedByModelGroupRun(projectKey, scenarioKey);

		// The delete is limited to the given project. When the scenario belongs to another
		// project, zero rows match and the shocks and details below stay untouched.
		String sql = "DELETE FROM scenario_definition where project_definition_sk=? and scenario_definition_sk=?";
		// Shocks, values and sequence rows are cleared only when the project's definition row was deleted.
		if (jdbcTemplate.update(sql, projectKey, scenarioKey) > 0) {
			// remove saved shocks keyed by the scenario definition
			jdbcTemplate.update("DELETE FROM variable_shock where scenario_definition_sk=?", scenarioKey);
			deleteScenarioDetails(scenarioKey);
		}
	}

	/**
	 * Looks for model group runs in this project that use the scenario. When there are any, throws
	 * with the scenario's name and the run names.
	 */
	private void assertNotUsedByModelGroupRun(int projectKey, int scenarioKey){
		List<String> runNames = jdbcTemplate.queryForList("select distinct run.run_nm from model_group_run run where run.project_definition_sk=? "
				+ "and run.scenario_definition_sk=?", new Object[]{projectKey, scenarioKey}, String.class);
		if(runNames.size()>0){
			String runNamesStr = runNames.toString();
			// Strips the brackets from the list text, so "[run1, run2]" becomes "run1, run2".
			runNamesStr = runNamesStr.substring(1, runNamesStr.length()-1);
			String scenName = jdbcTemplate.queryForObject("select sd.scenario_nm  from scenario_definition sd where sd.scenario_definition_sk=?",
					new Object[]{scenarioKey}, String.class);
			throw new StressException("services.scenario.delete.failed.used.by.model.group.run.fmt.txt", new Object[]{scenName, runNames});
		}
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public void removeScenarioForProjects(List<Integer> projectKeys){
		// Builds the project condition as text with Utils.toLists. Child rows are then found
		// through a subquery on scenario_definition.
		String projectWhere = Utils.toLists("project_definition_sk", projectKeys, Utils.VM.Parens);
		String scenarioWhere = "scenario_definition_sk in (select scenario_definition_sk from scenario_definition where " + projectWhere + ")";

		// The child tables are cleared before scenario_definition. If the definitions were deleted
		// first, the subquery would find nothing and the child rows would stay. This method does
		// no lock or run checks.
		jdbcTemplate.update("DELETE FROM scenario_value WHERE " + scenarioWhere);
		jdbcTemplate.update("DELETE FROM scenario_variable_seq WHERE " + scenarioWhere);
		// remove saved shocks keyed by the scenario definition
		jdbcTemplate.update("DELETE FROM variable_shock where " + scenarioWhere);
		jdbcTemplate.update("DELETE FROM scenario_definition where " + projectWhere);
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public List<List<ScenarioDetails>> listExcelScenarios(int projectKey,
			MultipartFile file, java.util.Date histDate) throws Exception{
		// Index 0 of the master's report holds proposed adds and index 1 proposed updates. Both
		// lists are rearranged in place, and the same report is returned.
		List<List<ScenarioDetails>> report = ScenarioMasterService.scenarioMasterService.listExcelScenarios(file, histDate);
		List<ScenarioDetails> scensAdded = report.get(0);
		List<ScenarioDetails> scensUpdated = report.get(1);
		
		// First pass: an update whose repository id is not in the project is moved to the front of
		// the adds. j keeps the moved items in their original order. For example, updates [A (not
		// in project), B (in project)] leave updates [B] and put A first among the adds.
		int i = 0;
		int j = 0;
		while (i < scensUpdated.size()) {
			ScenarioDetails updated = scensUpdated.get(i);
			validateScenario(updated);
			
			Scenario existing = lookupScenarioByKey(projectKey, updated.getScenarioId());
			if (existing != null) {
				updated.setProjectKey(projectKey);
				updated.setScenarioKey(existing.getScenarioKey());
				i++;
			} else {
				// Even though it's marked as an update, the scenarioId doesn't exist in the project, so we're really adding
				// a new scenario to the project. Mark it that way on the UI.
				scensAdded.add(j++, updated);
				// i is not advanced because the removal moves the next update into position i.
				scensUpdated.remove(i);
			}
		}
		// Second pass, over all adds including those just moved: an add whose label and version
		// already exist in the project becomes an update with that project key.
		j = 0;
		while (j < scensAdded.size()) {
			ScenarioDetails added = scensAdded.get(j);
			validateScenario(added);
			
			// Verify that the proposed add doesn't already exist in the project. If so, mark it on the UI
			// as an update instead of an add.
			Scenario existing = lookupScenarioByNameVersion(projectKey, added.getLabel(), added.getVersion()); 
			if (existing != null) {
				added.setProjectKey(projectKey);
				added.setScenarioKey(existing.getScenarioKey());
				scensUpdated.add(added);
				// j stays the same after a removal for the same reason as above.
				scensAdded.remove(j);
			} else {
				j++;
			}
		}
		return report;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public List<Scenario> importExcelScenarios(int projectKey,
			MultipartFile file, java.util.Date histDate) throws Exception{
		String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectKey));
		if(! lockedProjects.isEmpty()){
			throw new StressException("services.scenario.cannot.modify.locked.project.txt");
		}

		// Classification uses the same rules as listExcelScenarios, so the saved changes match
		// what that method shows for the same file.
		List<List<ScenarioDetails>> report = listExcelScenarios(projectKey, file, histDate);
		List<ScenarioDetails> saves = new ArrayList<ScenarioDetails>();
		saves.addAll(report.get(0));
		saves.addAll(report.get(1));
		// Lists 0 and 1 are always saved, and list 3 is saved when present. List 2 of the report
		// is never passed on.
		if(report.size()>= 4){
			saves.addAll(report.get(3));
		}
		
		// addScenarios checks the lock again, adds the scenarios to the master repository and
		// writes the project rows.
		List<Scenario> results = addScenarios(projectKey, saves);
		
		return results;
	}

	/**
	 * Returns the historic observations for the given variable.
	 * @param varName
	 * @return a map with an entry for each historically observed time period.
	 *   The value is a Pair where the first item is the observation date (i.e. the
	 *   date when the history was recorded by date adapters) and the second item is the historic value (could be NaN).
	 */
	@Override
	@Transactional
	public Map<TimePeriod, Pair<java.util.Date, Double>> getHistory(String varName){
		// The map's key is the TimePeriod, so two rows that resolve to the same period leave only
		// the last one read.
		final Map<TimePeriod, Pair<java.util.Date, Double>> results = new HashMap<TimePeriod, Pair<java.util.Date, Double>>();
		final TimePeriodFinder periods = new TimePeriodFinder();

		Map<String, Object> parms = new HashMap<String, Object>();
		// The name is upper-cased here and upper() is applied in the SQL, so the match ignores
		// case on both sides.
		parms.put("varName", varName.toUpperCase());

		String sql = "select period_type_cd, start_dt, historic_val, observation_dt from variable_history hist"
				+"\n join time_period time on hist.period_id = time.period_id"
				+"\n join variable_definition var on hist.variable_definition_sk = var.variable_definition_sk"
				+"\n where upper(var.variable_nm)=upper(:varName)";
		namedParmTemplate.query(sql, parms, new RowCallbackHandler(){
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String periodType = rs.getString("period_type_cd");
				java.sql.Date startDate = rs.getDate("start_dt");
				// getDouble returns 0 for SQL NULL, and wasNull turns that into NaN so that a
				// missing value is not taken for zero.
				Double histValue = rs.getDouble("historic_val");
				if(rs.wasNull()){
					histValue = Double.NaN;
				}

				java.sql.Date obsDate = rs.getDate("observation_dt");

				// The time period is found from its type and start date. The observation date is
				// returned with the value so that callers can tell which record is newer.
				results.put(periods.findTimePeriod(periodType, startDate), new Pair<java.util.Date, Double>(obsDate, histValue));
			}
       });

		return results;
	}

	/**
	 * Works on a copy, so the caller's object is not changed. The incoming modified time is kept
	 * as the repository time before the modified time is set to now.
	 */
	private Scenario doUpdateScenarioMeta(Scenario scenario){
		Scenario sc1 = copyScenario(scenario, new Scenario());
		sc1.setRepoModified(scenario.getDateModified());
		sc1.setUserModified(RiskSessionHolder.getSession().getUser().getName());
		sc1.setDateModified(new Timestamp(new java.util.Date().getTime()));
		SqlParameterSource parms = new BeanPropertySqlParameterSource(sc1);

		// Named parameters are read from sc1's getters by BeanPropertySqlParameterSource, so
		// :persistedVersion, for example, needs a matching getter. The compatibility flag is
		// written into the SQL as 1 or 0. The returned row count is not checked, so an unknown key
		// updates nothing without any error.
		String sql = new StringBuilder()
				.append("UPDATE scenario_definition")
				.append("\n set scenario_nm=:label, scenario_desc=:description, updated_user_id=:userModified,")
				.append("      period_type_cd=:periodType, updated_dttm=:dateModified, scenario_version_txt=:persistedVersion,")
				.append("     natively_compatible_flg=").append(sc1.isNativelyCompatible()?1:0).append(", repo_updated_dttm=:repoModified")
				.append(" where scenario_definition_sk=:scenarioKey")
				.toString();

		namedParmTemplate.update(sql, parms);

		return sc1;
	}

	private Scenario doAddScenarioMeta(int projectKey, Scenario scenario){
		{
			String scenName =  scenario.getLabel();

			// The name check ignores case and version. A project can never hold two scenarios with
			// the same name.
			if(lookupScenarioByName(projectKey, scenName)!=null){
				throw new StressException("services.scenario.already.exists.in.project.fmt.txt", new Object[]{scenName});
			}
		}

		Scenario sc1 = copyScenario(scenario, new Scenario());
		sc1.setProjectKey(projectKey);
		// The li_key is derived by KeyService from the scenario's name and version.
		sc1.setLiKey(KeyService.keyService.getLiKey(KeyService.KeyPrefix.Scenario,
				new Object[]{scenario.getName(), scenario.getVersion()}));
		// The repository time comes from the input's modified time, and the row's own modified
		// time is set to now.
		sc1.setRepoModified(scenario.getDateModified());
		sc1.setDateModified(new Timestamp(new java.util.Date().getTime()));
		// A modifying user that is already set is kept. Only a null or empty one is replaced by
		// the session user.
		if (sc1.getUserModified() == null || sc1.getUserModified().isEmpty()) {
			sc1.setUserModified(RiskSessionHolder.getSession().getUser().getName());
		}

		SqlParameterSource parms = new BeanPropertySqlParameterSource(sc1);

		String sql = new StringBuilder()
				.append("INSERT INTO scenario_definition")
				.append("\n (project_definition_sk, scenario_rk, scenario_nm, scenario_desc, updated_user_id, updated_dttm, period_type_cd, li_key, scenario_version_txt, natively_compatible_flg, repo_updated_dttm)")
				.append("\n VALUES (:projectKey, :scenarioId, :label, :description, :userModified, :dateModified, :periodType, :liKey, :persistedVersion, ")
				.append(sc1.isNativelyCompatible()?1:0).append(", :repoModified)")
				.toString();

		KeyHolder keyHolder = new GeneratedKeyHolder();

		// The generated key is requested by column name. The key holder returns it as some Number
		// type, and it is converted to int.
		namedParmTemplate.update(sql, parms, keyHolder, new String[] { "scenario_definition_sk" });
		sc1.setScenarioKey(((Number) keyHolder.getKeys().get("scenario_definition_sk")).intValue());
		return sc1;
	}

	/**
	 * Replaces the details: all value and sequence rows for the key are deleted, then the given
	 * details are inserted.
	 */
	private Scenario doUpdateScenarioDetails(ScenarioDetails scenario, TimePeriodFinder tpFinder){
		int scenKey = scenario.getScenarioKey();
		deleteScenarioDetails(scenKey);
		return doAddScenarioDetails(scenario.getProjectKey(), scenario.getScenarioKey(), scenario, tpFinder);
	}

	/**
	 * Removes only values and sequence rows. The definition row and any variable_shock rows stay.
	 */
	private void deleteScenarioDetails(int scenarioKey){
		MapSqlParameterSource mapParms = new MapSqlParameterSource();
		mapParms.addValue("scenarioKey", scenarioKey);

		String valSql = "DELETE FROM scenario_value WHERE scenario_definition_sk=:scenarioKey";
		namedParmTemplate.update(valSql, mapParms);
		String seqSql = "DELETE FROM scenario_variable_seq WHERE scenario_definition_sk=:scenarioKey";
		namedParmTemplate.update(seqSql, mapParms);
	}

	/**
	 * Every period must have a date, and each one is resolved to a time_period id before anything
	 * is inserted. A period without a date throws before any row is written.
	 */
	private ScenarioDetails doAddScenarioDetails(int projectKey, final int scenarioKey,
			final ScenarioDetails scenario, TimePeriodFinder tpFinder){
		final Map<Period, String> periodIdx = new HashMap<Period, String>();
		for(Period period: scenario.getPeriods()){
			if(period.getDate()==null){
				throw new StressException("services.scenario.import.missing.dates.txt");
			}
			TimePeriod tp = tpFinder.findTimePeriod(period.getPeriodType(), new java.sql.Date(period.getDate().getTime()));
			periodIdx.put(period, tp.getId());
		}

		final List<String> variableNames = scenario.getVariables();
		final Map<String, Variable> variablesByName = new HashMap<String, Variable>();
		// Variables are found or created by name, ignoring case. The map key is upper-cased, so an
		// input of "gdp" still finds an existing "GDP".
		for (String variableName : variableNames) {
			Variable variable = addFindVariable(variableName);
			variablesByName.put(variable.getName().toUpperCase(), variable);
		}

		final int numVariables = variableNames.size();
		final int numPeriods = scenario.getPeriods().size();

		// The counter rises once per batch row, so sequence_no runs from 1 to the number of
		// variables in getVariables order. This relies on setValues being called once for each
		// index, in order.
		final int[] sequence = {0}; // fudge as BatchPreparedStatementSetter requires int to be final
		String sequenceSql = new StringBuilder()
			.append("INSERT INTO scenario_variable_seq")
			.append("\n (scenario_definition_sk, variable_definition_sk, sequence_no)" )
			.append("\n VALUES (?,?,?)")
			.toString();
		jdbcTemplate.batchUpdate(sequenceSql, new BatchPreparedStatementSetter() {

		      @Override
		      public void setValues(PreparedStatement ps, int index) throws SQLException {
		        int variableIndex = index;
				Variable var = variablesByName.get(variableNames.get(variableIndex).toUpperCase());

		        {
		        	int i=0;
		        	ps.setInt(++i, scenarioKey);
		        	ps.setInt(++i, var.getVariableKey());
		        	ps.setInt(++i,++sequence[0]);
		        }
		      }

		      @Override
		      public int getBatchSize() {
		        return numVariables;
		      }

		    });

		String valueSql = new StringBuilder()
				.append("INSERT INTO scenario_value")
				.append("\n (scenario_definition_sk, variable_definition_sk, period_id, scenario_val, orig_scen_period_dt)" )
				.append("\n VALUES (?,?,?,?,?)")
				.toString();

		jdbcTemplate.batchUpdate(valueSql, new BatchPreparedStatementSetter() {

		      @Override
		      public void setValues(PreparedStatement ps, int index) throws SQLException {
		        // Row index = variableIndex * numPeriods + periodIndex. With 3 periods, index 7
		        // gives variable 2 and period 1. If there are no periods, the batch size is 0 and
		        // setValues is never called.
		        int variableIndex = index/numPeriods;
		        int periodIndex = index%numPeriods;
				Variable var = variablesByName.get(variableNames.get(variableIndex).toUpperCase());
		        Period period = scenario.getPeriods().get(periodIndex);
		        String periodId = periodIdx.get(period);

		        {
		        	int i=0;
		        	ps.setInt(++i, scenarioKey);
		        	ps.setInt(++i, var.getVariableKey());
		        	ps.setString(++i, periodId);
		        	double changeValue = scenario.getValue(var.getName(), period);
		        	// Double.compare treats NaN as equal to itself, whereas == with NaN is always
		        	// false. A NaN value is stored as NULL, which getScenarioDetails reads back as
		        	// NaN.
		        	if (Double.compare(changeValue, Double.NaN) == 0) {
		        		ps.setNull(++i, java.sql.Types.NUMERIC);
		        	} else {
		        		ps.setDouble(++i, changeValue);
		        	}
		        	// The period's own date is kept as orig_scen_period_dt, which
		        	// getScenarioDetails prefers over the time period's end date.
		        	java.sql.Date sqlDate = (period.getDate()==null) ? null : new java.sql.Date(period.getDate().getTime());
		        	ps.setDate(++i, sqlDate);
		        }
		      }

		      @Override
		      public int getBatchSize() {
		        return numVariables * numPeriods;
		      }

		    });

		return scenario;
	}

	/**
	 * The details' creation date becomes the observation date. For each variable, a period that is
	 * new to the history is inserted. An existing period is updated only when this history is
	 * newer and its value differs.
	 */
	private ScenarioDetails doAddUpdateVariableHistory(ScenarioDetails history, StressMatrix cache, TimePeriodFinder tpFinder) {
		Date historyDate = new Date(history.getDateCreated().getTime());
		for (String varName : history.getVariables()) {
			Map<TimePeriod, Pair<java.util.Date, Double>> oldHistory = null;
			Variable var = addFindVariable(varName);
			Map<TimePeriod, Double> newBatch = new HashMap<TimePeriod, Double>();
			Map<TimePeriod, Double> oldBatch = new HashMap<TimePeriod, Double>();
			for (Period period : history.getPeriods()) {
				TimePeriod tp = tpFinder.findTimePeriod(period.getPeriodType(), period.getDate());
				Double newHistValue = history.getValue(varName, period);
				// A value already cached from this call that matches is skipped entirely. One that
				// differs throws a conflict.
				if (cache.hasValue(varName, period)) {
					Double cacheValue = cache.getValue(varName, period);
					// Double.equals treats two NaN values as equal, so missing values repeated
					// across histories do not conflict.
					if (cacheValue.equals(newHistValue)) {
						continue;
					}
					Object[] msgArgs = {history.getDescription(), varName, tp, cacheValue, newHistValue};
					log.info("Historic value conflict for " + var.getName() + " at " + period + " from " + cacheValue + " to " + newHistValue);
					throw new StressException("services.variable.history.conflict.fmt.txt", msgArgs, "services.variable.history.conflict.remediation.txt");
				}

				// Stored history is read lazily, at most once per variable, and only when a period
				// is not already cached.
				if (oldHistory == null) {
					oldHistory = getHistory(varName);
				}
				Pair<java.util.Date, Double> oldObservation = oldHistory.get(tp);
				if (oldObservation == null) {
					newBatch.put(tp, newHistValue);
				} else {
					Double oldHistValue = oldObservation.getSecond();
					java.util.Date oldObsDate = oldObservation.getFirst();
					// For example, a stored value 1.5 observed before historyDate and a new value
					// 2.0 is updated. A stored record observed on or after historyDate is left as
					// it is.
					if (historyDate.after(oldObsDate) && (!newHistValue.equals(oldHistValue))) {
						oldBatch.put(tp, newHistValue);
					}
				}
				cache.setValue(varName, period, newHistValue);
			}
			doAddHistory(var, historyDate, newBatch);
			doUpdateHistory(var, historyDate, oldBatch);
		}
		return history;
	}

    /**
     * Find a variable or create it.
     *
     * @param name
     * @return the existing or newly created variable
     */
    private Variable addFindVariable(String name) {
		// The name match ignores case, and the first match is returned. Otherwise a new variable
		// is inserted, its :name and :description taken from its getters, and it gets the
		// generated key.
		String querySql = "select * from variable_definition where upper(variable_nm)=upper(?)";
		List<Variable> variables = jdbcTemplate.query(querySql, new Variable.Mapper(), name);
		if (variables.size()>0) {
			return variables.get(0);
		}

		String sql = "INSERT INTO variable_definition (variable_nm, variable_desc) VALUES (:name, :description)";
		Variable var = new Variable(name);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		SqlParameterSource parms = new BeanPropertySqlParameterSource(var);
		namedParmTemplate.update(sql, parms, keyHolder, new String[] { "variable_definition_sk" });
		var.setVariableKey(((Number)keyHolder.getKeys().get("variable_definition_sk")).intValue());
		return var;
	}

    /**
     * Copying the keys into a list gives each batch index a fixed period. An empty batch runs no
     * statements.
     */
    private void doAddHistory(final Variable var, final Date historyDate, final Map<TimePeriod, Double> batch){
    	final List<TimePeriod> periods = new ArrayList<TimePeriod>(batch.keySet());
    	String insertSql = "insert into variable_history (variable_definition_sk, period_id, historic_val, observation_dt) values (?, ?, ?, ?)";
		jdbcTemplate.batchUpdate(insertSql, new BatchPreparedStatementSetter() {
		     @Override
		     public void setValues(PreparedStatement ps, int idx) throws SQLException {
		    	 TimePeriod p = periods.get(idx);

		    	 {
		    		 int i = 0;
		    		 ps.setInt(++i, var.getVariableKey());
		    		 ps.setString(++i, p.getId());
		    		 Double value = batch.get(p);
		    		 if (Double.compare(value, Double.NaN) == 0) {
		    			 ps.setNull(++i, java.sql.Types.NUMERIC);
		    		 } else {
		    			 ps.setDouble(++i, value);
		    		 }
		    		 ps.setDate(++i, historyDate);
		    	 }
		     }

		     @Override
		     public int getBatchSize() {
		         return batch.size();
		     }
		});
    }

    /**
     * Parameters follow the SQL order: value (NULL for NaN), observation date, variable key,
     * period id.
     */
    private void doUpdateHistory(final Variable var, final Date historyDate, final Map<TimePeriod, Double> batch) {
    	final List<TimePeriod> periods = new ArrayList<TimePeriod>(batch.keySet());
    	String updateSql = "update variable_history set historic_val=?, observation_dt=? where variable_definition_sk=? and period_id=?";
		jdbcTemplate.batchUpdate(updateSql, new BatchPreparedStatementSetter() {
		     @Override
		     public void setValues(PreparedStatement ps, int idx) throws SQLException {
		    	 TimePeriod p = periods.get(idx);

		    	 {
		    		 int i = 0;
		    		 Double value = batch.get(p);
		    		 if (Double.compare(value, Double.NaN) == 0) {
		    			 ps.setNull(++i, java.sql.Types.NUMERIC);
		    		 } else {
		    			 ps.setDouble(++i, value);
		    		 }
		    		 ps.setDate(++i, historyDate);
		    		 ps.setInt(++i, var.getVariableKey());
		    		 ps.setString(++i, p.getId());
		    	 }
		     }

		     @Override
		     public int getBatchSize() {
		         return batch.size();
		     }
		});
    }

	/**
	 * Copies the definition fields one by one and returns the target typed as T, so it can fill
	 * both Scenario and ScenarioDetails.
	 */
	private <T extends Scenario> T copyScenario(Scenario fromScen, T toScen){
		toScen.setProjectKey(fromScen.getProjectKey());
		toScen.setScenarioKey(fromScen.getScenarioKey());
		toScen.setScenarioId(fromScen.getScenarioId());
		toScen.setName(fromScen.getName());
		toScen.setLabel(fromScen.getLabel());
		toScen.setDescription(fromScen.getDescription());
		toScen.setPeriodType(fromScen.getPeriodType());
		toScen.setUserCreated(fromScen.getUserCreated());
		toScen.setDateCreated(fromScen.getDateCreated());
		toScen.setUserModified(fromScen.getUserModified());
		toScen.setDateModified(fromScen.getDateModified());
		toScen.setLinks(fromScen.getLinks());
		toScen.setVersion(fromScen.getVersion());
		toScen.setNativelyCompatible(fromScen.isNativelyCompatible());
		toScen.setRepoModified(fromScen.getRepoModified());
		toScen.setBaselineId(fromScen.getBaselineId());
		toScen.setReadOnly(fromScen.isReadOnly());
		toScen.setDeprecated(fromScen.isDeprecated());
		toScen.setDataSourceName(fromScen.getDataSourceName());
		toScen.setDataSourceType(fromScen.getDataSourceType());
		toScen.setReason(fromScen.getReason());
		return toScen;
	}

	/**
	 * Checks the period type first, then requires at least one period. An empty or null list
	 * throws.
	 */
	private void validateScenario(ScenarioDetails scen) {
		validatePeriodType(scen.getPeriodType());
		
		List<Period> periods = scen.getPeriods();
		if (CollectionUtils.isEmpty(periods)) {
			throw new StressException("services.scenario.import.missing.perts.fmt.txt", new Object[]{scen},
					"services.scenario.import.missing.perts.remediation.txt");
		}
	}

	/**
	 * Throws StressException for any period type that TimePeriod does not support.
	 */
	public void validatePeriodType(String periodType) {
		if(! TimePeriod.isSupportedPeriodType(periodType)){
			throw new StressException("rest.scenario.import.invalid.period.txt", "rest.scenario.import.invalid.period.remediation.txt");
		}		
	}
}
