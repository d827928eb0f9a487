/*
 * Stores and validates stress-testing configuration in the database: projects and their
 * iterations, per-project sheet definitions, sheet template categories, sheet templates with their
 * axes and refined members, and time periods. The admin-guarded, transactional write methods run
 * their checks first: locked projects, package ownership, workgroup write visibility, name and
 * version uniqueness, and axis levels. They then write through the two JDBC templates, which share
 * one data source, and most end by re-reading the saved object through loadProjects or
 * loadSheetTemplates, which attach child rows. Creating or updating a project rebuilds its
 * sheet_definition rows. Each row's dates are derived from a template's time period type and the
 * project's as-of date, and a template update recomputes those dates in every project that uses
 * it. Shared state is a static cache of column lengths, and a named MidtierLocker lock that
 * serializes time-period creation.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.gemstone.bp.edu.emory.mathcs.backport.java.util.Collections;
import com.ralnoro.risk.common.MidtierLocker;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Cell;
import com.ralnoro.stress.config.bean.HierarchyCategory;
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
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.jdbc.mapper.LikeyLevelMapper;
import com.ralnoro.stress.jdbc.mapper.LockHistoryMapper;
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
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Service behind IConfigService; BaseService supplies getBean, which fetches the other services by
 * bean name when a method needs them.
 */
public class ConfigService extends BaseService implements IConfigService {

    private final static Log log = LogFactory.getLog(ConfigService.class);

    /**
     * Used for positional-parameter and literal SQL; namedParameterJdbcTemplate handles the bean-
     * and map-bound named-parameter statements. Both are built on the same data source.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private IProcessOrchestrationService processOrchestrationService;
    /**
     * Cross-node named lock, used only by getOrCreateTimePeriod.
     */
    private MidtierLocker locker;
    private IHierarchyService hierarchyService;
    private IAccessControlService accessControlService;

    /**
     * Inclusive upper bound for both the history and the future period counts of a sheet template;
     * validateSheetTemplate accepts 0 to 240 and rejects 241.
     */
    public static final int MAX_NUM_PERIODS = 240;

