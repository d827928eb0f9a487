/*
 * Stores and checks stress-testing projects, their iterations, sheet categories, sheet templates
 * with their axes and line-item members, project sheets and time periods, all through Spring JDBC
 * templates on one data source. Public mutators first validate locks, package ownership and
 * workgroup visibility, then write rows, and many then re-read the object so callers get a fully
 * populated bean. Loading is two-phase: one query builds the beans, then further mappers and row
 * callbacks attach sheet definitions, lock history, dimensions, axes, members and owners to them.
 * Creating or updating a project cascades into its sheets and project dimensions, and updating a
 * sheet template recomputes sheet dates for every project that uses it. Calls to other services go
 * through their static instance fields, and column lengths are cached in a static map.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.MidtierLocker;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Cell;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.Level;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.ProjectLockRequest;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetDefinition;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.config.bean.SheetTemplateAxis.Axis;
import com.ralnoro.stress.config.bean.SheetTemplateAxisMember;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.config.bean.TimePeriod.TimePeriodMapper;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.DimensionMemberMapper;
import com.ralnoro.stress.jdbc.mapper.LikeyLevelMapper;
import com.ralnoro.stress.jdbc.mapper.LockHistoryMapper;
import com.ralnoro.stress.jdbc.mapper.ProjectDimensionMapper;
import com.ralnoro.stress.jdbc.mapper.ProjectIterationMapper;
import com.ralnoro.stress.jdbc.mapper.ProjectMapper;
import com.ralnoro.stress.jdbc.mapper.SheetCategoryMapper;
import com.ralnoro.stress.jdbc.mapper.SheetDefinitionMapper;
import com.ralnoro.stress.jdbc.mapper.SheetTemplateAxisMapper;
import com.ralnoro.stress.jdbc.mapper.SheetTemplateAxisMemberMapper;
import com.ralnoro.stress.jdbc.mapper.SheetTemplateMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.Artifact;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.rest.services.event.IEventDetail;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.stress.util.Utils.VM;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public mutator that changes configuration carries a transaction and an admin-authority
 * check; read methods mostly use SUPPORTS propagation, so they join a caller's transaction when
 * there is one and run without one otherwise.
 */
public class ConfigService extends BaseService implements IConfigService {
	
	/**
	 * Holds the most recently constructed instance; updateProject re-reads its result through this
	 * reference rather than through this.
	 */
	public static IConfigService configService;

	private static final Log log = LogFactory.getLog(ConfigService.class);
	
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * Used only by getOrCreateTimePeriod, which takes a named lock on it so that concurrent
	 * callers cannot both insert the same time period.
	 */
	private MidtierLocker locker;
	
	/**
	 * Inclusive upper bound for both the history and the future period counts of a sheet template;
	 * validateSheetTemplate accepts values from 0 through 240.
	 */
	public static final int MAX_NUM_PERIODS = 240;
	
