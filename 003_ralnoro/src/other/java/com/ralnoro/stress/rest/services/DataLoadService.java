/*
 * Loads tabular data files into the data_point_value table and reports on what has been loaded. A
 * load is either tied to a project's current iteration or global. The stream entry points parse
 * the file into a FileResultSet. validateDataInput then checks the headers and every row against
 * hierarchy line-item keys, scenarios, property ids and time periods. createDataPointValues writes
 * the accepted rows in batches after stamping the rows they supersede, and auditDataLoad records
 * an event. The read methods list those load events filtered by project visibility, return tagged
 * project data pruned by the user's line-item permissions, and count changes by source since a
 * given time. Every SQL statement goes through the one JdbcTemplate built in the constructor.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.google.common.collect.ArrayListMultimap;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Cell;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.Level;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.TaggedProjectData;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.FileLoader.FileResultSet;
import com.ralnoro.stress.jdbc.extractor.TaggedProjectDataExtractor;
import com.ralnoro.stress.jdbc.mapper.DataPointValueMapper;
import com.ralnoro.stress.jdbc.mapper.LikeyLevelMapper;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.reps.DataPointChangeSummary;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.DataKeyBuilder;
import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.MeasureValue;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose collaborators are injected once through the constructor and then only read.
 * Writes are annotated REQUIRED with rollback on any Exception, and reads are annotated SUPPORTS.
 */
public class DataLoadService extends BaseService implements IDataLoadService
{
    private static final Log log = LogFactory.getLog(DataLoadService.class);

    /**
     * Built from the injected data source and never replaced; every query and batch update in this
     * class runs through it.
     */
    private JdbcTemplate jdbcTemplate;

    private IConfigService configService;

    private IScenarioService scenarioService;

    private IHierarchyService hierarchyService;

    private IEventService eventService;

    private IProjectPropertyService projectPropertyService;

    private IAccessControlService accessControlService;

    /**
     * Fixed column headers of a load file, each mapped to its lower-case header text. Any trimmed
     * header not in this set is treated by validateDataInput as the name of a hierarchy.
     */
    public enum DataLoadColumn implements EnumWithCode<DataLoadColumn, String>
    {
        /**
         * The codes are compared with exact, case-sensitive String equality against the trimmed
         * headers. A header written as "Period_Type" is therefore not recognised here and is
         * looked up as a hierarchy name instead.
         */
        SCENARIO_NAME("scenario_name"), PERIOD_TYPE("period_type"), MEASURE_DATE("measure_date"), MEASURE_VAL("measure_value"), PROPERTY_ID("property_id");

        private final String code;

        private DataLoadColumn(String code)
        {
            this.code = code;
        }

        public String getCode()
        {
            return code;
        }

        /**
         * Lookup by header text is delegated to Utils.valueOfCode, which receives all constants
         * and SCENARIO_NAME.
         */
        public static DataLoadColumn valueOfCode(String code)
        {
            return Utils.valueOfCode(code, values(), SCENARIO_NAME);
        }

    }

    /**
     * Autowired by Spring; the data source is used only to build the JdbcTemplate, and the
     * services are stored as given.
     */
    @Autowired
    public DataLoadService(AtomikosNonXADataSourceBean dataSource, IConfigService configService, IScenarioService scenarioService,
                           IHierarchyService hierarchyService, IEventService eventService, IAccessControlService accessControlService,
                           IProjectPropertyService projectPropertyService)
    {
        super();
        jdbcTemplate = new JdbcTemplate(dataSource);
        this.configService = configService;
        this.scenarioService = scenarioService;
        this.hierarchyService = hierarchyService;
        this.eventService = eventService;
        this.accessControlService = accessControlService;
        this.projectPropertyService = projectPropertyService;
    }

    /**
     * Parses the stream and delegates with ignoreInvalidKeys set to false, so any unknown
     * line-item key becomes a validation error. Because rollbackFor is Exception, checked
     * exceptions thrown further down also roll back the inserts.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void handleProjectDataAsInputStream(int projectId, String fileName, InputStream in, long fileSize, DataLoadEventDetail.DataLoadFileLocationType fileLocation, DataPointSource dpSource, int... dpSourceKey) throws StressValidationException, Exception
    {
        FileResultSet rs = FileLoader.getResultSet(in);
        
        // The resulting list of values is discarded here; only the result-set variant returns it.
        handleProjectDataAsResultSet(projectId, fileName, rs, fileSize, fileLocation, false, dpSource, dpSourceKey);
    }

    /**
     * The order is lock check, validation, insert, audit. Validation throws before any insert, so
     * a rejected file writes no rows, and the audit event is added only after the inserts have
     * been issued. When ignoreInvalidKeys is true, rows with an unknown line-item key are dropped
     * without an error instead of failing the load.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public List<DataPointValue> handleProjectDataAsResultSet(int projectId, String fileName, FileResultSet rs, long fileSize, DataLoadEventDetail.DataLoadFileLocationType fileLocation, boolean ignoreInvalidKeys, DataPointSource dpSource, int... dpSourceKey) throws StressValidationException, Exception
    {
        // The project id is passed as a string, and a non-empty result means the project is
        // locked; the returned text is placed in the error message.
        String lockedProjects = configService.getLockedProjects(String.valueOf(projectId));
        if (!lockedProjects.isEmpty())
        {
            throw new StressException("services.project.not.allow.updates.on.locked.txt", new Object[] { lockedProjects });
        }
        // Validation runs in project mode, which requires projectId to be non-null and allows the
        // scenario_name and property_id columns.
        List<DataPointValue> data = validateDataInput(projectId, rs, true, ignoreInvalidKeys, dpSource, dpSourceKey);
        createDataPointValues(data);
        auditDataLoad(data, EventCode.DataLoadProject, "Loaded project specific data", fileLocation, fileName, fileSize, projectId);
        return data;
    }

    /**
     * Builds one audit Event with a DataLoadEventDetail describing the file. projectId is null for
     * global loads, and then no project fields are set on the detail.
     */
    private void auditDataLoad(List<DataPointValue> data, EventCode eventCode, String description, DataLoadEventDetail.DataLoadFileLocationType fileLocation, String fileName, long fileSize, Integer projectId)
    {
        Event eventToAudit = new Event();
        eventToAudit.setCode(eventCode);
        eventToAudit.setDescription(description);

        DataLoadEventDetail detail = new com.ralnoro.stress.rest.services.event.DataLoadEventDetail();
        detail.setFileLocationType(fileLocation);
        detail.setFileName(fileName);
        detail.setFileSize(fileSize);
        // The record count is the size of the validated list, which excludes skipped empty rows
        // and rows dropped by ignoreInvalidKeys.
        detail.setNumRecords(data.size());
        if (projectId != null)
        {
            // for global data upload, projectId is null and no project details are recorded
            Project project = configService.getProject(projectId.intValue());
            // Only property ids actually present in the loaded rows are recorded, not every
            // property of the project.
            Collection<Integer> usedProjectPropertyIds = getUsedProjectPropertyIds(data);
            detail.setProjectId(project.getProjectKey());
            detail.setProjectName(project.getProjectName());
            detail.setIterationNum(project.getCurrentIterationNum());
            detail.setPropertyids((usedProjectPropertyIds));
        }
        eventToAudit.setEventDetail(detail);
        eventService.addEvent(eventToAudit);
    }

