/*
 * Stores and retrieves stress scenarios held in relational tables: scenario_meta holds one row per
 * scenario, scenario_horizon its horizons, and scenario_variable, variable_perturbation and
 * variable_history its values. Reads run metaSql with a where clause that ScenarioWhereBuilder
 * builds from a filter expression, restricted to the caller's work groups, and
 * populateScenarioDetails then attaches horizons and perturbations. Writes validate first, then
 * insert or update the meta row (updates are guarded by an optimistic check on updated_dttm), then
 * delete and reinsert the detail rows. A derived scenario stores no horizons of its own and reads
 * its baseline's, so changing a baseline's horizons rewrites the values of every dependent. REST
 * ids combine the database key with the milliseconds of the creation time, so each read by key
 * re-checks the full REST id.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.expr.NumberExpression;
import com.ralnoro.commons.expr.SimpleName;
import com.ralnoro.commons.expr.StringExpression;
import com.ralnoro.risk.common.rest.JsonPatch;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.scenariorepo.api.DataSourceType;
import com.ralnoro.risk.scenariorepo.api.IntervalType;
import com.ralnoro.risk.scenariorepo.api.Period;
import com.ralnoro.risk.scenariorepo.api.PerturbType;
import com.ralnoro.risk.scenariorepo.api.RiskFactorStress;
import com.ralnoro.risk.scenariorepo.api.RuleType;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.api.StressMatrix;
import com.ralnoro.risk.scenariorepo.api.Variable;
import com.ralnoro.risk.scenariorepo.api.VariableStress;
import com.ralnoro.risk.scenariorepo.api.VariableType;
import com.ralnoro.risk.scenariorepo.jdbc.JdbcUtil;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.services.importexport.CSVScenarioReader;
import com.ralnoro.risk.scenariorepo.services.importexport.DatasetScenarioReader;
import com.ralnoro.risk.scenariorepo.services.importexport.ExcelScenarioReader;
import com.ralnoro.risk.scenariorepo.services.importexport.ScenarioReader;
import com.ralnoro.risk.scenariorepo.services.importexport.ServerFileInputFactory;
import com.ralnoro.risk.scenariorepo.util.AppSpringContext;
import com.ralnoro.risk.scenariorepo.util.Cache;
import com.ralnoro.risk.scenariorepo.util.Pair;
import com.ralnoro.risk.scenariorepo.util.WhereBuilder;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * ScenarioRepoService is used to provide access to scenario metadata objects and
 * to create, update, and delete scenario metadata objects.
 */
public class ScenarioRepoService extends BaseService implements IScenarioRepoService {

	private static final Log log = LogFactory.getLog(ScenarioRepoService.class);

	/*
	 * SQL to query for scenario metadata objects.
	 */
	private static final String metaSql = "select meta.*, base.created_dttm as base_dttm, source.created_dttm as source_dttm, scenario_annotations"
											+ " from scenario_meta meta"
											+ " left outer join scenario_meta source on meta.source_rk = source.scenario_rk"
											+ " left outer join scenario_meta base on meta.baseline_rk = base.scenario_rk"
											+ " left outer join scenario_annotation_vw tags on meta.scenario_rk = tags.scenario_rk ";
	
	/**
	 * Positional-parameter template used for queries and batch inserts; built in the constructor
	 * from the supplied data source.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Named-parameter template over the same data source, used where parameters come from a bean's
	 * getters or from a map.
	 */
	private NamedParameterJdbcTemplate namedParmTemplate;

	/**
	 * Builds the perturbation-array placeholder and binds perturbation values when
	 * scenario_variable rows are inserted.
	 */
	@Autowired
	private JdbcUtil jdbcUtil;

	/**
	 * Registers or finds variable names before detail rows are written, and resolves variables for
	 * history updates.
	 */
	private IVariableService variableService;

	/**
	 * Source of the caller's work groups and of the public work group name; the wrappers near the
	 * end of the class turn its failures into "no groups" or null.
	 */
	private WorkGroupService workGroupService;

	/**
	 * Resolves user ids to display names; results are kept in cache.
	 */
	@Autowired
	private IdentityInformationService identityService;

	/**
	 * Turns one metaSql row into a Scenario; it is an inner class because it calls lookupUserName,
	 * so each mapped row can trigger an identity-service call unless the user is already cached.
	 */
	private class ScenarioMapper implements RowMapper<Scenario> {

		@Override
		public Scenario mapRow(ResultSet rs, int rowNum) throws SQLException {
			Scenario scenario = new Scenario();
			scenario.setName(rs.getString("scenario_name"));
			scenario.setLabel(rs.getString("scenario_label"));
			scenario.setVersion(rs.getString("scenario_version"));
			scenario.setWorkGroupName(rs.getString("workgroup_name"));
			scenario.setDescription(rs.getString("scenario_desc"));
			scenario.setPeriodType(rs.getString("period_type_cd"));
			scenario.setReadOnly(JdbcUtil.booleanValue(rs.getString("read_only_flg")));
			scenario.setDeprecated(JdbcUtil.booleanValue(rs.getString("deprecated_flg")));
			scenario.setDataSourceName(rs.getString("data_source_name"));
			scenario.setDataSourceArgs(rs.getString("data_source_args"));
			scenario.setDataSourceType(DataSourceType.byCode(rs.getString("data_source_type")));
			scenario.setFilename(rs.getString("file_name"));
			scenario.setReason(rs.getString("change_reason"));
			scenario.setHistoryDate(rs.getDate("history_dt"));
			scenario.setTags(rs.getString("scenario_annotations"));
			scenario.setUserCreated(rs.getString("created_user"));
			scenario.setUserCreatedName(lookupUserName(scenario.getUserCreated()));
			scenario.setDateCreated(rs.getTimestamp("created_dttm"));
			scenario.setUserModified(rs.getString("updated_user"));
			scenario.setUserModifiedName(lookupUserName(scenario.getUserModified()));
			scenario.setDateModified(rs.getTimestamp("updated_dttm"));
			// Rebuilds the REST id from the key and creation time, e.g. key 42 created at a time
			// ending in 123 ms gives 42123.
			scenario.setRestId(makeRestId(rs.getInt("scenario_rk"), scenario.getDateCreated()));
			// getInt returns 0 for SQL NULL, so wasNull is what tells a missing baseline (key left
			// unset) from a stored 0.
			Integer baseId = rs.getInt("baseline_rk");
			if (!rs.wasNull()) {
				if (baseId != 0) {
					// A non-zero baseline key is reported as the baseline's REST id, built with
					// the baseline's own creation time from the base join.
					scenario.setBaselineKey(String.valueOf(makeRestId(baseId, rs.getTimestamp("base_dttm"))));
				} else {
					// A stored 0 is passed through as the string "0" rather than turned into a
					// REST id.
					scenario.setBaselineKey("0");
				}
			}
			// The source key gets the same NULL/0 handling as the baseline key.
			Integer sourceId = rs.getInt("source_rk");
			if (!rs.wasNull()) {
				if (sourceId != 0) {
					Timestamp sourceDttm = rs.getTimestamp("source_dttm");
					// When the source row is not found by the join, source_dttm is NULL and the
					// key is reported as "0" instead of a REST id.
					if (!rs.wasNull()) {
						scenario.setSourceKey(String.valueOf(makeRestId(sourceId, sourceDttm)));
					} else {
						scenario.setSourceKey("0");
					}
				} else {
					scenario.setSourceKey("0");
				}
			}
			return scenario;
		}
	}

	/**
	 * Packs the database key and the millisecond part of the creation time into one int: key 7
	 * created at ...456 ms gives 7456. Readers query by database key and then compare this full
	 * value, so an id whose millisecond part does not match the row counts as not found. The
	 * product overflows int for keys above 2,147,483, and a null createTime throws
	 * NullPointerException.
	 */
	private static int makeRestId(int sequentialId, Timestamp createTime) {
		return sequentialId * 1000 + (int)(createTime.getTime() % 1000);
	}

	/**
	 * Gets the IVariableService implementor.
	 * 
	 * @return the IVariableService implementor.
	 */
	public IVariableService getVariableService() {
		return variableService;
	}

	@Autowired
	public void setVariableService(IVariableService svc) {
		variableService = svc;
	}

	/**
	 * Gets the WorkGroupService implementor.
	 * 
	 * @return the WorkGroupService implementor.
	 */
	public WorkGroupService getWorkGroupService() {
		return workGroupService;
	}

	@Autowired
	public void setWorkGroupService(WorkGroupService svc) {
		workGroupService = svc;
	}