	/**
	 * Both templates wrap the same data source, so plain and named-parameter statements issued
	 * inside one transaction share its connection.
	 */
	@Autowired
	public ConfigService(AtomikosNonXADataSourceBean dataSource, MidtierLocker locker) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.locker = locker;
		configService = this;
	}

	/**
	 * Escapes single quotes for use inside a quoted SQL string literal.
	 */
	private static String escapeSqlLiteral(String value) {
		// A null input gives null back; otherwise each single quote is doubled, so it's becomes
		// it''s and the value stays inside the surrounding quotes of the literal.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Wraps the key in a one-element list so that a single delete gets the same lock, workgroup
	 * and row-count checks as a bulk delete.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void deleteProject(int projectKey) throws Exception {
		deleteProjects( Utils.toList(projectKey) );
	}

	/**
	 * Runs the validation first with null projects, so any locked project in the list blocks the
	 * delete outright; after that, records held by other services are removed before the project
	 * rows themselves.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void deleteProjects(List<Integer> projectKeys) throws Exception {
		validateProjectUpdate(projectKeys, null, null, "services.project.not.allow.delete.on.locked.txt", "services.project.not.allow.delete.workgroup.membership.txt");
		PackageService.packageService.deleteTaxonomyPackagesByProject( projectKeys );
		ModelGroupExecService.modelGroupExecService.deleteRunsForProjects(projectKeys);
		ScenarioService.scenarioService.removeScenarioForProjects(projectKeys);
		// Delete process artifacts if they exist
		ProcessOrchestrationService.processOrchestrationService.deleteProcesses(projectKeys);
		// Delete any external report configuration categories.
		ReportConfigService.reportConfigService.deleteReportConfigCategories(projectKeys);
		// Delete project notifications.
		NotificationService.notificationService.deleteProjectNotifications(projectKeys);
		// Delete associated work group objects
		AccessControlService.accessControlService.deleteObjectWorkgroups(ObjectType.Project, projectKeys);
		//Delete messages on project sheets
		jdbcTemplate.update("delete from object_message where object_type_cd = ? and object_sk in (select sheet_definition_sk from sheet_definition where "
			+ Utils.toLists("project_definition_sk", projectKeys)
			+ ")", new Object[] {ObjectType.Sheet.getCode()} );
		// Delete associated DimensionCrossing object.
		List<Integer> dimCrossingKeys = jdbcTemplate.queryForList("select dimcrossing_definition_sk from project_definition where dimcrossing_definition_sk > 0 and "
			+ Utils.toLists("project_definition_sk", projectKeys), Integer.class);
		// Crossing keys of 0 mean the project has none, so the query keeps only positive keys and
		// the crossing service is called only when at least one exists.
		if(!dimCrossingKeys.isEmpty()){
			DimensionCrossingService.dimensionCrossingService.deleteDimensionCrossings(dimCrossingKeys);
		}
		String deleteSql = "delete from project_definition where " + Utils.toLists("project_definition_sk ", projectKeys, VM.Parens);
		// The statement deletes by the built key condition; the resulting count is compared with
		// the number of keys requested.
		int count = jdbcTemplate.update(deleteSql);
		// Missing keys, and duplicate keys, both make the count fall short: keys [4, 9] with no
		// project 9 delete 1 row, and [4, 4] also delete 1 row, so 1 < 2 raises the exception
		// after the other deletes have already been issued.
		if(count < projectKeys.size()) {
			throw new StressException("services.project.delete.id.not.exist.multiple.txt");
		}
		
		log.debug("Deleted " + count + " projects.");
	}
	
	/**
	 * Validates, inserts the project row, then builds the first iteration, sheets, dimensions and
	 * optional process, and finally checks entity conflicts and workgroup access before re-reading
	 * the project.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public Project createProject(Project project) {
		// Runs before any insert, so a blank name, a duplicate name, a missing as-of date or a
		// mismatched process definition and start date leaves nothing written.
		validateProject(project);
		String user = RiskSessionHolder.getSession().getUser().getName();
		project.setCreatedByUser(user);
		project.setUpdatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		project.setCreatedTimestamp(timestamp);
		project.setUpdatedTimestamp(timestamp);
		// A new project always starts at iteration 1; the same number goes into
		// current_iteration_no and into the first project_iteration row.
		int initialIterationNum = 1;
		project.setCurrentIterationNum(initialIterationNum);
		String sql = "INSERT INTO project_definition (project_nm, project_desc, created_user_id, updated_user_id, created_dttm, updated_dttm, as_of_dt, process_start_dt, process_notification_cd, current_iteration_no, req_comments_flg, dimcrossing_definition_sk, locked_dttm)" +
		" VALUES (:projectName, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp, :asOfDate, :processStartDate, :processNotificationType, :currentIterationNum, :requireCommentsFlag, :dimensionCrossingKey, :lockTimestamp)";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(project);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// The generated-key column is requested by name, and the key map is then read by that same
		// name to fill the bean's project key.
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] {"project_definition_sk"});
		project.setProjectKey( ((Number) keyHolder.getKeys().get("project_definition_sk")).intValue() );
		// The iteration, sheets and dimensions all need the new project key, so they must follow
		// the insert; createSheets runs with deleteFirst false because a new project has no sheets
		// yet.
		createProjectIteration(project, initialIterationNum);
		createSheets(project, false);
		// createProjectDimensions throws unless the chosen dimensions include exactly one entity
		// and one time dimension, so a bad dimension list fails the whole creation.
		createProjectDimensions(project.getProjectKey(), project.getDimensions(), false);
		
		if(project.getProcessDefinitionKey() != 0){
			project.setProcessKey(ProcessOrchestrationService.processOrchestrationService.createProcess(project));
		}
		
		// The entity check queries sheet_definition rows for this project, so it has to run after
		// createSheets has inserted them.
		validateOneEntity(project);
		//checking the work group restrictions again because the member sheet templates may be visible by work group
		validateWorkgroupRestrictionsAllowProjectUpdate(Utils.toList(project.getKey()), "services.project.not.allow.create.workgroup.membership.txt");
		// Re-reading through getProject applies the visibility check and fills the joined
		// iteration, process, crossing, sheet and dimension data that the insert path never set.
		Project createdProject = getProject(project.getKey());
		return createdProject;
	}

	/**
	 * Matches the name case-insensitively inside a quoted literal; returns the first match, or
	 * null when no visible project has that name.
	 */
	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public Project getProject(String name) {
		List<Project> projects = loadProjects("upper(p.project_nm)=upper('" + escapeSqlLiteral(name) + "')", true);
		if(projects.isEmpty()) {
			return null;
		} else {
			return projects.get(0);
		}
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure: name present, name unique
	 * ignoring case, as-of date present, process definition existing, then process definition and
	 * start date given together, then one version per template name.
	 */
	private void validateProject(Project p) throws DataAccessException {
		// Verify that project name is not blank and is unique
		if(p.getProjectName() == null || p.getProjectName().trim().isEmpty()) {
			throw new StressValidationException("services.project.name.required.txt");
		}
		
		// Excluding the project's own key lets an update keep its current name, while any other
		// project with the same upper-cased name counts as a duplicate.
		int projNameCount = jdbcTemplate.queryForObject("select count(*) from project_definition where upper(project_nm)=? and not project_definition_sk = ?", Integer.class,
				p.getProjectName().toUpperCase(), p.getProjectKey());
		if(projNameCount != 0) {
			throw new StressValidationException("services.project.duplicate.name.fmt.txt", p.getProjectName());
		}
		
		if(p.getAsOfDate() == null) {
			throw new StressValidationException("services.project.as.of.date.required.txt");
		}
		
		int processDefKey = p.getProcessDefinitionKey();
		if( processDefKey != 0 && !ProcessOrchestrationService.processOrchestrationService.doesProcessDefinitionExist(processDefKey) ) {
			throw new StressValidationException("services.project.process.def.invalid.fmt.txt", processDefKey);
		}
		
		// Since && binds tighter than ||, this reads as either a process definition without a
		// start date or a start date without a process definition; key 5 with no date fails, and
		// key 0 with a date also fails.
		if( processDefKey != 0 && p.getProcessStartDateStr() == null ||
			processDefKey == 0 && p.getProcessStartDateStr() != null ) {
			throw new StressValidationException("services.project.process.def.and.date.required.txt");
		}
		
		// With no sheet definitions there are no templates to compare, so validation ends here
		// successfully.
		if(p.getSheetDefinitions() == null || p.getSheetDefinitions().isEmpty()) {
			return;
		}
		
		Set<String> templateNames = new HashSet<String>();
		List<SheetTemplate> sts = jdbcTemplate.query("select * from sheet_template st where " + Utils.toLists("st.sheet_template_sk", p.getSheetDefinitions(), "SheetTemplateKey"), new SheetTemplateMapper());
		List<I18NMessage> errorMsgs = new ArrayList<>();
		Set<String> foundDups = new HashSet<>();
		List<Integer> sheetTemplateKeys = new ArrayList<>(); 
		// Two selected templates sharing a name are two versions of it; each such name adds one
		// message, however many versions were picked, and foundDups keeps it from being reported
		// twice.
		for(SheetTemplate st : sts) {
			if(templateNames.contains(st.getName())) {
				if(!foundDups.contains(st.getName())) {
					errorMsgs.add(new I18NMessage("services.project.sheet.template.dup.version.fmt.txt", st.getName()));
					foundDups.add(st.getName());
				}
			} else {
				templateNames.add(st.getName());
			}
			sheetTemplateKeys.add( st.getKey() );
		}
		if(!errorMsgs.isEmpty()) {
			// All duplicate names are gathered first so that one exception lists every offending
			// template name at once.
			throw new StressValidationException("services.project.sheet.template.one.version.txt", new Object[0], errorMsgs);
		}
	}
	
	/**
	 * Rejects a project whose sheets use two different hierarchies of the entity dimension,
	 * reporting each template and hierarchy pair involved.
	 */
	private void validateOneEntity(Project p) throws StressValidationException {
		List<I18NMessage> errorMsgs = new ArrayList<>();
		final List<String> found = new ArrayList<>();
		
		// The self-join pairs every entity hierarchy with every other hierarchy of the same
		// dimension, and both must sit on an axis of a template that has a sheet in this project,
		// so a conflict between hierarchies A and B yields rows in both orders.
		String sql = new StringBuilder().append("select st1.sheet_template_nm, h1.hierarchy_nm, st2.sheet_template_nm, h2.hierarchy_nm")
			.append(" from hierarchy_definition h1")
			.append(" join hierarchy_definition h2")
			.append(" on h1.dimension_definition_sk = h2.dimension_definition_sk and h2.hierarchy_definition_sk <> h1.hierarchy_definition_sk")
			.append(" join dimension_definition dd")
			.append(" on dd.dimension_definition_sk = h1.dimension_definition_sk and dd.dimension_cd = ").append(DimensionType.ENTITY.getCode())
			.append(" join sheet_template_axis sta1")
			.append(" on sta1.hierarchy_definition_sk = h1.hierarchy_definition_sk")
			.append(" join sheet_template st1 on st1.sheet_template_sk = sta1.sheet_template_sk")
			.append(" join sheet_template_axis sta2 on sta2.hierarchy_definition_sk = h2.hierarchy_definition_sk")
			.append(" join sheet_template st2 on st2.sheet_template_sk = sta2.sheet_template_sk")
			.append(" join sheet_definition sd1 on sd1.project_definition_sk = ").append(p.getProjectKey())
			.append(" and sd1.sheet_template_sk   = sta1.sheet_template_sk")
			.append(" join sheet_definition sd2 on sd2.project_definition_sk = ").append(p.getProjectKey())
			.append(" and sd2.sheet_template_sk   = sta2.sheet_template_sk")
			.toString();
		jdbcTemplate.query(sql, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// Each row names two template and hierarchy pairs; the found list makes each
				// "template - hierarchy" string produce only one message even though the pair
				// appears in several rows.
				String foundStr = rs.getString(1) + " - " + rs.getString(2);
				if(!found.contains(foundStr)) {
					errorMsgs.add(new I18NMessage("services.project.entity.conflict.details.fmt.txt", new String[] { rs.getString(1) , rs.getString(2) }));
					found.add(foundStr);
				}
				
				foundStr = rs.getString(3) + " - " + rs.getString(4);
				if(!found.contains(foundStr)) {
					errorMsgs.add(new I18NMessage("services.project.entity.conflict.details.fmt.txt", new String[] { rs.getString(3) , rs.getString(4) }));
					found.add(foundStr);
				}
			}
		});
		
		if(!errorMsgs.isEmpty()) {
			throw new StressValidationException("services.project.one.entity.txt", new Object[] {p.getProjectName()} , errorMsgs);
		}
	}

	/**
	 * Loads the project first, so a missing or invisible key throws before the lock check, then
	 * adds iteration current+1, for example 4 when the project is at 3.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public ProjectIteration createNextProjectIteration(int projectKey, String nodeId) {
		Project project = getProject(projectKey);
		validateProjectUpdate(Utils.toList(projectKey), null, null, "services.project.not.allow.updates.on.locked.txt", "services.project.not.allow.updates.workgroup.membership.txt");
		ProjectIteration newIteration = createProjectIteration(project, project.getCurrentIterationNum() + 1);
		String sql = "UPDATE project_definition set current_iteration_no=:iterationNum where project_definition_sk=:projectKey";
		// The parameters come from the new iteration bean, so its iterationNum and projectKey
		// properties fill the named placeholders.
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(newIteration);
		namedParameterJdbcTemplate.update(sql, fileParameters);
		
		// Iterate the projects associated process if one exists and a nodeId was passed in
		if(nodeId != null && project.getProcessKey() != 0){
			ProcessOrchestrationService.processOrchestrationService.iterateToTask(project.getProcessKey(), newIteration.getIterationNum(), nodeId);
		}
		
		return newIteration;
	}
	
	/**
	 * @param project
	 * @param iterationNum
	 * @return the new iteration
	 */
	private ProjectIteration createProjectIteration(Project project, int iterationNum) {
		// Records the session user and current time on the bean, inserts the row and stores the
		// generated iteration key back on the returned bean.
		ProjectIteration iteration = new ProjectIteration();
		iteration.setProjectKey(project.getProjectKey());
		iteration.setIterationNum(iterationNum);
		String user = RiskSessionHolder.getSession().getUser().getName();
		iteration.setCreatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		iteration.setCreatedTime(timestamp);
		String sql = "INSERT INTO project_iteration (project_definition_sk, iteration_no, created_user_id, created_dttm)" +
		" VALUES (:projectKey, :iterationNum, :createdByUser, :createdTime)";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(iteration);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] {"iteration_sk"});
		iteration.setIterationKey(((Number) keyHolder.getKeys().get("iteration_sk")).intValue());
		return iteration;
	}
	
	/**
	 * Merges the incoming project with the stored one, replaces its process when the definition
	 * changes, saves the row, rebuilds sheets only when needed, rebuilds dimensions always, and
	 * returns a fresh read.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public Project updateProject(Project project) throws Exception {
		int projectId = project.getProjectKey();
		// The stored project supplies the crossing key, the iteration values and the old as-of
		// date and sheet list used in the comparisons below.
		Project currentProject = getProject(projectId);
		
		//the UI has no knowledge of the dimension crossing, so set it to the existing value
		project.setDimensionCrossingKey( currentProject.getDimensionCrossingKey() );
		
		// Both the incoming and stored projects are passed, so a locked project may still be saved
		// when isSubstantiallyDifferent reports no meaningful change.
		validateProjectUpdate(Utils.toList(projectId), project, currentProject, "services.project.not.allow.updates.on.locked.txt", "services.project.not.allow.updates.workgroup.membership.txt");
		validateProject(project);
		
		// The process is only touched when the definition key differs from the stored one; an
		// unchanged key keeps the existing process.
		if(currentProject.getProcessDefinitionKey() != project.getProcessDefinitionKey()){
			// Delete any old process since it is no longer valid and must be removed, no need for control checks just do it.
			ProcessOrchestrationService.processOrchestrationService.deleteProcesses(Utils.toList(projectId));
			// Then create a new valid process if needed
			if(project.getProcessDefinitionKey() != 0){
				// set the current iteration values first (they are not read from the UI or UI may have a stale value)
				project.setCurrentIterationKey(currentProject.getCurrentIterationKey());
				project.setCurrentIterationNum(currentProject.getCurrentIterationNum());
				// create the process
				project.setProcessKey(ProcessOrchestrationService.processOrchestrationService.createProcess(project));
			} else {
				// A definition key of 0 means no process, so the process key is cleared after the
				// old process was deleted.
				project.setProcessKey(0);
			}
		} 

		// Captured before saveProject, because saveProject returns a re-read project whose sheet
		// definitions and dimensions come from the database rather than from the request.
		List<SheetDefinition> updatedSheetDefinitions = project.getSheetDefinitions(); 
		List<Integer> updatedDimensions = project.getDimensions();
		project = saveProject(project);
		// Sheets are rebuilt only if the as-of date moved or the selected templates differ, since
		// sheet dates derive from the as-of date and each sheet from one template.
		if(!currentProject.getAsOfDate().equals(project.getAsOfDate()) || !currentProject.areSheetDefinitionsEqual(updatedSheetDefinitions)) {
			project.setSheetDefinitions(updatedSheetDefinitions);
			createSheets(project, true);
		}
		// Dimensions are replaced on every update, which also re-runs the entity, time and account
		// count rules.
		createProjectDimensions(projectId, updatedDimensions, true);

		// ObjectUtils.equals treats two nulls as equal, so scenarios refresh only when the as-of
		// date really changed.
		if( ! ObjectUtils.equals( currentProject.getAsOfDate(), project.getAsOfDate() )){
			ScenarioService.scenarioService.refreshNonNativelyCompatibleProjectScenarios(projectId);
		}
		
		// Runs after the sheets were rebuilt, since the check reads the project's current
		// sheet_definition rows.
		validateOneEntity(project);
		
		project = configService.getProject(projectId);
		return project;
	}
	
	/**
	 * Carries the reason text of a lock or unlock request as the detail of the event recorded for
	 * it; the no-argument constructor and setter allow it to be filled after construction.
	 */
	public static class LockEventDetail implements IEventDetail {
		private String detail;
		
		public LockEventDetail() {
		}
		
		public LockEventDetail(String detail) {
			setDetail(detail);
		}

		public String getDetail() {
			return detail;
		}

		public void setDetail(String detail) {
			this.detail = detail;
		}
	}
	
	/**
	 * Does nothing, and records no event, when the project is already in the requested lock state.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void updateProjectLock(int projectKey, ProjectLockRequest lockRequest) {
		Project project = getProject(projectKey);
		if(project.isLocked() != lockRequest.isLocked()) {
			Event evt = new Event();
			evt.setCode(lockRequest.isLocked() ? EventCode.ProjectLocked : EventCode.ProjectUnlocked);
			evt.setObjectKey(project.getProjectKey());
			evt.setDescription( (lockRequest.isLocked() ? EventCode.ProjectLocked : EventCode.ProjectUnlocked).toString());
			evt.setEventDetail(new LockEventDetail(lockRequest.getReason()));
			// The returned event replaces the local one so that its created timestamp, set by the
			// event service, can serve as the lock time.
			evt = EventService.eventService.addEvent(evt);
			
			if(lockRequest.isLocked()) {
				// A lock uses the request's timestamp when given, else the event's creation time;
				// an unlock leaves the stored lock timestamp as loaded.
				project.setLockTimestamp( lockRequest.getLockTimestamp() != null ? lockRequest.getLockTimestamp() : evt.getCreatedTimeStamp() );
			}
			project.setLocked(lockRequest.isLocked());
			// The flag, lock time, update time and updating user are written in one statement
			// keyed by the project.
			jdbcTemplate.update("update project_definition set locked_flg = ?, locked_dttm = ?, updated_dttm = ?, updated_user_id = ? where project_definition_sk = ?",
				new Object[] { project.getLockedFlag(),
							   project.getLockTimestamp(),
							   new Timestamp(System.currentTimeMillis()),
							   RiskSessionHolder.getSession().getUser().getName(),
							   projectKey
				} );
		}
	}
	
	/**
	 * Overwrites the editable columns from the bean, including crossing key and lock time, but
	 * leaves the created fields, lock flag and current iteration number untouched.
	 */
	@Override
	@Transactional
	public Project saveProject(Project project) {
		// Update user and timestamp
		project.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		project.setUpdatedTimestamp(timestamp);

		String sql = "UPDATE project_definition set project_nm=:projectName, project_desc=:description, updated_user_id=:updatedByUser, as_of_dt=:asOfDate, req_comments_flg=:requireCommentsFlag, process_start_dt=:processStartDate, process_notification_cd=:processNotificationType, updated_dttm=:updatedTimestamp, dimcrossing_definition_sk=:dimensionCrossingKey, locked_dttm=:lockTimestamp, cps_planning_area_id=:CPSPlanningAreaId where project_definition_sk=:projectKey";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(project);
		namedParameterJdbcTemplate.update(sql, fileParameters);

		// Returns a fresh read so the caller sees joined and child data rather than the bean
		// passed in.
		return getProject(project.getProjectKey());
	}

	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public List<Project> listProjects() {
		// An empty clause with the security check on lists every project visible to the session.
		List<Project> projects = loadProjects("", true);
		return projects;
	}

	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public Project getProject(int projectKey) {
		// A key that does not exist, or that the visibility filter hides, throws with a localized
		// not-found message instead of returning null.
		List<Project> projects = loadProjects("p.project_definition_sk="+projectKey, true);
		if(projects.isEmpty()) {
			throw new EmptyResultDataAccessException(I18NResolver.getText("services.general.object.not.found.fmt.txt", RiskSessionHolder.getSession().getLocale(), projectKey, ObjectType.Project.toString()), 1);
		}
		return projects.get(0);
	}
	
	/**
	 * Projects are joined with their current iteration, process link, process definition name and
	 * dimension crossing; left joins keep projects that have none of them.
	 */
	@Override
	public List<Project> loadProjects(String whereClause, boolean checkSecurity) {
		// Load project records
		String sql = "    SELECT p.*, ps.process_def_x_project_sk, ps.process_def_sk, pi.iteration_sk, pi.iteration_no, pd.process_def_nm, dcd.dimcrossing_definition_sk, dcd.dimcrossing_definition_nm, dcd.file_nm " +
				"     FROM project_definition p" +
				" LEFT JOIN project_iteration pi ON pi.project_definition_sk = p.project_definition_sk " +
				"                               AND pi.iteration_no = p.current_iteration_no" +
				" LEFT JOIN process_def_x_project ps ON ps.project_definition_sk = p.project_definition_sk" +
				" LEFT JOIN process_def pd ON pd.process_def_sk = ps.process_def_sk" +
				" LEFT JOIN dimcrossing_definition dcd on dcd.dimcrossing_definition_sk = p.dimcrossing_definition_sk";
		
		// With the security check, the caller's condition is handed to the access control service
		// to combine with its visibility rules; without it, a non-null condition is appended as a
		// plain WHERE.
		if(checkSecurity) {
			sql = AccessControlService.accessControlService.addProjectVisibilitySQL(sql, whereClause, false);
		} else if(whereClause != null) {
			sql += " WHERE " + whereClause;
		}
		
		List<Project> projects = jdbcTemplate.query(sql, new ProjectMapper());
		// Load sheet definitions
		if(!projects.isEmpty()) {
			SheetDefinitionMapper sdMapper = new SheetDefinitionMapper();
			jdbcTemplate.query(sdMapper.getSql(projects), sdMapper);
			// Load lock history
			LockHistoryMapper lhMapper = new LockHistoryMapper();
			jdbcTemplate.query(lhMapper.getSql(projects), lhMapper);
			// Load dimensions
			ProjectDimensionMapper pdMapper = new ProjectDimensionMapper();
			jdbcTemplate.query(pdMapper.getSql(projects), pdMapper);
		}
		return projects;
	}
	
	/**
	 * Checks locks and workgroup access, drops any existing crossing, imports the new one under
	 * the project's name and stores its key on the project row.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public DimensionCrossing importDimensionCrossings(int projectKey, String name, InputStream in) throws IOException {
		validateProjectUpdate(Utils.toList(projectKey), null, null, "services.project.not.allow.updates.on.locked.txt", "services.project.not.allow.updates.workgroup.membership.txt");

		Project project = getProject(projectKey);

		// Only one crossing exists per project, so an existing one is removed before the import;
		// removeDimensionCrossing repeats the validation on the way.
		if(project.getDimensionCrossingKey() != 0) {
			removeDimensionCrossing(projectKey);
		}

		DimensionCrossing dimCrossing = DimensionCrossingService.dimensionCrossingService.importDimensionCrossings(project.getName(), name, in);

		// Update the Project with the new dimension crossing
		project.setDimensionCrossingKey( dimCrossing.getId() );
		String sql = "UPDATE project_definition set dimcrossing_definition_sk=:dimensionCrossingKey where project_definition_sk=:projectKey";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(project);
		namedParameterJdbcTemplate.update(sql, fileParameters);
		return dimCrossing;				
	}
	
	/**
	 * A crossing key of 0 means none, so a project without a crossing is left unchanged; otherwise
	 * the crossing is deleted and the key reset to 0.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void removeDimensionCrossing(int projectKey) {
		validateProjectUpdate(Utils.toList(projectKey), null, null, "services.project.not.allow.updates.on.locked.txt", "services.project.not.allow.updates.workgroup.membership.txt");

		Project project = getProject(projectKey);

		if(project.getDimensionCrossingKey() != 0) {
			// Remove the DimensionCrossing from the server.
			DimensionCrossingService.dimensionCrossingService.deleteDimensionCrossing(project.getDimensionCrossingKey());

			// Update the Project removing the dimension crossing
			jdbcTemplate.update("UPDATE project_definition set dimcrossing_definition_sk=0 where project_definition_sk=?", projectKey);
		}
	}

	/**
	 * Picks the row with the highest iteration number rather than reading current_iteration_no;
	 * queryForObject throws when the project has no iterations.
	 */
	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public ProjectIteration getCurrentProjectIteration(int projectKey) {
		String sql = "select * from project_iteration where project_definition_sk=? and iteration_no=(select max(iteration_no) from project_iteration where project_definition_sk=?)";
		ProjectIteration iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(), projectKey, projectKey);
		return iteration;
	}

	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public ProjectIteration getProjectIteration(int projectKey, Integer iterationNum) {
		// A null iteration number means the latest iteration.
		if(iterationNum == null) {
			return getCurrentProjectIteration(projectKey);
		}

		String sql = "select * from project_iteration where project_definition_sk=? and iteration_no=?";
		ProjectIteration iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(), projectKey, iterationNum);
		return iteration;
	}

	/**
	 * Only categories of the sheet-template category type are returned; other object types share
	 * the category table.
	 */
	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public List<SheetCategory> listSheetCategories() {
		String sql = "select * from category_definition where object_type_cd = ?";
		List<SheetCategory> scs;
		scs = jdbcTemplate.query(sql, new SheetCategoryMapper(), ObjectType.SheetTemplateCategory.getCode());
		return scs;
	}

	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public List<SheetCategory> listSheetCategories(int projectKey) {
		// Joins through templates to the project's sheets, and distinct collapses a category used
		// by several sheets into one row.
		String sql = "select distinct cd.* from category_definition cd " +
					 	"join sheet_template st " +
						"on st.category_definition_sk = cd.category_definition_sk " +
						"join sheet_definition sd " +
						"on sd.sheet_template_sk = st.sheet_template_sk " +
						"and sd.project_definition_sk = ?";

		List<SheetCategory> scs;
		scs = jdbcTemplate.query(sql, new Object[] {projectKey}, new SheetCategoryMapper());
		return scs;
	}

	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public SheetCategory getSheetCategory(int categoryKey) {
		String sql = "select * from category_definition where category_definition_sk=?";
		// queryForObject throws Spring's empty-result exception when no category has this key.
		SheetCategory category = jdbcTemplate.queryForObject(sql, new Object[] { categoryKey }, new SheetCategoryMapper());
		return category;
	}

	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public SheetCategory getSheetCategoryByNameCaseInsensitive(String name) {
		String sql = "select * from category_definition where object_type_cd = ? and upper(category_definition_nm)=upper(?)";
		List<SheetCategory> cats = jdbcTemplate.query(sql, new Object[] { ObjectType.SheetTemplateCategory.getCode(), name }, new SheetCategoryMapper());
		if(cats.isEmpty()) {
			return null;
		} else {
			return cats.get(0);
		}
	}

	/**
	 * The category type code is embedded in the statement, and a unique-key violation is turned
	 * into a StressException naming the category.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public SheetCategory createSheetCategory(SheetCategory category) {
		String sql = "INSERT INTO category_definition (category_definition_nm, object_type_cd) VALUES (:name, '"+ObjectType.SheetTemplateCategory.getCode()+"')";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		try {
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] {"category_definition_sk"});
		} catch(DuplicateKeyException e) {
			throw new StressException("rest.category.duplicate.fmt.txt", category.getName());
		}
		int key = ((Number) keyHolder.getKeys().get("category_definition_sk")).intValue();
		category.setCategoryKey(key);
		return category;
	}

	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void updateSheetCategory(SheetCategory category) {
		// A category linked in owner_x_object under any owner type cannot be renamed.
		int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_type_cd = '" + ObjectType.SheetTemplateCategory.getCode() + "' and object_sk = " + category.getId(), Integer.class);
		if(ownedCount > 0) {
			throw new StressException("services.update.owned.by.package.txt");
		}
		String sql = "UPDATE category_definition set category_definition_nm=:name where category_definition_sk=:categoryKey";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
		try {
			namedParameterJdbcTemplate.update(sql, fileParameters);
		} catch(DuplicateKeyException e) {
			throw new StressException("rest.category.duplicate.fmt.txt", category.getName());
		}
	}

	/**
	 * Validates every template in the category as if deleting it, deletes those templates, then
	 * deletes the category row.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void deleteSheetCategory(int categoryKey) {
		List<Integer> sheetTemplateKeys = jdbcTemplate.queryForList("select sheet_template_sk from sheet_template where category_definition_sk = " + categoryKey, Integer.class);
		validateSheetTemplateUpdate(sheetTemplateKeys, 
									null, 
									"services.sheet.template.not.allow.delete.on.locked.fmt.txt", 
									"services.delete.owned.by.package.txt", 
									"services.sheet.template.not.allow.delete.workgroup.membership.txt", 
									false);

		deleteSheetTemplatesNoCheck(jdbcTemplate.queryForList("(select sheet_template_sk from sheet_template where category_definition_sk=" + categoryKey + ")", Integer.class));
		String sql = "delete from category_definition where category_definition_sk=?";
		jdbcTemplate.update(sql, categoryKey);
	}

	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public List<SheetTemplate> listSheetTemplates(boolean excludePackageCreated) {
		// When excluding, templates that any package owns are filtered out; a null condition lists
		// every visible template.
		String where = excludePackageCreated ? 
				"not sheet_template_sk in (select object_sk from owner_x_object where owner_type_cd = '" +
						ObjectType.Package.getCode() +
						"' and object_type_cd = '" +
						ObjectType.SheetTemplate.getCode() +
					"')" 
				 : null;
		return loadSheetTemplates(where);
	}

	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public List<SheetTemplate> listSheetTemplates(int projectKey) {
		// Without a project key all visible templates are returned; with one, templates using a
		// dimension outside the project are dropped.
		List<SheetTemplate> sheetTemplates = loadSheetTemplates(null);
		
		// If project key is specified, filter out the SheetTemplates that use dimensions that are not part of project
		if(projectKey != 0) {
			ProjectDimensionMapper pdMapper = new ProjectDimensionMapper();
			// A bare project with only its key set gives ProjectDimensionMapper a target to fill
			// with the project's dimension keys.
			Project project = new Project();
			project.setId(projectKey);
			jdbcTemplate.query(pdMapper.getSql( Utils.toList(project)), pdMapper);
			
			// A project with no dimensions applies no filter, so every visible template stays in
			// the list.
			if(!project.getDimensions().isEmpty()) {
				Set<Integer> dimKeys = new HashSet<Integer>();
				for(Integer dimKey : project.getDimensions()) {
					dimKeys.add(dimKey);
				}
				
				Iterator<SheetTemplate> it = sheetTemplates.iterator();
				while(it.hasNext()) {
					SheetTemplate st = it.next();
					// One axis whose dimension is not a project dimension removes the template:
					// with project dimensions {1, 2, 3}, a template with axes on dimensions 1 and
					// 4 is dropped.
					for(SheetTemplateAxis sta : st.getAxes()) {
						if(!dimKeys.contains(sta.getDimensionId())) {
							it.remove();
							break;
						}
					}
				}
			}
		}
		
		return sheetTemplates;
	}
	
	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public SheetTemplate getSheetTemplate(int id) {
		// Throws the empty-result exception when the key does not exist or the template is not
		// visible.
		List<SheetTemplate> list = loadSheetTemplates("sheet_template_sk="+id);

		if(list.isEmpty()) {
			throw new EmptyResultDataAccessException(1);
		}

		return list.get(0);
	}
	
	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public SheetTemplate getSheetTemplate(String name, String version) {
		// The version is converted by Utils.toPersistedVersion before matching, and name and
		// version are both compared without regard to case.
		version = Utils.toPersistedVersion( version );
		List<SheetTemplate> list = loadSheetTemplates("upper(sheet_template_nm)=upper('"+escapeSqlLiteral(name)+"') and upper(sheet_template_version_txt)=upper('"+escapeSqlLiteral(version)+"')");
		return list.isEmpty() ? null : list.get(0);
	}
	
	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public SheetTemplate getSheetTemplateByNameCaseInsensitive(String name) {
		List<SheetTemplate> list = loadSheetTemplates("upper(sheet_template_nm)=upper('"+escapeSqlLiteral(name)+"')");
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Applies template visibility, orders by template key and passes the list to init so every
	 * returned template carries axes, members and owners.
	 */
	private List<SheetTemplate> loadSheetTemplates(String whereClause) {
		String sql = "select * from sheet_template st";
		
		// Adds WHERE (whereClause)
		sql = AccessControlService.accessControlService.addSheetTemplateVisibilitySQL(sql, whereClause, false);

		List<SheetTemplate> list = jdbcTemplate.query( sql + " order by st.sheet_template_sk",	new SheetTemplateMapper());
		init(list);
		return list;
	}

	/**
	 * Returns 0 instead of throwing when the lookup fails, so callers test for 0 to detect a
	 * missing category.
	 */
	@Override
	@Transactional( propagation = Propagation.SUPPORTS )
	public int getSheetCategoryKeyByNameCaseInsensitive(String name) {
		String sql = "select category_definition_sk from category_definition where upper(category_definition_nm)=upper(?) and object_type_cd = ?";
		int key = 0;
		try {
			key = jdbcTemplate.queryForObject(sql, new Object[] { name, ObjectType.SheetTemplateCategory.getCode() }, Integer.class);
		} catch(DataAccessException e) {
			//We don't need to know there's an error, if we can't find the category, the id will be 0.
		}
		return key;
	}

	/**
	 * Initialize SheetTemplate members
	 * @param list
	 * @throws DataAccessException
	 */
	private void init(List<SheetTemplate> list) {
		// An empty list issues no queries; otherwise a key map lets each axis row find its
		// template.
		if(list.size() > 0) {
			Map<Integer,SheetTemplate> keyToTemplate = new HashMap<Integer,SheetTemplate>();
			for(SheetTemplate st : list) {
				keyToTemplate.put(st.getId(), st);
			}
	
			SheetTemplateAxisMapper mapper = new SheetTemplateAxisMapper();
			// One query loads the axes of all listed templates; each axis is attached to its
			// template and indexed by axis key for the member step.
			List<SheetTemplateAxis> axisList = jdbcTemplate.query(mapper.getSql(list), mapper);
			
			Map<Integer, SheetTemplateAxis> keyToAxis = new HashMap<Integer, SheetTemplateAxis>();
			for(SheetTemplateAxis axis : axisList) {
				SheetTemplate st = keyToTemplate.get(axis.getSheetTemplateKey());
				st.addAxis(axis);
				keyToAxis.put(axis.getSheetTemplateAxisKey(), axis);
			}
			// Templates without axes skip the member query, since there would be no axis keys to
			// select by.
			if(keyToAxis.size() > 0) {
				String sql = "select * from sheet_template_axis_member where " +
						Utils.toLists("sheet_template_axis_sk", keyToAxis.values(), "SheetTemplateAxisKey", VM.Parens);
				List<SheetTemplateAxisMember> memberList = jdbcTemplate.query(sql, new SheetTemplateAxisMemberMapper());
				for(SheetTemplateAxisMember member : memberList) {
					SheetTemplateAxis sta = keyToAxis.get(member.getSheetTemplateAxisKey());
					sta.addMember(member.getMember());
				}
			}
			
			// Get all packages that own the templates.
			String sql = new StringBuilder()
				.append("select st.sheet_template_sk, p.project_nm, tp.taxonomy_package_nm")
				.append(" from sheet_template st")
				.append(" join owner_x_object oxo on oxo.object_type_cd = '").append(ObjectType.SheetTemplate.getCode()).append("'")
				.append(" and oxo.object_sk = st.sheet_template_sk")
				.append(" and oxo.owner_type_cd = '").append(ObjectType.Package.getCode()).append("'")
				.append(" join taxonomy_package_def tp on tp.taxonomy_package_def_sk = oxo.owner_sk")
				.append(" join project_definition p on p.project_definition_sk = tp.project_definition_sk")
				.append(" where ").append(Utils.toLists("st.sheet_template_sk", list, "Id"))
				.toString();
			
			Map<Integer, SheetTemplate> idToSheetTemplate = new HashMap<Integer, SheetTemplate>();
			for(SheetTemplate st : list) {
				idToSheetTemplate.put(st.getId(), st);
			}
			
			jdbcTemplate.query(sql,
				new RowCallbackHandler() {
					public void processRow(ResultSet rs) throws SQLException {
						int id = rs.getInt(1);
						String projectName = rs.getString(2);
						String taxPackName = rs.getString(3);
						idToSheetTemplate.get(id).addTaxonomyPackageOwner(projectName + " - " + taxPackName);
					}
				}
			);

			// Get the projects that own the sheet templates. Ownership is used to control whether the sheet template should be created on the project or not.
			sql = new StringBuilder()
				.append("select st.sheet_template_sk, p.project_nm, p.project_definition_sk")
				.append(" from sheet_template st")
				.append(" join owner_x_object oxo on oxo.object_type_cd = '").append(ObjectType.SheetTemplate.getCode()).append("'")
				.append(" and oxo.object_sk = st.sheet_template_sk")
				.append(" and oxo.owner_type_cd = '").append(ObjectType.Project.getCode()).append("'")
				.append(" join project_definition p on p.project_definition_sk = oxo.owner_sk")
				.append(" where ").append(Utils.toLists("st.sheet_template_sk", list, "Id"))
				.append(" and ").append(AccessControlService.accessControlService.getVisibilityWhereClause("st.sheet_template_sk", ObjectType.SheetTemplate))
				.toString();
			
			jdbcTemplate.query(sql,
				new RowCallbackHandler() {
					public void processRow(ResultSet rs) throws SQLException {
						int id = rs.getInt(1);
						String projectName = rs.getString(2);
						int projectKey = rs.getInt(3);
						idToSheetTemplate.get(id).addProjectOwner( new Artifact(projectName, projectKey) );
					}
				}
			);
			
			// Convert the no-version placeholder to an empty string
			for(SheetTemplate st : list) {
				// Templates without a version are stored with this placeholder, and callers see an
				// empty string instead.
				if( st.getVersion().equals("__NO__VERSION__") ) st.setVersion("");
			}
		}
	}

	/**
	 * Defaults the version, cleans the name, validates in create mode, inserts the template and
	 * its axes, records project owners, aligns the spelling of same-named templates and checks
	 * workgroup access.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public SheetTemplate createSheetTemplate(SheetTemplate st) {
		// A blank or missing version becomes the placeholder, so the name and version uniqueness
		// check also covers unversioned templates.
		if(st.getVersion() == null || st.getVersion().trim().isEmpty()) {
			st.setVersion("__NO__VERSION__");
		}
		st.setName( safeStringSheetTemplateName(st.getName().trim()) );
		st.setVersion( st.getVersion().trim() );
		validateSheetTemplate(st, false);
		String user = RiskSessionHolder.getSession().getUser().getName();
		st.setCreatedByUser(user);
		st.setUpdatedByUser(user);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		st.setCreatedTimestamp(timestamp);
		st.setUpdatedTimestamp(timestamp);
		
		// Cleaning again leaves the name unchanged, since the first pass already turned every
		// listed character into an underscore.
		st.setName( safeStringSheetTemplateName(st.getName()) );
		String sql = "INSERT INTO sheet_template (sheet_template_nm, sheet_template_version_txt, category_definition_sk, "
				+ " history_period_no, future_period_no, sheet_template_desc, created_user_id, updated_user_id, created_dttm, updated_dttm, agg_missing_values_flg)" +
				" VALUES (:name, :version, :categoryKey, :numHistoryPeriods, :numFuturePeriods, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp, :aggregateMissingValuesFlag)";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(st);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] {"sheet_template_sk"});
		int id = ((Number) keyHolder.getKeys().get("sheet_template_sk")).intValue();
		st.setId(id);
		// Axes need the generated template key, so they are written only after the insert.
		persistSheetAxes(st);
		
		for(Artifact projectOwner : st.getProjectOwners()) {
			jdbcTemplate.update("insert into owner_x_object (owner_type_cd, owner_sk, object_type_cd, object_sk) values (?,?,?,?)",
				new Object[] { ObjectType.Project.getCode(), projectOwner.getKey(),
							   ObjectType.SheetTemplate.getCode(), st.getKey()
			} );
		}
		
		// Every template whose name matches ignoring case is given this exact spelling, so all
		// versions share one capitalization: an existing "Loss Sheet" becomes "LOSS sheet" when
		// that is the new name.
		jdbcTemplate.update("update sheet_template set sheet_template_nm = '" + st.getName() + "' where UPPER(sheet_template_nm)='" + st.getName().toUpperCase() + "'");
		
		// The visibility count looks up the new row by key, so the check can only run after the
		// insert.
		validateWorkgroupRestrictionsAllowSheetTemplateUpdate(Utils.toList(st.getKey()), "services.sheet.template.not.allow.updates.workgroup.membership.txt");
		
		// Re-reading converts the version placeholder back to an empty string and loads the owners
		// and members.
		return getSheetTemplate(id);
	}
	
	/**
	 * Validates locks, package ownership and workgroup access, rewrites the template row and its
	 * axes, then recomputes sheet dates in every project that has a sheet of it.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void updateSheetTemplate(SheetTemplate st) {
		// Check for locked project
		validateSheetTemplateUpdate(Utils.toList(st.getKey()), 
									st, 
									"services.sheet.template.not.allow.updates.on.locked.fmt.txt", 
									"services.update.owned.by.package.txt", 
									"services.sheet.template.not.allow.updates.workgroup.membership.txt", 
									true);

		if(st.getVersion() == null || st.getVersion().trim().isEmpty()){
			st.setVersion("__NO__VERSION__");
		}

		st.setName( safeStringSheetTemplateName(st.getName()) );
		validateSheetTemplate(st, true);
		// Aligns the spelling of all case variants of the new name before the row itself is
		// updated.
		jdbcTemplate.update("update sheet_template set sheet_template_nm = '" + st.getName() + "' where UPPER(sheet_template_nm)='" + st.getName().toUpperCase() + "'");
		
		st.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		st.setUpdatedTimestamp(timestamp);
		String sql = "UPDATE sheet_template set sheet_template_nm=:name, sheet_template_version_txt=:version, sheet_template_sk=:id, " +
				"category_definition_sk=:categoryKey, history_period_no=:numHistoryPeriods, future_period_no=:numFuturePeriods, sheet_template_desc=:description, " +
				"updated_user_id=:updatedByUser, updated_dttm=:updatedTimestamp, agg_missing_values_flg=:aggregateMissingValuesFlag where sheet_template_sk=:id";
		SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(st);
		namedParameterJdbcTemplate.update(sql, fileParameters);
		// Old axes are removed and the current ones inserted fresh, with new axis keys.
		jdbcTemplate.update("delete from sheet_template_axis where sheet_template_sk = ?", st.getId());
		
		persistSheetAxes(st);
		
		// Update all sheets of the sheet template for every project
		String sql2 = "p.project_definition_sk in (select project_definition_sk from sheet_definition where sheet_template_sk = " + st.getKey() + ")";
		List<Project> projects = loadProjects(sql2, false);
		// Computed once after the axes were rewritten, because getPeriodType reads the template's
		// time axis from sheet_template_axis.
		String periodType = getPeriodType(st.getKey());
		for(Project project : projects) {
			updateSheet(project, st, periodType);
		}

		// Puts null back on the caller's bean in place of the placeholder.
		if(st.getVersion().equals("__NO__VERSION__")){
			st.setVersion(null);
		}
		
		validateWorkgroupRestrictionsAllowSheetTemplateUpdate(Utils.toList(st.getKey()), "services.sheet.template.not.allow.updates.workgroup.membership.txt");
	}
	
	/**
	 * Checks, in order: no hierarchy used twice, contiguous axis order, one time and one entity
	 * hierarchy, at most one account hierarchy, a name, an existing category, package category
	 * rules, period ranges, name and version uniqueness, line items, levels, hidden axes and one
	 * hierarchy per dimension.
	 */
	private void validateSheetTemplate(SheetTemplate st, boolean update) {
		List<Integer> hierarchies = new ArrayList<Integer>();
		
		Map<SheetTemplateAxis.Axis, List<SheetTemplateAxis>> axesMap = new HashMap<SheetTemplateAxis.Axis, List<SheetTemplateAxis>>();
		axesMap.put(Axis.X, new ArrayList<SheetTemplateAxis>());
		axesMap.put(Axis.Y, new ArrayList<SheetTemplateAxis>());
		axesMap.put(Axis.Slicer, new ArrayList<SheetTemplateAxis>());
		axesMap.put(Axis.Hidden, new ArrayList<SheetTemplateAxis>());
		for(SheetTemplateAxis a : st.getAxes()) {
			// group by axis so the order on the X, Y and slicer axes can be checked
			axesMap.get(a.getAxis()).add( a );
			
			// check that hierarchy hasn't been used already
			final int hierKey = a.getHierarchyKey();
			// The first repeated hierarchy key stops validation, and its name is looked up only to
			// build the message.
			if(hierarchies.contains(hierKey)) {
				final String hierName = jdbcTemplate.queryForObject("select hierarchy_nm from hierarchy_definition where hierarchy_definition_sk = ?", new Object[] { hierKey }, String.class);
				throw new StressValidationException("services.sheet.template.fail.duplicate.hierarchy.fmt.txt", hierName);
			}
			hierarchies.add( a.getHierarchyKey() );
		}
		
		// Hidden axes are not ordered; on X, Y and Slicer the sorted orders must run 1, 2, 3
		// without gaps, so orders 1 and 3 fail when the second axis is expected to be 2.
		for(Axis axis : new Axis[] {Axis.X, Axis.Y, Axis.Slicer}) {
			Collections.sort(axesMap.get(axis));
			int expectedOrder = 0;
			for(SheetTemplateAxis a : axesMap.get(axis)) {
				expectedOrder++;
				if(a.getOrder() != expectedOrder) {
					throw new StressValidationException("services.sheet.template.fail.invalid.order.fmt.txt", a.getAxis());
				}
			}
		}
		
		// The sheet template must have a time hierarchy.
		List<Integer> timeHierKey = jdbcTemplate.queryForList("select hd.hierarchy_definition_sk from dimension_definition dd join hierarchy_definition hd on hd.dimension_definition_sk = dd.dimension_definition_sk and " + Utils.toLists("hd.hierarchy_definition_sk", st.getAxes(), "HierarchyKey", VM.Parens) + " where dd.dimension_cd = " + DimensionType.TIME.getCode(), Integer.class);
		// Counts axis hierarchies that belong to the time dimension type; anything other than
		// exactly one fails.
		if(timeHierKey.size() != 1) {
			throw new StressValidationException("services.sheet.template.fail.require.category.fmt.txt", DimensionType.TIME.toString());
		}
		
		// The sheet template must have only one entity hierarchy.
		int entityCount = jdbcTemplate.queryForObject("select count(*) from dimension_definition dd join hierarchy_definition hd on hd.dimension_definition_sk = dd.dimension_definition_sk and " + Utils.toLists("hd.hierarchy_definition_sk", st.getAxes(), "HierarchyKey", VM.Parens) + " where dd.dimension_cd = " + DimensionType.ENTITY.getCode(), Integer.class);
		if(entityCount != 1) {
			throw new StressValidationException("services.sheet.template.fail.require.category.fmt.txt", DimensionType.ENTITY.toString());
		}
		
		// The sheet template may have an account dimension but if it does it must be exactly one.
		int acctCount = jdbcTemplate.queryForObject("select count(*) from dimension_definition dd join hierarchy_definition hd on hd.dimension_definition_sk = dd.dimension_definition_sk and " + Utils.toLists("hd.hierarchy_definition_sk", st.getAxes(), "HierarchyKey", VM.Parens) + " where dd.dimension_cd = " + DimensionType.ACCOUNT.getCode(), Integer.class);
		if(acctCount > 1) {
			throw new StressValidationException("services.sheet.template.fail.duplicate.account.hierarchy.fmt.txt");
		}
		
		// Must have a name.
		if(st.getName().trim().isEmpty()) {
			throw new StressValidationException("services.sheet.template.fail.require.name.txt");
		}

		// The category must exist.
		int sheetTemplateCatCount = jdbcTemplate.queryForObject("select count(*) from category_definition where category_definition_sk = ? and object_type_cd = ?", Integer.class, st.getCategoryKey(), ObjectType.SheetTemplateCategory.getCode());
		if( sheetTemplateCatCount != 1 ) {
			throw new StressValidationException("services.sheet.template.fail.require.category.txt");
		}
		
		// Sheet templates with package ownership may not modify the package category. Project ownership does not restrict move.
		List<String> packName = jdbcTemplate.queryForList(
			"select tpd.taxonomy_package_nm from owner_x_object oxo join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk " +
			"where oxo.owner_type_cd = ? and oxo.object_type_cd = ? and oxo.object_sk = ?",
			String.class, ObjectType.Package.getCode(), ObjectType.SheetTemplateCategory.getCode(), st.getCategoryKey() );
		// A template owned by "P1 - PkgA" may only sit in a category owned by PkgA; moving it to
		// an unowned category compares 0 with 1 and fails, as does moving an unowned template into
		// a package category.
		if(packName.size() != st.getTaxonomyPackageOwners().size() ||
		   ( packName.size() == 1 &&
			!st.getTaxonomyPackageOwners().iterator().next().endsWith(" - " + packName.get(0)))) {
			throw new StressValidationException("services.sheet.template.fail.no_mod.package.txt");
		}
		
		if(st.getNumFuturePeriods() < 0 || st.getNumFuturePeriods() > MAX_NUM_PERIODS) {
			throw new StressValidationException("services.sheet.template.max.periods.exceeded.fmt.txt", st.getNumFuturePeriods(), MAX_NUM_PERIODS);
		}
		if(st.getNumHistoryPeriods() < 0 || st.getNumHistoryPeriods() > MAX_NUM_PERIODS) {
			throw new StressValidationException("services.sheet.template.max.periods.exceeded.fmt.txt", st.getNumHistoryPeriods(), MAX_NUM_PERIODS);
		}
		
		// Name & version combination must be unique
		if(update) {
			//Verify that a rename of the sheet template will not result in a duplicate sheet template name & version combination
			String sql = "select count(*) from sheet_template st1 join sheet_template st2 "
				+ "on st2.sheet_template_nm = st1.sheet_template_nm join sheet_template st3 "
				+ "on upper(st3.sheet_template_nm) = ? "
				+ "and st2.sheet_template_version_txt = st3.sheet_template_version_txt and st2.sheet_template_sk <> st3.sheet_template_sk "
				+ "where st1.sheet_template_sk = "+st.getKey();
			// Counts versions of the template's current name group that clash with a different
			// template already using the new name with the same version; with A v1 (key 1), A v2
			// (key 2) and B v2 (key 3), renaming key 1 to B matches key 2 against key 3 and counts
			// 1.
			int conflictCount = jdbcTemplate.queryForObject(sql, Integer.class, st.getName().toUpperCase());
			
			//Verify that a change in version or name of the sheet template will not result in a duplicate sheet template name & version combination
			sql = "select count(*) from sheet_template where upper(sheet_template_nm) = ? and upper(sheet_template_version_txt) = ? and not sheet_template_sk = " + st.getKey();
			// Adds any other template that already has this exact name and version, ignoring case.
			conflictCount += jdbcTemplate.queryForObject(sql, Integer.class, st.getName().toUpperCase(), st.getVersion().toUpperCase() );
			
			if(conflictCount > 0) {
				throw new StressException("services.sheet.template.rename.already.exists.txt");
			}
		} else { // create
			try {
				// On create, finding any row means the name and version already exist; the message
				// differs for the unversioned placeholder, and an empty result is the success
				// path.
				jdbcTemplate.queryForObject("select sheet_template_nm from sheet_template where upper(sheet_template_nm) = ? and upper(sheet_template_version_txt) = ?",
					new Object[]{st.getName().toUpperCase(), st.getVersion().toUpperCase()}, String.class);
				throw new StressException(st.getVersion().equals("__NO__VERSION__") ?
					"services.sheet.template.already.exists.fmt.txt" : "services.sheet.template.version.already.exists.fmt.txt",
					st.getName(), st.getVersion());
			} catch (EmptyResultDataAccessException e) {
				//do nothing
			}
		}
		
		// Verify that all line items exist on an axis by finding them in the target hierarchy.
		Set<String> specifiedLiKeys = new HashSet<String>();
		Set<String> foundLiKeys = new HashSet<String>();
		Set<String> missingLiKeys = new HashSet<String>();
		Map<Integer, SheetTemplateAxis> hierKeysToSTA = new HashMap<Integer, SheetTemplateAxis>();
		// Members are collected upper-cased, and each axis with members is indexed by its
		// hierarchy key so cells can be matched back to their axis.
		for(SheetTemplateAxis sta : st.getAxes()) {
			if(!sta.getMembers().isEmpty()) {
				hierKeysToSTA.put(sta.getHierarchyKey(), sta);
				for(String liKey : sta.getMembers()) {
					specifiedLiKeys.add(liKey.toUpperCase());
				}
			}
		}
		
		if( !specifiedLiKeys.isEmpty() ) {
			LikeyLevelMapper mapper = new LikeyLevelMapper(specifiedLiKeys);
			// The current date is bound as the query's single parameter.
			jdbcTemplate.query( mapper.getSql(hierKeysToSTA.keySet()), mapper, new Object[] { new Date() });
			for(Cell cell : mapper.getCells()) {
				SheetTemplateAxis sta = hierKeysToSTA.get(cell.getHierarchyKey());
				List<Level> levels = cell.getLevels();
				for(Level level : levels) {
					// Only levels between the axis start and end level count: a specified key
					// found there moves to the found set, and any other key there that was not
					// already found is recorded as missing.
					if(level.levelNum >= sta.getStartLevel() && level.levelNum <= sta.getEndLevel()) {
						String likey = level.liKey.toUpperCase();
						if(specifiedLiKeys.contains(likey)) {
							specifiedLiKeys.remove(likey);
							foundLiKeys.add(likey);
						} else if(!foundLiKeys.contains(likey)) {
							missingLiKeys.add( likey );
						}
					}
				}
			}
			// Validation fails if some specified member was never found in range or if some
			// in-range key was left unspecified.
			if(!specifiedLiKeys.isEmpty() || !missingLiKeys.isEmpty()) {
				throw new StressException("services.sheet.template.bad.refine.fmt.txt", st.getName());
			}
		}
		
		// Verify that start and end levels are valid for hierarchy.
		String sql= "select hierarchy_definition_sk, max(level_no) from hierarchy_line_item where " + Utils.toLists("hierarchy_definition_sk", hierarchies)
			+ " group by hierarchy_definition_sk";
		// Holds the deepest level number of each hierarchy used on the template.
		final Map<Integer, Integer> hierKeyToMaxLevel = new HashMap<Integer, Integer>();
		jdbcTemplate.query(sql, new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException {
					int hierKey = rs.getInt(1);
					int maxLevelNum = rs.getInt(2);
					hierKeyToMaxLevel.put(hierKey, maxLevelNum);
				}
			}
		);
		int scenarioKey = HierarchyService.hierarchyService.getScenarioHierarchyKey();
		int shockKey = HierarchyService.hierarchyService.getShockHierarchyKey();
		for(SheetTemplateAxis a : st.getAxes()) {
			Integer maxLevel = hierKeyToMaxLevel.get(a.getHierarchyKey());
			// A hierarchy with no line items is treated as having one level.
			if(maxLevel == null) {
				maxLevel = 1;  // hierarchy with no line items
			}
			if(a.getHierarchyKey() == shockKey) {
				maxLevel = 2; // the shock hierarchy is limited to level 2
			}
			
			// An unset end level defaults to 1 for the scenario hierarchy and to the deepest level
			// for any other.
			if( !a.isEndLevelSet() ) {
				if(a.getHierarchyKey() == scenarioKey) {
					a.setEndLevel(1);  // the scenario hierarchy only uses level 1
				} else {
					a.setEndLevel(maxLevel);
				}
			}
			// The levels must satisfy 1 ≤ start ≤ end ≤ deepest level; for a hierarchy with 4
			// levels, start 2 with no end set becomes 2 to 4, while start 5 fails.
			if(a.getStartLevel() < 1 || a.getStartLevel() > maxLevel ||
			   !a.isEndLevelSet() || a.getEndLevel() > maxLevel ||
			   a.getStartLevel() > a.getEndLevel()) {
				throw new StressValidationException("services.sheet.template.fail.invalid.levels.txt");
			}
		}
		
		for(SheetTemplateAxis axis : st.getAxes()) {
			if(axis.getAxis() == Axis.Hidden) {
				// The time hierarchy may not be hidden; any other hidden axis turns aggregation of
				// missing values on, whatever the request said.
				if(axis.getHierarchyKey() == timeHierKey.get(0)) {
					throw new StressValidationException("services.sheet.template.fail.invalid.hidden.time.txt");
				} else {
					st.setAggregateMissingValues(true);
				}
			}
		}
		
		//verify that there is no more than one hierarchy per dimension
		final List<String> dupHiers = new ArrayList<String>();
		// Groups the template's hierarchies by dimension name, and any dimension appearing more
		// than once is listed in the error.
		sql = new StringBuilder()
			.append("select dimension_nm, count(*) from hierarchy_definition hd, dimension_definition dd where ")
			.append(Utils.toLists("hierarchy_definition_sk", hierarchies))
			.append(" and dd.dimension_definition_sk = hd.dimension_definition_sk")
			.append(" group by dimension_nm").append(" having count(*) > 1")
			.toString();
		jdbcTemplate.query(sql, new RowCallbackHandler() {
				public void processRow(ResultSet rs) throws SQLException {
					dupHiers.add( rs.getString(1) );
				}
			});
		if(!dupHiers.isEmpty()) {
			throw new StressValidationException("services.sheet.template.fail.multiple.same.hier.fmt.txt", Utils.toLists(dupHiers) );
		}
	}
	
	/**
	 * Inserts each axis to obtain its key, then writes every member of every axis in one batch
	 * that uses those keys, so the axis inserts must come first.
	 */
	private void persistSheetAxes(SheetTemplate st) {
		//add sheet axes and members
		final MutableInt memberCount = new MutableInt(0);
		String insertSql = "insert into sheet_template_axis (sheet_template_sk, hierarchy_definition_sk, axis_cd, subtotal_cd, order_no, start_level_no, end_level_no)"
			+ " values (:sheetTemplateKey,:hierarchyKey,:axis,:subtotalCode,:order,:startLevel,:endLevel)";
		for(SheetTemplateAxis axis : st.getAxes()) {
			axis.setSheetTemplateKey( st.getId() );
			MapSqlParameterSource paramSource = new MapSqlParameterSource();
			paramSource.addValue("sheetTemplateKey", axis.getSheetTemplateKey());
			paramSource.addValue("hierarchyKey", axis.getHierarchyKey());
			paramSource.addValue("axis", axis.getAxis().getCode());
			paramSource.addValue("subtotalCode", axis.getSubtotalCode().getCode());
			paramSource.addValue("order", axis.getOrder());
			paramSource.addValue("startLevel", axis.getStartLevel());
			paramSource.addValue("endLevel", axis.getEndLevel());
			KeyHolder keyHolder = new GeneratedKeyHolder();
			namedParameterJdbcTemplate.update(insertSql, paramSource, keyHolder, new String[] {"sheet_template_axis_sk"});
			int key = ((Number) keyHolder.getKeys().get("sheet_template_axis_sk")).intValue();
			axis.setSheetTemplateAxisKey(key);
			// The total member count fixes the batch size; axes with 2, 0 and 3 members give a
			// batch of 5.
			memberCount.add( axis.getMembers().size() );
		}
		
		// The iterator walks the axes in list order, skipping axes without members, and each
		// setValues call takes the next member with its axis key.
		final MemberIterator it = new MemberIterator(st.getAxes());
		insertSql = "insert into sheet_template_axis_member (sheet_template_axis_sk, li_key) values (?,?)";
		jdbcTemplate.batchUpdate(insertSql, new BatchPreparedStatementSetter() {
				public void setValues(PreparedStatement pstmt, int i) throws SQLException {
					if (it.hasNext()) {
						SheetTemplateAxisMember member = it.next();
						pstmt.setInt(1, member.getSheetTemplateAxisKey());
						pstmt.setString(2, member.getMember());
					}
				}
	
				public int getBatchSize() {
					return memberCount.intValue();
				}	
			}
		);
	}

	/**
	 * Finds the period type of the time line items at the end level of the template's time axis;
	 * queryForObject expects exactly one distinct type and throws otherwise.
	 */
	@Override
	public String getPeriodType(int sheetTemplateKey) {
		String sql = new StringBuilder()
		.append( DimensionMemberMapper.withDimensionMemberResolvedSt(sheetTemplateKey) )
		.append(" select distinct tp.period_type_cd")
		.append(" from time_period tp")
		.append(" join dimension_member_resolved dm on dm.period_id = tp.period_id")
		.append(" join hierarchy_line_item hli on hli.dimension_member_sk = dm.dimension_member_sk")
		.append(" join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk")
		.append(" join dimension_definition dd on dd.dimension_definition_sk = hd.dimension_definition_sk")
		.append(" and dd.dimension_cd = ").append(DimensionType.TIME.getCode())
		.append(" join sheet_template_axis sta on sta.sheet_template_sk = ").append(sheetTemplateKey)
		.append(" and sta.hierarchy_definition_sk = hd.hierarchy_definition_sk")
		.append(" and hli.level_no = sta.end_level_no")
		.toString();
		// The statement's only placeholder must come from the prefix built by
		// withDimensionMemberResolvedSt, since the rest of the query has none, and it receives the
		// current date.
		String periodType = jdbcTemplate.queryForObject(sql, String.class, new Object[] { new Date() } );
		return periodType;
	}

	/**
	 * Walks the members of a list of axes in order, pairing each member with the key of the axis
	 * it belongs to.
	 */
	private static class MemberIterator implements Iterator<SheetTemplateAxisMember> {
		private List<SheetTemplateAxis> axes;
		private int axisIdx = 0;
		private int memberIdx = 0;
		
		public MemberIterator(List<SheetTemplateAxis> axes) {
			this.axes = axes;
		}
		
		/**
		 * Moves to the next axis whenever the current one is used up, recursing past axes with no
		 * members, and returns false once every axis is passed.
		 */
		@Override
		public boolean hasNext() {
			if(axisIdx >= axes.size()) {
				return false;
			} else if( memberIdx >= axes.get(axisIdx).getMembers().size() ) {
				memberIdx = 0;
				axisIdx++;
				return hasNext();
			}
			return true;
		}

		/**
		 * Relies on hasNext having been called first to skip empty axes; it reads the current
		 * member and then advances the member index.
		 */
		@Override
		public SheetTemplateAxisMember next() {
			SheetTemplateAxis axis = axes.get(axisIdx);
			String member = axis.getMembers().get(memberIdx++);
			return new SheetTemplateAxisMember(axis.getSheetTemplateAxisKey(), member);
		}

		@Override
		public void remove() {}			
	}

	/**
	 * Runs the lock, package-ownership and workgroup checks for deletion, then delegates to the
	 * unchecked delete.
	 */
	@Override
	@Transactional
	@PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
	public void deleteSheetTemplates(List<Integer> ids) {
		validateSheetTemplateUpdate(ids, 
									null, 
									"services.sheet.template.not.allow.delete.on.locked.fmt.txt", 
									"services.delete.owned.by.package.txt", 
									"services.sheet.template.not.allow.delete.workgroup.membership.txt", 
									false);

		deleteSheetTemplatesNoCheck(ids);
	}	
	
	/**
	 * An empty list deletes nothing and logs a count of 0.
	 */
	@Override
	public void deleteSheetTemplatesNoCheck(List<Integer> ids) {
		int count = 0;
		if(ids.size() > 0) {
			//First remove any records that link sheet templates to projects; the projects'
			//sheets of the templates are deleted with the templates (sheet_definition's key).
			jdbcTemplate.update("delete from owner_x_object where owner_type_cd=? and object_type_cd=? and " +
				Utils.toLists("object_sk", ids, VM.Parens), ObjectType.Project.getCode(),
				ObjectType.SheetTemplate.getCode());
			
			// Delete associated work group objects
			AccessControlService.accessControlService.deleteObjectWorkgroups(ObjectType.SheetTemplate, ids);
			
			String deleteSql = "delete from sheet_template where " + Utils.toLists("sheet_template_sk", ids, VM.Parens);			
			count = jdbcTemplate.update(deleteSql);
		}
		log.debug("Deleted " + count + " sheet templates.");
	}
	
	/**
	 * Creates or updates sheets for the specified project.
	 * @param project
	 * @param deleteFirst
	 */
	private void createSheets(Project project, boolean deleteFirst) {
		// Stays null when package-owned templates should not be excluded, either on creation or
		// when no template is package-owned.
		List<Integer> packageSheetTemplateKeys = null;
		if(deleteFirst) {
			//save the existing sheets that are package owned
			packageSheetTemplateKeys = jdbcTemplate.queryForList("select object_sk from owner_x_object " +
					"where owner_type_cd = ? and object_type_cd = ?", Integer.class, 
					ObjectType.Package.getCode(), ObjectType.SheetTemplate.getCode());
			if(packageSheetTemplateKeys.isEmpty()) {
				packageSheetTemplateKeys = null;
			}
				
			//Delete messages on project sheets
			jdbcTemplate.update("delete from object_message where object_type_cd = ? and object_sk in (select sheet_definition_sk from sheet_definition where project_definition_sk = " + project.getKey() + ")", new Object[] {ObjectType.Sheet.getCode()});
			
			String sql = "delete from sheet_definition where project_definition_sk=" + project.getProjectKey();
			if(packageSheetTemplateKeys != null) {
				sql += " and not " + Utils.toLists("sheet_template_sk", packageSheetTemplateKeys);
			}
			jdbcTemplate.update(sql);
		}

		// Only create sheets for templates that are not package owned. Package owned sheets only get their dates updated.
		if(project.getSheetDefinitions() == null || project.getSheetDefinitions().isEmpty()) {
			// Returning here also skips the date update for package-owned sheets.
			return; // If the user selected no templates, do not build any sheets, just return.
		}
			
		String where = Utils.toLists("sheet_template_sk", project.getSheetDefinitions(), "SheetTemplateKey");
		if(packageSheetTemplateKeys != null) {
			where += " and not " + Utils.toLists("sheet_template_sk", packageSheetTemplateKeys);
		}

		// Templates are reloaded so createSheet sees their project owners and period counts;
		// package-owned templates are left out since their sheets were kept.
		List<SheetTemplate> templates = loadSheetTemplates(where);
		// Create new sheet definitions here
		for(SheetTemplate template : templates) {		
			createSheet(project, template, null, false);
		}

		if(packageSheetTemplateKeys != null) {
			// All package-owned sheets get one date range, built from the period type of the first
			// package-owned template with 1 history period and 0 future periods.
			Date[] dateRange = DateHelper.getSheetDateRange(getPeriodType(packageSheetTemplateKeys.get(0)), project.getAsOfDate(), 1, 0);
			jdbcTemplate.update("update sheet_definition set start_dt = ?, end_dt = ? where project_definition_sk = ? and " + Utils.toLists("sheet_template_sk", packageSheetTemplateKeys),
				new Object[] { dateRange[0],
							   dateRange[1],
							   project.getProjectKey()
							 } );
		}
	}
	
	/**
	 * Optionally clears the project's dimension rows, inserts the given ones, then enforces
	 * exactly one entity, exactly one time and at most one account dimension.
	 */
	private void createProjectDimensions(int projectKey, List<Integer> dimensions, boolean deleteFirst){	
		if(deleteFirst) {
			//Delete all existing project dimension records for this project
			String sql = "delete from project_dimension where project_definition_sk="+projectKey;
			jdbcTemplate.update(sql);
		}
		
		//Create new dimensions in project dimension
		if(dimensions != null && !dimensions.isEmpty()){
			for(Integer dimension : dimensions){
				jdbcTemplate.update("INSERT INTO project_dimension (project_definition_sk, dimension_definition_sk) VALUES (?, ?)", projectKey, dimension);
			}
			//Verify that there is one entity, one time, and no more than one account dimensions on the project
			final Map<DimensionType, Integer> dimCount = new HashMap<Dimension.DimensionType, Integer>();
			String sql = "select dd.dimension_cd, count(*) as dimCnt from dimension_definition dd join project_dimension pd on pd.project_definition_sk = ? and pd.dimension_definition_sk = dd.dimension_definition_sk group by dd.dimension_cd";
			jdbcTemplate.query(sql, new RowCallbackHandler(){
				
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					DimensionType type= DimensionType.valueOfCode( rs.getInt("dimension_cd") );
					int count = rs.getInt("dimCnt");
					dimCount.put(type, count);
				}
			}, projectKey);
			// The rules are checked in this order and only the first failure is reported: two
			// entity dimensions give the entity message even when time is also missing.
			if(!dimCount.containsKey(DimensionType.ENTITY)  ||  !(dimCount.get(DimensionType.ENTITY) == 1 )){
				throw new StressException("services.project.dim.entity.req.txt");
			}
			else if(!dimCount.containsKey(DimensionType.TIME)  ||  !(dimCount.get(DimensionType.TIME) == 1 )){
				throw new StressException("services.project.dim.time.req.txt");
			}
			else if(dimCount.containsKey(DimensionType.ACCOUNT)  &&  !(dimCount.get(DimensionType.ACCOUNT) <= 1 )){
				throw new StressException("services.project.dim.one.account.txt");
			}
			
			// If CPS is enabled create the CPS artifacts for the project
			if(AppSettings.isCPSEnabled()){
				PlanningService.planningService.createCPSArtifacts(projectKey);
			}
		}
	}

	/**
	 * Creates one sheet of a template on a project, dated from the project's as-of date and the
	 * template's history and future period counts.
	 */
	@Override
	public void createSheet(Project project, SheetTemplate st, String pt, boolean deleteFirst) {
		//if the sheet has a project owner and it is not the input project, return. don't create a sheet
		if(!st.getProjectOwners().isEmpty()) {
			boolean create = false;
			for(Artifact projectOwner : st.getProjectOwners() ) {
				if(project.getProjectKey() == projectOwner.getKey()) {
					create = true;
					break;
				}
			}
			
			if(!create) {
				return;
			}
		}
		
		final int projectId = project.getKey();
		final int sheetTemplateId = st.getId();
		
		if(deleteFirst) {
			String sql = "delete from sheet_definition where project_definition_sk=? and sheet_template_sk=?";
			jdbcTemplate.update(sql, projectId, sheetTemplateId);
		}
		
		// A period type passed by the caller is reused; otherwise it is derived from the
		// template's time axis.
		String periodType = pt != null ? pt : getPeriodType(st.getKey());		
		final Date[] dateRange = DateHelper.getSheetDateRange(periodType, project.getAsOfDate(), st.getNumHistoryPeriods(), st.getNumFuturePeriods());
		
		PreparedStatementCreator psc = new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				PreparedStatement ps = connection.prepareStatement("insert into sheet_definition (sheet_template_sk, project_definition_sk, start_dt, end_dt) values(?,?,?,?)",
					Statement.RETURN_GENERATED_KEYS);

				ps.setInt(1, sheetTemplateId);
				ps.setInt(2, projectId);

				// A null period type stores NULL start and end dates instead of the computed
				// range.
				if (periodType != null) {
					ps.setDate(3, new java.sql.Date(dateRange[0].getTime()));
					ps.setDate(4, new java.sql.Date(dateRange[1].getTime()));
				} else {
					ps.setNull(3, Types.DATE);
					ps.setNull(4, Types.DATE);
				}

				return ps;
			}
		};
		jdbcTemplate.update(psc);
	}
	
	/**
	 * Updates the dates for a sheet.
	 * @param project
	 * @param st
	 * @param periodType
	 */
	private void updateSheet(Project project, SheetTemplate st, String periodType) {
		// Uses the period type the caller computed once for the template, so every project's sheet
		// is dated by the same type.
		final int projectId = project.getKey();
		final int sheetTemplateId = st.getId();
		
		final Date[] dateRange = DateHelper.getSheetDateRange(periodType, project.getAsOfDate(), st.getNumHistoryPeriods(), st.getNumFuturePeriods());
		
		PreparedStatementCreator psc = new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				PreparedStatement ps = connection.prepareStatement("update sheet_definition set start_dt = ?, end_dt = ? where project_definition_sk = ? and sheet_template_sk = ?",
					Statement.RETURN_GENERATED_KEYS);

				if (periodType != null) {
					ps.setDate(1, new java.sql.Date(dateRange[0].getTime()));
					ps.setDate(2, new java.sql.Date(dateRange[1].getTime()));
				} else {
					ps.setNull(1, Types.DATE);
					ps.setNull(2, Types.DATE);
				}
				// Only the sheet of this template on this project is updated; a project without
				// such a sheet is left unchanged.
				ps.setInt(3, projectId);
				ps.setInt(4, sheetTemplateId);

				return ps;
			}
		};
		jdbcTemplate.update(psc);
	}

	/**
	 * Returns the first period with this type and start date, or null when there is none.
	 */
	private TimePeriod getTimePeriod(String periodType, Date startDate) {
		String querySql = "select * from time_period where period_type_cd=? AND start_dt=?";
		List<TimePeriod> periods = jdbcTemplate.query(querySql, new TimePeriodMapper(), periodType, startDate);
		return periods.isEmpty() ? null : periods.get(0);
	}
	
	/**
	 * The period bean's id, type, start date and end date fill the insert, so the caller's id
	 * becomes the row key.
	 */
	private void createTimePeriod(TimePeriod tp) {
		String sql = "INSERT INTO time_period (period_id, period_type_cd, start_dt, end_dt) VALUES (:id, :type, :startDate, :endDate)";
		SqlParameterSource parmSource = new BeanPropertySqlParameterSource(tp);
		namedParameterJdbcTemplate.update(sql, parmSource);
	}

	/**
	 * Look up then create the period if it is not found. Also returns the 
	 * subsequent periods within 366 days in the returned list.
	 * 
	 * @param tp the time period to find or create
	 */
	@Override
	@Transactional( propagation = Propagation.NOT_SUPPORTED )
	public List<TimePeriod> getOrCreateTimePeriod(TimePeriod tp) {
		// Runs with any caller transaction suspended, so the lookup and insert are not part of it;
		// the named lock is released in the finally block even when a query fails.
		TimePeriod out = null;
		
		// Many invocations of this method may occur simultaneously and may try to create the same time period.
		// The lock ensures that only one invocation is inserting at a time.
		String lockName = "com.ralnoro.risk.stress.time.period.creator";
		locker.lock(lockName);
		try {

			String periodType = tp.getType();
			Date startDate = tp.getStartDate();
			
			out = getTimePeriod(periodType, startDate);
			if(out == null) {
				// When no period matches, the caller's bean is inserted and returned as the first
				// element.
				createTimePeriod(tp);
				out = tp;
			}
			// The L suffix keeps the product in long arithmetic: 366 × 86,400,000 ms is
			// 31,622,400,000, which overflows an int.
			Date endDate = new Date(startDate.getTime() + 366L*24*60*60*1000);
			// Periods starting after the start date and up to 366 days later are collected; the
			// start itself is excluded since it is added separately.
			String querySql = "select * from time_period where period_type_cd=? AND start_dt>? AND start_dt<=?";
			List<TimePeriod> periods = jdbcTemplate.query(querySql, new TimePeriodMapper(), periodType, startDate, endDate);
			
			// Add the new time period first
			periods.add(0, out);
			
			return periods;
		} finally{
			locker.unlock(lockName);
		}
	}
	

	@Override
	@Transactional
	public TimePeriod getTimePeriodById(String timePeriodId) {
		String querySql = "select * from time_period where period_id=?";
		// The id is upper-cased before the comparison, and the first matching period or null is
		// returned.
		List<TimePeriod> periods = jdbcTemplate.query(querySql, new TimePeriodMapper(), timePeriodId.toUpperCase());
		return periods.isEmpty() ? null : periods.get(0);
	}
	
	/**
	 * Replaces every single quote, square bracket, asterisk, slash, backslash, question mark and
	 * colon with an underscore; "Q1/Q2: loss" becomes "Q1_Q2_ loss".
	 */
	private String safeStringSheetTemplateName(String incoming) {
		// Replace characters that are not safe in sheet template names
		return incoming.replaceAll("['\\[\\]*/\\\\?:]", "_");
	}
	
	/** {@inheritDoc} */
	@Override
	public void validateExists(ObjectType type, String id, String fromAndWhereClause) {
		// The caller supplies the whole FROM and WHERE part; a count below 1 throws a localized
		// not-found message naming the id and type.
		String sql = "SELECT COUNT(*) " + fromAndWhereClause;
		int count = jdbcTemplate.queryForObject(sql, Integer.class);
		if(count < 1) {
			throw new EmptyResultDataAccessException(I18NResolver.getText("services.general.object.not.found.fmt.txt", RiskSessionHolder.getSession().getLocale(), id, type.name()), 1);
		}
	}
		
	/** {@inheritDoc} */
	@Override
	public void validateExists(ObjectType type, int id) {
		// Delegates with a one-element list, so the count must equal exactly 1.
		validateExists(type, Utils.toList(id));
	}
	
	/**
	 * Checks whether the specified ids exist in the table of the object type.
	 * @param type - the object type whose table and column are checked
	 * @param ids - the ids to find
	 * @throws EmptyResultDataAccessException if not all ids are found
	 */
	@Override
	public void validateExists(ObjectType type, List<Integer> ids) {
		// The table, column and optional extra condition come from the object type; the count must
		// equal the list size, so duplicate ids such as [3, 3] count 1 against 2 and throw.
		String sql = "select count(" + type.getTableColumn() + ") from " + type.getTable() + " where "
			+ Utils.toLists(type.getTableColumn(), ids);
		if( type.getExtraWhere() != null ) {
			sql += " and " + type.getExtraWhere();
		}
		int count = jdbcTemplate.queryForObject(sql, Integer.class);
		if(count != ids.size()) {
			throw new EmptyResultDataAccessException(I18NResolver.getText("services.general.validation.not.found.fmt.txt", RiskSessionHolder.getSession().getLocale(), count, ids.size(), type, Utils.toLists(ids, VM.Parens)), 1);
		}
	}
	
	/**
	 * Cache of column lengths keyed by lower-cased table name, then lower-cased column name;
	 * entries are never removed.
	 */
	private static Map<String, Map<String, Integer>> tableToColumnToColLen = new HashMap<String, Map<String, Integer>>();
	
	/**
	 * Check the maximum string size of the column and throw a DataIntegrityViolationException if the value
	 * is longer than the value.
	 * @param table table to look in
	 * @param column column to look for
	 * @param value value to check
	 */
	@Override
	public synchronized void validateColumnLength(String table, String column, String value) {
		// A null value always passes; with a 30-character column, a 31-character value throws.
		int colLen = getMaxLengthForColumn(table, column);
		if( value != null && value.length() > colLen) {
			throw new DataIntegrityViolationException(I18NResolver.getText("services.general.validation.value.too.long.fmt.txt", colLen, value));
		}
	}

	/**
	 * The maximum string size of the column, read from the database catalog once and then cached.
	 */
	@Override
	public synchronized int getMaxLengthForColumn(String table, String column) {
		// Names are trimmed and lower-cased before the cache lookup, so differently cased names
		// share one entry.
		table = table.trim().toLowerCase();
		Map<String, Integer> columnToColLen = tableToColumnToColLen.get(table);
		if(columnToColLen == null) {
			columnToColLen = new HashMap<String, Integer>();
			tableToColumnToColLen.put(table, columnToColLen);
		}
		
		column = column.trim().toLowerCase();
		Integer colLen = columnToColLen.get(column);
		if(colLen == null) {
			// Oracle's catalog is queried with upper-cased names, other databases'
			// information_schema with lower-cased names; a failed lookup throws before anything is
			// cached.
			if(JdbcUtil.jdbcUtil.isOracle()) {
				colLen = jdbcTemplate.queryForObject("select data_length from user_tab_cols where table_name = ? and column_name = ?", Integer.class, table.toUpperCase(), column.toUpperCase());
			} else {
				colLen = jdbcTemplate.queryForObject("select character_maximum_length from information_schema.columns where table_name = ? and column_name = ?", Integer.class, table, column);
			}
			
			columnToColLen.put(column, colLen);
		}
		return colLen;
	}

	@Override
	public void validateIterationNumExists(int projectKey, int iterationNum) {
		// Reads the project's current iteration number; queryForObject throws when the project
		// does not exist.
		String sql = "select CURRENT_ITERATION_NO from PROJECT_DEFINITION where PROJECT_DEFINITION_SK = "+projectKey;
		int currentIterationNum = jdbcTemplate.queryForObject(sql, Integer.class);

		// Valid numbers run from 0 to the current iteration inclusive: with current 3, values 0 to
		// 3 pass while 4 and -1 throw.
		if(iterationNum < 0 || currentIterationNum < iterationNum  ) {
			throw new EmptyResultDataAccessException(I18NResolver.getText("services.general.validation.invalid.iteration.num.fmt.txt", RiskSessionHolder.getSession().getLocale(), iterationNum, currentIterationNum), 1);
		}
	}

	@Override
	public String getLockedProjects(String subQuery, Object... params) {
		// The caller's subquery selects project keys and its parameters are bound in order; only
		// projects whose lock flag is '1' are named.
		List<String> lockedProjectNames = jdbcTemplate.queryForList("select project_nm from project_definition where locked_flg = '1' and project_definition_sk in (" + subQuery + ")", String.class, params);
		String lockedProjectNamesList = "";
		// The names are joined with ", "; an empty string means no locked project, which is what
		// callers test.
		for(String lockedProjectName : lockedProjectNames) {
			if(!lockedProjectNamesList.isEmpty())
			{
				lockedProjectNamesList += ", ";
			}
			lockedProjectNamesList += lockedProjectName;
		}
		return lockedProjectNamesList;
	}

	/**
	 * Shared by update, delete and category delete; it checks the version-update setting, locked
	 * projects, package ownership and workgroup access, in that order.
	 */
	private void validateSheetTemplateUpdate(List<Integer> sheetTemplateKeys, 
											 SheetTemplate st,
											 String lockedMsgKey, 
											 String packageMsgKey, 
											 String workgroupMsgKey, 
											 boolean checkVersionUpdatesAllowed) {
		// The application-wide setting is only consulted on the update path.
		if(checkVersionUpdatesAllowed && !AppSettings.areVersionUpdatesAllowed()) {
			throw new StressException("services.sheet.template.not.allow.version.updates.txt");
		}

		if(!sheetTemplateKeys.isEmpty()){

			// Verify that the sheet template is not used on a locked project. Allow the process designer to modify other properties, such as order, of the sheet template.
			String lockedProjects = getLockedProjects("select project_definition_sk from sheet_definition where "
				+ Utils.toLists("sheet_template_sk", sheetTemplateKeys));
		
			// A locked project blocks deletes outright, while an update is blocked only when the
			// template differs substantially from its stored version.
			if(!lockedProjects.isEmpty() && (st == null || st.isSubstantiallyDifferent( getSheetTemplate(st.getKey()) )) ) {
				throw new StressException(lockedMsgKey, lockedProjects);
			}
			
			// You may not update attributes of a template that is owned by a package
			int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where owner_type_cd = ? and object_type_cd = ? "
				+ " and " + Utils.toLists("object_sk", sheetTemplateKeys), Integer.class, 
				ObjectType.Package.getCode(), ObjectType.SheetTemplate.getCode() );
			if(ownedCount > 0) {
				throw new StressException(packageMsgKey);
			}
			
			// Workgroup visibility and usage restrictions will be validated
			validateWorkgroupRestrictionsAllowSheetTemplateUpdate(sheetTemplateKeys, workgroupMsgKey);
		}
	}

	/**
	 * Counts the listed templates visible under the access service's stricter check, with its
	 * final argument true; the count must equal the list size, so duplicate keys also fail.
	 */
	@Override
	public void validateWorkgroupRestrictionsAllowSheetTemplateUpdate(List<Integer> sheetTemplateKeys, String workgroupMsgKey) throws StressException {
		if( sheetTemplateKeys.size() > 0 ) {
			// Checks if the users workgroup can view and use the sheet templates
			String sql = AccessControlService.accessControlService.addSheetTemplateVisibilitySQL
				("select count(*) from sheet_template st", Utils.toLists("st.sheet_template_sk", sheetTemplateKeys), true);
			int count = jdbcTemplate.queryForObject(sql, Integer.class);
			if(count != sheetTemplateKeys.size()) {
				throw new StressException(workgroupMsgKey);
			}
		}
	}

	/**
	 * An empty key list skips every check.
	 */
	@Override
	public void validateProjectUpdate(List<Integer> projectKeys,
									  Project newProject, 
									  Project currentProject, 
									  String lockedMsgKey, 
									  String workgroupMsgKey) {
		if(!projectKeys.isEmpty()) {
			
			// Verify that the project is not locked.
			String lockedProjects = getLockedProjects( Utils.toLists(projectKeys) );
			// A null new project, as in deletes and iteration changes, means any locked project
			// blocks; otherwise only substantial differences do.
			if(!lockedProjects.isEmpty() &&
				(newProject == null || newProject.isSubstantiallyDifferent(currentProject))) {
				throw new StressException(lockedMsgKey, lockedProjects);
			}
			
			validateWorkgroupRestrictionsAllowProjectUpdate(projectKeys, workgroupMsgKey);
		}
	}
	
	/**
	 * Fails when any sheet of the listed projects uses a template the access rules do not allow.
	 */
	@Override
	public void validateWorkgroupRestrictionsAllowProjectUpdate(List<Integer> projectKeys, String workgroupMsgKey) throws StressException {
		// Verify that the project is only updated if the sheet templates on the project are visible and useable by the workgroup.
		if( !projectKeys.isEmpty() ) {
			// The common table expressions list the allowed templates among those used on the
			// projects; the left join then counts sheets whose template is not among them, so a
			// project without sheets passes.
			String sql = new StringBuilder()
				.append(AccessControlService.accessControlService.getValidHiersClause()).append(",")
				.append(" allowedST as (select st.sheet_template_sk")
				.append(" from sheet_template st")
				.append(" where ").append(AccessControlService.accessControlService.getSheetTemplateClause("sheet_template_sk in (select distinct sheet_template_sk from sheet_definition where "
					+ Utils.toLists("project_definition_sk", projectKeys) + ")", true) ).append(")")
				.append("select count(*)")
				.append(" from sheet_definition sd")
				.append(" left join allowedST ast on ast.sheet_template_sk = sd.sheet_template_sk")
				.append(" where ").append(Utils.toLists("sd.project_definition_sk", projectKeys))
				.append(" and ast.sheet_template_sk is null")
				.toString();
			int count = jdbcTemplate.queryForObject(sql, Integer.class);
			if(count > 0) {
				throw new StressException(workgroupMsgKey);
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public Map<String, TimePeriod> getOrderedTimePeriodsAtSameLevel( String periodId) {
		// Loads every period sharing the given period's type, matched ignoring case, ordered by
		// start date, and links each to its neighbors: for Jan, Feb and Mar, Feb gets Jan as
		// previous and Mar as next, while Jan has no previous.
		Map<String, TimePeriod> periodIdToTimePeriod = new HashMap<String, TimePeriod>();
		// Find the set of time periods at sameLevel throughout the time dimension order by time
		String querySql =
			"select * from time_period where period_type_cd=(select period_type_cd from time_period where UPPER(period_id) = UPPER(?)) order by start_dt";
		List<TimePeriod> periods =
			jdbcTemplate.query(querySql, new TimePeriodMapper(), periodId);
		for (int i = 0; i < periods.size(); i++) {
			TimePeriod tp = periods.get(i);
			if (i > 0)
				tp.setPrevTimePeriod(periods.get(i - 1));
			if (i + 1 < periods.size())
				tp.setNextTimePeriod(periods.get(i + 1));
			// The result is a HashMap keyed by period id, so its iteration order does not follow
			// time; order is kept only through the previous and next links, and an unknown id
			// gives an empty map.
			periodIdToTimePeriod.put(tp.getId(), tp);
		}
		return periodIdToTimePeriod;
	}
}