    /**
     * Collects the distinct, non-null project property keys of the given values. The HashSet
     * collapses repeats, so rows with properties 7, 7, null and 9 give {7, 9}. The iteration order
     * of the result is unspecified.
     */
    private Collection<Integer> getUsedProjectPropertyIds(List<DataPointValue> data)
    {
        Collection<Integer> usedPropertyIds = new HashSet<Integer>();
        for (DataPointValue dpv : data)
        {
            if (dpv.getProjectPropertySk() != null)
            {
                usedPropertyIds.add(dpv.getProjectPropertySk());
            }
        }

        return usedPropertyIds;
    }

    /**
     * Global variant: there is no lock check, projectId is passed as null, and isProjectSpecific
     * is false, so files containing scenario_name or property_id columns are rejected. Invalid
     * line-item keys are never ignored here.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void handleGlobalDataAsInputStream(String fileName, InputStream in, long fileSize, DataLoadEventDetail.DataLoadFileLocationType fileLocation, DataPointSource dpSource, int... dpSourceKey) throws StressValidationException, Exception
    {
        FileResultSet rs = FileLoader.getResultSet(in);
        List<DataPointValue> data = validateDataInput(null, rs, false, false, dpSource, dpSourceKey);
        createDataPointValues(data);
        auditDataLoad(data, EventCode.DataLoadGlobal, "Loaded global data", fileLocation, fileName, fileSize, null);
    }

    /**
     * SUPPORTS joins a caller's transaction if one exists and otherwise runs without one. The
     * result of the event service is cast to a List of Event.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<Event> listGlobalDataEvents()
    {
        List<Event> events = (List<com.ralnoro.stress.rest.services.event.Event>) eventService.getEvents(EventCode.DataLoadGlobal);
        return events;
    }

    /**
     * Returns project load events visible to the current user. A projectId of 0 means no project
     * filter, so every visible project's events are returned.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<Event> listProjectDataEvents(int projectId)
    {
        // The list starts empty, so a call that finds no events returns an empty list rather than
        // null.
        List<Event> events = new ArrayList<Event>();
        List<Event> allEvents = (List<com.ralnoro.stress.rest.services.event.Event>) eventService.getEvents(EventCode.DataLoadProject);
        // The visibility query runs only when there is at least one event to filter.
        if (!allEvents.isEmpty())
        {
            // The access-control service appends its visibility restrictions to a base query over
            // project_definition, giving the keys of projects the user may see.
            String sql = accessControlService.addProjectVisibilitySQL("select p.project_definition_sk from project_definition p", "", false);
            List<Integer> projectKeys = jdbcTemplate.queryForList(sql, Integer.class);
            for (Event event : allEvents)
            {
                // The filter compares the detail's project id with the argument and with the
                // visible keys. That id is the project key written by auditDataLoad, so callers
                // must pass project keys, not some other identifier.
                DataLoadEventDetail eventDetail = (DataLoadEventDetail) event.getEventDetail();
                // events without a detail are skipped
                if (eventDetail != null && (projectId == 0 || eventDetail.getProjectId().intValue() == projectId) && (projectKeys.contains(eventDetail.getProjectId())))
                {
                    events.add(event);
                }
            }
        }
        return events;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<Event> listProjectDataEvents()
    {
        // Delegates with 0, which disables the per-project filter but keeps the visibility filter.
        return listProjectDataEvents(0);
    }

    /**
     * Splits the values into comments, validation errors and all other types, then writes each
     * group with batch statements. Comments and the other data types each keep revision history:
     * before the new rows are inserted, the current rows for the same key, period, scope and
     * iteration have their null revision_num replaced by the next number, so the row with a null
     * revision_num is always the latest. Validation errors are inserted without touching earlier
     * rows.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void createDataPointValues(List<DataPointValue> data)
    {
        List<DataPointValue> commentValues = new ArrayList<DataPointValue>();
        List<DataPointValue> validationValues = new ArrayList<DataPointValue>();
        List<DataPointValue> dataValues = new ArrayList<DataPointValue>();
        for (DataPointValue dpv : data)
        {
            if (DataPointType.comment == dpv.getTypeCode())
            {
                commentValues.add(dpv);
            }
            else if (DataPointType.validationError == dpv.getTypeCode())
            {
                validationValues.add(dpv);  
            }
            else
            {
                dataValues.add(dpv);
            }
        }

        // Thirteen columns but twelve placeholders: revision_num is written as a literal null,
        // which marks each new row as the current revision. Every parameter array built below must
        // list its twelve values in exactly this column order.
        String createDataPointValueSql = "insert into data_point_value (data_point_key, period_id, data_point_val, data_point_value_cd, source_cd, source_key, scope_cd, iteration_sk, created_user_id, created_dttm, revision_num, property_def_sk, source_txt) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, ?, ?)";
        // One timestamp is shared by all rows written in this call, so they sort together by
        // created_dttm.
        Timestamp dttm = new Timestamp(System.currentTimeMillis());
        if (!commentValues.isEmpty())
        {
            List<Object[]> batchUpdatePreviousProjectParamList = new ArrayList<Object[]>();
            List<Object[]> batchUpdatePreviousGlobalParamList = new ArrayList<Object[]>();
            List<Object[]> batchParamList = new ArrayList<Object[]>();
            // Stamps the current project-scope comment row for a key, period and iteration. The
            // subquery returns the highest comment revision for that key, period and iteration
            // plus one, or 1 when none is numbered yet. For example, with revisions 1 and 2
            // already present plus a current null row, the current row becomes 3. Its six
            // placeholders are key, period, iteration, key, period, iteration.
            String updatePreviousProjectDataPointValueSql = new StringBuilder("update data_point_value set revision_num =(select coalesce((max(revision_num) + 1),1) from data_point_value where data_point_key= ? and period_id= ? and data_point_value_cd = '")
                                                                                 .append(DataPointType.comment.getCode()).append("' and iteration_sk = ?) ")
                                                                                 .append("where data_point_key= ? and period_id= ? and revision_num is null and data_point_value_cd = '")
                                                                                 .append(DataPointType.comment.getCode()).append("' and ")
                                                                                 .append("scope_cd='").append(DataPointScope.project.getCode()).append("' and iteration_sk = ?")
                                                                                 .toString();
            // Global counterpart of the update above. Both the subquery and the target rows are
            // restricted to global scope with a null iteration, so it needs only four
            // placeholders: key, period, key, period.
            String updatePreviousGlobalDataPointValueSql = new StringBuilder("update data_point_value set revision_num =(select coalesce((max(revision_num) + 1),1) from data_point_value where data_point_key= ? and period_id= ? and data_point_value_cd = '")
                                                                                .append(DataPointType.comment.getCode()).append("' and iteration_sk is null and ")
                                                                                .append("scope_cd='").append(DataPointScope.global.getCode()).append("' and iteration_sk is null)")
                                                                                .append("where data_point_key= ? and period_id= ? and revision_num is null and data_point_value_cd = '")
                                                                                .append(DataPointType.comment.getCode()).append("' and ")
                                                                                .append("scope_cd='").append(DataPointScope.global.getCode()).append("' and iteration_sk is null")
                                                                                .toString();
            // Each comment row adds one insert parameter set and one update parameter set. The
            // update goes to the project or the global list depending on its scope.
            for (DataPointValue v : commentValues)
            {
                batchParamList.add(new Object[] { v.getDataKey(), v.getTimePeriodId(), v.getDataValue(), v.getTypeCode().getCode(), v.getSourceCode().getCode(), v.getSourceKey(),
                        v.getScopeCode().getCode(), v.getProjectIterationSk(), v.getCreatedUser(), dttm, v.getProjectPropertySk(), v.getSourceText() });

                // Any scope other than project is sent to the global update, whose parameters omit
                // the iteration.
                if (v.getScopeCode() == DataPointValue.DataPointScope.project)
                {
                    batchUpdatePreviousProjectParamList.add(new Object[] { v.getDataKey(), v.getTimePeriodId(), v.getProjectIterationSk(), v.getDataKey(),
                            v.getTimePeriodId(), v.getProjectIterationSk() });
                }
                else
                {
                    batchUpdatePreviousGlobalParamList.add(new Object[] { v.getDataKey(), v.getTimePeriodId(), v.getDataKey(), v.getTimePeriodId() });
                }
            }

            // The updates must run before the insert. Otherwise the newly inserted null-revision
            // rows would match the update's where clause and be stamped as old revisions too.
            if (!batchUpdatePreviousProjectParamList.isEmpty())
            {
                int[] count = jdbcTemplate.batchUpdate(updatePreviousProjectDataPointValueSql, batchUpdatePreviousProjectParamList);
                // count.length is the number of statements in the batch, one per value, not the
                // number of rows each update actually changed.
                log.debug("updated " + count.length + " previous project specific comment data_point_value records");
            }
            if (!batchUpdatePreviousGlobalParamList.isEmpty())
            {
                int[] count = jdbcTemplate.batchUpdate(updatePreviousGlobalDataPointValueSql, batchUpdatePreviousGlobalParamList);
                log.debug("updated " + count.length + " previous global comment data_point_value records");
            }
            // Inserts all comment rows in one batch once the previous revisions have been stamped.
            int[] count = jdbcTemplate.batchUpdate(createDataPointValueSql, batchParamList);
            log.debug("inserted " + count.length + " comment records to data_point_value");
        }

        // Validation-error rows are only inserted, so loading the same error twice leaves two
        // null-revision rows for it.
        if (!validationValues.isEmpty())
        {
            List<Object[]> batchParamList = new ArrayList<Object[]>();
            for (DataPointValue v : validationValues)
            {
                batchParamList.add(new Object[] { v.getDataKey(), v.getTimePeriodId(), v.getDataValue(), v.getTypeCode().getCode(), v.getSourceCode().getCode(), v.getSourceKey(),
                        v.getScopeCode().getCode(), v.getProjectIterationSk(), v.getCreatedUser(), dttm, v.getProjectPropertySk(), v.getSourceText() });
            }

            int[] count = jdbcTemplate.batchUpdate(createDataPointValueSql, batchParamList);
            log.debug("inserted " + count.length + " validation records to data_point_value");  
        }
        
        if (!dataValues.isEmpty())
        {
            List<Object[]> batchUpdatePreviousProjectParamList = new ArrayList<Object[]>();
            List<Object[]> batchUpdatePreviousGlobalParamList = new ArrayList<Object[]>();
            List<Object[]> batchParamList = new ArrayList<Object[]>();
            // Same stamping as for comments, but matching every type other than comment. This
            // means current validation-error rows with the same key, period and iteration are also
            // given a revision number here. Placeholder order matches the comment version.
            String updatePreviousProjectDataPointValueSql = new StringBuilder("update data_point_value set revision_num =(select coalesce((max(revision_num) + 1),1) from data_point_value where data_point_key= ? and period_id= ? and data_point_value_cd <> '")
                                                                                 .append(DataPointType.comment.getCode()).append("' and iteration_sk = ?) ")
                                                                                 .append("where data_point_key= ? and period_id= ? and revision_num is null and data_point_value_cd <>'")
                                                                                 .append(DataPointType.comment.getCode()).append("' and ")
                                                                                 .append("scope_cd='").append(DataPointScope.project.getCode()).append("' and iteration_sk = ?")
                                                                                 .toString();
            // Global non-comment stamping, restricted to global scope and a null iteration in both
            // the subquery and the target rows.
            String updatePreviousGlobalDataPointValueSql = new StringBuilder("update data_point_value set revision_num =(select coalesce((max(revision_num) + 1),1) from data_point_value where data_point_key= ? and period_id= ? and data_point_value_cd <> '")
                                                                                .append(DataPointType.comment.getCode()).append("' and iteration_sk is null and ")
                                                                                .append("scope_cd='").append(DataPointScope.global.getCode()).append("' and iteration_sk is null)")
                                                                                .append("where data_point_key= ? and period_id= ? and revision_num is null and data_point_value_cd <>'")
                                                                                .append(DataPointType.comment.getCode()).append("' and ")
                                                                                .append("scope_cd='").append(DataPointScope.global.getCode()).append("' and iteration_sk is null")
                                                                                .toString();
            // The parameter sets are built exactly as for comments, and the project or global
            // split again follows each value's scope code.
            for (DataPointValue v : dataValues)
            {
                batchParamList.add(new Object[] { v.getDataKey(), v.getTimePeriodId(), v.getDataValue(), v.getTypeCode().getCode(), v.getSourceCode().getCode(), v.getSourceKey(),
                        v.getScopeCode().getCode(), v.getProjectIterationSk(), v.getCreatedUser(), dttm, v.getProjectPropertySk(), v.getSourceText() });
    
                if (v.getScopeCode() == DataPointValue.DataPointScope.project)
                {
                    batchUpdatePreviousProjectParamList.add(new Object[] { v.getDataKey(), v.getTimePeriodId(), v.getProjectIterationSk(), v.getDataKey(),
                            v.getTimePeriodId(), v.getProjectIterationSk() });
                }
                else
                {
                    batchUpdatePreviousGlobalParamList.add(new Object[] { v.getDataKey(), v.getTimePeriodId(), v.getDataKey(), v.getTimePeriodId() });
                }
            }
            // As with comments, the updates run first so that only rows that existed before this
            // call receive a revision number.
            if (!batchUpdatePreviousProjectParamList.isEmpty())
            {
                int[] count = jdbcTemplate.batchUpdate(updatePreviousProjectDataPointValueSql, batchUpdatePreviousProjectParamList);
                log.debug("updated " + count.length + " previous project specific numeric/formula data_point_value records");
            }
            if (!batchUpdatePreviousGlobalParamList.isEmpty())
            {
                int[] count = jdbcTemplate.batchUpdate(updatePreviousGlobalDataPointValueSql, batchUpdatePreviousGlobalParamList);
                log.debug("updated " + count.length + " previous global numeric/formula data_point_value records");
            }
    
            // Inserts all numeric and formula rows as the new current revisions.
            int[] count = jdbcTemplate.batchUpdate(createDataPointValueSql, batchParamList);
            log.debug("inserted " + count.length + " numeric/formula records to data_point_value");
        }
    }

    /**
     * Returns numeric, project-scope history for every key and period touched by the given
     * property in any iteration of the project, limited to data the current user may see. The SQL
     * rows are fed into TaggedProjectDataExtractor. Each distinct data key is then reduced to its
     * line-item keys, those keys are checked against the user's visible levels, and results whose
     * keys are not all visible are removed.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public List<TaggedProjectData> getTaggedProjectData(int projectId, int propertyId, boolean intermediateResults)
    {
        // get the tagged project data first
        List<TaggedProjectData> results = new ArrayList<TaggedProjectData>();
        // The iterations CTE lists the project's iterations. The keys CTE lists the distinct key
        // and period pairs that carry the property in project scope. The main select returns every
        // numeric project-scope value for those pairs across all iterations, including ones
        // without the property, joined to time_period. Rows are ordered by period, then key, then
        // newest first.
        String sql = new StringBuilder().append(" with iterations as (select iteration_sk from project_iteration where project_definition_sk = ?)")
                                        .append(", keys as (select data_point_key, period_id from data_point_value where property_def_sk = ? and scope_cd = '")
                                        .append(DataPointScope.project.getCode()).append("' and iteration_sk in (select * from iterations) group by data_point_key, period_id)")
                                        .append(" select dpv.data_point_key, dpv.period_id, dpv.data_point_val, dpv.source_cd, dpv.created_user_id, dpv.created_dttm, dpv.property_def_sk, tp.period_type_cd, tp.start_dt, tp.end_dt ")
                                        .append(" from data_point_value dpv, time_period tp, keys where dpv.iteration_sk in (select * from iterations) and dpv.period_id = tp.period_id and dpv.data_point_key = keys.data_point_key and")
                                        .append(" dpv.period_id = keys.period_id and dpv.scope_cd = '").append(DataPointScope.project.getCode()) 
                                        .append("' and dpv.data_point_value_cd = '").append(DataPointType.numeric.getCode()) 
                                        .append("' order by dpv.period_id asc, dpv.data_point_key asc, dpv.created_dttm desc")
                                        .toString();
        // The extractor is given the project's scenarios and the intermediateResults flag,
        // receives each row through the query callback, and its accumulated list is read
        // afterwards.
        TaggedProjectDataExtractor tpde = new TaggedProjectDataExtractor(scenarioService.getScenarios(projectId), intermediateResults);
        // The positional parameters are the project id for the iterations CTE and the property id
        // for the keys CTE, in that order.
        jdbcTemplate.query(sql, tpde, new Object[] { projectId, propertyId });

        results = tpde.getTaggedProjectData();

        // The builder is reused for every key, so clear() must run before each push, or keys from
        // the previous data key would carry over. Removing the time and scenario parts leaves only
        // the hierarchy line-item keys. Each distinct data key is decomposed once and cached in
        // the map.
        DataKeyBuilder builder = new DataKeyBuilder();
        Map<String, Collection<String>> dataKeyToLiKeys = new HashMap<String, Collection<String>>();
        for (TaggedProjectData tpd : results)
        {
            String dataKey = tpd.getDataKey();
            if (!dataKeyToLiKeys.containsKey(dataKey))
            {
                builder.clear();
                builder.push(dataKey);
                builder.remove(builder.getTimeKey());
                builder.remove(builder.getScenarioKey());
                dataKeyToLiKeys.put(dataKey, builder.getKeys());
            }
        }

        // check the permissions of the user for each of the likeys
        Map<String, Collection<Cell>> dataKeyToPermittedLiKeys = new HashMap<String, Collection<Cell>>();
        // The trace flag is read once, outside the per-key loop.
        boolean doTrace = log.isTraceEnabled();
        for (String dk : dataKeyToLiKeys.keySet())
        {
            Collection<String> likeys = dataKeyToLiKeys.get(dk);

            // One permission query runs per distinct data key. The mapper builds SQL that resolves
            // the given line-item keys to cells, with the access-control service applying the
            // user's restrictions.
            LikeyLevelMapper mapper = new LikeyLevelMapper(likeys);
            jdbcTemplate.query(mapper.getSql(projectId, accessControlService), mapper);

            // make sure we have a level for each likey
            // and that the likey matches the item we discovered in the level
            boolean isVisible = true;
            Collection<Cell> cells = mapper.getCells();
            // A cell count different from the key count means some line-item key did not resolve
            // for this user. For example, three keys but only two cells drops the whole data key.
            if (cells.size() != likeys.size())
            {
                if (doTrace)
                {
                    log.trace("Throwing away datakey: " + dk + " as user doesn't have permission to all likeys");
                }
                continue;
            }
            // For each cell, only the last level in its list is checked. Its key is upper-cased
            // before the lookup, so it matches only when the stored line-item keys are upper case.
            for (Cell cell : cells)
            {
                // get the lowest level - if we have a match, then the user is good (these aren't the keys
                // that were initially retrieved because it may be a parent/child kind of situation
                Level level = cell.getLevels().get(cell.getLevels().size() - 1);
                if (!likeys.contains(level.liKey.toUpperCase()))
                {
                    log.trace("Throwing away datakey: " + dk + " as user doesn't have permission to likey: " + level.liKey);
                    isVisible = false;
                    break;
                }
            }

            if (isVisible)
            {
                // Only fully visible data keys are kept, together with their resolved cells.
                dataKeyToPermittedLiKeys.put(dk, mapper.getCells());
            }
        }

        // now go through the original list of tagged project data and remove the datakey if the
        // user doesn't have permission for the likeys that the datakey references
        Iterator<TaggedProjectData> i = results.iterator();
        // The iterator's own remove is used, so entries can be dropped while walking the list
        // without a ConcurrentModificationException.
        while (i.hasNext())
        {
            TaggedProjectData tpd = i.next();
            if (dataKeyToPermittedLiKeys.containsKey(tpd.getDataKey()))
            {
                // The surviving entry's keys are replaced with the resolved cells for its data
                // key.
                tpd.setKeys(dataKeyToPermittedLiKeys.get(tpd.getDataKey()));
            }
            else
            {
                i.remove(); // user doesn't have access so remove from results
            }
        }
        return results;
    }

    /**
     * Detects the older file layout by comparing the header row, flattened with Utils.toLists,
     * case-insensitively against two fixed header sequences. The match requires the same names in
     * the same order and count. The raw, untrimmed headers are compared, so padded names or any
     * extra column make it return false.
     */
    private boolean isDeprecatedHeaderFormat(String[] headers)
    {
        boolean isDeprecatedFormat = false;
        final String SCENARIO_NAME = "scenario_name";
        final String ENTITY_NAME = "entity_name";
        final String LI_KEY = "li_key";
        final String PERIOD_TYPE = "period_type";
        final String MEASURE_DATE = "measure_date";
        final String MEASURE_VALUE = "measure_value";
        final String[] EXPECTED_HEADERS_2_1_HISTORICAL = { ENTITY_NAME, LI_KEY, PERIOD_TYPE, MEASURE_DATE, MEASURE_VALUE };
        final String[] EXPECTED_HEADERS_2_1_FUTURE = { SCENARIO_NAME, ENTITY_NAME, LI_KEY, PERIOD_TYPE, MEASURE_DATE, MEASURE_VALUE };
        String headerRow = Utils.toLists(headers);
        if ((Utils.toLists(EXPECTED_HEADERS_2_1_HISTORICAL)).equalsIgnoreCase(headerRow) || (Utils.toLists(EXPECTED_HEADERS_2_1_FUTURE)).equalsIgnoreCase(headerRow))
        {
            isDeprecatedFormat = true;
        }
        return isDeprecatedFormat;
    }