	/**
	 * Constructs a scenario service.
	 * 
	 * @param dataSource   connection to scenario repository database
	 * @param variableService for adding/finding variable names in the database
	 */
	public ScenarioRepoService(DataSource dataSource, IVariableService variableService) {
		// Both templates share one data source; transaction boundaries come from the
		// @Transactional annotations on the public methods.
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParmTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.variableService = variableService;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#getScenarios(com.ralnoro.commons.expr.Expression)
	 */
	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public List<Scenario> getScenarios(Expression filter) {
		log.debug("getScenarios(" + filter + ")");
		// The builder walks the filter tree, writing SQL fragments and bind parameters and also
		// recording the requested ids, baselines, names, versions, work groups and tags for the
		// in-memory pass below.
		ScenarioWhereBuilder builder = new ScenarioWhereBuilder();
		filter.accept(builder);
		// getWhereClause appends to the builder's buffer (the work-group restriction when no work
		// group was named, "version is null" when names came without versions), so it is called
		// once per builder.
		String whereClause = builder.getWhereClause();
		// Ordering follows the label-or-name preference from getShowLabelPreference, with version
		// as the tie-break.
		String orderClause =  getShowLabelPreference() ? " order by meta.scenario_label, meta.scenario_version" : " order by meta.scenario_name, meta.scenario_version";
		String sql = metaSql + whereClause + orderClause;
		// Parameters are in placeholder order because the visitor adds each one as it writes its
		// "?".
		List<String> parms = builder.getParameters();
		List<Scenario> candidates = jdbcTemplate.query(sql, parms.toArray(), new ScenarioMapper());
		// With no where clause nothing was filtered, so every row is returned as is.
		if (StringUtils.isEmpty(whereClause)) {
			return candidates;
		}
		// SQL matched ids and baselines by database key only; this pass keeps a row only when its
		// REST id or baseline key is among those requested. Each row is tested against the first
		// kind of criterion present, in the order ids, baselines, name/version, work group, and is
		// dropped if that test fails.
		List<Scenario> scenarios = new ArrayList<Scenario>();
		for (Scenario scen : candidates) {
			// Example: requesting id 42123 makes the SQL test scenario_rk=42; a row with key 42
			// created at .456 ms has REST id 42456 and is dropped here.
			List<Integer> keys = builder.getRequestedKeys();
			if (CollectionUtils.isNotEmpty(keys)) {
				if (keys.contains(scen.getRestId())) {
					scenarios.add(scen);
				}
				continue;
			}
			// Bases are compared as strings against the baseline key that ScenarioMapper built as
			// a REST id string.
			List<String> bases = builder.getRequestedBases();
			if (CollectionUtils.isNotEmpty(bases)) {
				if (bases.contains(scen.getBaselineKey())) {
					scenarios.add(scen);
				}
				continue;
			}
			// With neither names nor versions requested this test finds nothing, so the row falls
			// through to the work-group test.
			if (builder.queriedByNameAndVersion(scen)) {
				scenarios.add(scen);
				continue;
			}
			// Filters on tag or other fields reach this test; since buildWorkGroupQuery records
			// the user's own groups as requested, rows the SQL returned within those groups pass.
			if (builder.queriedByWorkgroup(scen)) {
				scenarios.add(scen);
				continue;
			}
		}
		return scenarios;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#getScenario(int)
	 */
	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public Scenario getScenario(int scenarioId) {
		log.debug("getScenario for scenarioKey=" + scenarioId);
		ScenarioWhereBuilder builder = new ScenarioWhereBuilder();
		// Adds the work-group restriction after the key test, so a scenario outside the caller's
		// groups looks the same as a missing one.
		builder.buildWorkGroupQuery("and ");
		int databaseId = Scenario.restToDatabaseId(scenarioId);
		String sql = metaSql + " where meta.scenario_rk=? " + builder.getWhereClause();
		List<Object> parms = new ArrayList<Object>(builder.getParameters());
		// The key goes first because its placeholder precedes the work-group placeholders in the
		// SQL.
		parms.add(0, databaseId);
		// queryForObject throws EmptyResultDataAccessException when no row matches, whether the
		// key is unknown or the row lies outside the caller's groups.
		Scenario scen = jdbcTemplate.queryForObject(sql, parms.toArray(), new ScenarioMapper());
		// The row was found by database key; a differing millisecond part means the REST id names
		// some other creation of that key.
		if (scenarioId != scen.getRestId()) {
			Object[] msgArgs = { String.valueOf(scenarioId) };
			throw new LocalizedException(ScenarioErrorCode.SCENARIO_ID_NOT_FOUND, "scenario.not.found.txt", msgArgs);
		}
		return scen;
	}

	/**
	 * Looks up a scenario by name or label, version and work group.
	 * 
	 * @return the matching scenario, or null if none is found
	 */
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	private Scenario lookupScenarioByName(String name, String label, String version, String workGroup) {		
		log.debug("lookupScenarioByName for name=\"" + name + "\", label=\"" +  label + "\", version=\"" + version + "\", workgroup=\"" +  workGroup + "\"");
		// An empty work group means the public one, which may itself be null if the work-group
		// service fails.
		if (StringUtils.isEmpty(workGroup)) {
			 workGroup = getPublicWorkGroupName();
		}
		List<String> args = new ArrayList<String>();
		String varClause;
		// A blank version matches only rows whose version is NULL, never any versioned row.
		if (StringUtils.isBlank(version)) {
			varClause = "meta.scenario_version is null";
		} else {
			varClause = "upper(meta.scenario_version)=upper(?)";
			args.add(version);
		}
		String grpClause;
		// A blank group here means no public group name was available, and only rows with a NULL
		// work group match.
		if (StringUtils.isBlank(workGroup)) {
			grpClause = " and meta.workgroup_name is null";
		} else {
			grpClause = " and upper(meta.workgroup_name)=upper(?)";
			args.add(workGroup);
		}
		try {
			// Parameters are added in placeholder order: version, work group, name, label.
			args.add(name);
			args.add(label);
			String sql = metaSql
					+ " where " + varClause + grpClause + " and (upper(meta.scenario_name)=upper(?) or upper(meta.scenario_label)=upper(?))";
			Scenario scen = jdbcTemplate.queryForObject(sql, args.toArray(), new ScenarioMapper());
			return scen;
		} catch (EmptyResultDataAccessException e) {
			return null;
		} catch (IncorrectResultSizeDataAccessException x) {
			if (StringUtils.isEmpty(version)) {
				throw new LocalizedException(ScenarioErrorCode.DUPLICATE_LABEL, "scenario.ambiguous.name.label.fmt", new Object[]{name, label});
			} else {
				throw new LocalizedException(ScenarioErrorCode.DUPLICATE_LABEL, "scenario.ambiguous.name.label.version.fmt", new Object[]{name, label, version});
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#getScenarioData(com.ralnoro.commons.expr.Expression)
	 */
	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public List<ScenarioDetails> getScenarioData(Expression filter) {
		return populateScenarioDetails(getScenarios(filter));
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#getScenarioData(int)
	 */
	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public ScenarioDetails getScenarioData(int scenarioId) {
		Object[] msgArgs = {String.valueOf(scenarioId)};
		// The list variant already drops rows whose REST id differs, so an unknown or mismatched
		// id arrives here as an empty list and becomes the not-found error.
		List<ScenarioDetails> candidates = getScenarioData(Arrays.asList(scenarioId));
		if (candidates.size() != 1) {
			throw new LocalizedException(ScenarioErrorCode.SCENARIO_ID_NOT_FOUND, "scenario.not.found.txt", msgArgs);
		}
		ScenarioDetails scen = candidates.get(0);
		if (scenarioId != scen.getRestId()) {
			throw new LocalizedException(ScenarioErrorCode.SCENARIO_ID_NOT_FOUND, "scenario.not.found.txt", msgArgs);
		}
		return scen;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#getScenarioData(java.util.List)
	 */
	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public List<ScenarioDetails> getScenarioData(List<Integer> keys) {
		ScenarioWhereBuilder builder = new ScenarioWhereBuilder();
		builder.buildWorkGroupQuery("and ");
		// makeKeyList inlines the database keys as integers; only the work-group names are bound
		// as parameters.
		String sql = metaSql + " where meta.scenario_rk in (" + makeKeyList(keys) + ") " + builder.getWhereClause();
		List<Scenario> candidates = jdbcTemplate.query(sql, builder.getParameters().toArray(), new ScenarioMapper());
		List<Scenario> scenarios = new ArrayList<Scenario>();
		for (Scenario scen : candidates) {
			// Rows are matched by database key in SQL, so the REST id is checked here to drop rows
			// created under another millisecond part.
			if (keys.contains(scen.getRestId())) {
				scenarios.add(scen);
			}
		}
		return populateScenarioDetails(scenarios);
	}

	/**
	 * Creates ScenarioDetails objects, populated with horizons, for each scenario matching the filter.
	 * 
	 * @param filter
	 *            scenario query filter
	 * @return list of scenario details
	 */
	@Override
	@Transactional(readOnly=true, propagation=Propagation.SUPPORTS)
	public List<ScenarioDetails> getScenarioHorizons(Expression filter) {
		List<ScenarioDetails> scenarios = new ArrayList<ScenarioDetails>();
		// Only metadata is copied; horizons are attached below and no perturbation values are
		// loaded.
		for (Scenario scen : getScenarios(filter)) {
			scenarios.add(Scenario.copyScenarioMeta(scen, new ScenarioDetails()));
		}
		return populateScenarioHorizons(scenarios);
	}

	/**
	 * Populates supplied ScenarioDetails objects with horizons.
	 * 
	 * @param scenarios
	 *            list of ScenarioDetails objects
	 * @return list of scenario details
	 */
	private List<ScenarioDetails> populateScenarioHorizons(List<ScenarioDetails> scenarios) {
		log.debug("populateScenarioHorizons");
		// The empty case returns early because an empty key list would produce "in ()".
		if (scenarios.size() == 0) {
			return scenarios;
		}
		// Indexed by database key; the LinkedHashMap keeps input order, and two entries with the
		// same key collapse into one.
		Map<Integer, ScenarioDetails> idx = new LinkedHashMap<Integer, ScenarioDetails>();
		for (ScenarioDetails scen : scenarios) {
			idx.put(scen.getSequentialId(), scen);
		}
		String keyList = StringUtils.join(idx.keySet(), ",");
		// The join matches horizons stored under the scenario itself or under its baseline;
		// derived scenarios store none (doAddScenarioDetails skips them), so they get their
		// baseline's horizons.
		String dtlSql = new StringBuilder().
			append("select scen.scenario_rk, scen.period_type_cd, hz.horizon_num, hz.horizon_dt\n").
			append(" from scenario_meta scen\n").
			append(" inner join scenario_horizon hz on (scen.scenario_rk = hz.scenario_rk or scen.baseline_rk = hz.scenario_rk)\n").
			append(" where scen.scenario_rk in (").append(keyList).append(")").
			append(" order by scen.scenario_rk, hz.horizon_num, hz.horizon_dt\n").toString();
		SqlRowSet rowset = jdbcTemplate.queryForRowSet(dtlSql);
		while (rowset.next()) {
			int scenarioId = rowset.getInt("scenario_rk");
			String periodType = rowset.getString("period_type_cd");
			java.sql.Date hzDate = rowset.getDate("horizon_dt");
			int hzNum = rowset.getInt("horizon_num");
			// A NULL horizon number becomes -1, marking a date-based horizon.
			if (rowset.wasNull()) {
				hzNum = -1;
			}
			Period p;
			// Negative numbers build a date-based period; others build an interval period that
			// also carries its date.
			if (hzNum<0) {
				p = new Period(periodType, hzDate);
			} else {
				p = new Period(periodType, hzNum);
				p.setDate(hzDate);
			}
			// addPeriod mutates the ScenarioDetails objects the caller passed in.
			idx.get(scenarioId).addPeriod(p);
		}
		// The result is a new list built from the index, in input order and without duplicate
		// keys.
		return new ArrayList<ScenarioDetails>(idx.values());
	}

	/**
	 * Populates supplied ScenarioDetails objects with horizons and risk factor perturbations.
	 * 
	 * @param scenarios
	 *            list of ScenarioDetails objects
	 * @return list of scenario details
	 */
	private List<ScenarioDetails> populateScenarioDetails(List<Scenario> scenarios) {
		log.debug("populateScenarioDetails");
		// Returning early avoids an "in ()" key list.
		if (scenarios.size() == 0) {
			return new ArrayList<ScenarioDetails>();
		}
		Map<Integer, ScenarioDetails> idx = new LinkedHashMap<Integer, ScenarioDetails>();
		for (Scenario scen : scenarios) {
			// Each Scenario is copied into a fresh ScenarioDetails, so the caller's objects are
			// not changed.
			idx.put(scen.getSequentialId(), Scenario.copyScenarioMeta(scen, new ScenarioDetails()));
		}
		String keyList = StringUtils.join(idx.keySet(), ",");
		// Union of two selects. Query 1 gives one row per risk factor and horizon, with
		// get_perturbation picking that horizon's value out of the stored perturbation array;
		// horizons again come from the scenario or its baseline. Query 2 gives instrument-variable
		// rows with rule filters and no horizons. Ordering by scenario, query_num, change_order
		// keeps risk factors before instrument variables and each in insert order.
		String dtlSql = new StringBuilder().
			append("select meta.scenario_rk,1 as query_num, svar.change_order, horz.horizon_dt, horz.horizon_num, meta.period_type_cd, svar.variable_name, svar.change_type_cd, get_perturbation(svar.variable_perturbations, horz.horizon_rk) as change_amount, null as change_value, null as rule_type, null as rule_value\n").
			append(" from scenario_meta meta\n").
			append(" inner join scenario_variable svar on meta.scenario_rk = svar.scenario_rk\n").
			append(" inner join scenario_horizon horz on meta.scenario_rk = horz.scenario_rk\n").
			append("    or meta.baseline_rk = horz.scenario_rk\n").
			append(" where svar.scenario_rk in (").append(keyList).append(")\n").
			append(" union").
			append(" select meta2.scenario_rk, 2 as query_num, inst2.change_order, null as horizon_dt, null as horizon_num, null as period_type_cd,").
			append(" inst2.variable_name, inst2.change_type_cd, inst2.change_amount, inst2.change_value, inst2.rule_type, inst2.rule_value\n").
			append(" from scenario_meta meta2\n").
			append(" inner join variable_perturbation inst2 on meta2.scenario_rk = inst2.scenario_rk\n").
			append(" where inst2.scenario_rk in (").append(keyList).append(")\n").
			append(" order by scenario_rk, query_num, change_order").toString();
		SqlRowSet rowset = jdbcTemplate.queryForRowSet(dtlSql);
		while (rowset.next()) {
			int scenarioId = rowset.getInt("scenario_rk");
			String varName = rowset.getString("variable_name");
			int queryNum = rowset.getInt("query_num");
			String chgType = rowset.getString("change_type_cd");
			ScenarioDetails scen = idx.get(scenarioId);
			if (queryNum == 1) {
				String periodType = rowset.getString("period_type_cd");
				// NULL period type becomes an empty string so Period is never built with null.
				if (rowset.wasNull()) {
					periodType = "";
				}
				java.sql.Date hzDate = rowset.getDate("horizon_dt");
				int hzNum = rowset.getInt("horizon_num");
				if (rowset.wasNull()) {
					hzNum = -1;
				}
				Period p;
				if (hzNum<0) {
					p = new Period(periodType, hzDate);
				}
				else {
					p = new Period(periodType, hzNum);
					p.setDate(hzDate);
				}
				// A NULL amount is kept as NaN so that a missing value stays distinct from zero.
				double amount = rowset.getDouble("change_amount");
				scen.setValue(varName, p, rowset.wasNull() ? Double.NaN : amount);
				// Every horizon row of a variable carries the same change type, so setting it each
				// time is idempotent.
				scen.getRiskFactorStress(varName).setPertType(PerturbType.fromString(chgType));
			} else {
				String ruleType = rowset.getString("rule_type");
				String ruleValue = rowset.getString("rule_value");
				// change_amount holds numeric values and change_value textual ones; if the amount
				// is NULL the text is used, otherwise the amount as a string, e.g. 0.5 gives
				// "0.5".
				double changeAmount = rowset.getDouble("change_amount");
				String changeValue = rowset.wasNull() ? rowset.getString("change_value")
														: String.valueOf(changeAmount);
				scen.setValue(varName, PerturbType.fromString(chgType), changeValue, RuleType.fromString(ruleType), ruleValue);
			}
		}
		// Scenarios with no query-1 rows (only instrument variables) have no periods yet;
		// populateScenarioHorizons fills them in place because it mutates the same objects held in
		// idx.
		List<ScenarioDetails> instOnlyScens = new ArrayList<ScenarioDetails>();
		for (ScenarioDetails scen : idx.values()) {
			if (scen.getPeriods().size() == 0) {
				instOnlyScens.add(scen);
			}
		}
		populateScenarioHorizons(instOnlyScens);
		return new ArrayList<ScenarioDetails>(idx.values());
	}

	/**
	 * Adds a scenario to the repository.
	 * 
	 * @param scenario scenario details
	 * @return scenario metadata object
	 */
	private Scenario addScenarioMeta(ScenarioDetails scenario) {
		long t0 = System.currentTimeMillis();
		// Work happens on a fresh Scenario, so the caller's details keep their own fields until
		// the caller copies the result back.
		Scenario sc1 = Scenario.copyScenarioMeta(scenario, new Scenario());
		// The creator and last modifier are both the current user, and both timestamps are set to
		// the same instant below.
		String userId = getCurrentUserId();
		String userName = lookupUserName(userId);
		sc1.setUserCreated(userId);
		sc1.setUserCreatedName(userName);
		sc1.setUserModified(userId);
		sc1.setUserModifiedName(userName);
		// An empty work group is stored as the public group name.
		sc1.setWorkGroupName(StringUtils.defaultIfEmpty(sc1.getWorkGroupName(), getPublicWorkGroupName()));
		if (scenario.hasBaseline()) {
			// The baseline key may be a name/version string or an id; lookupBaseline resolves it,
			// throws if it is missing, and the key stored becomes the baseline's REST id.
			sc1.setBaselineKey(String.valueOf(lookupBaseline(scenario).getRestId()));
		}
		if (scenario.hasSourceId()) {
			// A source that cannot be found leaves the key as supplied instead of failing.
			ScenarioDetails source = lookupSource(scenario);
			if (source != null) {
				sc1.setSourceKey(String.valueOf(source.getRestId()));
			}
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		sc1.setDateCreated(now);
		sc1.setDateModified(now);
		// Named parameters are read from sc1's getters, so the bean must expose every name used in
		// the insert.
		SqlParameterSource parms = new BeanPropertySqlParameterSource(sc1);
		String sql = "insert into scenario_meta"
				+ " (scenario_name, scenario_label, scenario_desc, scenario_version, workgroup_name,"
					+ " baseline_rk, period_type_cd, read_only_flg,"
					+ " deprecated_flg, data_source_name, data_source_type,"
					+ " file_name, source_rk, change_reason,"
					+ " history_dt, created_user, created_dttm,"
					+ " updated_user, updated_dttm, data_source_args)"
					+ " values (:name, :label, :description, :version, :workGroupName,"
					+ " :baselineId, :periodType, :readOnlyDB,"
					+ " :deprecatedDB, :dataSourceName, :dataSourceTypeDB,"
					+ " :filename, :sourceId, :reason,"
					+ " :historyDate, :userCreated, :dateCreated,"
					+ " :userModified, :dateModified, :dataSourceArgs)";
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// The column name tells the driver which generated key to return; getKeys then maps it by
		// that name.
		namedParmTemplate.update(sql, parms, keyHolder, new String[] {"scenario_rk"});
		Number sequentialId = (Number) keyHolder.getKeys().get("scenario_rk");
		// The same formula ScenarioMapper applies on reads, using the creation time set above.
		sc1.setRestId(makeRestId(sequentialId.intValue(), sc1.getDateCreated()));
		long t1 = System.currentTimeMillis();
		log.trace("addScenarioMeta(" + scenario.getNameVersion() + "): " + (t1 - t0));
		return sc1;
    }

	@Override
	@Transactional
	/**
	 * Adds a new scenario to the repository.
	 * 
	 * @param scenario
	 *            scenario details and perturbations
	 * @return the created scenario
	 */
	public ScenarioDetails createScenario(ScenarioDetails scenario) {
		log.debug("createScenario");
		// New scenarios must carry REST id 0; a non-zero id means the caller is trying to create
		// over an existing one.
		if (scenario.getRestId() != 0) {
			throw new LocalizedException(ScenarioErrorCode.OPERATION_NOT_SUPPORTED, "scenario.invalid.identifier.txt");
		}
		// Runs before validation so that a caller outside the target work group is refused first.
		doCheckWorkGroup(scenario.getWorkGroupName(), scenario.getRestId(), scenario.getLabelVersion());
		// An empty context makes the baseline be found only in the repository.
		doValidateScenario(scenario, new ArrayList<ScenarioDetails>());
		// The generated id, users and timestamps are copied back onto the caller's details before
		// the detail rows are written under the new key.
		scenario = Scenario.copyScenarioMeta(addScenarioMeta(scenario), scenario);
		doAddScenarioDetails(scenario.getSequentialId(), scenario);
		return scenario;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#updateScenario(com.ralnoro.risk.scenariorepo.api.ScenarioDetails)
	 */
	@Override
	@Transactional
	public ScenarioDetails updateScenario(ScenarioDetails scenario) {
		log.debug("updateScenarios");
		// Loads every repository scenario whose baseline is this one, with its current detail
		// values; this happens before this scenario's horizons are rewritten, so the dependents
		// still carry the old baseline horizons.
		List<ScenarioDetails> derived = findImpactedScenarios(Arrays.asList(scenario), new HashMap<Integer, ScenarioDetails>());
		// A scenario that is already someone's baseline cannot take a baseline itself, keeping the
		// chain to one level.
		if (derived.size() > 0 && scenario.hasBaseline()) {
			throw new LocalizedException(ScenarioErrorCode.INCOMPATIBLE_WITH_BASELINE, "scenario.baseline.invalid.txt");
		}
		doValidateScenario(scenario, new ArrayList<ScenarioDetails>());
		Scenario updated = updateScenarioMeta(scenario);
		// Deletes and reinserts this scenario's horizons and values; from here on the dependents
		// read the new horizons.
		doUpdateScenarioDetails(scenario);
		// All dependents share the old baseline horizons loaded at the top, so comparing the first
		// one against the new values decides for all of them.
		boolean hzChanged = derived.size() > 0 && horizonsChanged(derived.get(0), scenario);
		boolean wgChanged = derived.size() > 0 && workGroupChanged(derived.get(0), scenario);
		if (hzChanged || wgChanged) {
			for (ScenarioDetails derivedScenario : derived) {
				if (hzChanged) {
					// Rebuilds the dependent's values on the new horizons, copying shared periods
					// and zeroing new ones.
					derivedScenario = updateDependentScenario(derivedScenario, scenario);
				}
				if (wgChanged) {
					derivedScenario.setWorkGroupName(scenario.getWorkGroupName());
				}
				// The meta update runs its own optimistic check, using the modification time read
				// when the dependents were loaded.
				updateScenarioMeta(derivedScenario);
				if (hzChanged) {
					// Detail rows are only rewritten when horizons changed; a work-group change
					// alone touches only the meta row.
					doUpdateScenarioDetails(derivedScenario);
				}
			}
		}
		// Returns the caller's details with the updated modifier, timestamp and resolved keys
		// copied in.
		return Scenario.copyScenarioMeta(updated, scenario);
	}

	/**
	 * Stores scenario details into scenario repository where scenario name and label are
	 * already defined.
	 * 
	 * @param scenario scenario details and risk factor pertubation data
	 */
	private Scenario updateScenarioMeta(ScenarioDetails scenario) {
		long t0 = System.currentTimeMillis();
		// Checks permission and the read-only flag, compares the caller's modification time with
		// the stored one, and returns the stored timestamp for the guarded update below.
		Timestamp lockDate = doCheckOptimisticLock(scenario.getRestId(), scenario.getDateModified(), scenario.getLabelVersion(), true);
		Scenario sc1 = Scenario.copyScenarioMeta(scenario, new Scenario());
		String userId = getCurrentUserId();
		sc1.setUserModified(userId);
		sc1.setUserModifiedName(lookupUserName(userId));
		if (scenario.hasBaseline()) {
			// A baseline key given by name/version is resolved to the baseline's REST id before it
			// is stored.
			sc1.setBaselineKey(String.valueOf(lookupBaseline(scenario).getRestId()));
		}
		if (scenario.hasSourceId()) {
			ScenarioDetails source = lookupSource(scenario);
			if (source != null) {
				sc1.setSourceKey(String.valueOf(source.getRestId()));
			}
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		sc1.setDateModified(now);
		// The stored timestamp is bound as :lockDate next to the bean properties.
		SqlParameterSource parms = new LockedBeanParmSource(sc1, lockDate);
		// Only these columns change; read_only_flg is changed only by setScenarioLocked and the
		// created_* columns keep their insert values. The updated_dttm test makes a write that
		// lands between the check and this update yield zero rows.
		final String updateSql = "update scenario_meta set"
				+ " scenario_name=:name, scenario_label=:label, scenario_desc=:description, scenario_version=:version,"
					+ " baseline_rk=:baselineId, period_type_cd=:periodType, deprecated_flg=:deprecatedDB,"
					+ " data_source_name=:dataSourceName, data_source_type=:dataSourceTypeDB,"
					+ " file_name=:filename, source_rk=:sourceId, change_reason=:reason, history_dt=:historyDate,"
					+ " updated_user=:userModified, updated_dttm=:dateModified, data_source_args=:dataSourceArgs"
					+ " where scenario_rk=:sequentialId and updated_dttm=:lockDate";
		int rows = namedParmTemplate.update(updateSql, parms);
		// Zero rows means the row vanished or its timestamp moved after the check.
		if (rows != 1) {
			// any failure is treated as another user having intervened
			Object [] msgParms = { scenario.getLabelVersion() };
			throw new LocalizedException(ScenarioErrorCode.OPTIMISTIC_LOCK_FAILURE, "scenario.update.optimistic.lock.fmt", msgParms, "scenario.update.optimistic.lock.remediation.fmt", msgParms);
		}
		long t1 = System.currentTimeMillis();
		log.trace("updateScenarioMeta(" + scenario.getNameVersion() + "): " + (t1 - t0));
		return sc1;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#setScenarioLocked(int, boolean, java.util.Date)
	 */
	@Override
	@Transactional
	public Scenario setScenarioLocked(int restId, boolean locked, java.util.Date modDttm) {
		// testReadOnly is false so a locked scenario can be unlocked; the empty label makes error
		// messages look the label up.
		Timestamp lockDate = doCheckOptimisticLock(restId, modDttm, "", false);
		Scenario sc1 = getScenario(restId);
		// Already in the requested state: returns without touching updated_dttm.
		if (sc1.isReadOnly() == locked) {
			return sc1;
		}
		String userId = getCurrentUserId();
		sc1.setReadOnly(locked);
		sc1.setUserModified(userId);
		sc1.setUserModifiedName(lookupUserName(userId));
		sc1.setDateModified(new Timestamp(System.currentTimeMillis()));
		SqlParameterSource parms = new LockedBeanParmSource(sc1, lockDate);
		final String lockSql = "update scenario_meta"
				+ " set read_only_flg=:readOnlyDB, updated_user=:userModified, updated_dttm=:dateModified"
				+ " where scenario_rk=:sequentialId and read_only_flg<>:readOnlyDB and updated_dttm=:lockDate";
		int rows = namedParmTemplate.update(lockSql, parms);
		if (rows != 1) {
			// any failure is treated as another user having intervened
			Object [] msgParms = { sc1.getLabelVersion() };
			throw new LocalizedException(ScenarioErrorCode.OPTIMISTIC_LOCK_FAILURE, "scenario.update.optimistic.lock.fmt", msgParms, "scenario.update.optimistic.lock.remediation.fmt", msgParms);
		}
		return sc1;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#importScenarios(java.util.List)
	 */
	@Override
	@Transactional
	public List<Scenario> importScenarios(List<ScenarioDetails> scenarios) {
		log.debug("importScenarios(" + scenarios.size() + " scenarios)");
		long t0 = System.currentTimeMillis();
		List<ScenarioDetails> baselines = new ArrayList<ScenarioDetails>();
		List<ScenarioDetails> histories = new ArrayList<ScenarioDetails>();
		List<ScenarioDetails> derived = new ArrayList<ScenarioDetails>();
		Map<Integer, ScenarioDetails> index = new HashMap<Integer, ScenarioDetails>();
		// Splits the input into variable histories, scenarios with no baseline key, and derived
		// scenarios; the index is keyed by database key.
		for (ScenarioDetails scen : scenarios) {
			if (ScenarioDetails.isVariableHistory(scen)) {
				histories.add(scen);
				continue;
			}
			if (StringUtils.isEmpty(scen.getBaselineKey())) {
				index.put(scen.getSequentialId(), scen);
				baselines.add(scen);
			} else {
				index.put(scen.getSequentialId(), scen);
				derived.add(scen);
			}
		}
		// make one pass through the list ... validating baselines before their derived scenarios.
		scenarios = new ArrayList<ScenarioDetails>(baselines);
		scenarios.addAll(derived);
		scenarios.addAll(histories);
		// Indexed loop because an entry may be replaced by its converted form.
		for (int i=0; i<scenarios.size(); i++) {
			ScenarioDetails scenario = scenarios.get(i);
			if (ScenarioDetails.isVariableHistory(scenario)) {
				continue;
			}
			if (scenario.hasBaseline()) {
				ScenarioDetails baseline = lookupBaseline(scenario, scenarios);
				if (baseline == null) {
					continue;
				}
				// A mark-to-market derived scenario under a baseline that is not mark-to-market is
				// converted and given the baseline's period type before validation; the list entry
				// is replaced so the converted form is the one written.
				if (scenario.isMtM() && !baseline.isMtM()) {
					scenario = ScenarioReader.convertMtMtoVariable(scenario, null);
					scenario.setPeriodType(baseline.getPeriodType());
					scenarios.set(i, scenario);
				}
			}
			// The whole import list is the context, so baselines being imported in the same call
			// count as existing.
			doValidateScenario(scenario, scenarios);
		}
		long t1 = System.currentTimeMillis();
		log.trace("importScenarios(" + scenarios.size() + " scenarios) - validation: " + (t1-t0));
		List<ScenarioDetails> impactedScenarios = new ArrayList<ScenarioDetails>();
		// Repository scenarios derived from the imported baselines that are not themselves being
		// imported.
		for (ScenarioDetails scenario : findImpactedScenarios(baselines, index)) {
			// The downstream scenarios that were impacted by changes to parent scenarios.
			// Only those whose horizons or work group differ from the imported baseline are updated.
			ScenarioDetails base = index.get(scenario.getBaselineId());
			if (horizonsChanged(scenario, base) || workGroupChanged(scenario, base)) {
				impactedScenarios.add(updateDependentScenario(scenario, base));
			}
		}
		long t2 = System.currentTimeMillis();
		log.trace("importScenarios(" + scenarios.size() + " scenarios) - impact:     " + (t2-t1));
		List<Scenario> scens = new ArrayList<Scenario>();
		// One cache for the whole import, so two history inputs giving different values for the
		// same variable and period are caught as a conflict.
		StressMatrix cache = new StressMatrix();
		for (ScenarioDetails scenario : scenarios) {
			if (ScenarioDetails.isVariableHistory(scenario)) {
				doAddUpdateVariableHistory(scenario, cache);
			} else if (scenario.getRestId() != 0) {
				Scenario updated = updateScenarioMeta(scenario);
				doUpdateScenarioDetails(scenario);
				scens.add(updated);
			} else {
				// New scenarios are checked against their target work group before the insert.
				doCheckWorkGroup(scenario.getWorkGroupName(), scenario.getRestId(), scenario.getLabelVersion());
				Scenario added = addScenarioMeta(scenario);
				doAddScenarioDetails(added.getSequentialId(), scenario);
				scens.add(added);
			}
			long tn = System.currentTimeMillis();
			log.trace("importScenarios(" + scenario.getNameVersion() + "): "+ (tn-t2));
			t2 = tn;
		}
		// Dependents are rewritten only after every imported baseline has been written.
		for (ScenarioDetails scenario : impactedScenarios) {
			updateScenarioMeta(scenario);
			doUpdateScenarioDetails(scenario);
			long tn = System.currentTimeMillis();
			log.trace("importScenarios(" + scenario.getNameVersion() + "): "+ (tn-t2));
			t2 = tn;
		}
		long tf = System.currentTimeMillis();
		log.trace("importScenarios(" + scenarios.size() + " scenarios) - total:      " + (tf-t0));
		return scens;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#generateReport(java.util.List)
	 */
	@Override
	public List<List<ScenarioDetails>> generateReport(List<ScenarioDetails> input) {
		// Classifies an import without writing: new scenarios, updates, and repository dependents
		// whose horizons would no longer match.
		List<ScenarioDetails> adds = new ArrayList<ScenarioDetails>();
		List<ScenarioDetails> updates = new ArrayList<ScenarioDetails>();
		List<ScenarioDetails> impacted = new ArrayList<ScenarioDetails>();
		List<ScenarioDetails> history = new ArrayList<ScenarioDetails>();
		Map<Integer, ScenarioDetails> index = new HashMap<Integer, ScenarioDetails>();
		for (ScenarioDetails scenario : input) {
			// The id test comes first, so a variable history carrying an id is reported as an
			// update.
			if (scenario.getRestId()!=0) {
				updates.add(scenario);
				index.put(scenario.getSequentialId(), scenario);
			} else if (ScenarioDetails.isVariableHistory(scenario)) {
				history.add(scenario);
			} else {
				adds.add(scenario);
			}
		}
		// Updated scenarios are in the index, so dependents that are themselves being updated are
		// excluded from the impacted list.
		for (ScenarioDetails scenario : findImpactedScenarios(updates, index)) {
			ScenarioDetails base = index.get(scenario.getBaselineId());
			if (horizonsChanged(scenario, base)) {
				impacted.add(scenario);
			}
		}	
		List<List<ScenarioDetails>> report = new ArrayList<List<ScenarioDetails>>();
		report.add(adds);
		report.add(updates);
		report.add(impacted);
		// The history list is added only when non-empty, so the report has three or four lists in
		// the order adds, updates, impacted, history.
		if (history.size()>0) {
			report.add(history);
		}
		return report;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#readExcelScenarios(java.io.InputStream, java.util.Date, java.lang.String)
	 */
	@Override
	public List<ScenarioDetails> readExcelScenarios(InputStream instr, java.util.Date historyDate, String workGroup) throws IOException, SQLException {
		try {
			ScenarioReader reader = new ExcelScenarioReader(instr);
			return doReadScenarios(reader, historyDate, workGroup);
		} finally {
			// The stream is closed on every path, including when the reader fails.
			instr.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#readExcelScenarios(java.lang.String, java.lang.String, java.util.Date, java.lang.String)
	 */
	@Override
	public List<ScenarioDetails> readExcelScenarios(String directoryLocation, String fileName, java.util.Date historyDate, String workGroup) throws SQLException {
		// The reader comes from the application context and reads a file on the server from the
		// given directory and name.
		ServerFileInputFactory reader = (ServerFileInputFactory)_appContext.getBean("serverFileInputFactory");
		reader.setBaseDir(directoryLocation);
		reader.setFileName(fileName);
		try {
			ExcelScenarioReader excelReader = new ExcelScenarioReader(reader.getInputStream());
			return doReadScenarios(excelReader, historyDate, workGroup);
		} catch (IOException x) {
			// IOException is wrapped so the method keeps its SQLException signature.
			throw new SQLException(x);
		} finally {
			reader.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#readDatasetScenarios(java.lang.String, java.lang.String, java.util.Date, java.lang.String)
	 */
	@Override
	public List<ScenarioDetails> readDatasetScenarios(String libname, String dataset, java.util.Date historyDate, String workGroup) throws SQLException {
		DatasetScenarioReader reader = null;
		// The extension is stripped because the reader is given the dataset name alone.
		String noSuffix = FilenameUtils.removeExtension(dataset);
		try {
			reader = (DatasetScenarioReader)_appContext.getBean("datasetScenarioReader");
			reader.setBaseDir(libname);
			reader.setDataSet(noSuffix);
			return doReadScenarios(reader, historyDate, workGroup);
		} catch (Throwable t) {
			log.error(t, t);
			throw new SQLException(t);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#readDatasetScenarios(java.io.InputStream, java.lang.String, java.util.Date, java.lang.String)
	 */
	@Override
	public List<ScenarioDetails> readDatasetScenarios(InputStream is, String dataset, java.util.Date historyDate, String workGroup) throws SQLException {
		DatasetScenarioReader reader = null;
		try {
			String noSuffix = FilenameUtils.removeExtension(dataset);
			reader = (DatasetScenarioReader)_appContext.getBean("datasetScenarioReader");
			// The flag is set before the upload is copied to the server, and close in finally runs
			// on every path.
			reader.setRemoveServerFileOnClose(true);
			reader.setDataSet(noSuffix);
			reader.copyDatasetToServer(is);
			return doReadScenarios(reader, historyDate, workGroup);
		} catch (Throwable t) {
			log.error(t, t);
			throw new SQLException(t);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#readCSVScenarios(java.lang.String, java.lang.String, java.util.Date, java.lang.String)
	 */
	@Override
	public List<ScenarioDetails> readCSVScenarios(String directoryLocation, String fileName, java.util.Date historyDate, String workGroup) throws SQLException {
		CSVScenarioReader reader = null;
		try {
			reader = (CSVScenarioReader)_appContext.getBean("csvScenarioReader");
			reader.setBaseDir(directoryLocation);
			reader.setFileName(fileName);
			return doReadScenarios(reader, historyDate, workGroup);
		} catch (Throwable t) {
			log.error(t, t);
			throw new SQLException(t);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#readCSVScenarios(java.io.InputStream, java.lang.String, java.util.Date, java.lang.String)
	 */
	@Override
	public List<ScenarioDetails> readCSVScenarios(InputStream is, String fileName, java.util.Date historyDate, String workGroup) throws SQLException {
		CSVScenarioReader reader = null;
		try {
			reader = (CSVScenarioReader)_appContext.getBean("csvScenarioReader");
			// Same flow as the dataset upload: the flag is set, the stream is copied to the
			// server, then the copy is read.
			reader.setRemoveServerFileOnClose(true);
			reader.setFileName(fileName);
			reader.copyDatasetToServer(is);
			return doReadScenarios(reader, historyDate, workGroup);
		} catch (Throwable t) {
			log.error(t, t);
			throw new SQLException(t);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Read scenario data from a scenario input file and assign history date to scenarios created as of a historical market-to-market date.
	 * 
	 * @param reader the input file reader
	 * @param historyDate scenarios created as of market-to-market date
	 */
	private List<ScenarioDetails> doReadScenarios(ScenarioReader reader, java.util.Date historyDate, String workGroupName) throws SQLException {
		List<ScenarioDetails> scenarios = reader.getScenarios(historyDate);
		// An empty read returns before any permission check.
		if (scenarios.size() == 0) {
			return scenarios;
		}
		// Only the workGroupName argument is checked here; the first scenario supplies the id and
		// label for error messages.
		doCheckWorkGroup(workGroupName, scenarios.get(0).getRestId(), scenarios.get(0).getLabelVersion());
        // Scenarios without a work group are given this one, and baseline keys that named them are
        // rewritten to match.
        assignToWorkGroup(scenarios, workGroupName);
		for (ScenarioDetails scenario : scenarios) {
			// A scenario with no periods has no values to import and stops the whole read.
			if (scenario.getPeriods().size() <= 0) {
				throw new LocalizedException("scenario.import.missing.perts.fmt", new Object[]{scenario.getName()});
			}
			// An existing scenario with the same name or label, version and work group turns this
			// one into an update: its id and repository-managed fields are copied so the later
			// optimistic check uses the stored modification time.
			Scenario ex = lookupScenarioByName(scenario.getName(), scenario.getLabel(), scenario.getVersion(), scenario.getWorkGroupName());
			if (ex != null) {
				scenario.setRestId(ex.getRestId());
				scenario.setDeprecated(ex.isDeprecated());
				scenario.setReadOnly(ex.isReadOnly());
				scenario.setDataSourceName(ex.getDataSourceName());
				scenario.setDataSourceArgs(ex.getDataSourceArgs());
				scenario.setDataSourceType(ex.getDataSourceType());
				scenario.setUserCreated(ex.getUserCreated());
				scenario.setUserCreatedName(ex.getUserCreatedName());
				scenario.setDateCreated(ex.getDateCreated());
				scenario.setUserModified(ex.getUserModified());
				scenario.setUserModifiedName(ex.getUserModifiedName());
				scenario.setDateModified(ex.getDateModified());
				scenario.setReason(ex.getReason());
				scenario.setHistoryDate(ex.getHistoryDate());
				scenario.setTags(ex.getTags());
			}
			// An explicit history date overrides both the file's value and the stored one.
			if (historyDate != null) {
				scenario.setHistoryDate(historyDate);
			}
		}
		return scenarios;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#removeScenario(com.ralnoro.risk.scenariorepo.api.Scenario, boolean)
	 */
	@Override
	@Transactional
	public void removeScenario(Scenario scen, boolean cascade) {
		// A null date skips the timestamp comparison but still enforces permission and the
		// read-only flag.
		doCheckOptimisticLock(scen.getRestId(), null, scen.getLabelVersion(), true);
		if (cascade) {
			// Dependents are removed first and without cascading, since validation keeps baselines
			// from having baselines.
			String sql = metaSql + "where meta.baseline_rk=?";
			List<Scenario> dependents = jdbcTemplate.query(sql, new Object[] { scen.getSequentialId() }, new ScenarioMapper());
			for (Scenario dep : dependents) {
				removeScenario(dep, false);
			}
		} else {
			String countSql = "select count(scenario_rk) from scenario_meta where baseline_rk=?";
			// Without cascade, any dependent blocks the delete.
			int count = jdbcTemplate.queryForObject(countSql, Integer.class, new Object[] { scen.getSequentialId() });
			if (count != 0) {
				throw new LocalizedException(ScenarioErrorCode.SCENARIO_HAS_DEPENDENCIES, "scenario.baseline.reference.fmt", new Object[] { scen.getLabel() }, "scenario.baseline.reference.remediation.txt", null);
			}
		}
		int seqId = scen.getSequentialId();
		// Other scenarios naming this one as source are cleared first so no source_rk points at
		// the deleted row.
		String updSql = "update scenario_meta set source_rk=null where source_rk=?";
		jdbcTemplate.update(updSql, new Object[] { seqId });
		String delSql = "delete from scenario_meta where scenario_rk=?";
		jdbcTemplate.update(delSql, new Object[] { seqId });
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#patchScenarios(com.ralnoro.risk.common.rest.JsonPatch, boolean)
	 */
	@Override
	@Transactional
	public List<Scenario> patchScenarios(JsonPatch patch, boolean cascade) {
		for (JsonPatch.Operation op : patch.getOperations()) {
			// Only REMOVE operations act; every other operation type is ignored.
			switch (op.getOp()) {
			case REMOVE:
				doPatchRemove(op, cascade);
				break;
			default:
				break;
			}
		}
		// Returns every scenario row in the current user's work groups.
		ScenarioWhereBuilder builder = new ScenarioWhereBuilder();
		// Prefix "where " because the where clause starts empty here.
		builder.buildWorkGroupQuery("where ");
		String sql = metaSql + builder.getWhereClause();
		return jdbcTemplate.query(sql, builder.getParameters().toArray(), new ScenarioMapper());
	}

	/**
	 * Process removal of a scenario via a JSON patch request.
	 * 
	 * @param op
	 *            JSON patch operation
	 * @param cascade
	 *            if true and patch values specify a base scenario, remove all scenarios dependent upon the base.
	 */
	private void doPatchRemove(JsonPatch.Operation op, boolean cascade) {
		String path = op.getPath();
		// A path like "/42123" splits into "" and "42123", giving two tokens; any other shape is
		// ignored.
		String[] tokens = path.split("/");
		if (tokens.length == 2) {
			try {
				int restId = Integer.parseInt(tokens[1]);
				removeScenario(getScenario(restId), cascade);
			} catch (NumberFormatException x) {
			} catch (EmptyResultDataAccessException x) {
			} catch (LocalizedException x) {
				// Lock, dependency, authorization and read-only errors stop the patch; other
				// localized errors, such as not found, are swallowed.
				switch (ScenarioErrorCode.byValue(x.getMessageId())) {
				case OPTIMISTIC_LOCK_FAILURE:
				case SCENARIO_HAS_DEPENDENCIES:
				case UNAUTHORIZED_ACTION:
				case SCENARIO_LOCKED:
					throw x;
				default:
					break;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#assignToWorkGroup(java.util.List, java.lang.String)
	 */
	@Override
	public void assignToWorkGroup(List<ScenarioDetails> scenarios, String workGroupName) {
		Map<String, String> updatedKeys = new HashMap<String, String>();
		// First pass: scenarios without a work group get the given one; for those with no
		// baseline, the map records the name/version key as it read before and after the
		// assignment.
		for (ScenarioDetails scen : scenarios) {
			if (StringUtils.isNotEmpty(scen.getWorkGroupName())) {
				continue;
			}
			String baseKey= scen.getBaselineKey();
			String oldNameVer = scen.getNameVersion(); 
			scen.setWorkGroupName(workGroupName);
			if (StringUtils.isEmpty(baseKey)) {
				updatedKeys.put(oldNameVer, scen.getNameVersion());
			}
		}
		// Second pass: baseline keys that named an old key are rewritten to the new one so
		// lookupBaseline can still match them by name/version.
		for (ScenarioDetails scen : scenarios) {
			String baseKey = scen.getBaselineKey();
			if (updatedKeys.containsKey(baseKey)) {
				scen.setBaselineKey(updatedKeys.get(baseKey));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#doCheckWorkGroup(java.lang.String, int, java.lang.String)
	 */
	@Override
	public void doCheckWorkGroup(String workGroupName, int restId, String labelVers) throws LocalizedException {
		// An empty work group means the public one and is allowed only when a public name can be
		// resolved; otherwise it is reported as not found.
		if (StringUtils.isEmpty(workGroupName)) {
			if (getPublicWorkGroupName() == null) {
				Object[] msgParms = { doGetLabelVersion(restId, labelVers) };
				throw new LocalizedException(ScenarioErrorCode.SCENARIO_ID_NOT_FOUND, "scenario.not.found.txt", msgParms);
			}
		} else if (!isUserInGroup(workGroupName)) {
			throw new LocalizedException(ScenarioErrorCode.UNAUTHORIZED_ACTION, "workgroup.authorization.fmt", new Object[] { workGroupName });
		}
	}

	/**
	 * Checks that the current user may modify a scenario and returns its last update time.
	 * 
	 * @param restId scenario identifier
	 * @param scenarioModified optimistic concurrency locking date. If not null, updated_dttm value
	 *            at database must match.
	 * @param labelVers scenario label and version used in error messages; looked up if empty
	 * @param testReadOnly enforce that scenario is NOT locked (read-only) if this value is true
	 */
	private Timestamp doCheckOptimisticLock(int restId, java.util.Date scenarioModified, final String labelVers, final boolean testReadOnly) {
		int databaseId = Scenario.restToDatabaseId(restId);
		// The database key is an int, so it is appended to the SQL directly.
		final String checkSql = "select read_only_flg, updated_dttm, created_user, workgroup_name from scenario_meta where scenario_rk=" + databaseId;
		return jdbcTemplate.query(checkSql, new ResultSetExtractor<Timestamp>() {
			@Override
			public Timestamp extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs.next()) {
					// Checks the stored work group, not the one on the caller's object.
					doCheckWorkGroup(rs.getString("workgroup_name"), restId, labelVers);
					// Non-admins may change only scenarios they created.
					if (!isUserAdmin()) {
						if (!rs.getString("created_user").equalsIgnoreCase(getCurrentUserId())) {
							Object[] msgParms = { doGetLabelVersion(restId, labelVers) };
							throw new LocalizedException(ScenarioErrorCode.UNAUTHORIZED_ACTION, "scenario.authorization.fmt", msgParms);
						}
					}
					if (testReadOnly && JdbcUtil.booleanValue(rs.getString("read_only_flg"))) {
						Object[] msgParms = { doGetLabelVersion(restId, labelVers) };
						throw new LocalizedException(ScenarioErrorCode.SCENARIO_LOCKED, "scenario.locked.fmt", msgParms);
					}
					Timestamp dbDate = rs.getTimestamp("updated_dttm");
					if (scenarioModified != null) {
						// Compared to the second: integer division truncates, so 12:00:00.900
						// against a stored 12:00:00.100 gives 800/1000 = 0 and passes, while a gap
						// of 1500 ms gives 1 and fails.
						long diff = (scenarioModified.getTime() - dbDate.getTime()) / 1000;
						if (diff != 0) {
							// any failure is treated as another user having intervened
							Object [] msgParms = { doGetLabelVersion(restId, labelVers) };
							throw new LocalizedException(ScenarioErrorCode.OPTIMISTIC_LOCK_FAILURE, "scenario.update.optimistic.lock.fmt", msgParms, "scenario.update.optimistic.lock.remediation.fmt", msgParms);
						}
					}
					// The exact stored value is returned so the caller's update can match
					// updated_dttm precisely.
					return dbDate;
				}
				// No row for the key: reported as not found.
				Object[] msgParms = { doGetLabelVersion(restId, labelVers) };
				throw new LocalizedException(ScenarioErrorCode.SCENARIO_ID_NOT_FOUND, "scenario.not.found.txt", msgParms);
			}
		});
	}

	private String doGetLabelVersion(int restId, String labelVers) {
		// The lookup runs only when no label was supplied, and goes through getScenario, which
		// throws if the caller cannot see the scenario.
		if (StringUtils.isEmpty(labelVers)) {
			Scenario scenario = getScenario(restId);
			labelVers = scenario.getLabelVersion();
		}
		return labelVers;
	}

	/**
	 * Stores scenario details into scenario repository.
	 * 
	 * @param scenario scenario details object
	 */
	private Scenario doAddScenarioDetails(int scenarioId, ScenarioDetails scenario) {
		long t0 = System.currentTimeMillis();
		String horizonSql = "insert into scenario_horizon (scenario_rk, horizon_rk, horizon_num, horizon_dt) values (?, ?, ?, ?)";
		final List<Period> periods = scenario.getPeriods();
		final int numPeriods = periods.size();
		// Derived scenarios store no horizons; reads take the baseline's through the horizon
		// joins.
		if (!scenario.hasBaseline()) {
			jdbcTemplate.batchUpdate(horizonSql, new BatchPreparedStatementSetter() {
				@Override
				public int getBatchSize() {
					return numPeriods;
				}

				@Override
				public void setValues(PreparedStatement stmt, int idx) throws SQLException {
					Period period = periods.get(idx);
					int i = 0;
					stmt.setInt(++i, scenarioId);
					// horizon_rk is the 1-based position of the period, the same position
					// get_perturbation uses to pick a value.
					stmt.setInt(++i, idx + 1);
					stmt.setInt(++i, period.getHorizon());
					stmt.setDate(++i, getPeriodDate(period));
				}

				// A period without a date is stored as NULL.
				private Date getPeriodDate(Period period) {
					java.util.Date date = period.getDate();
					return (date == null) ? null : new java.sql.Date(date.getTime());
				}
			});
		}
		long t1 = System.currentTimeMillis();
		log.trace("doAddScenarioDetails(" + scenario.getNameVersion() + ") - horizons:  " + (t1-t0));
		final List<String> riskFactorNames = scenario.getRiskFactors();
		if (CollectionUtils.isNotEmpty(riskFactorNames)) {
			// The placeholder is sized to this scenario's period count, which must match the
			// length of each variable's perturbation list.
			final String rfSql = "insert into scenario_variable (scenario_rk, variable_name, change_order, change_type_cd, variable_perturbations) "
							+ " values (?, ?, ?, ?, " + jdbcUtil.buildPertsPlaceholder(numPeriods) + ")";
			final int numRiskFactors = riskFactorNames.size();
			// Names are registered before the insert so that every variable row refers to a known
			// variable.
			variableService.addFindVariableNames(riskFactorNames, VariableType.SINGLE);
			jdbcTemplate.batchUpdate(rfSql, new BatchPreparedStatementSetter() {
				@Override
				public int getBatchSize() {
					return numRiskFactors;
				}

				@Override
				public void setValues(PreparedStatement stmt, int idx) throws SQLException {
					String rfName = riskFactorNames.get(idx);
					RiskFactorStress stress = scenario.getRiskFactorStress(rfName);
					List<Double> pertList = stress.getPerturbations();
					Double[] perts = stress.getPerturbations().toArray(new Double[pertList.size()]);
					int i = 0;
					stmt.setInt(++i,  scenarioId);
					stmt.setString(++i, rfName);
					// change_order is the 1-based position in getRiskFactors, which is the order
					// populateScenarioDetails reads back.
					stmt.setInt(++i, idx+1);
					stmt.setString(++i, stress.getPertType().name());
					// Perturbations are bound starting after the four columns already set.
					jdbcUtil.insertPerturbations(stmt, i, perts);
				}
			});	
			long t2 = System.currentTimeMillis();
			log.trace("doAddScenarioDetails(" + scenario.getNameVersion() + ") - variables: " + (t2-t1));
		}
		final List<VariableStress> variableStresses = scenario.getVariableStresses();
		if (CollectionUtils.isNotEmpty(variableStresses)) {
			final String varSql = "insert into variable_perturbation (scenario_rk, variable_name, change_order, change_type_cd, rule_type, rule_value, change_amount, change_value) "
							+ " values (?, ?, ?, ?, ?, ?, ?, ?)";
			final int numVariables = variableStresses.size();
			// Instrument variables are registered separately from single risk factors.
			variableService.addFindVariableNames(scenario.getVariables(), VariableType.INSTRUMENT);
			jdbcTemplate.batchUpdate(varSql, new BatchPreparedStatementSetter() {
				@Override
				public int getBatchSize() {
					return numVariables;
				}

				@Override
				public void setValues(PreparedStatement stmt, int idx) throws SQLException {
					VariableStress varStress = scenario.getVariableStresses().get(idx);
					String variableName = varStress.getVariable();
					RuleType ruleType = varStress.getRuleType();
					String ruleValue = varStress.getRuleValue();
					String changeValue = scenario.getValue(variableName, ruleType, ruleValue);
					int i = 0;
					stmt.setInt(++i, scenarioId);
					stmt.setString(++i, variableName);
					stmt.setInt(++i, idx+1);
					stmt.setString(++i, varStress.getPertType().name());
					// A rule type is stored only when it has a filter; otherwise the column is
					// NULL.
					if (RuleType.hasFilter(ruleType)) {
						stmt.setString(++i, ruleType.toString());
					} else {
						stmt.setNull(++i, java.sql.Types.VARCHAR);
					}
					if (StringUtils.isEmpty(ruleValue)) {
						stmt.setNull(++i, java.sql.Types.VARCHAR);
					} else {
						stmt.setString(++i, ruleValue);
					}
					// Numeric values go to change_amount and text to change_value, the split the
					// read path reverses: "0.25" stores 0.25, while a non-numeric value stores
					// text; empty stores both as NULL.
					if (NumberUtils.isNumber(changeValue)) {
						Double changeAmount = Double.valueOf(changeValue);
						stmt.setDouble(++i, changeAmount);
						stmt.setNull(++i, java.sql.Types.VARCHAR);
					} else if (StringUtils.isNotEmpty(changeValue)) {
						stmt.setNull(++i, java.sql.Types.DOUBLE);
						stmt.setString(++i, changeValue);
					} else {
						stmt.setNull(++i, java.sql.Types.DOUBLE);
						stmt.setNull(++i, java.sql.Types.VARCHAR);
					}
				}
			});	
		}
		long tf = System.currentTimeMillis();
		log.trace("doAddScenarioDetails(" + scenario.getNameVersion() + ") - total:     " + (tf-t0));
		return scenario;
	}
	
	/**
	 * Retrieves list of scenarios impacted by update scenarios.
	 * 
	 * @param scenarios list of scenarios
	 * @param index map of scenario details
	 */
	private List<ScenarioDetails> findImpactedScenarios(List<ScenarioDetails> scenarios, Map<Integer, ScenarioDetails> index) {
		List<Integer> keys = new ArrayList<Integer>();
		for (ScenarioDetails scen : scenarios) {
			// Only positive ids count; new scenarios (id 0) cannot have dependents yet.
			int key = scen.getRestId();
			if (key>0) {
				keys.add(key);
			}
		}
		if (CollectionUtils.isEmpty(keys)) {
			return new ArrayList<ScenarioDetails>();
		}
		String sql = metaSql + " where meta.baseline_rk in (" + makeKeyList(keys) + ")";
		List<Scenario> derived = new ArrayList<Scenario>();
		for (Scenario meta : jdbcTemplate.query(sql, new ScenarioMapper())) {
			// Dependents already in the index are being written by the caller and are skipped.
			if (index.get(meta.getSequentialId()) == null) {
				derived.add(meta);
			}
		}
		// Details are loaded with their stored values and their baseline's current horizons.
		return populateScenarioDetails(derived);
	}

	/**
	 * Retrieves baseline scenario for a scenario from context, falling back to the repository.
	 * 
	 * @param scenario scenario whose baseline is sought
	 * @param context list of scenarios searched first
	 */
	private ScenarioDetails lookupBaseline(ScenarioDetails scenario, List<ScenarioDetails> context) {
		ScenarioDetails baseline = (ScenarioDetails)CollectionUtils.find(context, new Predicate() {
			@Override
			public boolean evaluate(Object candidate) {
				ScenarioDetails peer = (ScenarioDetails) candidate;
				// A peer matches when its name/version equals the baseline key case-insensitively,
				// or when a positive baseline id equals the peer's database key.
				return StringUtils.equalsIgnoreCase(scenario.getBaselineKey(), peer.getNameVersion()) ||
						(scenario.getBaselineId() > 0 && scenario.getBaselineId() == peer.getSequentialId());
			}
		});
		// Falls back to the repository, which throws when the baseline cannot be found.
		return baseline != null ? baseline : lookupBaseline(scenario);
	}

	/**
	 * Retrieves baseline scenario for a supplied scenario.
	 * 
	 * @param scenario scenario whose baseline is sought
	 */
	private ScenarioDetails lookupBaseline(ScenarioDetails scenario) {
		// Missing baselines raise an error.
		return doLookup(scenario.getBaselineKey(), scenario.getWorkGroupName(), true);
	}

	/**
	 * Retrieves source scenario for a supplied scenario.
	 * 
	 * @param scenario scenario whose source is sought
	 */
	private ScenarioDetails lookupSource(ScenarioDetails scenario) {
		// A missing source yields null instead of an error.
		return doLookup(scenario.getSourceKey(), scenario.getWorkGroupName(), false);
	}

	/**
	 * Retrieves scenario details for a baseline scenario key.
	 * 
	 * @param key scenario baseline key
	 * @param defaultWorkGroup work group to be assigned if key contains no explicit workgroup
	 * @param raiseException raise LocalizedException if scenario not found
	 */
	private ScenarioDetails doLookup(String key, String defaultWorkGroup, boolean raiseException) {
		String group = defaultWorkGroup;
		String vers = null;
		// Keys read "name[/version[/group]]" or a numeric REST id. The switch falls through: three
		// or more tokens set the group and then the version, two set only the version, one keeps
		// the defaults. Example: "Base/v2/Risk" gives name Base, version v2, group Risk; "Base/v2"
		// keeps the default group.
		String[] tokens = key.split("/");
		switch (tokens.length) {
		case 1:
			break;
		default:
			group = tokens[2];
		case 2:
			vers = tokens[1];
		}
		key = tokens[0];
		ScenarioDetails scenario = null;
		// A numeric key is taken as a REST id and loaded with its details.
		if (NumberUtils.isNumber(key)) {
			try {
				scenario = getScenarioData(Integer.valueOf(key).intValue());
				if (scenario == null && raiseException) {
					throw new LocalizedException(ScenarioErrorCode.BASELINE_ID_NOT_FOUND, "scenario.baseline.not.found.fmt", new Object[]{ key });
				}
			} catch (EmptyResultDataAccessException e) {
				if (raiseException) {
					throw new LocalizedException(ScenarioErrorCode.BASELINE_ID_NOT_FOUND, "scenario.baseline.not.found.fmt", new Object[]{ key });
				}
			} catch (LocalizedException e) {
				if (raiseException) {
					throw e;
				}
			}
		} else {
			// The same text is tried as both name and label.
			Scenario meta = lookupScenarioByName(key, key, vers, group);
			if (meta == null) {
				if (raiseException) {
					throw new LocalizedException(ScenarioErrorCode.BASELINE_ID_NOT_FOUND, "scenario.baseline.group.not.found.fmt", new Object[]{ key, group });
				}
			} else {
				// Loads details for the single match found by name.
				scenario = populateScenarioDetails(Arrays.asList(meta)).get(0);
			}
		}
		return scenario;
	}

	/**
	 * Replaces the stored horizons and perturbations of a scenario with those of the supplied details.
	 * 
	 * @param scenario scenario details object
	 */
	private Scenario doUpdateScenarioDetails(ScenarioDetails scenario) {
		long t0 = System.currentTimeMillis();
        // Keys stay the same, so the three child tables are cleared and refilled through the
        // insert path.
        MapSqlParameterSource mapParms = new MapSqlParameterSource();
        mapParms.addValue("scenarioId", scenario.getSequentialId());
		String hzSql = "delete from scenario_horizon where scenario_rk=:scenarioId";
		namedParmTemplate.update(hzSql, mapParms);
		String instSql = "delete from variable_perturbation where scenario_rk=:scenarioId";
		namedParmTemplate.update(instSql, mapParms);
		String seqSql = "delete from scenario_variable where scenario_rk=:scenarioId";
		namedParmTemplate.update(seqSql, mapParms);
		long t1 = System.currentTimeMillis();
		log.trace("doUpdateScenarioDetails(" + scenario.getNameVersion() + "): " + (t1-t0));
		return doAddScenarioDetails(scenario.getSequentialId(), scenario);
	}

	/**
	 * Creates or updates history of a variable to reflect analyst preference for the value to apply at the specified point in time.
	 * 
	 * @param history scenario holding the historic values
	 * @param cache used to cache values of variable already updated
	 */
	private ScenarioDetails doAddUpdateVariableHistory(ScenarioDetails history, StressMatrix cache) {
		// The history scenario's creation date serves as the observation date of every value it
		// supplies.
		java.util.Date historyDate = new java.util.Date(history.getDateCreated().getTime());
		List<String> variableNames = history.getRiskFactors();
		Map<String, Variable> variableMap = variableService.addFindVariableNames(variableNames, VariableType.SINGLE);
		// Histories without a period type default to daily.
		if (StringUtils.isEmpty(history.getPeriodType())) {
			history.setPeriodType(IntervalType.DAY.toString());
		}
		for (String varName : variableNames) {
			Map<Period, Pair<java.util.Date, Double>> oldHistory = null;
			Variable var = variableMap.get(varName);
			final Map<Period, Double> newBatch = new HashMap<Period, Double>();
			final Map<Period, Double> oldBatch = new HashMap<Period, Double>();
			for (Period period : history.getPeriods()) {
				Double newHistValue = history.getValue(varName, period);
				// A value already set for this variable and period earlier in the same import must
				// agree exactly; equal values are skipped and different values stop the import.
				if (cache.hasValue(varName, period)) {
					Double cacheValue = cache.getValue(varName, period);
					if (cacheValue.equals(newHistValue)) {
						continue;
					}
					Object[] msgArgs = {history.getDescription(), varName, period, cacheValue, newHistValue};
					// we punt with before and after values
			 		log.info("Historic value conflict for " + var.getName() + " at " + period + " from " + cacheValue + " to " + newHistValue);
					throw new LocalizedException("variable.history.conflict.fmt", msgArgs, "variable.history.conflict.remediation.txt");
				}
				// Stored history is read once per variable, and only when a value needs comparing.
				if (oldHistory == null) {
					oldHistory = doReadVariableHistory(var);
				}
				Pair<java.util.Date, Double> oldObservation = oldHistory.get(period);
			 	if (oldObservation == null) {
			 		// No stored observation for the period: queued for insert.
			 		newBatch.put(period, newHistValue);
			 	} else {
			 		Double oldHistValue = oldObservation.getSecond();
			 		java.util.Date oldObsDate = oldObservation.getFirst();
			 		// Double.equals treats NaN as equal to NaN, so two missing values count as
			 		// unchanged.
			 		if (!newHistValue.equals(oldHistValue)) {
			 			// A differing value replaces the stored one only when this observation is
			 			// newer than the stored one.
			 			if (historyDate.after(oldObsDate)) {
							log.info("Historic value updated for " + var.getName() + " at " + period + " from " + oldObservation.getSecond() + " to " + newHistValue);
			 				oldBatch.put(period, newHistValue);
			 			} else {
			 				// the stored value comes from a more recent observation and is kept
			 				log.info("Historic value " + newHistValue + " dropped for " + var.getName()  + " at " + period + ": more recent observation(" + oldObsDate + ":" + oldHistValue + ")");
			 			}
			 		}
			 	}
				// Recorded so later inputs in the same import are checked against it.
				cache.setValue(varName, period, newHistValue);
			}
			doInsertHistory(var, historyDate, newBatch);
			doUpdateHistory(var, historyDate, oldBatch);
		}
		return history;
	}

	/**
	 * Inserts new historical observations into the variable history table.
	 */
	private void doInsertHistory(final Variable var, final java.util.Date historyDate, final Map<Period, Double> batch) {
		// No new values: nothing to insert.
		if (MapUtils.isEmpty(batch)) {
			return;
		}
		final List<Period> periods = new ArrayList<Period>(batch.keySet());
		String insertSql = "insert into variable_history (variable_sk, period_type_cd, historic_dt, historic_value, observation_dt) values (?, ?, ?, ?, ?)";
		jdbcTemplate.batchUpdate(insertSql, new BatchPreparedStatementSetter() {
			@Override
			public int getBatchSize() {
				return batch.size();
			}
			@Override
			public void setValues(PreparedStatement ps, int idx) throws SQLException {
				Period p = periods.get(idx);
				int i = 0;
				ps.setInt(++i, var.getVariableKey());
				// An empty period type is stored as daily, matching the default above.
				ps.setString(++i, StringUtils.defaultIfEmpty(p.getPeriodType(), IntervalType.DAY.toString()));
				ps.setDate(++i,  new java.sql.Date(p.getDate().getTime()));
				double changeValue = batch.get(p);
				// NaN is stored as NULL, the reverse of doReadVariableHistory.
				if (Double.isNaN(changeValue)) {
					ps.setNull(++i, java.sql.Types.DOUBLE);
				} else {
					ps.setDouble(++i, changeValue);
				}
				ps.setDate(++i, new java.sql.Date(historyDate.getTime()));
			}
		});
	}

	/**
	 * Updates existing historical observations in the variable history table.
	 */
	private void doUpdateHistory(final Variable var, final java.util.Date historyDate, final Map<Period, Double> batch) {
		if (MapUtils.isEmpty(batch)) {
			return;
		}
		final List<Period> periods = new ArrayList<Period>(batch.keySet());
		// Rows are matched by variable, period type and historic date, the same parts that form
		// the Period keys read back.
		String updateSql = "update variable_history set historic_value=?, observation_dt=? where variable_sk=? and period_type_cd=? and historic_dt=?";
		jdbcTemplate.batchUpdate(updateSql, new BatchPreparedStatementSetter() {
			@Override
			public int getBatchSize() {
				return batch.size();
			}
			@Override
			public void setValues(PreparedStatement ps, int idx) throws SQLException {
				Period p = periods.get(idx);
				int i = 0;
				double changeValue = batch.get(p);
				if (Double.isNaN(changeValue)) {
					ps.setNull(++i, java.sql.Types.DOUBLE);
				} else {
					ps.setDouble(++i, changeValue);
				}
				ps.setDate(++i, new java.sql.Date(historyDate.getTime()));
				ps.setInt(++i, var.getVariableKey());
				ps.setString(++i, p.getPeriodType());
				ps.setDate(++i,  new java.sql.Date(p.getDate().getTime()));
			}
		});
	}

	/**
	 * Retrieves values of an existing variable history.
	 */
	public Map<Period, Pair<java.util.Date, Double>> doReadVariableHistory(Variable var) {
		// Keyed by Period built from type and date, so the caller's Period objects must compare
		// equal to these for lookups to hit.
		final Map<Period, Pair<java.util.Date, Double>> varHistory = new HashMap<Period, Pair<java.util.Date, Double>>();
        MapSqlParameterSource mapParms = new MapSqlParameterSource();
        mapParms.addValue("variableKey", var.getVariableKey());
		String selectSql = "select historic_value, period_type_cd, historic_dt, observation_dt"
				+ " from variable_history where variable_sk=:variableKey";
		namedParmTemplate.query(selectSql, mapParms, new RowMapper<Object>() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String periodType = rs.getString("period_type_cd");
				java.util.Date histDate = rs.getDate("historic_dt");
				java.util.Date obsDate = rs.getDate("observation_dt");
				Double histValue = rs.getDouble("historic_value");
				// A NULL stored value becomes NaN; the RowMapper returns null because it works
				// only by filling the map.
				varHistory.put(new Period(periodType, histDate), new Pair<java.util.Date, Double>(obsDate, rs.wasNull() ? Double.NaN : histValue));
				return null;
			}
		});
		return varHistory;
	}

	/**
	 * Validates a scenario against the repository and the supplied context.
	 * 
	 * @param scenario scenario to be validated
	 * @param context other scenarios that may supply the baseline
	 */
	private void doValidateScenario(ScenarioDetails scenario, List<ScenarioDetails> context) {
		// At least one of name or label is required.
		if (StringUtils.isEmpty(scenario.getName()) && StringUtils.isEmpty(scenario.getLabel())) {
			throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT, "scenario.missing.name.label.txt");
		}
		if (scenario.getRestId()!=0) {
			// Existing scenarios may not move to another work group through an update.
			if (StringUtils.isNotBlank(scenario.getWorkGroupName())) {
				Scenario existing = getScenario(scenario.getRestId());
				if (existing != null) {
					if (!StringUtils.equalsIgnoreCase(scenario.getWorkGroupName(), existing.getWorkGroupName())) {
						throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT, "scenario.workgroup.conflict.txt");
					}
				}
			}
		} else {
			// A new scenario may not reuse the name or label and version of an existing one in the
			// same work group.
			Scenario existing = lookupScenarioByName(scenario.getName(), scenario.getLabel(), scenario.getVersion(), scenario.getWorkGroupName());
			if (existing != null && (scenario.getRestId() != existing.getRestId())) {
				if (StringUtils.isEmpty(scenario.getVersion())) {
					throw new LocalizedException(ScenarioErrorCode.DUPLICATE_LABEL, "scenario.duplicate.name.fmt", new Object[] {scenario.getName(), scenario.getLabel()});
				} else {
					throw new LocalizedException(ScenarioErrorCode.DUPLICATE_LABEL, "scenario.duplicate.name.version.fmt", new Object[] {scenario.getName(), scenario.getLabel(), scenario.getVersion()});
				}
			}
		}
		String workGroupName = scenario.getWorkGroupName();
		String publicWorkGroup = getPublicWorkGroupName();
        // Data source args may carry "workGroup=X"; e.g. "lib=a&workGroup=Risk" gives Risk, and
        // with no such term the public group is assumed. That group must be the scenario's own or
        // the public one.
        Pattern workGroupRegex = Pattern.compile("workGroup=([^&]+)");
        Matcher m = workGroupRegex.matcher(scenario.getDataSourceArgs());
        String dsWorkGroup = m.find() ? m.group(1) : publicWorkGroup;
		if (!StringUtils.equals(dsWorkGroup, workGroupName) && !StringUtils.equals(dsWorkGroup, publicWorkGroup)) {
			throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT, "scenario.datasource.workgroup.txt");
		}
		List<Period> periods = scenario.getPeriods();
		// At most 999 periods are allowed.
		if (periods.size() > 999) {
			throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT, "generic.sql.exception.txt");
		}
		for (int i=0; i<periods.size(); i++) {
			// Interval-based scenarios need non-negative horizon numbers and date-based ones
			// negative numbers, in every period.
			if (scenario.isIntervalBased() != (periods.get(i).getHorizon() >= 0)) {
				throw new LocalizedException(ScenarioErrorCode.INVALID_INPUT, "scenario.horizons.inconsistent.txt");
			}
		}
		// A baseline must exist, have no baseline itself, share the period type and a compatible
		// work group, and have the same periods in the same order unless this scenario has no
		// periods.
		if (scenario.hasBaseline()) {
			ScenarioDetails baseline = lookupBaseline(scenario, context);
			if (baseline == null) {
				throw new LocalizedException(ScenarioErrorCode.BASELINE_ID_NOT_FOUND, "scenario.baseline.group.not.found.fmt", new Object[]{ scenario.getBaselineKey(), scenario.getWorkGroupName()});
			}
			if (baseline.hasBaseline()) {
				throw new LocalizedException(ScenarioErrorCode.INCOMPATIBLE_WITH_BASELINE, "scenario.baseline.invalid.txt");
			}
			if (!StringUtils.equalsIgnoreCase(scenario.getPeriodType(), baseline.getPeriodType())) {
				throw new LocalizedException(ScenarioErrorCode.INCOMPATIBLE_WITH_BASELINE, "scenario.invalid.periodType.txt", new Object[]{ baseline.getPeriodType() });
			}
			if (workGroupChanged(scenario, baseline)) {
				throw new LocalizedException(ScenarioErrorCode.INCOMPATIBLE_WITH_BASELINE, "scenario.baseline.workgroup.txt");
			}
			List<Period> basePeriods = baseline.getPeriods();
			if (periods.size() > 0 && basePeriods.size() != periods.size()) {
				throw new LocalizedException(ScenarioErrorCode.INCOMPATIBLE_WITH_BASELINE, "scenario.baseline.incompatable.fmt", new Object[]{ baseline.getNameVersion(), scenario.getNameVersion() });
			}
			for (int i=0; i<periods.size(); i++) {
				if (basePeriods.get(i).compareTo(periods.get(i)) != 0) {
					throw new LocalizedException(ScenarioErrorCode.INCOMPATIBLE_WITH_BASELINE, "scenario.baseline.incompatable.fmt", new Object[]{ baseline.getNameVersion(), scenario.getNameVersion() });
				}
			}
		}
		// A scenario needs at least one risk factor or instrument variable.
		if (CollectionUtils.isEmpty(scenario.getRiskFactors()) && CollectionUtils.isEmpty(scenario.getVariables())) {
			throw new LocalizedException("scenario.import.missing.perts.fmt", new Object[]{scenario.getNameVersion()});
		}
		Set<String> names = new HashSet<String>();
		for (String riskFactor : scenario.getRiskFactors()) {
			names.add(riskFactor);
		}
		// A name used both as a risk factor and as an instrument variable would be ambiguous on
		// read.
		for (String variable : scenario.getVariables()) {
			if (names.contains(variable)) {
				throw new LocalizedException("scenario.import.ambiguous.variable.fmt", new Object[]{ variable });
			}
		}
	}
	
	/**
	 * Checks for changes to work group of a scenario.
	 * 
	 * @param scenario scenario to be updated
	 * @param baseline actual values in baseline object supercede those in the target scenario
	 */
	private boolean workGroupChanged(ScenarioDetails scenario, ScenarioDetails baseline) {
		String wg1 = scenario.getWorkGroupName();
		String wg2 = baseline.getWorkGroupName();
		// An empty group and the public group count as the same: e.g. null against "Public", when
		// the public group is named "Public", is no change.
		if (StringUtils.equalsIgnoreCase(wg1, wg2)) {
			return false;
		}
		String publicWorkGroup = getPublicWorkGroupName();
		if (StringUtils.isEmpty(wg1) && StringUtils.equalsIgnoreCase(wg2, publicWorkGroup)) {
			return false;
		}
		if (StringUtils.isEmpty(wg2) && StringUtils.equalsIgnoreCase(wg1, publicWorkGroup)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Tests whether the horizons of a scenario are out of synch with respect to the horizons of its baseline scenario.
	 * 
	 * @param scenario scenario to be updated
	 * @param baseline actual values in baseline object supercede those in the target scenario
	 */
	private boolean horizonsChanged(ScenarioDetails scenario, ScenarioDetails baseline) {
		List<Period> periods = scenario.getPeriods();
		// A change of period type, period count, or any period at the same position counts as a
		// change.
		if (!StringUtils.equalsIgnoreCase(scenario.getPeriodType(), baseline.getPeriodType())) {
			return true;
		}
		List<Period> basePeriods = baseline.getPeriods();
		if (basePeriods.size() != periods.size()) {
			return true;
		}
		for (int i=0; i<periods.size(); i++) {
			if (basePeriods.get(i).compareTo(periods.get(i)) != 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Updates a derivative scenario to reflect a change to the horizons in its baseline scenario.
	 * 
	 * @param scenario scenario to be updated
	 * @param baseline actual values in baseline object supercede those in the target scenario
	 */
	private ScenarioDetails updateDependentScenario(ScenarioDetails scenario, ScenarioDetails baseline) {
		// Copies only metadata, so every value must be rebuilt from the old scenario by one of the
		// conversions below.
		ScenarioDetails updated = Scenario.copyScenarioMeta(scenario, new ScenarioDetails()); 
		updated.setPeriodType(baseline.getPeriodType());
		// Cases are tried in this order: to mark-to-market, from mark-to-market, interval versus
		// date, period type, then a period-by-period merge.
		if (!scenario.isMtM() && baseline.isMtM()) {
			return toMtM(scenario, updated, baseline);
		}
		if (scenario.isMtM() && !baseline.isMtM()) {
			return toMultiHorizon(scenario, updated, baseline);
		}
		if (scenario.isIntervalBased() != baseline.isIntervalBased()) {
			return doUpdateScenarioType(scenario, updated, baseline);
		}
		if (!StringUtils.equalsIgnoreCase(baseline.getPeriodType(), scenario.getPeriodType())) {
			return doUpdatePeriodType(scenario, updated, baseline);
		}
		return doUpdatePeriodsChanged(scenario, updated, baseline);
	}

	/**
	 * Converts a mark-to-market derivative scenario into a multi-horizon scenario matching its baseline.
	 * 
	 * @param scenario scenario to be updated
	 * @param baseline object from which default fields of scenario may be derived
	 */
	private ScenarioDetails toMultiHorizon(ScenarioDetails scenario, ScenarioDetails updated, ScenarioDetails baseline) {
		// The single mark-to-market value goes on the baseline's first horizon and every later
		// horizon gets 0.0, keeping each variable's change type.
		List<Period> basePeriods = baseline.getPeriods();
		for (String var : scenario.getRiskFactors()) {
			PerturbType type = scenario.getRiskFactorStress(var).getPertType();
			updated.setValue(var, basePeriods.get(0), scenario.getValue(var, Period.MTM_PERIOD));
			updated.getRiskFactorStress(var).setPertType(type);
			for (int i=1; i<basePeriods.size(); i++) {
            	updated.setValue(var, basePeriods.get(i), 0.0);
            }
		}
		return updated;
	}

	/**
	 * Creates a mark-to-market derivative scenario from a multi-horizon scenario.
	 * 
	 * @param scenario scenario to be updated
	 * @param baseline object from which default fields of scenario may be derived
	 */
	private ScenarioDetails toMtM(ScenarioDetails scenario, ScenarioDetails updated, ScenarioDetails baseline) {
		// Only the value at the first period is kept as the mark-to-market value; later periods
		// are dropped.
		Period p = scenario.getPeriods().get(0);
		for (String var : scenario.getRiskFactors()) {
			PerturbType type = scenario.getRiskFactorStress(var).getPertType();
			updated.setValue(var, Period.MTM_PERIOD, scenario.getValue(var, p));
			updated.getRiskFactorStress(var).setPertType(type);
		}
		return updated;
	}

	/**
	 * Updates a derivative scenario to reflect a change in the horizon type (interval-based vs. date-based) of its baseline scenario.
	 * 
	 * @param scenario scenario to be updated
	 * @param baseline object from which default fields of scenario may be derived
	 */
	private ScenarioDetails doUpdateScenarioType(ScenarioDetails scenario, ScenarioDetails updated, ScenarioDetails baseline) {
		// Interval and date horizons cannot be matched, so every value on the baseline's periods
		// is reset to 0.0.
		updated.setPeriodType(baseline.getPeriodType());
		for (Period period : baseline.getPeriods()) {
			for (String var : scenario.getRiskFactors()) {
				PerturbType type = scenario.getRiskFactorStress(var).getPertType();
            	updated.setValue(var, period, 0.0);
            	updated.getRiskFactorStress(var).setPertType(type);
			}
		}
		return updated;
	}

	/**
	 * Updates a derivative scenario to reflect a change in the period type of its baseline scenario.
	 * 
	 * @param scenario scenario to be updated
	 * @param baseline object from which default fields of scenario may be derived
	 */
	private ScenarioDetails doUpdatePeriodType(ScenarioDetails scenario, ScenarioDetails updated, ScenarioDetails baseline) {
		// Periods of different types cannot be matched, so values are reset to 0.0 on the
		// baseline's periods.
		for (String var : scenario.getRiskFactors()) {
			PerturbType type = scenario.getRiskFactorStress(var).getPertType();
			for (Period period : baseline.getPeriods()) {
            	updated.setValue(var, period, 0.0);
			}
        	updated.getRiskFactorStress(var).setPertType(type);
		}
		return updated;
	}

	/**
	 * Updates supplied scenario based upon the difference between the periods of the scenario and those assigned to its baseline scenario.
	 * 
	 * @param scenario scenario to be updated
	 * @param baseline scenario whose periods are applied to the scenario
	 */
	private ScenarioDetails doUpdatePeriodsChanged(ScenarioDetails scenario, ScenarioDetails updated, ScenarioDetails baseline) {
		// Merge walk over two sorted period lists: periods only in the scenario are dropped,
		// shared ones are copied, and ones only in the baseline get 0.0. Example: scenario [1,2,4]
		// against baseline [2,3,4] drops 1, copies 2, adds 3 as 0.0 and copies 4.
		List<Period> basePeriods = baseline.getPeriods();
		List<Period> periods = scenario.getPeriods();
		int i=0, j=0;
		while (i < periods.size() && j < basePeriods.size()) {
			int compare = periods.get(i).compareTo(basePeriods.get(j));
			if (compare < 0) {
				i++;
			} else if (compare == 0) {
				doCopyPeriod(scenario, updated, basePeriods.get(j++));
				i++;
			} else {
				doAddPeriod(scenario, updated, basePeriods.get(j++));
			}
		}
		// Baseline periods left after the scenario's run out are all new.
		while (j < basePeriods.size()) {
			doAddPeriod(scenario, updated, basePeriods.get(j++));
		}
		return updated;
	}

	/**
	 * Add a period to a scenario.
	 * 
	 * @param scenario scenario to be updated
	 * @param updated object being returned as updated scenario
	 * @param period baseline period to be applied to scenario
	 */
	private void doAddPeriod(ScenarioDetails scenario, ScenarioDetails updated, Period period) {
		List<String> variables = scenario.getRiskFactors();
		for (String var : variables) {
			PerturbType type = scenario.getRiskFactorStress(var).getPertType();
        	// New periods start at 0.0 with the variable's existing change type.
        	updated.setValue(var, period, 0.0);
        	updated.getRiskFactorStress(var).setPertType(type);
		}
	}
	/**
	 * Copy a period into the updated scenario.
	 * 
	 * @param scenario scenario to be updated
	 * @param updated object being returned as updated scenario
	 * @param period baseline period to be applied to scenario
	 */
	private void doCopyPeriod(ScenarioDetails scenario, ScenarioDetails updated, Period period) {
		List<String> variables = scenario.getRiskFactors();
		for (String var : variables) {
			PerturbType type = scenario.getRiskFactorStress(var).getPertType();
			// Shared periods keep the scenario's existing value.
			updated.setValue(var, period, scenario.getValue(var, period));
			updated.getRiskFactorStress(var).setPertType(type);
		}
	}
	
	/**
	 * REST ids are converted to database keys and joined with commas for an inline "in" list; an
	 * empty collection gives an empty string.
	 */
	private String makeKeyList(Collection<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (Integer i : ids) {
			sb.append(sep).append(Scenario.restToDatabaseId(i));
			sep = ",";
		}
		return sb.toString();
	}

	/**
	 * Shared across mapped rows so repeated user ids reuse the User found earlier.
	 */
	private Cache<String, User> cache = new  Cache<String, User>(256);

	private String lookupUserName(String userid) {
		// An empty id has no name to look up.
		if (StringUtils.isEmpty(userid)) {
			return "";
		}
		User user = cache.get(userid);
		if (user == null) {
			user = identityService.getUser(userid);
			if (user == null) {
				// Unknown users fall back to their id and are not cached, so they are looked up
				// again next time.
				return userid;
			}
			cache.put(userid, user);
		}
		String userName = user.getDisplayName();
		// A blank display name also falls back to the id.
		return StringUtils.isNotEmpty(userName) ? userName : userid;
	}

	private String getCurrentUserId() {
		// Requires an authenticated security context; the principal's name is the user id stored
		// in created_user and updated_user.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return authentication.getName();
	}
	
	private boolean isUserAdmin() {
		return AppSpringContext.isUserAdmin();
	}

	private boolean isUserInGroup(String workGroupName) {
		List<String> wgn = getUserWorkGroupNames();
		// No groups means no membership.
		if (wgn == null || wgn.size() == 0) {
			return false;
		}
		for (String name : getUserWorkGroupNames()) {
			if (workGroupName.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private List<String> getUserWorkGroupNames() {
		try {
			// Failures are logged and treated as no groups, which makes buildWorkGroupQuery match
			// nothing.
			return getWorkGroupService().getUserWorkGroupNames();
		} catch (Exception x) {
			log.warn(x);
			return new ArrayList<String>();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.scenariorepo.services.IScenarioRepoService#getPublicWorkGroupName()
	 */
	@Override
	public String getPublicWorkGroupName() {
		try {
			// Failures are logged and give null, which makes doCheckWorkGroup refuse an empty work
			// group.
			return getWorkGroupService().getPublicWorkGroupName();
		} catch (Exception x) {
			log.warn(x);
			return null;
		}
	}

	/**
	 * Filter visitor that writes SQL for metaSql's aliases, binds string values as parameters, and
	 * records the values requested so getScenarios can re-check rows in memory.
	 */
	class ScenarioWhereBuilder extends WhereBuilder {

		private SimpleName SCENARIO_ID = new SimpleName("id");
		private SimpleName BASELINE_ID = new SimpleName("baselineId");
		private SimpleName SCENARIO_LABEL = new SimpleName("label");
		private SimpleName SCENARIO_NAME = new SimpleName("name");
		private SimpleName VERSION = new SimpleName("scenarioVersion");
		private SimpleName WORKGROUP = new SimpleName("workGroup");
		private SimpleName TAG = new SimpleName("tag");
		
		@Override
		public String getWhereClause() {
			// Names given without a version match only rows with no version.
			if (requestedNames.size() > 0 && requestedVersions.size() == 0) {
				// names queried without a version only match unversioned scenarios
				whereClause.append(" and meta.scenario_version is null"); 
			}
			// With no work group named in the filter, the caller's own groups are added.
			if (requestedWorkGroups.isEmpty()) {
				buildWorkGroupQuery();
			}
			return super.getWhereClause();
		}

		public void buildWorkGroupQuery() {
			// Uses "where " only when nothing has been written yet.
			buildWorkGroupQuery((whereClause.length() == 0 ? "where " : " and "));
		}
		/**
		 * No groups writes "1 = 2" so nothing matches; one group writes an equality test; several
		 * write an "in" list. Each group is bound and recorded as requested, and the public group
		 * also matches NULL rows. Example with groups Risk and Public, public named Public:
		 * "(upper(meta.workgroup_name) in (upper(?), upper(?)) or meta.workgroup_name is null)".
		 */
		public void buildWorkGroupQuery(String prefix) {
			String field = "upper(meta.workgroup_name)";
			List<String> userGroups = getUserWorkGroupNames();
			String publicGroupName = getPublicWorkGroupName();
			if (userGroups.size() == 0) {
				whereClause.append(prefix).append("1 = 2");
			} else if (userGroups.size() == 1) {
				whereClause.append(prefix);
				String groupName = userGroups.get(0);
				requestedWorkGroups.add(groupName);
				parms.add(groupName);
				if (groupName.equalsIgnoreCase(publicGroupName)) {
					whereClause.append("(").append(field).append("=upper(?) or meta.workgroup_name is null)");
				} else {
					whereClause.append(field).append("=upper(?)");
				}
			} else {
				boolean includesPublic = false;
				String sep = "";
				whereClause.append(prefix).append("(").append(field).append(" in (");
				for (String groupName : userGroups) {
					requestedWorkGroups.add(groupName);
					parms.add(groupName);
					if (groupName.equalsIgnoreCase(publicGroupName)) {
						includesPublic = true;
					}
					whereClause.append(sep).append("upper(?)");
					sep = ", ";
				}
				whereClause.append(")");
				if (includesPublic) {
					whereClause.append(" or meta.workgroup_name is null");
				}
				whereClause.append(")");
			}
		}

		/**
		 * Holds values given for both name and label, compared case-insensitively.
		 */
		private List<String> requestedNames = new CaseInsensitiveList();
		/**
		 * With versions only, the version alone decides; with names only, the name must match and
		 * the row must have no version; with both, both must match.
		 */
		public boolean queriedByNameAndVersion(Scenario scenario) {
			if (requestedNames.isEmpty()) {
				return requestedVersions.contains(scenario.getVersion());
			} else if (requestedVersions.isEmpty()) {
				return requestedNames.contains(scenario.getName()) && StringUtils.isBlank(scenario.getVersion());
			} else {
				return requestedNames.contains(scenario.getName()) && requestedVersions.contains(scenario.getVersion());
			}
		}
		public boolean queriedByWorkgroup(Scenario scenario) {
			// Rows with no work group belong to the public one.
			if (StringUtils.isEmpty(scenario.getWorkGroupName())) {
				return requestedWorkGroups.contains(getPublicWorkGroupName());
			} else {
				return requestedWorkGroups.contains(scenario.getWorkGroupName());
			}
		}
		public List<String> getRequestedNames() {
			return requestedNames;
		}

		private List<Integer> requestedKeys = new ArrayList<Integer>();
		public List<Integer> getRequestedKeys() {
			return requestedKeys;
		}

		private List<String> requestedBases = new ArrayList<String>();
		public List<String> getRequestedBases() {
			return requestedBases;
		}

		private List<String> requestedVersions = new CaseInsensitiveList();
		public List<String> getRequestedVersions() {
			return requestedVersions;
		}

		private List<String> requestedWorkGroups = new CaseInsensitiveList();
		public List<String> getRequestedWorkgroups() {
			return requestedWorkGroups;
		}
		
		private List<String> requestedTags = new ArrayList<String>();
		public List<String> getRequestedTags() {
			return requestedTags;
		}
		
		@Override
		public Expression visitSimpleName(SimpleName name) {
			// Filter field names map to columns; the work-group field opens a parenthesis that
			// cleanUp closes.
			if (name.equals(SCENARIO_ID)) {
				whereClause.append("meta.scenario_rk");
			} else if (name.equals(BASELINE_ID)) {
				whereClause.append("meta.baseline_rk");
			} else if (name.equals(SCENARIO_LABEL)) {
				whereClause.append("upper(meta.scenario_label)");
			} else if (name.equals(SCENARIO_NAME)) {
				whereClause.append("upper(meta.scenario_name)");
			} else if (name.equals(VERSION)) {
				whereClause.append("upper(meta.scenario_version)");
			} else if (name.equals(WORKGROUP)) {
				whereClause.append("(upper(meta.workgroup_name)");
			} else if (name.equals(TAG)) {
				whereClause.append("tags.scenario_annotations");
			} else if (name.equals(EQ) && TAG.equals(fieldStack.peek())) {
				// tag filters match by substring, so "=" becomes "like"
				whereClause.append(" like ");
			} else {
				super.visitSimpleName(name);
			}
			return name;
		}
		
		@Override
		public Expression visitString(StringExpression string) {
			String str = string.getText();
			// The field currently being compared decides how the literal is written.
			Expression fieldName = fieldStack.peek();
			if (fieldName.equals(SCENARIO_ID)) {
				// Non-numeric id text throws NumberFormatException; the database key is inlined
				// and the REST id kept for the in-memory check.
				int key = Integer.valueOf(str);
				stashRequestedValue(requestedKeys, key);
				whereClause.append(Scenario.restToDatabaseId(key));
			} else if (fieldName.equals(BASELINE_ID)) {
				stashRequestedValue(requestedBases, String.valueOf(str));
				int base = Integer.valueOf(str);
				whereClause.append(Scenario.restToDatabaseId(base));
			} else if (fieldName.equals(SCENARIO_NAME) || fieldName.equals(SCENARIO_LABEL)) {
				stashRequestedValue(requestedNames, str);
				parms.add(str);
				appendString("?");
			} else if (fieldName.equals(VERSION)) {
				// The text "null" records a null version and binds no parameter.
				if (StringUtils.equalsIgnoreCase(str, "null")) {
					stashRequestedValue(requestedVersions, null);
				} else {
					stashRequestedValue(requestedVersions, str);
					parms.add(str);
					appendString("?");
				}
			} else if (fieldName.equals(WORKGROUP)) {
				// A work-group filter is accepted only for groups the caller belongs to.
				if (!isUserInGroup(str)) {
					throw new LocalizedException(ScenarioErrorCode.UNAUTHORIZED_ACTION, "workgroup.authorization.fmt", new Object[] { str });
				}
				stashRequestedValue(requestedWorkGroups, str);
				parms.add(str);
				appendString("?");
			} else if (fieldName.equals(TAG)) {
				stashRequestedValue(requestedTags, str);
				parms.add(str);
				// The wrapper puts the placeholder between '%'|| and ||'%', so the tag matches as
				// a substring; it is cleared so later strings are written plain.
				stringWrapper = new Pair<String,String>("'%'||", "||'%'");
				appendString("?");
				stringWrapper = null;
			}
			return string;
		}
		
		@Override
		public Expression visitNumber(NumberExpression number) {
			Number num = number.getValue();
			Expression fieldName = fieldStack.peek();
			// Numeric ids and baselines are handled as in visitString; any other number is written
			// as it reads.
			if (fieldName.equals(SCENARIO_ID)) {
				int key = num.intValue();
				stashRequestedValue(requestedKeys, key);
				whereClause.append(Scenario.restToDatabaseId(key));
			} else if (fieldName.equals(BASELINE_ID)) {
				int base = num.intValue();
				stashRequestedValue(requestedBases, String.valueOf(base));
				whereClause.append(Scenario.restToDatabaseId(base));
			} else {
				whereClause.append(number.toString());
			}
			return number;
		}
		
		@Override
		protected void cleanUp() {
			Expression fieldName = fieldStack.peek();
			// Closes the parenthesis opened for the work-group field and, when the public group
			// was requested, also lets NULL work groups match.
			if (fieldName.equals(WORKGROUP)) {
				String publicWorkGroup = getPublicWorkGroupName();
				log.debug("Public work group is " + publicWorkGroup);
				if (publicWorkGroup != null) {
					for (String workgroup : requestedWorkGroups) {
						if (workgroup.equalsIgnoreCase(publicWorkGroup)) {
							whereClause.append("or meta.workgroup_name is null");
							break;
						}
					}
				}
				whereClause.append(")");
			}
		}

		private <T> void stashRequestedValue(List<T> values, T value) {
			// Negated terms are not recorded, so the in-memory pass does not require rows to match
			// them.
			if (!isNegated) {
				values.add(value);
			}
		}
	}
}