    @Autowired
    public ConfigService(AtomikosNonXADataSourceBean dataSource, IProcessOrchestrationService processOrchestrationService, MidtierLocker locker, IHierarchyService hierarchyService, IAccessControlService accessControlService) {
        // Both templates wrap the injected data source; neither is exposed outside this class.
        jdbcTemplate = new JdbcTemplate(dataSource);
        namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.processOrchestrationService = processOrchestrationService;
        this.locker = locker;
        this.hierarchyService = hierarchyService;
        this.accessControlService = accessControlService;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteProject(int projectKey) throws Exception {

        // Wraps the key in a one-element list so a single delete goes through the same lock and
        // workgroup checks and the same cascade order as a bulk delete.
        deleteProjects(Utils.toList(projectKey));
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteProjects(List<Integer> projectKeys) throws Exception {

        // Passing null for both project arguments means any locked project among the keys blocks
        // the delete outright, with no "substantially different" exemption; the workgroup check
        // then runs on the same keys.
        validateProjectUpdate(projectKeys, null, null, "services.project.not.allow.delete.on.locked.txt", "services.project.not.allow.delete.workgroup.membership.txt");

        // Dependent data is removed before the project_definition rows, in this order: taxonomy
        // packages, model group runs, scenarios, processes, report config categories and object
        // workgroups. The services are fetched by bean name on each call.
        IPackageService packageService = (IPackageService) getBean("packageService");
        packageService.deleteTaxonomyPackagesByProject(projectKeys);

        IModelGroupExecService mgeService = (IModelGroupExecService) getBean("modelGroupExecService");
        mgeService.deleteRunsForProjects(projectKeys);

        IScenarioService scenarioService = (IScenarioService) getBean("scenarioService");
        scenarioService.removeScenarios(projectKeys);

        processOrchestrationService.deleteProcesses(projectKeys);

        IReportConfigService reportConfigService = (IReportConfigService) getBean("reportConfigService");
        reportConfigService.deleteReportConfigCategories(projectKeys);

        accessControlService.deleteObjectWorkgroups(ObjectType.Project, projectKeys);

        // A single delete statement covers all the keys; its where clause is built by
        // Utils.toLists over project_definition_sk.
        String deleteSql = "delete from project_definition where " + Utils.toLists("project_definition_sk ", projectKeys, Utils.VM.Parens);
        int count = jdbcTemplate.update(deleteSql);
        // Fewer deleted rows than keys means at least one key had no project. For example, keys
        // [4, 7, 9] where 9 does not exist delete 2 rows, and 2 < 3 throws. A repeated key such as
        // [4, 4] deletes one row and throws as well.
        if (count < projectKeys.size())  {
            throw new StressException("services.project.delete.id.not.exist.multiple.txt");
        }
        log.debug("Deleted " + count + " projects.");
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public Project createProject(Project project) {

        // Validation runs before any audit fields are stamped or rows written, so a rejected
        // project leaves the bean and the tables untouched.
        validateProject(project);

        // The creating user is also recorded as the updater, and one timestamp is shared by
        // created and updated so both start out equal.
        String user = RiskSessionHolder.getSession().getUser().getName();
        project.setCreatedByUser(user);
        project.setUpdatedByUser(user);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        project.setCreatedTimestamp(timestamp);
        project.setUpdatedTimestamp(timestamp);
        // New projects start at iteration 1; this value is stored in current_iteration_no and
        // passed to createProjectIteration below, so the two stay in step.
        final int initialIterationNum = 1;
        project.setCurrentIterationNum(initialIterationNum);

        String sql = "INSERT INTO project_definition (project_nm, project_desc, created_user_id, updated_user_id, created_dttm, updated_dttm, as_of_dt, process_start_dt, process_notification_cd, current_iteration_no, locked_flg, req_comments_flg)" +
                " VALUES (:projectName, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp, :asOfDate, :processStartDate, :processNotificationType, :currentIterationNum, :lockedFlag, :requireCommentsFlag)";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(project);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Asks the driver to return project_definition_sk. The next line reads it from the key map
        // and must run before createProjectIteration, which uses the project key.
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"project_definition_sk"});

        project.setProjectKey(((Number)keyHolder.getKeys().get("project_definition_sk")).intValue());
        createProjectIteration(project, initialIterationNum);

        // Process
        if (project.getProcessDefinitionKey() != 0) {
            project.setProcessKey(processOrchestrationService.createProcess(project));
        }

        //Create sheets
        createSheets(project, false);
        // Must follow createSheets: both conflict queries join sheet_definition rows for this
        // project key, so before the insert they would find nothing.
        validateAllSameVersionOfHiersInSheetTemplates(project);

        // Also depends on the sheet rows just inserted, since it counts this project's sheet
        // definitions whose template the user may not write.
        validateWorkgroupRestrictionsAllowProjectUpdate(Utils.toList(project.getKey()), "services.project.not.allow.create.workgroup.membership.txt");

        // Re-reads through getProject so the result carries database values and joined data
        // (iteration, process name, sheets, lock history); if the user cannot see the new project,
        // getProject throws EmptyResultDataAccessException.
        Project createdProject = getProject(project.getKey());
        return createdProject;
    }

    /**
     * Shared by create and update. Checks run in this order: name present, name unique, as-of date
     * present, process definition exists, process definition and start date set together, and no
     * two chosen sheet templates with the same name.
     */
    private void validateProject(final Project p) {

        if (p.getProjectName() == null || p.getProjectName().trim().isEmpty()) {
            throw new StressValidationException("services.project.name.required.txt");
        }
        // The name match is case-insensitive, so "Q1 Plan" and "q1 plan" collide. The project's
        // own key is excluded so an update may keep its current name.
        int projNameCount = jdbcTemplate.queryForObject("select count(*) from project_definition where upper(project_nm)=? and not project_definition_sk = ?", Integer.class, p.getProjectName().toUpperCase(), p.getProjectKey());
        if (projNameCount != 0) {
            throw new StressValidationException("services.project.duplicate.name.fmt.txt", p.getProjectName());
        }
        if (p.getAsOfDate() == null) {
            throw new StressValidationException("services.project.as.of.date.required.txt");
        }
        int processDefKey = p.getProcessDefinitionKey();
        // A non-zero process definition key must also exist in the process orchestration service.
        if (processDefKey != 0 && !processOrchestrationService.doesProcessDefinitionExist(processDefKey)) {
            throw new StressValidationException("services.project.process.def.invalid.fmt.txt", processDefKey);
        }
        // Process definition and start date must be both set or both absent. For example,
        // definition 5 with no date fails, and definition 0 with a date fails too.
        if ((processDefKey != 0 && p.getProcessStartDateStr() == null) || (processDefKey == 0 && p.getProcessStartDateStr() != null)) {
            throw new StressValidationException("services.project.process.def.and.date.required.txt");
        }

        if (p.getSheetDefinitions() != null && !p.getSheetDefinitions().isEmpty()) {

            // Count sheet definitions with the same name
            Set<String> templateNames = new HashSet<String>();
            // Loads the templates named by the sheet definitions' SheetTemplateKey values; the
            // duplicate scan runs over these rows, not over the request list.
            List<SheetTemplate> sts = jdbcTemplate.query("select * from sheet_template st where " + Utils.toLists("st.sheet_template_sk", p.getSheetDefinitions(), "SheetTemplateKey"), new SheetTemplateMapper());
            List<I18NMessage> errorMsgs = new ArrayList<I18NMessage>();
            Set<String> foundDups = new HashSet<String>();
            List<Integer> sheetTemplateKeys = new ArrayList<Integer>();
            for (SheetTemplate st : sts) {
                // A name seen a second time means two versions of one template were chosen.
                // foundDups ensures that name gets a single message, so templates "Loss" v1, v2
                // and v3 produce one message for "Loss". Names are compared case-sensitively here.
                if (templateNames.contains(st.getName())) {
                    if (!foundDups.contains(st.getName())) {
                        errorMsgs.add(new I18NMessage("services.project.sheet.template.dup.version.fmt.txt", new Object[]{st.getName()}));
                        foundDups.add(st.getName());
                    }
                } else {
                    templateNames.add(st.getName());
                }
                sheetTemplateKeys.add(st.getKey());
            }
            if (!errorMsgs.isEmpty()) {
                // Every duplicate name found is reported together as detail messages under one
                // summary key.
                throw new StressValidationException("services.project.sheet.template.one.version.txt", new Object[0], errorMsgs);
            }
        }

    }

    /**
     * Runs two conflict queries over the templates used by this project's sheet definitions and
     * gathers both kinds of conflict into one list before throwing.
     */
    private void validateAllSameVersionOfHiersInSheetTemplates(Project p) {

        List<I18NMessage> errorMsgs = new ArrayList<I18NMessage>();

        // Validate sheet definition hierarchies are all the same version
        // Implicit is that hierarchy versions are different so no need to test that
        String sql =
                "select h2.hierarchy_nm, st1.sheet_template_nm, h1.hierarchy_version_txt, st2.sheet_template_nm, h2.hierarchy_version_txt" +
                        " from hierarchy_definition h1" +
                        " join hierarchy_definition h2 on h1.hierarchy_nm = h2.hierarchy_nm and h1.hierarchy_version_txt > h2.hierarchy_version_txt" +
                        " join sheet_template_axis sta1 on sta1.hierarchy_definition_sk = h1.hierarchy_definition_sk" +
                        " join sheet_template st1 on st1.sheet_template_sk = sta1.sheet_template_sk" +
                        " join sheet_template_axis sta2 on sta2.hierarchy_definition_sk = h2.hierarchy_definition_sk" +
                        " join sheet_template st2 on st2.sheet_template_sk = sta2.sheet_template_sk" +
                        // Ignore templates owned by a package
                        " left join owner_x_object oxo1 on oxo1.owner_cd = '" + ObjectType.Package.getCode() + "' and oxo1.object_cd = '"+ObjectType.SheetTemplate.getCode()+"' and oxo1.object_sk = st1.sheet_template_sk" +
                        " left join owner_x_object oxo2 on oxo2.owner_cd = '" + ObjectType.Package.getCode() + "' and oxo2.object_cd = '"+ObjectType.SheetTemplate.getCode()+"' and oxo2.object_sk = st2.sheet_template_sk" +
                        " join sheet_definition sd1 on sd1.project_definition_sk = "+p.getProjectKey()+" and sd1.sheet_template_sk   = sta1.sheet_template_sk" +
                        " join sheet_definition sd2 on sd2.project_definition_sk = "+p.getProjectKey()+" and sd2.sheet_template_sk   = sta2.sheet_template_sk" +
                        " where oxo1.owner_sk is null and oxo2.owner_sk is null";

        // One detail message per conflicting row: hierarchy name, then the first template and its
        // version, then the second template and its version.
        jdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                errorMsgs.add(new I18NMessage("services.project.hierarchy.version.conflict.details.fmt.txt", new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)}));
            }
        });

        // Holds "template - hierarchy" strings so a template/hierarchy pair is reported once, even
        // though one conflict returns two mirrored rows.
        List<String> found = new ArrayList<String>();
        // Second query: two different hierarchies from the same Entity category used by templates
        // in this project. This query has no package-ownership filter.
        sql =
          "select st1.sheet_template_nm, h1.hierarchy_nm, st2.sheet_template_nm, h2.hierarchy_nm" +
          " from hierarchy_definition h1" +
          " join hierarchy_definition h2 on h1.category_definition_sk = h2.category_definition_sk and h2.hierarchy_definition_sk <> h1.hierarchy_definition_sk" +
                  " join category_definition cd on cd.category_definition_sk = h1.category_definition_sk and cd.category_cd = " + HierarchyCategory.HierarchyCategoryCode.ENTITY.getCode() +
          " join sheet_template_axis sta1 on sta1.hierarchy_definition_sk = h1.hierarchy_definition_sk" +
          " join sheet_template st1 on st1.sheet_template_sk = sta1.sheet_template_sk" +
          " join sheet_template_axis sta2 on sta2.hierarchy_definition_sk = h2.hierarchy_definition_sk" +
          " join sheet_template st2 on st2.sheet_template_sk = sta2.sheet_template_sk" +
          " join sheet_definition sd1 on sd1.project_definition_sk = "+p.getProjectKey()+" and sd1.sheet_template_sk   = sta1.sheet_template_sk" +
          " join sheet_definition sd2 on sd2.project_definition_sk = "+p.getProjectKey()+" and sd2.sheet_template_sk   = sta2.sheet_template_sk";

        // Each row names two template/hierarchy sides, and both are checked against found. For
        // example, template A using E1 and template B using E2 give rows (A,E1,B,E2) and
        // (B,E2,A,E1), but the messages for "A - E1" and "B - E2" are added once each.
        jdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                String foundStr = rs.getString(1) + " - " + rs.getString(2);
                if (!found.contains(foundStr)) {
                    errorMsgs.add(new I18NMessage("services.project.entity.conflict.details.fmt.txt", new String[]{rs.getString(1), rs.getString(2)}));
                    found.add(foundStr);
                }
                foundStr = rs.getString(3) + " - " + rs.getString(4);
                if (!found.contains(foundStr)) {
                    errorMsgs.add(new I18NMessage("services.project.entity.conflict.details.fmt.txt", new String[]{rs.getString(3), rs.getString(4)}));
                    found.add(foundStr);
                }
            }
        });
        // Throws once with the version conflicts and the entity conflicts together, naming the
        // project in the summary.
        if (!errorMsgs.isEmpty()) {
            throw new StressValidationException("services.project.hierarchy.version.conflict.fmt.txt", new Object[]{p.getProjectName()}, errorMsgs);
        }

    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public ProjectIteration createNextProjectIteration(int projectKey, String nodeId) {

        // Loaded first so a project that is missing or not visible fails before any write, and so
        // the current iteration number and process key are known.
        Project project = getProject(projectKey);

        validateProjectUpdate(Utils.toList(projectKey), null, null, "services.project.not.allow.updates.on.locked.txt", "services.project.not.allow.updates.workgroup.membership.txt");

        // The next number is the current one plus 1. For example, a project on iteration 3 gets an
        // iteration 4 row.
        ProjectIteration newIteration = createProjectIteration(project, project.getCurrentIterationNum()+1);
        // Moves the project's current_iteration_no to the new number. The parameters come from the
        // new iteration bean's iterationNum and projectKey properties.
        String sql = "UPDATE project_definition set current_iteration_no=:iterationNum where project_definition_sk=:projectKey";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(newIteration);
        namedParameterJdbcTemplate.update(sql, fileParameters);

        // The process moves to the given task only when a node id is supplied and the project has
        // a process; it runs after the iteration row exists.
        if (nodeId != null && project.getProcessKey() != 0) {
            processOrchestrationService.iterateToTask(project.getProcessKey(), newIteration.getIterationNum(), nodeId);
        }

        return newIteration;
    }

    /**
     * Inserts one project_iteration row stamped with the session user and the current time, and
     * returns the bean with its generated iteration_sk. The project must already have its key set.
     */
    private ProjectIteration createProjectIteration(Project project, final int iterationNum) {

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
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"iteration_sk"});

        iteration.setIterationKey(((Number)keyHolder.getKeys().get("iteration_sk")).intValue());
        return iteration;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public Project updateProject(Project project) {

        // The stored state drives the lock exemption, the process-change test and the
        // sheet-rebuild test below. It also makes a missing or invisible project fail early.
        Project currentProject = getProject(project.getProjectKey());

        // With both projects passed, a locked project may still be updated when
        // isSubstantiallyDifferent reports no material change.
        validateProjectUpdate(Utils.toList(project.getProjectKey()), project, currentProject, "services.project.not.allow.updates.on.locked.txt", "services.project.not.allow.updates.workgroup.membership.txt");

        // Validate sheet definition keys
        validateProject(project);

        // If process_def changed (taken away or the definition changed) delete existing process
        if (currentProject.getProcessDefinitionKey() != project.getProcessDefinitionKey()) {
            // The old process is removed whenever the definition key changes, including from one
            // non-zero key to another.
            processOrchestrationService.deleteProcesses(Utils.toList(project.getProjectKey()));
            if (project.getProcessDefinitionKey() != 0) {
                // New process:
                project.setCurrentIterationKey(currentProject.getCurrentIterationKey());
                project.setCurrentIterationNum(currentProject.getCurrentIterationNum());
                project.setProcessKey(processOrchestrationService.createProcess(project));
            } else {
                project.setProcessKey(0);
            }
        }

        // Save updated sheet definitions list, if any building the sheets won't use the provided list but the one that
        // is actually saved, so the original list must be saved and reset after this save is complete.
        List<SheetDefinition> updatedSheetDefinitions = project.getSheetDefinitions();

        // Save project
        project = saveProject(project);

        // Sheets are rebuilt only when the as-of date changed (the dates depend on it) or the
        // chosen sheet definitions differ from the stored set.
        if (!currentProject.getAsOfDate().equals(project.getAsOfDate()) || !currentProject.areSheetDefinitionsEqual(updatedSheetDefinitions)) {
            project.setSheetDefinitions(updatedSheetDefinitions);
            // deleteFirst true clears this project's sheets, keeping those of package-owned
            // templates, and then recreates them from the restored list.
            createSheets(project, true);
        }
        // Runs whether or not sheets were rebuilt, so even an update that only renames a project
        // fails if its existing templates conflict.
        validateAllSameVersionOfHiersInSheetTemplates(project);
        return project;
    }

    /**
     * Bean-style event detail that carries the reason from a lock request into the project lock or
     * unlock event.
     */
    static public class LockEventDetail implements IEventDetail {
        private String detail;
        public LockEventDetail() {}
        public LockEventDetail(String detail) { setDetail(detail); }
        public String getDetail() {
            return detail;
        }
        public void setDetail(String detail) {
            this.detail = detail;
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void updateProjectLock(int projectKey, ProjectLockRequest lockRequest) {

        Project project = getProject(projectKey);
        // A request matching the current state is a no-op: nothing is saved and no event is
        // recorded.
        if (project.isLocked() != lockRequest.isLocked()) {
            project.setLocked(lockRequest.isLocked());
            // saveProject writes the new locked_flg along with the updater and timestamp; the
            // other columns are rewritten with their loaded values.
            saveProject(project);

            Event evt = new Event();
            // The event code follows the new state, and the description is that code's toString.
            evt.setCode(project.isLocked() ? EventCode.ProjectLocked : EventCode.ProjectUnlocked);
            evt.setObjectKey(project.getProjectKey());
            evt.setDescription((project.isLocked() ? EventCode.ProjectLocked : EventCode.ProjectUnlocked).toString());
            evt.setEventDetail(new LockEventDetail(lockRequest.getReason()));
            IEventService eventService = (IEventService)getBean("eventService");
            eventService.addEvent(evt);

        }
    }

    /**
     * Carries no admin guard and no validation. It stamps the session user and time, then rewrites
     * the editable columns; created_* and current_iteration_no are left untouched.
     */
    @Override
    @Transactional
    public Project saveProject(Project project) {

        project.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        project.setUpdatedTimestamp(timestamp);

        String sql = "UPDATE project_definition set project_nm=:projectName, project_desc=:description, updated_user_id=:updatedByUser, as_of_dt=:asOfDate, locked_flg=:lockedFlag, req_comments_flg=:requireCommentsFlag, process_start_dt=:processStartDate, process_notification_cd=:processNotificationType, updated_dttm=:updatedTimestamp where project_definition_sk=:projectKey";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(project);
        namedParameterJdbcTemplate.update(sql, fileParameters);

        // Returns a re-read copy through getProject, which applies visibility rules and throws
        // EmptyResultDataAccessException when no visible row matches.
        return getProject(project.getProjectKey());
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<Project> listProjects() {
        // Passes an empty where clause; the access control service adds the visibility filtering.
        List<Project> projects = loadProjects("", true);
        return projects;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public Project getProject(int projectKey) {
        // The key is an int, so the concatenated filter holds only digits.
        List<Project> projects = loadProjects("p.project_definition_sk=" + projectKey, /* security */ true);
        if (projects.isEmpty()) {
            // Raises the same Spring exception type that queryForObject uses on a miss (expected
            // size 1), with a localized message naming the key and object type.
            throw new EmptyResultDataAccessException(
                    I18NResolver.getText("services.general.object.not.found.fmt.txt", RiskSessionHolder.getSession().getLocale(),
                            projectKey, ObjectType.Project.toString()), 1);
        }
        return projects.get(0);
    }

    @Override
    public List<Project> loadProjects(String whereClause, boolean checkSecurity) {

        // The left joins keep projects that lack a current iteration row or a process. The
        // iteration join matches current_iteration_no, so pi.* describes the current iteration
        // only.
        String sql =
                "    SELECT p.*, ps.process_def_x_project_sk, ps.process_def_sk, pi.iteration_sk, pi.iteration_no, pd.process_def_nm" +
                " FROM project_definition p" +
                " LEFT JOIN project_iteration pi ON pi.project_definition_sk = p.project_definition_sk " +
                    " AND pi.iteration_no = p.current_iteration_no" +
                " LEFT JOIN process_def_x_project ps ON ps.project_definition_sk = p.project_definition_sk" +
                " LEFT JOIN process_def pd ON pd.process_def_sk = ps.process_def_sk";

        // With checkSecurity the access control service merges whereClause with the visibility
        // filter. Without it, a null clause means no filter, and any other value, even an empty
        // string, is appended after WHERE.
        if (checkSecurity) {
            sql = accessControlService.addProjectVisibilitySQL(sql, whereClause, false);
        } else {
            if (whereClause != null) {
                sql += " WHERE " + whereClause;
            }
        }

        List<Project> projects = jdbcTemplate.query(sql, new ProjectMapper());
        // The sheet definition and lock history queries run only when projects matched, because
        // both mappers build their SQL from the loaded project list.
        if (!projects.isEmpty()) {

            SheetDefinitionMapper sdMapper = new SheetDefinitionMapper();
            jdbcTemplate.query(sdMapper.getSql(projects), sdMapper);

            LockHistoryMapper lhMapper = new LockHistoryMapper();
            jdbcTemplate.query(lhMapper.getSql(projects), lhMapper);
        }
        return projects;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public ProjectIteration getCurrentProjectIteration(int projectKey) {
        // The current iteration is taken as the highest iteration_no present, not from
        // current_iteration_no. queryForObject throws EmptyResultDataAccessException when the
        // project has no iterations.
        String sql = "select * from project_iteration where project_definition_sk=?" +
                " and iteration_no=(select max(iteration_no) from project_iteration where project_definition_sk=?)";
        ProjectIteration iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(), projectKey, projectKey);
        return iteration;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public ProjectIteration getProjectIteration(int projectKey, Integer iterationNum) {

        // A null number means "current", so callers can omit the iteration to get the latest.
        if (iterationNum == null) {
            return getCurrentProjectIteration(projectKey);
        }

        String sql = "select * from project_iteration where project_definition_sk=? and iteration_no=?";
        // queryForObject throws EmptyResultDataAccessException when that iteration number does not
        // exist for the project.
        ProjectIteration iteration = jdbcTemplate.queryForObject(sql, new ProjectIterationMapper(), projectKey, iterationNum);
        return iteration;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<SheetCategory> listSheetCategories() {
        String sql = "select * from category_definition where object_cd = ?";
        // Restricted to sheet template categories; category_definition also holds rows for other
        // object codes, such as hierarchy categories.
        List<SheetCategory> scs = jdbcTemplate.query(sql, new SheetCategoryMapper(), ObjectType.SheetTemplateCategory.getCode());
        return scs;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<SheetCategory> listSheetCategories(int projectKey) {
        // Limits the result to categories whose key appears among this project's sheet_definition
        // rows, matching the sheet template category code.
        String sql = "select * from category_definition c where category_definition_sk in (select distinct category_definition_sk from sheet_definition where project_definition_sk=? and object_cd = ?)";
        List<SheetCategory> scs = jdbcTemplate.query(sql, new Object[]{projectKey, ObjectType.SheetTemplateCategory.getCode()}, new SheetCategoryMapper());
        return scs;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public SheetCategory getSheetCategory(int categoryKey) {
        String sql = "select * from category_definition where category_definition_sk=?";
        // Throws EmptyResultDataAccessException for an unknown key instead of returning null.
        SheetCategory category = jdbcTemplate.queryForObject(sql, new Object[]{categoryKey}, new SheetCategoryMapper());
        return category;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public SheetCategory createSheetCategory(SheetCategory category) {

        // The object code is written as a literal, so callers cannot create a category of another
        // type through this method.
        String sql = "INSERT INTO category_definition (category_definition_nm, object_cd)" +
                " VALUES (:name, '" + ObjectType.SheetTemplateCategory.getCode() + "')";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        try {
            namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"category_definition_sk"});
        } catch (DuplicateKeyException e) {
            throw new StressException("rest.category.duplicate.fmt.txt", category.getName());
        }

        // Sets the generated key on the caller's bean, which is then returned.
        int key = ((Number)keyHolder.getKeys().get("category_definition_sk")).intValue();
        category.setCategoryKey(key);

        return category;
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void updateSheetCategory(SheetCategory category) {

        // Validate category is not locked by a package
        int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where object_cd = '"+ObjectType.SheetTemplateCategory.getCode()+"' and object_sk = "+category.getId(), Integer.class);
        if (ownedCount > 0) throw new StressException("services.update.owned.by.package.txt");

        String sql = "UPDATE category_definition set category_definition_nm=:name where category_definition_sk=:categoryKey";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(category);
        try {
            namedParameterJdbcTemplate.update(sql, fileParameters);
        } catch (DuplicateKeyException e) {
            throw new StressException("rest.category.duplicate.fmt.txt", category.getName());
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteSheetCategory(int categoryKey) {

        // Validate none of the sheet templates under the category is locked
        {
            // Validation needs the keys of every template in the category. An empty category skips
            // those checks, because validateSheetTemplateUpdate does nothing for an empty list.
            List<Integer> sheetTemplateKeys = jdbcTemplate.queryForList("select sheet_template_sk from sheet_template where category_definition_sk = " + categoryKey, Integer.class);
            validateSheetTemplateUpdate(sheetTemplateKeys, null, "services.sheet.template.not.allow.delete.on.locked.fmt.txt", "services.delete.owned.by.package.txt", "services.sheet.template.not.allow.delete.workgroup.membership.txt", false);
        }

        {
            // The keys are queried again for the delete. Templates go before the category row, and
            // deleteSheetTemplatesNoCheck is used because the checks ran in the block above.
            List<Integer> sheetTemplateKeys = jdbcTemplate.queryForList("(select sheet_template_sk from sheet_template where category_definition_sk="+categoryKey+")", Integer.class);
            deleteSheetTemplatesNoCheck(sheetTemplateKeys);
        }

        String sql = "delete from category_definition where category_definition_sk=?";
        jdbcTemplate.update(sql, categoryKey);
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<SheetTemplate> listSheetTemplates(boolean excludePackageCreated) {
        // Optionally leave out templates owned by a package
        String where = excludePackageCreated ? "not sheet_template_sk in (select object_sk from owner_x_object where owner_cd = '"+ObjectType.Package.getCode()+"' and object_cd = '"+ObjectType.SheetTemplate.getCode()+"')" : null;
        // A null where clause leaves only the visibility filter.
        return loadSheetTemplates(where);
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public SheetTemplate getSheetTemplate(int id) {
        // An unknown or invisible id throws EmptyResultDataAccessException(1) instead of returning
        // null.
        List<SheetTemplate> list = loadSheetTemplates("sheet_template_sk=" + id);
        if (list.isEmpty()) {
            throw new EmptyResultDataAccessException(1);
        }
        return list.get(0);
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public SheetTemplate getSheetTemplateByNameCaseInsensitive(String name) {
        // Escape quotes so the name stays a string literal
        String safeName = name == null ? null : name.replace("'", "''");
        // When several templates share the name (different versions), the lowest sheet_template_sk
        // comes first because loadSheetTemplates orders by key. null means no match.
        List<SheetTemplate> list = loadSheetTemplates("upper(sheet_template_nm)=upper('" + safeName+"')");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Every template read goes through here: visibility with canWrite false, ordering by key, then
     * init fills axes, members, owners and display versions.
     */
    private List<SheetTemplate> loadSheetTemplates(String whereClause) {
        String sql = "select * from sheet_template st";
        sql = accessControlService.addSheetTemplateVisibilitySQL(sql, whereClause, false);
        List<SheetTemplate> list = jdbcTemplate.query(sql + " order by st.sheet_template_sk", new SheetTemplateMapper());
        init(list);
        return list;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public int getSheetCategoryKeyByNameCaseInsensitive(String name) {
        String sql = "select category_definition_sk from category_definition where upper(category_definition_nm)=upper(?) and object_cd = ?";
        int key;
        // Any data access failure yields 0, including no match and more than one match (e.g.,
        // "RISK" and "risk" both stored), so callers read 0 as "not found".
        try {
            key = jdbcTemplate.queryForObject(sql, Integer.class, name, ObjectType.SheetTemplateCategory.getCode());
        } catch (DataAccessException e) {
            key = 0;
        }
        return key;
    }

    private void init(List<SheetTemplate> list) {

        // An empty list skips all follow-up queries, so no SQL is built from an empty key set.
        if (list.size() > 0) {
            // Lets each loaded axis be attached to its owning template by key.
            final Map<Integer, SheetTemplate> keyToTemplate = new HashMap<Integer, SheetTemplate>();
            for (SheetTemplate st : list) {
                keyToTemplate.put(st.getId(), st);
            }

            // Load axes
            SheetTemplateAxisMapper mapper = new SheetTemplateAxisMapper();
            // The axis query is built from the loaded templates, so every axis returned belongs to
            // a template in keyToTemplate.
            List<SheetTemplateAxis> axisList = jdbcTemplate.query(mapper.getSql(list), mapper);
            Map<Integer, SheetTemplateAxis> keyToAxis = new HashMap<Integer, SheetTemplateAxis>();
            for (SheetTemplateAxis axis : axisList) {
                SheetTemplate st = keyToTemplate.get(axis.getSheetTemplateKey());
                st.addAxis(axis);
                // Kept by axis key so the member rows loaded next can find their axis.
                keyToAxis.put(axis.getSheetTemplateAxisKey(), axis);
            }

            // Load axis members
            if (keyToAxis.size() > 0) {
                // Members are queried only when axes exist, with sheet_template_axis_sk matched
                // against the loaded axes' keys.
                String sql = "select * from sheet_template_axis_member where " + Utils.toLists("sheet_template_axis_sk", keyToAxis.values(), "SheetTemplateAxisKey", Utils.VM.Parens);
                List<SheetTemplateAxisMember> memberList = jdbcTemplate.query(sql, new SheetTemplateAxisMemberMapper());
                for (SheetTemplateAxisMember member : memberList) {
                    SheetTemplateAxis sta = keyToAxis.get(member.getSheetTemplateAxisKey());
                    sta.addMember(member.getMember());
                }
            }

            // Load taxonomy package owners
            String sql =
                    "select st.sheet_template_sk, p.project_nm, tp.taxonomy_package_nm" +
                    " from sheet_template st" +
                    " join owner_x_object oxo on oxo.object_cd = '" + ObjectType.SheetTemplate.getCode() + "' and oxo.object_sk = st.sheet_template_sk" +
                    " and oxo.owner_cd = '" + ObjectType.Package.getCode() + "'" +
                    " join taxonomy_package_def tp on tp.taxonomy_package_def_sk = oxo.owner_sk" +
                    " join project_definition p on p.project_definition_sk = tp.project_definition_sk" +
                    " where " + Utils.toLists("st.sheet_template_sk", list, "Id");
            final Map<Integer, SheetTemplate> idToSheetTemplate = new HashMap<Integer, SheetTemplate>();
            for (SheetTemplate st : list) {
                idToSheetTemplate.put(st.getId(), st);
            }
            jdbcTemplate.query(sql,new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    int id = rs.getInt(1);
                    String projectName = rs.getString(2);
                    String taxPackName = rs.getString(3);
                    // A template may gain several owner labels, one per owner_x_object row.
                    idToSheetTemplate.get(id).addTaxonomyPackageOwner(projectName+" - "+taxPackName);
                }
            });

            // Load project owners
            sql =
                    "select st.sheet_template_sk, p.project_nm, p.project_definition_sk" +
                    " from sheet_template st" +
                    " join owner_x_object oxo on oxo.object_cd = '" + ObjectType.SheetTemplate.getCode() + "' and oxo.object_sk = st.sheet_template_sk" +
                    " and oxo.owner_cd = '" + ObjectType.Project.getCode() + "'" +
                    " join project_definition p on p.project_definition_sk = oxo.owner_sk" +
                    " where " + Utils.toLists("st.sheet_template_sk", list, "Id") +
                    " and " + accessControlService.getVisibilityWhereClause("st.sheet_template_sk", ObjectType.SheetTemplate);
            jdbcTemplate.query(sql,new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    int id = rs.getInt(1);
                    String projectName = rs.getString(2);
                    int projectKey = rs.getInt(3);
                    idToSheetTemplate.get(id).addProjectOwner(new Artifact(projectName, projectKey));
                }
            });

            // Show the no-version placeholder as an empty version
            for (SheetTemplate st : list) {
                // Loaded templates need a non-null version here; the placeholder stored for "no
                // version" is replaced with an empty string.
                if (st.getVersion().equals("__NO__VERSION__")) st.setVersion("");
            }

        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public SheetTemplate createSheetTemplate(SheetTemplate st) {

        // A blank or missing version is stored as the placeholder, so the name-and-version
        // uniqueness check and the stored column always have a value to compare.
        if (st.getVersion() == null || st.getVersion().trim().isEmpty()) {
            st.setVersion("__NO__VERSION__");
        }

        // The name is sanitized before validation, so uniqueness is judged on the name that will
        // actually be stored.
        st.setName(safeStringSheetTemplateName(st.getName()));

        // Validate sheet template creation
        validateSheetTemplate(st, /* update */ false);

        String user = RiskSessionHolder.getSession().getUser().getName();
        st.setCreatedByUser(user);
        st.setUpdatedByUser(user);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        st.setCreatedTimestamp(timestamp);
        st.setUpdatedTimestamp(timestamp);

        String sql =
        "INSERT INTO sheet_template (sheet_template_nm, sheet_template_version_txt, category_definition_sk, " +
                " history_period_no, future_period_no, sheet_template_desc, created_user_id, updated_user_id," +
                " created_dttm, updated_dttm, agg_missing_values_flg)" +
                " VALUES (:name, :version, :categoryKey, :numHistoryPeriods, :numFuturePeriods, :description, :createdByUser, :updatedByUser, :createdTimestamp, :updatedTimestamp, :aggregateMissingValuesFlag)";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(st);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Inserts the template row; the generated key is read next and must be set before
        // persistSheetAxes, which stamps it on each axis.
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[]{"sheet_template_sk"});

        int id = ((Number)keyHolder.getKeys().get("sheet_template_sk")).intValue();
        st.setId(id);
        persistSheetAxes(st);

        // Add project owners, if any
        for (Artifact projectOwner : st.getProjectOwners()) {
            jdbcTemplate.update("insert into owner_x_object (owner_cd, owner_sk, object_cd, object_sk) values (?,?,?,?)", ObjectType.Project.getCode(), projectOwner.getKey(), ObjectType.SheetTemplate.getCode(), st.getKey());
        }

        // Give all templates sharing this name the casing of the latest one
        jdbcTemplate.update("update sheet_template set sheet_template_nm = ?" +
                " where UPPER(sheet_template_nm)=?", st.getName(), st.getName().toUpperCase());

        // Validate sheet template update is allowed by workgroup memberships of User
        validateWorkgroupRestrictionsAllowSheetTemplateUpdate(Utils.toList(st.getKey()), "services.sheet.template.not.allow.updates.workgroup.membership.txt");

        // Re-read from the database; the returned version is "" when the placeholder was stored.
        return getSheetTemplate(id);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void updateSheetTemplate(SheetTemplate st) {

        // Validate none of the sheet templates is locked
        validateSheetTemplateUpdate(Utils.toList(st.getKey()), st, "services.sheet.template.not.allow.updates.on.locked.fmt.txt", "services.update.owned.by.package.txt", "services.sheet.template.not.allow.updates.workgroup.membership.txt", true);

        if (st.getVersion() == null || st.getVersion().trim().isEmpty()) {
            st.setVersion("__NO__VERSION__");
        }
        st.setName(safeStringSheetTemplateName(st.getName()));

        // Validate sheet template update
        validateSheetTemplate(st, true);

        // Give all templates sharing this name the casing of the latest one
        jdbcTemplate.update("update sheet_template set sheet_template_nm = ?" +
                " where UPPER(sheet_template_nm)=?", st.getName(), st.getName().toUpperCase());

        st.setUpdatedByUser(RiskSessionHolder.getSession().getUser().getName());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        st.setUpdatedTimestamp(timestamp);

        // sheet_template_sk is set to its own value from :id; the row is selected by the same key.
        String sql =
                "UPDATE sheet_template set sheet_template_nm=:name, sheet_template_version_txt=:version," +
                        " sheet_template_sk=:id, category_definition_sk=:categoryKey," +
                " history_period_no=:numHistoryPeriods, future_period_no=:numFuturePeriods," +
                " sheet_template_desc=:description, updated_user_id=:updatedByUser, updated_dttm=:updatedTimestamp," +
                " agg_missing_values_flg=:aggregateMissingValuesFlag where sheet_template_sk=:id";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(st);
        namedParameterJdbcTemplate.update(sql, fileParameters);

        // Axes are replaced, not merged: the old rows are deleted and the current list is inserted
        // again, so axis keys change on every update.
        jdbcTemplate.update("delete from sheet_template_axis where sheet_template_sk = ?", st.getId());
        persistSheetAxes(st);

        // Loaded without security so that every project using this template gets its sheet dates
        // recomputed, including projects the user cannot see.
        List<Project> projects = loadProjects("p.project_definition_sk in (select project_definition_sk from sheet_definition where sheet_template_sk = " + st.getKey()+")", /* security */ false);
        // Computed after persistSheetAxes because getPeriodType joins the new axis rows on the
        // time axis end level; one value serves all projects.
        String periodType = getPeriodType(st.getKey());
        for (Project project : projects) {
            // Only dates change; a project that does not already have a sheet row for this
            // template gains none.
            updateSheet(project, st, periodType);
            validateAllSameVersionOfHiersInSheetTemplates(project);
        }

        // Report the no-version placeholder as no version
        if (st.getVersion().equals("__NO__VERSION__")) st.setVersion(null);

        // Validate sheet template update is allowed by workgroup memberships of User
        validateWorkgroupRestrictionsAllowSheetTemplateUpdate(Utils.toList(st.getKey()), "services.sheet.template.not.allow.updates.workgroup.membership.txt");
    }

    private void validateSheetTemplate(SheetTemplate st, boolean update) {

        // Hierarchy keys seen so far; a repeat on any axis, including hidden ones, is rejected,
        // and the list is reused for the max-level query below.
        List<Integer> hierarchies = new ArrayList<Integer>();

        Map<Axis, List<SheetTemplateAxis>> axesMap = new HashMap<Axis, List<SheetTemplateAxis>>();
        axesMap.put(Axis.X, new ArrayList<SheetTemplateAxis>());
        axesMap.put(Axis.Y, new ArrayList<SheetTemplateAxis>());
        for (SheetTemplateAxis a : st.getAxes()) {

            // Only X and Y axes are collected for the ordering check; hidden axes have no order
            // requirement.
            if (a.getAxis() == Axis.X || a.getAxis() == Axis.Y) {
                axesMap.get(a.getAxis()).add(a);
            }

            // Distinct hierarchies (across axes)
            int hierKey = a.getHierarchyKey();
            if (hierarchies.contains(hierKey)) {
                // The error names the repeated hierarchy, looked up by its key.
                String hierName = jdbcTemplate.queryForObject("select hierarchy_nm from hierarchy_definition where hierarchy_definition_sk = ?", String.class, hierKey);
                throw new StressValidationException("services.sheet.template.fail.duplicate.hierarchy.fmt.txt", hierName);
            } else
                hierarchies.add(a.getHierarchyKey());
        }

        // There must be a consecutive (starting with 1) order along X and Y axes
        for (Axis axis : new Axis[]{Axis.X, Axis.Y}) {
            // After sorting, the orders on an axis must read 1, 2, ..., n. For example, orders 1
            // and 3 fail at the second axis, which expects 2.
            Collections.sort(axesMap.get(axis));
            int expectedOrder = 0;
            for (SheetTemplateAxis a : axesMap.get(axis)) {
                ++expectedOrder;
                if (a.getOrder() != expectedOrder)
                    throw new StressValidationException("services.sheet.template.fail.invalid.order.fmt.txt", a.getAxis());
            }
        }

        // Verify there is only one Time category and one Entity category
        List<Integer> timeHierKey = jdbcTemplate.queryForList("select hd.hierarchy_definition_sk from category_definition hc join hierarchy_definition hd on hd.category_definition_sk = hc.category_definition_sk and "+
                Utils.toLists("hd.hierarchy_definition_sk", st.getAxes(), "HierarchyKey", Utils.VM.Parens)+" where hc.category_cd = " + HierarchyCategory.HierarchyCategoryCode.TIME.getCode(), Integer.class);
        if (timeHierKey.size() != 1) {
            HierarchyCategory timeHierarchyCategory = hierarchyService.getTimeHierarchyCategory();
            throw new StressValidationException("services.sheet.template.fail.require.category.fmt.txt", timeHierarchyCategory.getName());
        }
        // Likewise exactly one hierarchy must be in the Entity category; zero or two both fail,
        // with the category name in the message.
        int entityCount = jdbcTemplate.queryForObject("select count(*) from category_definition hc join hierarchy_definition hd on hd.category_definition_sk = hc.category_definition_sk and "
                +Utils.toLists("hd.hierarchy_definition_sk", st.getAxes(), "HierarchyKey", Utils.VM.Parens)+" where hc.category_cd = " + HierarchyCategory.HierarchyCategoryCode.ENTITY.getCode(), Integer.class);
        if (entityCount != 1) {
            HierarchyCategory entityHierarchyCategory = hierarchyService.getEntityHierarchyCategory();
            throw new StressValidationException("services.sheet.template.fail.require.category.fmt.txt", entityHierarchyCategory.getName());
        }

        if (st.getName().trim().isEmpty()) {
            throw new StressValidationException("services.sheet.template.fail.require.name.txt");
        }

        // Verify the category is a sheet template category
        int sheetTemplateCatCount = jdbcTemplate.queryForObject("select count(*) from category_definition where category_definition_sk = ? and object_cd = ?", Integer.class, st.getCategoryKey(), ObjectType.SheetTemplateCategory.getCode());
        if (sheetTemplateCatCount != 1) {
            throw new StressValidationException("services.sheet.template.fail.require.category.txt");
        }

        // Reject if the packages owning the category do not match the template's package owners
        List<String> packName = jdbcTemplate.queryForList("select tpd.taxonomy_package_nm from owner_x_object oxo join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk where oxo.owner_cd = ? and oxo.object_cd = ? and oxo.object_sk = ?", String.class, ObjectType.Package.getCode(), ObjectType.SheetTemplateCategory.getCode(), st.getCategoryKey());
        // For example, a category owned by package "Base" accepts a template owned by "Proj1 -
        // Base" and rejects one with no owners (0 ≠ 1). An unowned category requires no package
        // owners.
        if (packName.size() != st.getTaxonomyPackageOwners().size() || (packName.size() == 1 && !st.getTaxonomyPackageOwners().iterator().next().endsWith(" - "+packName.get(0)))) {
            throw new StressValidationException("services.sheet.template.fail.no_mod.package.txt");
        }

        // Negative counts fail as well as counts above 240.
        if (st.getNumFuturePeriods() < 0 || st.getNumFuturePeriods() > MAX_NUM_PERIODS) {
            throw new StressValidationException("services.sheet.template.max.periods.exceeded.fmt.txt", st.getNumFuturePeriods(), MAX_NUM_PERIODS);
        }
        if (st.getNumHistoryPeriods() < 0 || st.getNumHistoryPeriods() > MAX_NUM_PERIODS) {
            throw new StressValidationException("services.sheet.template.max.periods.exceeded.fmt.txt", st.getNumHistoryPeriods(), MAX_NUM_PERIODS);
        }

        if (update) {
            // Validate renaming does not collide with another template of the same version
            String sql = "select count(*) from sheet_template st1 " +
                    "join sheet_template st2 on st2.sheet_template_nm = st1.sheet_template_nm " +
                    "join sheet_template st3 on upper(st3.sheet_template_nm) = ? and st2.sheet_template_version_txt = st3.sheet_template_version_txt and st2.sheet_template_sk <> st3.sheet_template_sk " +
                    "where st1.sheet_template_sk = "+st.getKey();
            int conflictCount = jdbcTemplate.queryForObject(sql, Integer.class, st.getName().toUpperCase());

            // Validate the new name and version are not used by another template
            sql = "select count(*) from sheet_template where upper(sheet_template_nm) = ? and upper(sheet_template_version_txt) = ? and not sheet_template_sk = " + st.getKey();
            conflictCount += jdbcTemplate.queryForObject(sql, Integer.class, st.getName().toUpperCase(), st.getVersion().toUpperCase());
            if (conflictCount > 0) {
                throw new StressException("services.sheet.template.rename.already.exists.txt");
            }
        } else {
            // Validate the name and version do not already exist on create
            try {
                // A match means the name and version are taken. More than one match raises
                // Spring's IncorrectResultSizeDataAccessException, which this catch does not
                // handle.
                jdbcTemplate.queryForObject("select sheet_template_nm from sheet_template where upper(sheet_template_nm) = ? and upper(sheet_template_version_txt) = ?",
                        new Object[]{st.getName().toUpperCase(), st.getVersion().toUpperCase()}, String.class);
                // The placeholder version selects a message about the name alone; otherwise the
                // message names both name and version.
                throw new StressException(st.getVersion().equals("__NO__VERSION__") ?
                        "services.sheet.template.already.exists.fmt.txt" : "services.sheet.template.version.already.exists.fmt.txt", st.getName(), st.getVersion());
            } catch (EmptyResultDataAccessException e) {
            }
        }

        // Validate refined members exist within the axis levels
        Set<String> specifiedLiKeys = new HashSet<String>();
        Set<String> foundLiKeys = new HashSet<String>();
        Set<String> missingLiKeys = new HashSet<String>();
        Map<Integer, SheetTemplateAxis> hierKeysToSTA = new HashMap<Integer, SheetTemplateAxis>();
        for (SheetTemplateAxis sta : st.getAxes()) {
            if (!sta.getMembers().isEmpty()) {
                hierKeysToSTA.put(sta.getHierarchyKey(), sta);
                for (String liKey : sta.getMembers()) {
                    specifiedLiKeys.add(liKey.toUpperCase());
                }
            }
        }
        if (!specifiedLiKeys.isEmpty()) {
            LikeyLevelMapper mapper = new LikeyLevelMapper(specifiedLiKeys);
            jdbcTemplate.query(mapper.getSql(hierKeysToSTA.keySet(), accessControlService), mapper);
            // For levels inside the axis's start-to-end range, a specified key moves from
            // specifiedLiKeys to foundLiKeys. An in-range key that was never specified and is not
            // already found goes to missingLiKeys.
            for (Cell cell : mapper.getCells()) {
                SheetTemplateAxis sta = hierKeysToSTA.get(cell.getHierarchyKey());
                List<Level> levels = cell.getLevels();
                for (Level level : levels) {
                    if (level.levelNum >= sta.getStartLevel() && level.levelNum <= sta.getEndLevel()) {
                        String likey = level.liKey.toUpperCase();
                        // A key found a second time is skipped by the else-if, because it was
                        // removed from specifiedLiKeys but is in foundLiKeys.
                        if (specifiedLiKeys.contains(likey)) {
                            specifiedLiKeys.remove(likey);
                            foundLiKeys.add(likey);
                        } else if (!foundLiKeys.contains(likey)) {
                            missingLiKeys.add(likey);
                        }
                    }
                }
            }
            // Fails if any specified key was never seen in range or if any in-range key was not
            // specified. For example, specifying A with a cell holding A at level 2 and B at level
            // 3, and range 2..3, leaves B missing and throws.
            if (!specifiedLiKeys.isEmpty() || !missingLiKeys.isEmpty()) {
                throw new StressException("services.sheet.template.bad.refine.fmt.txt", st.getName());
            }
        }

        // Each axis, must have start BETWEEN 1 and max_level and end BETWEEN start and max_level
        String sql = "select hierarchy_definition_sk, max(level_no) from hierarchy_line_item where " +
                Utils.toLists("hierarchy_definition_sk", hierarchies)+
                " group by hierarchy_definition_sk";
        final Map<Integer, Integer> hierKeyToMaxLevel = new HashMap<Integer, Integer>();
        jdbcTemplate.query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                int hierKey = rs.getInt(1);
                int maxLevelNum = rs.getInt(2);
                hierKeyToMaxLevel.put(hierKey, maxLevelNum);
            }
        });

        int scenarioKey = hierarchyService.getScenarioHierarchyKey();

        for (SheetTemplateAxis a : st.getAxes()) {

            Integer maxLevel = hierKeyToMaxLevel.get(a.getHierarchyKey());
            // A hierarchy without line items has no row here and is treated as having one level.
            if (maxLevel == null) maxLevel = 1;
            // An unset end level defaults to the deepest level, except on the scenario hierarchy,
            // where it defaults to 1.
            if (!a.isEndLevelSet()) {
                // If scenario hierarchy, default end to one (not max level)
                if (a.getHierarchyKey() == scenarioKey)
                    a.setEndLevel(1);
                else
                    a.setEndLevel(maxLevel);
            }
            // Requires 1 ≤ start ≤ end ≤ max. With max 4, start 2 and no end passes with end 4;
            // start 5 fails; start 3 with end 2 fails.
            if (a.getStartLevel() < 1 || a.getStartLevel() > maxLevel || !a.isEndLevelSet() || a.getEndLevel() > maxLevel || a.getStartLevel() > a.getEndLevel())
                throw new StressValidationException("services.sheet.template.fail.invalid.levels.txt");
        }

        // Time may not be hidden; any other hidden axis makes the template aggregate missing values
        for (SheetTemplateAxis axis : st.getAxes()) {
            if (axis.getAxis() == Axis.Hidden) {
                // Compares with the single time hierarchy key found earlier; time on a hidden axis
                // is rejected.
                if (axis.getHierarchyKey() == timeHierKey.get(0)) {
                    throw new StressValidationException("services.sheet.template.fail.invalid.hidden.time.txt");
                } else {
                    // This method only ever sets the flag to true, so a flag already true on the
                    // incoming bean stays true.
                    st.setAggregateMissingValues(true);
                }
            }
        }
    }

    /**
     * Inserts one row per axis to get its generated key, then batch-inserts all member rows
     * against those keys. The template key must already be set on st.
     */
    private void persistSheetAxes(SheetTemplate st) {
        // A MutableInt because the batch setter is an anonymous class, which cannot capture a
        // local that the loop changes.
        final MutableInt memberCount = new MutableInt(0);
        String insertSql = "insert into sheet_template_axis " +
                "(sheet_template_sk, hierarchy_definition_sk, axis_cd, subtotal_cd, order_no, start_level_no, end_level_no) values " +
                "(:sheetTemplateKey,:hierarchyKey,:axis,:subtotalCode,:order,:startLevel,:endLevel)";
        for (SheetTemplateAxis axis : st.getAxes()) {
            axis.setSheetTemplateKey(st.getId());

            MapSqlParameterSource paramSource = new MapSqlParameterSource();
            paramSource.addValue("sheetTemplateKey", axis.getSheetTemplateKey());
            paramSource.addValue("hierarchyKey", axis.getHierarchyKey());
            // Axis and subtotal enums are stored as their codes.
            paramSource.addValue("axis", axis.getAxis().getCode());
            paramSource.addValue("subtotalCode", axis.getSubtotalCode().getCode());
            paramSource.addValue("order", axis.getOrder());
            paramSource.addValue("startLevel", axis.getStartLevel());
            paramSource.addValue("endLevel", axis.getEndLevel());
            KeyHolder keyHolder = new GeneratedKeyHolder();
            namedParameterJdbcTemplate.update(insertSql, paramSource , keyHolder, new String[]{"sheet_template_axis_sk"});

            int key = ((Number)keyHolder.getKeys().get("sheet_template_axis_sk")).intValue();
            // Stored on the axis so MemberIterator can pair each member with its axis row.
            axis.setSheetTemplateAxisKey(key);
            memberCount.add(axis.getMembers().size());
        }
        // Walks the members in the same axis order as the insert loop above, so the batch size
        // matches the number of members it yields.
        final MemberIterator it = new MemberIterator(st.getAxes());
        insertSql = "insert into sheet_template_axis_member (sheet_template_axis_sk, li_key) values (?,?)";
        jdbcTemplate.batchUpdate(insertSql, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement pstmt, int i) throws SQLException {
                // Spring calls setValues once for each index below getBatchSize, in order, so each
                // call takes the next member and the index is unused.
                if (it.hasNext()) {
                    SheetTemplateAxisMember member = it.next();
                    pstmt.setInt(1, member.getSheetTemplateAxisKey());
                    pstmt.setString(2, member.getMember());
                }
            }
            public int getBatchSize() {
                // Total member count; with 0 no member rows are written.
                return memberCount.intValue();
            }
        });
    }

    private String getPeriodType(int sheetTemplateKey) {
        // Reads the distinct period type codes of time line items at the end level of the
        // template's time axis. queryForObject throws unless exactly one code is found, e.g. when
        // no rows match or the end level mixes types.
        String sql = "select distinct tp.period_type_cd from time_period tp" +
                " join hierarchy_line_item hli on hli.period_id = tp.period_id" +
                " join hierarchy_definition hd on hd.hierarchy_definition_sk = hli.hierarchy_definition_sk" +
                " join category_definition cd on cd.category_definition_sk = hd.category_definition_sk and cd.category_cd = " + HierarchyCategory.HierarchyCategoryCode.TIME.getCode() +
                " join sheet_template_axis sta on sta.sheet_template_sk = " + sheetTemplateKey + " and sta.hierarchy_definition_sk = hd.hierarchy_definition_sk" +
                " and hli.level_no = sta.end_level_no";
        String periodType = jdbcTemplate.queryForObject(sql, String.class);
        return periodType;
    }

    /**
     * Flattens the members of a list of axes into one sequence of (axis key, member) pairs, for
     * example axes [a,b], [] and [c] give a, b, c. next expects hasNext to have been called first,
     * since only hasNext moves to the next axis.
     */
    private static class MemberIterator implements Iterator<SheetTemplateAxisMember> {

        private List<SheetTemplateAxis> axes;
        private int axisIdx = 0;
        private int memberIdx = 0;

        public MemberIterator(List<SheetTemplateAxis> axes) {
            this.axes = axes;
        }

        @Override
        public boolean hasNext() {
            // Past the last axis there is nothing left.
            if (axisIdx >= axes.size()) return false;
            // The current axis is used up or empty, so move to the next one and test again; the
            // recursion skips runs of empty axes.
            if (memberIdx >= axes.get(axisIdx).getMembers().size()) {
                memberIdx = 0;
                axisIdx++;
                return hasNext();
            }
            return true;
        }

        @Override
        public SheetTemplateAxisMember next() {
            SheetTemplateAxis axis = axes.get(axisIdx);
            String member = axis.getMembers().get(memberIdx++);
            return new SheetTemplateAxisMember(axis.getSheetTemplateAxisKey(), member);
        }

        @Override
        public void remove() {}
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('PRIV_StressTestingAdmin')")
    public void deleteSheetTemplates(List<Integer> ids) {

        // Delete checks: locked projects block with no exemption because st is null, package-owned
        // templates block, and the user needs write visibility on every key. The version-update
        // setting is not checked.
        validateSheetTemplateUpdate(ids, null, "services.sheet.template.not.allow.delete.on.locked.fmt.txt", "services.delete.owned.by.package.txt", "services.sheet.template.not.allow.delete.workgroup.membership.txt", false);

        deleteSheetTemplatesNoCheck(ids);
    }

    @Override
    public void deleteSheetTemplatesNoCheck(List<Integer> ids) {

        int count = 0;
        // An empty list deletes nothing and logs 0.
        if (ids.size() > 0) {

            // Removes only project-owner links for these templates; rows with other owner codes
            // are not touched here.
            jdbcTemplate.update("delete from owner_x_object where owner_cd=? and object_cd=? and " + Utils.toLists("object_sk", ids, Utils.VM.Parens), ObjectType.Project.getCode(), ObjectType.SheetTemplate.getCode());
            accessControlService.deleteObjectWorkgroups(ObjectType.SheetTemplate, ids);
            String deleteSql = "delete from sheet_template where " + Utils.toLists("sheet_template_sk", ids, Utils.VM.Parens);
            count = jdbcTemplate.update(deleteSql);
        }
        log.debug("Deleted " + count + " sheet templates.");
    }

    /**
     * Creates a project's sheet_definition rows from project.getSheetDefinitions(). With
     * deleteFirst the project's existing sheets are cleared first, except those of package-owned
     * templates.
     */
    private void createSheets(Project project, boolean deleteFirst) {

        List<Integer> packageSheetTemplateKeys = null;
        if (deleteFirst) {
            // If doing an update, preserve sheets associated with package templates
            packageSheetTemplateKeys = jdbcTemplate.queryForList("select object_sk from owner_x_object where owner_cd = ? and object_cd = ?", Integer.class, ObjectType.Package.getCode(), ObjectType.SheetTemplate.getCode());
            // null stands for "no package templates", so the later clauses are skipped and no
            // clause is built from an empty list.
            if (packageSheetTemplateKeys.isEmpty()) packageSheetTemplateKeys = null;

            // Clear existing sheets (except package sheets) when updating
            String sql = "delete from sheet_definition where project_definition_sk="+project.getProjectKey();
            if (packageSheetTemplateKeys != null)  sql += " and not " + Utils.toLists("sheet_template_sk", packageSheetTemplateKeys);
            jdbcTemplate.update(sql);
        }

        // Create sheet instance
        if (project.getSheetDefinitions() != null && !project.getSheetDefinitions().isEmpty()) {

            // Limits to the chosen templates and, on update, leaves out package templates, whose
            // sheets were kept.
            String where = Utils.toLists("sheet_template_sk", project.getSheetDefinitions(), "SheetTemplateKey");
            if (packageSheetTemplateKeys != null) where += " and not " + Utils.toLists("sheet_template_sk", packageSheetTemplateKeys);

            // Loaded through loadSheetTemplates, so visibility rules decide which templates get
            // sheets.
            List<SheetTemplate> templates = loadSheetTemplates(where);

            for (SheetTemplate template : templates) {
                // Period type null makes createSheet work it out per template; deleteFirst is
                // false because clearing already happened above.
                createSheet(project, template, null, false);
            }

            // Update the dates of the preserved package sheets, using the period type of the first package template
            if (packageSheetTemplateKeys != null) {
                String periodType = getPeriodType(packageSheetTemplateKeys.get(0));
                // Uses 1 history period and 0 future periods for the kept package sheets, whatever
                // their templates specify. This runs only when the project lists sheet
                // definitions.
                Date[] dateRange = DateHelper.getSheetDateRange(periodType, project.getAsOfDate(), 1, 0);
                jdbcTemplate.update("update sheet_definition set start_dt = ?, end_dt = ? where project_definition_sk = ? and " + Utils.toLists("sheet_template_sk", packageSheetTemplateKeys), dateRange[0], dateRange[1], project.getProjectKey());
            }
        }
    }

    @Override
    public void createSheet(final Project project, final SheetTemplate st, String pt, boolean deleteFirst) {

        // A template with project owners yields a sheet only for an owning project. For example,
        // owners 12 and 15 with project 14 return without inserting; a template with no owners
        // applies to any project.
        if (!st.getProjectOwners().isEmpty()) {
            boolean create = false;
            for (Artifact projectOwner : st.getProjectOwners()) {
                if (project.getProjectKey() == projectOwner.getKey()) {
                    create = true;
                    break;
                }
            }
            if (!create) return;
        }

        final int projectId = project.getKey();
        final int sheetTemplateId = st.getId();

        // Replaces this one project/template sheet, for callers that recreate a single sheet.
        if (deleteFirst) {
            String sql = "delete from sheet_definition where project_definition_sk=? and sheet_template_sk=?";
            jdbcTemplate.update(sql, projectId, sheetTemplateId);
        }

        // A supplied period type skips the lookup; otherwise getPeriodType throws unless the
        // template's time axis gives exactly one type.
        final String periodType = pt != null ? pt : getPeriodType(st.getKey());
        // Dates come from the period type, the project's as-of date and the template's history and
        // future period counts.
        final Date[] dateRange = DateHelper.getSheetDateRange(periodType, project.getAsOfDate(), st.getNumHistoryPeriods(), st.getNumFuturePeriods());
        PreparedStatementCreator psc = new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement("insert into sheet_definition (sheet_template_sk, project_definition_sk, start_dt, end_dt) values(?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, sheetTemplateId);
                ps.setInt(2, projectId);
                // A null period type stores null start and end dates.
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
     * Recomputes start and end dates for an existing project/template sheet row. If no such row
     * exists, the update changes nothing.
     */
    private void updateSheet(final Project project, final SheetTemplate st, final String periodType) {

        final int projectId = project.getKey();
        final int sheetTemplateId = st.getId();
        final Date[] dateRange = DateHelper.getSheetDateRange(periodType, project.getAsOfDate(), st.getNumHistoryPeriods(), st.getNumFuturePeriods());
        PreparedStatementCreator psc = new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps =
                        connection.prepareStatement("update sheet_definition set start_dt = ?, end_dt = ? where project_definition_sk = ? and sheet_template_sk = ?", Statement.RETURN_GENERATED_KEYS);
                if (periodType != null) {
                    ps.setDate(1, new java.sql.Date(dateRange[0].getTime()));
                    ps.setDate(2, new java.sql.Date(dateRange[1].getTime()));
                } else {
                    ps.setNull(1, Types.DATE);
                    ps.setNull(2, Types.DATE);
                }
                ps.setInt(3, projectId);
                ps.setInt(4, sheetTemplateId);
                return ps;
            }
        };
        jdbcTemplate.update(psc);
    }

    private TimePeriod getTimePeriod(String periodType, Date startDate) {
        String querySql = "select * from time_period where period_type_cd=? AND start_dt=?";
        // Matches on type and start date only, returning the first match or null.
        List<TimePeriod> periods = jdbcTemplate.query(querySql,
                new TimePeriod.TimePeriodMapper(), periodType, startDate);
        return periods.isEmpty() ? null : periods.get(0);
    }

    private void createTimePeriod(TimePeriod tp) {

        // The period id comes from the caller's bean; no key is generated.
        String sql = "INSERT INTO time_period (period_id, period_type_cd, year_no, quarter_no, month_no, start_dt, end_dt)" +
                " VALUES (:id, :type, :year, :quarter, :month, :startDate, :endDate)";
        SqlParameterSource parmSource = new BeanPropertySqlParameterSource(tp);
        namedParameterJdbcTemplate.update(sql, parmSource);
    }

    /**
     * Find-or-create runs under a named cross-node lock, so two callers cannot both miss the
     * lookup and insert the same period twice. Inside a transaction the lock is held until that
     * transaction completes; otherwise, or on failure, it is released in finally.
     */
    @Override
    @Transactional
    public TimePeriod getOrCreateTimePeriod(TimePeriod tp) {

        TimePeriod out = null;
        final String lockName = "stress.time.period.creator";
        // Taken before the lookup, so lookup and insert happen together under the lock.
        locker.lock(lockName);
        boolean deferred = false;
        try {
            // An existing period with the same type and start date is returned even if tp's other
            // fields differ.
            out = getTimePeriod(tp.getType(), tp.getStartDate());
            if (out == null) {
                createTimePeriod(tp);
                // When inserting, the caller's own bean is returned as the created period.
                out = tp;
            }
            // Under an active transaction, unlocking waits for commit or rollback, so another node
            // cannot read before this insert is visible; deferred stops the finally block from
            // unlocking early.
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int status) {
                        locker.unlock(lockName);
                    }
                });
                deferred = true;
            }
        } finally {
            if (!deferred) locker.unlock(lockName);
        }
        return out;
    }

    @Override
    @Transactional
    public TimePeriod getTimePeriodById(String timePeriodId) {
        String querySql = "select * from time_period where period_id=?";
        // The id is upper-cased before the comparison; null ids are not accepted.
        List<TimePeriod> periods = jdbcTemplate.query(querySql, new TimePeriod.TimePeriodMapper(), timePeriodId.toUpperCase());
        return periods.isEmpty() ? null : periods.get(0);
    }

    private String safeStringSheetTemplateName(String incoming) {
        // Replaces each of ' [ ] * / \ ? : with an underscore, for example "A/B:C?" becomes
        // "A_B_C_".
        return incoming.replaceAll("['\\[\\]*/\\\\?:]", "_");
    }

    @Override
    public void validateExists(ObjectType type, final int id) {
        // Single-id form of the list check below.
        validateExists(type, Utils.toList(id));
    }

    @Override
    public void validateExists(ObjectType type, List<Integer> ids) {
        // Counts matching rows in the type's table and column, adding the type's extra filter when
        // it has one.
        String sql = "select count(" + type.getTableColumn() + ") from " + type.getTable() + " where " + Utils.toLists(type.getTableColumn(), ids);
        if (type.getExtraWhere() != null) {
            sql += " and " + type.getExtraWhere();
        }
        int count = jdbcTemplate.queryForObject(sql, Integer.class);
        // Any shortfall throws with the found and requested counts and the ids. A repeated id,
        // such as [3, 3], counts 1 against 2 and throws too.
        if (count != ids.size()) {
            throw new EmptyResultDataAccessException(I18NResolver.getText("services.general.validation.not.found.fmt.txt", RiskSessionHolder.getSession().getLocale(), count, ids.size(), type, Utils.toLists(ids, Utils.VM.Parens)), 1);
        }
    }

    /**
     * Column lengths cached by lower-cased table, then lower-cased column. The map is static, so
     * it lasts for the life of the class and later schema changes are not picked up.
     */
    private static Map<String, Map<String, Integer>> tableToColumnToColLen = new HashMap<String, Map<String, Integer>>();
    @Override
    public synchronized void validateColumnLength(String table, String column, String value) {
        // Names are normalized so "Project_Definition " and "project_definition" share one cache
        // entry.
        table = table.trim().toLowerCase();
        Map<String, Integer> columnToColLen = tableToColumnToColLen.get(table);
        if (columnToColLen == null) {
            columnToColLen = new HashMap<String, Integer>();
            tableToColumnToColLen.put(table, columnToColLen);
        }
        column = column.trim().toLowerCase();
        Integer colLen = columnToColLen.get(column);
        if (colLen == null) {
            JdbcUtil jdbcUtil = (JdbcUtil) BeanGetter.getBean("jdbcUtil");
            // The isOracle branch reads user_tab_cols with upper-cased names; the other branch
            // reads information_schema.columns with the lower-cased names.
            if (jdbcUtil.isOracle()) {
                colLen = jdbcTemplate.queryForObject("select data_length from user_tab_cols where table_name = ? and column_name = ?", Integer.class, table.toUpperCase(), column.toUpperCase());
            } else {
                colLen = jdbcTemplate.queryForObject("select character_maximum_length from information_schema.columns where table_name = ? and column_name = ?", Integer.class, table, column);
            }
            columnToColLen.put(column, colLen);
        }
        // A null value passes. With a length of 50, a 51-character value throws
        // DataIntegrityViolationException naming the limit and the value.
        if (value != null && value.length() > colLen) {
            throw new DataIntegrityViolationException(I18NResolver.getText("services.general.validation.value.too.long.fmt.txt", colLen, value));
        }
    }

    @Override
    public void validateIterationNumExists(int projectKey, int iterationNum) {

        String sql = "select CURRENT_ITERATION_NO from PROJECT_DEFINITION where PROJECT_DEFINITION_SK = " + projectKey;
        // queryForObject throws EmptyResultDataAccessException when the project does not exist.
        int currentIterationNum = jdbcTemplate.queryForObject(sql, Integer.class);

        // Valid numbers run from 0 to the current iteration, inclusive. With current 3, numbers 0
        // through 3 pass, while 4 and -1 throw.
        if (iterationNum < 0 || currentIterationNum < iterationNum) {
            throw new EmptyResultDataAccessException(I18NResolver.getText("services.general.validation.invalid.iteration.num.fmt.txt", RiskSessionHolder.getSession().getLocale(), iterationNum, currentIterationNum), 1);
        }
    }

    @Override
    public String getLockedProjects(String subQuery) {
        // subQuery is placed inside "in (...)", so it may be a select or a plain list of keys.
        // Only rows with locked_flg '1' count as locked.
        List<String> lockedProjectNames = jdbcTemplate.queryForList("select project_nm from project_definition where locked_flg = '1' and project_definition_sk in (" + subQuery + ")", String.class);

        String lockedProjectNamesList = "";
        // Joins the names with ", ", for example "Alpha, Beta"; the empty string means none of the
        // projects is locked.
        for (String lockedProjectName : lockedProjectNames) {
            if (!lockedProjectNamesList.isEmpty()) lockedProjectNamesList += ", ";
            lockedProjectNamesList += lockedProjectName;
        }
        return lockedProjectNamesList;
    }

    private void validateSheetTemplateUpdate(List<Integer> sheetTemplateKeys, SheetTemplate st, String lockedMsgKey, String packageMsgKey, String workgroupMsgKey, boolean checkVersionUpdatesAllowed) {

        // This setting check runs first, even for an empty key list.
        if (checkVersionUpdatesAllowed && !AppSettings.areVersionUpdatesAllowed()) throw new StressException("services.sheet.template.not.allow.version.updates.txt");

        if (!sheetTemplateKeys.isEmpty()) {

            // Finds locked projects that have a sheet built from any of these templates.
            String lockedProjects = getLockedProjects("select project_definition_sk from sheet_definition where " + Utils.toLists("sheet_template_sk", sheetTemplateKeys));
            // With st given, a locked project blocks the change only when st differs substantially
            // from the stored template. With st null (deletes), any locked project blocks it.
            if (!lockedProjects.isEmpty() && (st == null || st.isSubstantiallyDifferent(getSheetTemplate(st.getKey()))))
                throw new StressException(lockedMsgKey, lockedProjects);

            // Validate sheet template delete or update is not allowed if part of a package
            int ownedCount = jdbcTemplate.queryForObject("select count(*) from owner_x_object where owner_cd = ? and object_cd = ?  and " + Utils.toLists("object_sk", sheetTemplateKeys), Integer.class, ObjectType.Package.getCode(), ObjectType.SheetTemplate.getCode());
            if (ownedCount > 0) throw new StressException(packageMsgKey);

            // Validate sheet template delete or update is allowed by workgroup memberships of User
            validateWorkgroupRestrictionsAllowSheetTemplateUpdate(sheetTemplateKeys, workgroupMsgKey);
        }
    }

    @Override
    public void validateWorkgroupRestrictionsAllowSheetTemplateUpdate(List<Integer> sheetTemplateKeys, String workgroupMsgKey) throws StressException {
        if (sheetTemplateKeys.size() > 0) {
            // Counts the listed templates the user may write (canWrite true). Fewer than the
            // number of keys means at least one is not writable, and a repeated key also counts
            // short.
            String sql = accessControlService.addSheetTemplateVisibilitySQL("select count(*) from sheet_template st", Utils.toLists("st.sheet_template_sk", sheetTemplateKeys), /* canWrite */ true);
            int count = jdbcTemplate.queryForObject(sql, Integer.class);
            if (count != sheetTemplateKeys.size()) {
                throw new StressException(workgroupMsgKey);
            }
        }
    }

    /**
     * Shared lock and workgroup check for project updates and deletes; it does nothing for an
     * empty key list.
     */
    private void validateProjectUpdate(List<Integer> projectKeys, Project newProject, Project currentProject, String lockedMsgKey, String workgroupMsgKey) {
        if (!projectKeys.isEmpty()) {

            // The keys themselves are given in place of a subquery to getLockedProjects.
            String lockedProjects = getLockedProjects(Utils.toLists(projectKeys));
            if (!lockedProjects.isEmpty() && (newProject == null || newProject.isSubstantiallyDifferent(currentProject)))
                throw new StressException(lockedMsgKey, lockedProjects);

            validateWorkgroupRestrictionsAllowProjectUpdate(projectKeys, workgroupMsgKey);
        }
    }

    @Override
    public void validateWorkgroupRestrictionsAllowProjectUpdate(List<Integer> projectKeys, String workgroupMsgKey) throws StressException {
        if (!projectKeys.isEmpty()) {
            // allowedST holds the templates used by these projects that pass the writable
            // sheet-template clause. The count is the number of the projects' sheet definitions
            // whose template is not in allowedST. Any such sheet throws, and a project with no
            // sheets passes.
            String sql =
                    accessControlService.getValidHiersClause() + "," +
                            " allowedST as (select st.sheet_template_sk" +
                            " from sheet_template st" +
                            " where " + accessControlService.getSheetTemplateClause("sheet_template_sk in (select distinct sheet_template_sk from sheet_definition where " + Utils.toLists("project_definition_sk", projectKeys) + ")", true) + ")" +
                            "select count(*)" +
                            " from sheet_definition sd" +
                            " left join allowedST ast on ast.sheet_template_sk = sd.sheet_template_sk" +
                            " where " + Utils.toLists("sd.project_definition_sk", projectKeys) +
                            " and ast.sheet_template_sk is null";
            int count = jdbcTemplate.queryForObject(sql, Integer.class);
            if (count > 0) {
                throw new StressException(workgroupMsgKey);
            }
        }
    }
}