    /**
     * Validate and create DataPointValues from the specified result set
     * 
     * @param rs
     *            the result set containing the data objects
     * @param isProjectSpecific
     *            true if the file contains project specific data
     * @param dpSource
     *            the DataPointSource of the data
     * @param dpSourceKey
     *            the key associated with the DataPointSource
     * @return a List of DataPointValues
     * @throws StressValidationException
     */
    private List<DataPointValue> validateDataInput(Integer projectId, FileResultSet rs, boolean isProjectSpecific, boolean ignoreInvalidKeys, DataPointSource dpSource, int... dpSourceKey)
        throws StressValidationException
    {
        // The method works in two phases. First the headers are checked, and it throws if any
        // header error was found. Then every row is checked, with errors collected across all rows
        // instead of stopping at the first one. It returns the values only when the list of errors
        // is empty, so callers receive every problem in a single exception.
        Set<String> validHeaders = new HashSet<String>();
        validHeaders.add(DataLoadColumn.SCENARIO_NAME.getCode());
        validHeaders.add(DataLoadColumn.PERIOD_TYPE.getCode());
        validHeaders.add(DataLoadColumn.MEASURE_DATE.getCode());
        validHeaders.add(DataLoadColumn.MEASURE_VAL.getCode());
        validHeaders.add(DataLoadColumn.PROPERTY_ID.getCode());

        List<DataPointValue> values = new ArrayList<DataPointValue>();
        // The errors list collects messages from both the header and the row checks, and becomes
        // the content of the thrown exception.
        List<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
        // Maps each hierarchy column name to all line-item keys of that hierarchy, loaded once so
        // that each row's keys can be checked with a lookup.
        ArrayListMultimap<String, String> multimap = ArrayListMultimap.create();

        // the file must contain a column for a hierarchy of the entity category
        HierarchyCategory entityCategory = hierarchyService.getEntityHierarchyCategory();
        Hierarchy entityHierarchy = null;

        // The raw headers are kept for the old-format check and for the per-row column-count
        // comparison.
        String[] headers = rs.getHeaders();
        // trim the header names; null entries are kept as they are
        ArrayList<String> inputHeaders = new ArrayList<String>();
        for(String col : headers)
        {
            if(col != null)
            {
                col = col.trim();
            }
            inputHeaders.add(col);
        }
        
        // Duplicates are found after trimming, so "period_type" and " period_type " count as the
        // same header.
        Collection<String> duplicateHeaders = Utils.getDuplicates(inputHeaders);
        if (duplicateHeaders.size() > 0)
        {
            errors.add(new I18NMessage("services.dataload.import.validation.header.duplicate.fmt.txt", new Object[] { Utils.toLists(duplicateHeaders) }));
        }
        
        //one must remove the valid headers to obtain hierarchy names
        ArrayList<String> hierarchyHeaders = new ArrayList<String>(inputHeaders);
        // Removing the fixed column names leaves every other header, and each of these is treated
        // as a hierarchy name in header order.
        hierarchyHeaders.removeAll(validHeaders);
        
        // This check runs after the duplicate check. A file in the old layout therefore fails at
        // once, carrying any duplicate-header error already collected.
        if (isDeprecatedHeaderFormat(headers))
        {
            errors.add(new I18NMessage("services.dataload.import.validation.detected.old.format.txt"));
            throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", errors);
        }
        
        if (hierarchyHeaders.size() > 0)
        {
            for(String hierarchyHeaderName : hierarchyHeaders)
            {
                // Each remaining header must name an existing hierarchy. If several headers belong
                // to the entity category, the last one processed becomes entityHierarchy.
                Hierarchy hier = hierarchyService.getFirstHierarchy(hierarchyHeaderName);
                if (hier == null)
                {
                    errors.add(new I18NMessage("services.dataload.import.validation.header.hierarchy.not.found.fmt.txt", new Object[] { hierarchyHeaderName }));
                }
                else
                {
                    if (hier.getCategoryKey() == entityCategory.getCategoryKey())
                    {
                        entityHierarchy = hier;
                    }
                    // All line-item keys of the hierarchy are loaded under the header name used in
                    // the file, which is the same name used for rs.getString on each row.
                    multimap.putAll(hierarchyHeaderName, hierarchyService.listAllHierarchyLineItemKeys(hierarchyHeaderName));
                }
            }
        }
        
        // Without a hierarchy of the entity category, rows could not be tied to an entity, so the
        // load is refused.
        if (entityHierarchy == null)
        {
            errors.add(new I18NMessage("services.dataload.import.validation.header.missing.entity.hierarchy.fmt.txt",
                    new Object[] { entityCategory.getName() }));
        }
        
        // These fields are required so if they don't exist then don't process the data
        if (!inputHeaders.contains(DataLoadColumn.PERIOD_TYPE.getCode()) || 
                !inputHeaders.contains(DataLoadColumn.MEASURE_DATE.getCode()) || 
                !inputHeaders.contains(DataLoadColumn.MEASURE_VAL.getCode()) || 
                entityHierarchy == null)
        {
            // A missing entity hierarchy adds this message as well as the one above, so the user
            // sees both.
            errors.add(new I18NMessage("services.dataload.import.validation.headers.wrong.fmt.txt",
                    new Object[] { DataLoadColumn.PERIOD_TYPE.getCode(), DataLoadColumn.MEASURE_DATE.getCode(), DataLoadColumn.MEASURE_VAL.getCode(), entityCategory.getName() }));
        }

        // if not project specific then the user can't include these columns in the header
        if (!isProjectSpecific)
        {
            // Global loads have no scenarios or project properties, so these columns are header
            // errors rather than being ignored.
            if (inputHeaders.contains(DataLoadColumn.SCENARIO_NAME.getCode()))
            {
                errors.add(new I18NMessage("services.dataload.import.validation.scenario.not.allowed.global.txt"));
            }
            if (inputHeaders.contains(DataLoadColumn.PROPERTY_ID.getCode()))
            {
                errors.add(new I18NMessage("services.dataload.import.validation.property.id.not.allowed.global.txt"));
            }
        }

        // Header errors stop processing before any row is read. The row loop relies on this, since
        // it calls entityHierarchy.getName() without a null check.
        if (!errors.isEmpty())
        {
            throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", errors);
        }

        // A file with headers but no data rows fails with its own message.
        if(rs.getNumDataRows() == 0)
        {
            errors.add(new I18NMessage("services.general.import.validation.no.data.rows.txt"));
            throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", errors);
        }

        // period id -> data keys already read from this file, used to detect duplicate rows
        ArrayListMultimap<String, String> multimap1 = ArrayListMultimap.create();

        // a set of the valid Upper Time Period types
        Set<String> validUpperTimePeriodTypes = TimePeriod.getUpperTimePeriodTypes();

        // a helper class that finds the time period id that matches a time period string and measure date
        TimePeriodFinder periodFinder = new TimePeriodFinder();

        // local variables to cache some values used within the loop
        Project project = null;
        // These are filled only for project loads. For global loads they stay null or empty and
        // are not used.
        Integer projectCurrentIterationSk = null;
        List<Scenario> validScenarioListForProject = new ArrayList<Scenario>();
        Collection<Integer> validPropertyIdsForProject = new HashSet<Integer>();
        // The session user's name and a single timestamp are stamped onto every value built from
        // this file.
        String user = RiskSessionHolder.getSession().getUser().getName();
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        if (isProjectSpecific)
        {
            // projectId must be non-null here; calling intValue() on null would throw
            // NullPointerException.
            project = configService.getProject(projectId.intValue());
            // Every value from this file is attached to the project's current iteration.
            projectCurrentIterationSk = configService.getCurrentProjectIteration(projectId.intValue()).getIterationKey();
            // We need the list of validScenarioListForProject for checking that the scenario is valid
            validScenarioListForProject.addAll(scenarioService.getScenarios(projectId.intValue()));
            validPropertyIdsForProject.addAll(projectPropertyService.listProjectPropertyKeys(projectId.intValue()));
        } // end boolean isProjectSpecific

        // Loop over the rows in the file, create a new DataPointValue object and add it to the list
        while (rs.next())
        {
            // rowInError blocks building a value for this row, while the errors already added
            // still fail the whole load at the end.
            boolean rowInError = false;
            
            // if totally empty just skip the row
            if (rs.isEmptyOrNull())
            {
                // Fully blank rows are skipped without any error.
                log.debug("Row " + rs.getCurrentLineNumber() + " is completely empty - skipping row");
                continue;
            }
            
            // if there is missing columns, then we will not be able to get the values properly
            if(rs.getColumnCount() < headers.length)
            {
                // A row with the wrong number of columns stops the whole loop, because values
                // could no longer be matched to headers. Rows after it are not checked, and the
                // collected errors are thrown at the end.
                errors.add(new I18NMessage("services.general.import.validation.not.enough.columns.fmt.txt", new Object[] { rs.getCurrentLineNumber() }));
                break; 
            }
            else if(rs.getColumnCount() > headers.length)
            {
                errors.add(new I18NMessage("services.general.import.validation.too.many.columns.fmt.txt", new Object[] { rs.getCurrentLineNumber() }));
                break;
            }

            
            // Line-item keys are collected in header order, and the scenario key, if any, is
            // appended last.
            List<String> liKeys = new ArrayList<String>();
            boolean skipRecord = false;
            
            // Put in the line items for the row
            for(String hierarchyName : hierarchyHeaders)
            {
                // Values are read by header name and trimmed, so padded cells still match the
                // stored keys.
                String liKey = rs.getString(hierarchyName);
                if (liKey != null)
                {
                    liKey = liKey.trim();
                }

                // if this is an entity hierarchy, the line item key cannot be null 
                if(hierarchyName.equals(entityHierarchy.getName()))
                {
                    if(liKey == null || liKey.isEmpty())
                    {
                        // A blank entity key adds an error but does not set rowInError. The row
                        // can still be built, yet the non-empty error list makes the method throw
                        // at the end anyway.
                        errors.add(new I18NMessage("services.dataload.import.validation.entity.required.fmt.txt", new Object[] { rs.getCurrentLineNumber(), hierarchyName }));
                    }
                }
                
                // A blank key in a hierarchy column that is not the entity one simply leaves that
                // hierarchy out of the row.
                if(liKey == null || liKey.isEmpty())
                {
                    continue;
                }

                // Membership is an exact, case-sensitive match against the keys loaded for that
                // hierarchy.
                if(multimap.containsEntry(hierarchyName, liKey))
                {
                    liKeys.add(liKey);
                }
                else
                {
                    // With ignoreInvalidKeys set, the first unknown key drops the whole row
                    // silently. The remaining columns, scenario, date, period and value of that
                    // row are not checked.
                    if(ignoreInvalidKeys)
                    {
                        skipRecord = true;
                        break;
                    }
                    errors.add(new I18NMessage("services.dataload.import.validation.li_key.invalid.fmt.txt", new Object[] { rs.getCurrentLineNumber(), liKey, hierarchyName }));
                    rowInError = true;
                }
            }
            
            if(skipRecord)
            {
                continue;
            }

            Integer propertyId = null;
            // Project specific
            if (isProjectSpecific)
            {
                // Get the scenario name
                String scenarioName = rs.getString(DataLoadColumn.SCENARIO_NAME.getCode());
                // A blank scenario is allowed; the row then carries no scenario key.
                if (scenarioName != null)
                {
                    scenarioName = scenarioName.trim();
                }
                String scenarioLiKey = null;
                // If there is a scenario name, check that it's valid
                if (scenarioName != null && !scenarioName.isEmpty())
                {
                    boolean found = false;
                    for (Scenario scenario : validScenarioListForProject)
                    {
                        // Scenario names match exactly and case-sensitively, and the first
                        // matching scenario supplies the key.
                        if (scenario.getName().equals(scenarioName))
                        {
                            // generate the likey to be added to the "row object"
                            scenarioLiKey = scenario.getLiKey();
                            found = true;
                            break;
                        }
                    }
                    if (found)
                    {
                        liKeys.add(scenarioLiKey);
                    }
                    else
                    {
                        errors.add(new I18NMessage("services.dataload.import.validation.scenario.invalid.fmt.txt", new Object[] { rs.getCurrentLineNumber(), scenarioName,
                                project.getProjectName() }));
                        rowInError = true;
                    }
                }

                //get property id.  If null or empty, just set it to null and move on
                String propertyIdStr = rs.getString(DataLoadColumn.PROPERTY_ID.getCode());
                if (propertyIdStr != null)
                {
                    propertyIdStr = propertyIdStr.trim();
                }
                // wasNull here refers to the property_id value just read.
                if(rs.wasNull() || propertyIdStr == null || propertyIdStr.isEmpty())
                {
                    propertyId = null;
                }
                else
                {
                    // The double is cast to int, which truncates toward zero. For example, "12.9"
                    // gives 12 and "-3.7" gives -3, while text such as "abc" throws
                    // NumberFormatException and is reported as not an integer.
                    try
                    {
                        // parsed as a double so that values with decimals are accepted
                        propertyId = (int) Double.parseDouble(propertyIdStr);
                        if(!ignoreInvalidKeys)
                        {
                            //we check this because if we are ignoring invalid keys then we can't use this list! (we may have project properties
                            // that do not exist on other project iterations)
                            if (!validPropertyIdsForProject.contains(propertyId))
                            {
                                errors.add(new I18NMessage("services.dataload.import.validation.property_id.not.found.fmt.txt", new Object[] { rs.getCurrentLineNumber(), 
                                    propertyId.toString() }));
                                rowInError = true;
                            }
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        errors.add(new I18NMessage("services.dataload.import.validation.property_id.not.an.int.fmt.txt", new Object[] { rs.getCurrentLineNumber(), 
                            propertyIdStr }));
                        rowInError = true;
                    }
                }

            }// end if(isProjectSpecific)
            
            // MeasureDate is required
            Date measureDate = rs.getDate(DataLoadColumn.MEASURE_DATE.getCode());
            // The error flag is tested before the null check, so a date the result set flagged
            // gets the invalid-date message rather than the required-date one.
            if (rs.wasError())
            {
                errors.add(new I18NMessage("services.dataload.import.validation.measure_date.invalid.fmt.txt", new Object[] { rs.getCurrentLineNumber() }));
                rowInError = true;
            }
            else if (measureDate == null) // null date
            {
                errors.add(new I18NMessage("services.dataload.import.validation.measure_date.required.fmt.txt", new Object[] { rs.getCurrentLineNumber() }));
                rowInError = true;
            }

            // Period is required
            String periodId = null;
            String periodType = rs.getString(DataLoadColumn.PERIOD_TYPE.getCode());
            if(periodType != null)
            {
                periodType = periodType.trim();
            }
            if (periodType != null && !periodType.isEmpty())
            {
                // The period type is upper-cased before it is compared with the set, so "monthly"
                // and "MONTHLY" are treated alike.
                if (!validUpperTimePeriodTypes.contains(periodType.toUpperCase()))
                {
                    errors.add(new I18NMessage("services.dataload.import.validation.period.invalid.fmt.txt", new Object[] { rs.getCurrentLineNumber(), periodType }));
                    rowInError = true;
                }
                else
                {
                    // The period type is fine, let's see if the date correlates to a time period of that type
                    try
                    {
                        // With no measure date, periodId stays null; the row is already marked in
                        // error by the date check.
                        if (measureDate != null)
                        {
                            // The finder maps a period type and date to one time period. An
                            // IllegalArgumentException from it is reported with the same message
                            // as an unknown period type.
                            TimePeriod tp = periodFinder.findTimePeriod(periodType, measureDate);
                            periodId = tp.getId();
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        errors.add(new I18NMessage("services.dataload.import.validation.period.invalid.fmt.txt", new Object[] { rs.getCurrentLineNumber(), periodType }));
                        rowInError = true;
                    }
                }
            }
            else
            {
                errors.add(new I18NMessage("services.dataload.import.validation.period.required.fmt.txt", new Object[] { rs.getCurrentLineNumber() }));
                rowInError = true;
            }

            // Measure value is required
            MeasureValue measureVal = new MeasureValue(rs.getString(DataLoadColumn.MEASURE_VAL.getCode()));
            if (rs.wasNull() || measureVal.getType() == null) // null value
            {
                errors.add(new I18NMessage("services.dataload.import.validation.measure_val.required.fmt.txt", new Object[] { rs.getCurrentLineNumber() }));
                rowInError = true;
            }

            if (!rowInError)
            {
                // Only a single source key is used; when none or several are passed, the key
                // defaults to 0.
                int dpsKey = (dpSourceKey.length == 1) ? dpSourceKey[0] : 0;
                final DataPointValue toBeAddedDataPoint;
                if (isProjectSpecific)
                {
                    // Project values carry the project id, the current iteration and the property
                    // id. The final argument, null, leaves the source text empty.
                    toBeAddedDataPoint = new DataPointValue(dpSource, dpsKey, measureVal.getType(), liKeys, periodId, measureVal.getValue(), projectId, projectCurrentIterationSk,
                                                            DataPointValue.DataPointScope.project, user, timestamp, propertyId, null);
                }
                else
                {
                    // Global values carry no project, iteration or property.
                    toBeAddedDataPoint = new DataPointValue(dpSource, dpsKey, measureVal.getType(), liKeys, periodId, measureVal.getValue(), null, null,
                                                            DataPointValue.DataPointScope.global, user, timestamp, null, null);
                }
                // Duplicates are detected by period and data key, and the first occurrence wins.
                // For example, two rows with the same entity, scenario, period type and date give
                // the same data key and period, so the second one is reported by its line number.
                if (multimap1.containsEntry(periodId, toBeAddedDataPoint.getDataKey()))
                {
                    errors.add(new I18NMessage("services.dataload.import.validation.duplicate.fmt.txt", new Object[] { rs.getCurrentLineNumber() }));
                }
                else
                {
                    values.add(toBeAddedDataPoint);
                    multimap1.put(periodId, toBeAddedDataPoint.getDataKey());
                }
            }
        }

        // Loading is all or nothing: any error in any row rejects the whole file.
        if (errors.isEmpty())
        {
            return values;
        }
        else
        {
            throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", errors);
        }
    }

    /**
     * Loads all data point values changed for the project since the given time and classifies them
     * by source. The SQL comes from DataPointValueMapper and depends on the supplied user ids, and
     * it is bound with the project id and the cutoff date.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public DataPointChangeSummary getDataPointChangeSummarySince(int projectId, long timeInMillis, Collection<String> userIds)
    {
        List<DataPointValue> changes = jdbcTemplate.query(DataPointValueMapper.getSql(userIds), new DataPointValueMapper(), new Object[] { projectId, new Date(timeInMillis) });

        // count the changes by their source
        List<DataPointValue> sheetChanges = new ArrayList<DataPointValue>();
        int projectDataLoadCount = 0;
        int globalDataLoadCount = 0;
        int modelGroupRunLoadCount = 0;
        for (DataPointValue dpv : changes)
        {
            // Sheet overrides, allocation overrides and Excel imports are kept as a list. Data
            // loads are split into project and global counts by scope, and model executions are
            // counted. Any other source is only logged.
            switch (dpv.getSourceCode())
            {
                case sheetOverride:
                case allocationOverride:
                case excelImport:
                    sheetChanges.add(dpv);
                    break;
                case dataLoad:
                    if (dpv.getScopeCode() == DataPointValue.DataPointScope.project)
                    {
                        projectDataLoadCount++;
                    }
                    else
                    {
                        globalDataLoadCount++;
                    }
                    break;
                case modelExecution:
                    modelGroupRunLoadCount++;
                    break;
                default:
                    log.info("Unknown DataPointSource encountered while counting changes, ignoring: " + dpv.getSourceCode().getCode());
            }
        }
        // The total passed is the size of the full change list, so changes with an unrecognised
        // source still count toward it even though no category includes them.
        DataPointChangeSummary summarizedChanges = new DataPointChangeSummary(sheetChanges, changes.size(), sheetChanges.size(), projectDataLoadCount, globalDataLoadCount,
                                                                              modelGroupRunLoadCount);
        return summarizedChanges;
    }

}
