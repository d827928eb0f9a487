/*
 * Loads measure data from delimited files into the data_point_value table, for a project's current
 * iteration or as global data, and reads stored values back as tagged project data and change
 * summaries. The handle methods check the project lock and pass the file's result set to
 * validateDataInput. That method resolves header columns to hierarchies and each row to line item
 * keys, a time period and a typed value. The resulting DataPointValue list goes to
 * createDataPointValues, and an audit event is then recorded. Validation gathers every error in
 * the file and rejects the file whole. A second path, driven by a data load map, sorts the map's
 * variables against the file's columns and builds member and hierarchy lookups, and createLoader
 * picks the DataLoader implementation.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.Cell;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.jdbc.IFileResultSet;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.rest.reps.DataLoadMap;
import com.ralnoro.stress.rest.reps.DataLoadMapVariable;
import com.ralnoro.stress.rest.services.dataload.DataLoader;
import com.ralnoro.stress.rest.services.dataload.JdbcBatchLoader;
import com.ralnoro.stress.rest.services.dataload.PostgresBulkClientFileLoader;
import java.util.LinkedHashMap;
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
import com.ralnoro.stress.rest.reps.VariableShock;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail.DataLoadFileLocationType;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.CaseInsensitiveSet;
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

public class DataLoadService extends BaseService implements IDataLoadService {
	
	private static final Log log = LogFactory.getLog(DataLoadService.class);
	
	/**
	 * Set by the constructor to the instance being built. This is the same static-instance pattern
	 * this class uses to reach its peers, such as ConfigService.configService and
	 * EventService.eventService.
	 */
	public static IDataLoadService dataLoadService;
	
	/**
	 * The fixed, non-hierarchy columns of the data file format; getCode returns the exact header
	 * text a file must use.
	 */
	public static enum DataLoadColumn implements EnumWithCode<DataLoadColumn, String> {
		SCENARIO_NAME("scenario_name"),
		PERIOD_TYPE("period_type"),
		MEASURE_DATE("measure_date"),
		MEASURE_VALUE("measure_value"),
		PROPERTY_ID("property_id"),
		SHOCK_NAME("shock_name"),
		MEASURE_COMMENT("measure_comment"),
		OPEN_DIM_LIKEY("open_dim_likey");
		
		private final String code;
		
		private DataLoadColumn(String code) {
			this.code = code;
		}
		
		@Override
		public String getCode() {
			return this.code;
		}
		
		/**
		 * Lookup by header text, delegated to Utils.valueOfCode with SCENARIO_NAME passed as its
		 * fallback argument.
		 */
		public static DataLoadColumn valueOfCode(String code) {
			return Utils.valueOfCode(code, DataLoadColumn.values(), SCENARIO_NAME);
		}
	}
	
	/**
	 * How the columns of a data file name their members: one column per hierarchy (its name or
	 * _hier&lt;id&gt;) holding line item keys, or one column per dimension (its name or
	 * _dim&lt;id&gt;) with the optional open_dim_likey column for the measure.
	 */
	public static enum DataFormat {
		HierarchyBased,
		DimensionBased
	}

	/**
	 * The variables of a data load map whose columns the data holds, by their kind: the date
	 * variable (whose mapping is the period type), the measures and the classifications.
	 */
	public static class VarsInData {
		/**
		 * Never null in a VarsInData returned by findVarsInData, which throws when it has no date
		 * variable or the data has no column for it.
		 */
		public DataLoadMapVariable dateVar;
		/**
		 * Only variables whose source column exists in the data are listed here and in classVars;
		 * variables of other data types are dropped.
		 */
		public final List<DataLoadMapVariable> measureVars = new ArrayList<DataLoadMapVariable>();
		public final List<DataLoadMapVariable> classVars = new ArrayList<DataLoadMapVariable>();
	}

	/**
	 * What a map whose classification variables name dimension members needs to turn a row into
	 * line item keys: for each dimension its classification variable and the names of the members
	 * that can be loaded with their keys (a scenario dimension: the project's scenario names).
	 */
	public static class DimMemberMappingInfo {
		public DataLoadMap map;
		public VarsInData varsInData;
		public DataLoadMapVariable dateVar;
		/**
		 * Insertion order follows the map's classification variables. Each dimension appears at
		 * most once, since calcDimMemberMappingInfo throws on a second variable from the same
		 * dimension.
		 */
		public final Map<Integer, DataLoadMapVariable> dimIdToClassVar = new LinkedHashMap<Integer, DataLoadMapVariable>();
		public final Map<Integer, Dimension> dimIdToDim = new HashMap<Integer, Dimension>();
		/**
		 * For a scenario dimension each name maps to itself, so the loaded value is the scenario
		 * name rather than a line item key.
		 */
		public final Map<Integer, Map<String, String>> dimIdToLoadableMemberNameToLiKey = new HashMap<Integer, Map<String, String>>();
	}

	/**
	 * A member of a hierarchy: its name, its line item key and its children by name.
	 */
	public static class HierMember {
		public final String name;
		public final String liKey;
		/**
		 * Only the first child read with a given name is kept, so a later sibling of the same name
		 * cannot be reached by name.
		 */
		public final Map<String, HierMember> childNameToChild = new HashMap<String, HierMember>();

		public HierMember(String name, String liKey) {
			this.name = name;
			this.liKey = liKey;
		}
	}

	/**
	 * A hierarchy as a tree of member names, and the column its keys are loaded into
	 * (_dim&lt;dimension id&gt;, or scenario_name for scenarios).
	 */
	public static class HierStructure {
		public HierarchyDetail hdet;
		/**
		 * Holds line items without a parent key, and also those whose parent key is not among the
		 * hierarchy's line items.
		 */
		public final Map<String, HierMember> topMembersByName = new HashMap<String, HierMember>();
		/**
		 * Either scenario_name or "_dim" followed by the hierarchy's dimension key, e.g. "_dim7"
		 * for dimension key 7.
		 */
		public String targetColumnName;
	}

	/**
	 * What a map whose classification variables name the levels of hierarchy paths needs: the
	 * hierarchies in the order of their first variable, each one's tree and the data columns of
	 * its levels, top level first. A scenario variable without a hierarchy counts as a one-level
	 * hierarchy of the project's scenarios, under the key minus its dimension id.
	 */
	public static class HierPathMappingInfo {
		public DataLoadMap map;
		public VarsInData varsInData;
		public DataLoadMapVariable dateVar;
		/**
		 * Order of each hierarchy's first classification variable. Scenario dimensions without a
		 * hierarchy appear here under their negated dimension id.
		 */
		public final List<Integer> classVarOrderedHierIds = new ArrayList<Integer>();
		public final Map<Integer, HierStructure> hierIdToStructure = new HashMap<Integer, HierStructure>();
		/**
		 * Column indexes in the file, sorted by the level each variable names. Variables whose
		 * level is missing or unknown come after the named levels, in map order.
		 */
		public final Map<Integer, List<Integer>> hierIdToSourceDataColIndexes = new HashMap<Integer, List<Integer>>();
	}

	/**
	 * Every SQL statement in this class runs through this template, built over the injected non-XA
	 * data source.
	 */
	private JdbcTemplate jdbcTemplate;
	
	@Autowired
	public DataLoadService(AtomikosNonXADataSourceBean dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		dataLoadService = this;
	}
	
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@Override
	public void handleProjectDataAsInputStream(int projectId, String fileName, InputStream in, long fileSize, DataLoadFileLocationType fileLocation, DataPointSource dpSource, int... dpSourceKey) throws StressValidationException, Exception {
		// The stream is parsed into a FileResultSet; invalid keys are not ignored here, so any
		// unknown line item key fails the whole file, and the returned list is discarded.
		FileResultSet rs = FileLoader.getResultSet(in);
		handleProjectDataAsResultSet(projectId, fileName, rs, fileSize, fileLocation, false, dpSource, dpSourceKey);
	}
	
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@Override
	public List<DataPointValue> handleProjectDataAsResultSet(int projectId, String fileName, FileResultSet rs, long fileSize, DataLoadFileLocationType fileLocation, boolean ignoreInvalidKeys, DataPointSource dpSource, int... dpSourceKey) throws StressValidationException, Exception {
		
		// Runs before any row is read: a non-empty result names locked projects and aborts the
		// load with nothing written.
		String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectId));
		if (!lockedProjects.isEmpty()) {
			throw new StressException("services.project.not.allow.updates.on.locked.txt",new Object[] {lockedProjects});
		}

		// Throws StressValidationException on any row or header error, so the insert below runs
		// only for a file that passed completely.
		List<DataPointValue> data = validateDataInput(projectId, rs, true, ignoreInvalidKeys, dpSource, dpSourceKey);
		
		createDataPointValues(data);
		
		// Records the row count and the distinct property ids of the loaded rows against the
		// project.
		auditDataLoad(data, EventCode.DataLoadProject, "Loaded project specific data", fileLocation, fileName, fileSize, projectId);
		
		return data;
	}
	
	private void auditDataLoad(List<DataPointValue> data, EventCode eventCode, String description, DataLoadFileLocationType fileLocation, String fileName, long fileSize, Integer projectId) {
		// The record count is the number of validated rows, not the number of lines in the file.
		auditDataLoad(data.size(), getUsedProjectPropertyIds(data), eventCode, description, fileLocation, fileName, fileSize, projectId);
	}
	
	@Override
	public void auditDataLoad(int numRecords, Collection<Integer> usedProjectPropertyIds, EventCode eventCode, String description, DataLoadFileLocationType fileLocation, String fileName, long fileSize, Integer projectId) {
		Event eventToAudit = new Event();
		eventToAudit.setCode(eventCode);
		eventToAudit.setDescription(description);
		
		DataLoadEventDetail detail = new DataLoadEventDetail();
		detail.setFileLocationType(fileLocation);
		detail.setFileName(fileName);
		detail.setFileSize(fileSize);
		detail.setNumRecords(numRecords);
		
		// A null projectId marks a global load: the detail then carries no project key, name,
		// iteration or property ids.
		if (projectId != null) {
			Project project = ConfigService.configService.getProject(projectId);
			detail.setProjectId(project.getProjectKey());
			detail.setProjectName(project.getProjectName());
			detail.setIterationNum(project.getCurrentIterationNum());
			detail.setPropertyids(usedProjectPropertyIds);
		}
		
		eventToAudit.setEventDetail(detail);
		
		EventService.eventService.addEvent(eventToAudit);
	}
	
	private Collection<Integer> getUsedProjectPropertyIds(List<DataPointValue> data) {
		// A HashSet, so a property id used by many rows is reported once; rows without a property
		// id add nothing.
		Collection<Integer> usedPropertyIds = new HashSet<>();
		
		for (DataPointValue dpv : data) {
			if (dpv.getProjectPropertySk() != null) {
				usedPropertyIds.add(dpv.getProjectPropertySk());
			}
		}
		
		return usedPropertyIds;
	}
	
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	@Override
	public void handleGlobalDataAsInputStream(String fileName, InputStream in, long fileSize, DataLoadFileLocationType fileLocation, DataPointValue.DataPointSource dpSource, int... dpSourceKey) throws StressValidationException, Exception {
		FileResultSet rs = FileLoader.getResultSet(in);
		// No project, not project-specific and invalid keys not ignored: a global file is rejected
		// if it has scenario_name, property_id or shock_name columns.
		List<DataPointValue> data = validateDataInput(null, rs, false, false, dpSource, dpSourceKey);
		createDataPointValues(data);
		
		auditDataLoad(data, EventCode.DataLoadGlobal, "Loaded global data", fileLocation, fileName, fileSize, null);
	}
	
	@Transactional(propagation = Propagation.SUPPORTS)
	@Override
	public List<Event> listGlobalDataEvents() {
		List<Event> events = EventService.eventService.getEvents(EventCode.DataLoadGlobal);
		return events;
	}

	@Transactional(propagation = Propagation.SUPPORTS)
	@Override
	public List<Event> listProjectDataEvents(int projectId) {
		// A projectId of 0 returns events for every project the user may see; any other value
		// keeps only that project's events.
		List<Event> events = new ArrayList<>();
		List<Event> allEvents = EventService.eventService.getEvents(EventCode.DataLoadProject);
		
		if (!allEvents.isEmpty()) {
			//first, get the list of valid projects based on the user's group permissions

			String sql = AccessControlService.accessControlService.addProjectVisibilitySQL("select p.project_definition_sk from project_definition p", "", false);
			List<Integer> projectKeys = jdbcTemplate.queryForList(sql, Integer.class);
			
			for (Event event : allEvents) {
				DataLoadEventDetail eventDetail = (DataLoadEventDetail) event.getEventDetail();
				
				// Events without a detail cannot be matched to a project and are left out.
				if (eventDetail != null) {
					if (projectId == 0 || eventDetail.getProjectId() == projectId) {
						// Even when a specific project is asked for, its events are dropped if
						// that project is not visible to the user.
						if (projectKeys.contains(eventDetail.getProjectId())) {
							events.add(event);
						}
						
					}
				}
			}
		}
		
		return events;
	}
	
	@Transactional(propagation = Propagation.SUPPORTS)
	@Override
	public List<Event> listProjectDataEvents() {
		return listProjectDataEvents(0);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public void createDataPointValues(List<DataPointValue> data) {
		// Rows are split by type because comments and non-comments each keep their own revision
		// chain; validation errors get no revision stamping at all.
		List<DataPointValue> commentValues = new ArrayList<DataPointValue>();
		List<DataPointValue> validationValues = new ArrayList<DataPointValue>();
		List<DataPointValue> dataValues = new ArrayList<DataPointValue>();

		for (DataPointValue dpv : data) {
			if (DataPointValue.DataPointType.comment == dpv.getTypeCode()) {
				commentValues.add(dpv);
			}
			else if(DataPointValue.DataPointType.validationError == dpv.getTypeCode()) {
				validationValues.add(dpv);
			}
			else {
				dataValues.add(dpv);
			}
		}
		
		// revision_num is always inserted as null. Null marks the current row for a key, period
		// and type group, while older rows carry numbers.
		final String createDataPointValueSql = "insert into data_point_value (data_point_key, period_id, data_point_val, data_point_value_cd, source_cd, source_key, scope_cd, iteration_sk, created_user_id, created_dttm, revision_num, property_def_sk, source_txt) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, ?, ?)";
		
		// One timestamp is shared by every row inserted in this call, so a whole load shares one
		// created_dttm.
		Timestamp dttm = new Timestamp(System.currentTimeMillis());
		
		//process the comment values first
		if (!commentValues.isEmpty()) {	
			List<Object[]> batchUpdatePreviousProjectParamList = new ArrayList<Object[]>();
			List<Object[]> batchUpdatePreviousGlobalParamList = new ArrayList<Object[]>();
			List<Object[]> batchParamList = new ArrayList<Object[]>();
			// Stamps the current comment row, the one with null revision_num, for the same key,
			// period and iteration with the next revision number. Example: with rows numbered 1
			// and 2 and a current row, the current row becomes 3, and the new insert then becomes
			// the current row. coalesce gives 1 when no numbered row exists yet.
			final String updatePreviousProjectDataPointValueSql = 
					"update data_point_value set revision_num =(select coalesce((max(revision_num) + 1),1) from data_point_value where " +
					"data_point_key= ? and period_id= ? and data_point_value_cd = '" +
					DataPointType.comment.getCode() + "'" + 
					" and iteration_sk = ?) "+
					"where data_point_key= ? and period_id= ? and revision_num is null " +
					"and data_point_value_cd = '" +
					DataPointType.comment.getCode() + "'" + 
					" and " + "scope_cd='" +
					DataPointValue.DataPointScope.project.getCode() + "'" + " and iteration_sk = ?";
			// Global counterpart: it matches rows with global scope and no iteration, and binds
			// only the key and period twice.
			final String updatePreviousGlobalDataPointValueSql = 
					"update data_point_value set revision_num =(select coalesce((max(revision_num) + 1),1) from data_point_value where " +
					"data_point_key= ? and period_id= ? and data_point_value_cd = '" +
					DataPointType.comment.getCode() + "'" + 
					" and iteration_sk is null and " + "scope_cd='" +
					DataPointValue.DataPointScope.global.getCode() + "'" + " and iteration_sk is null)" + "where data_point_key= ? and " +
					"period_id= ? and revision_num is null and data_point_value_cd = '" + DataPointType.comment.getCode() + "'" +
					" and " + "scope_cd='" + DataPointValue.DataPointScope.global.getCode() + "'" + " and iteration_sk is null";
			int[] count;
			for (DataPointValue v : commentValues) {							
				batchParamList.add(new Object[] {v.getDataKey(), v.getTimePeriodId(), v.getDataValue(),  v.getTypeCode().getCode(), v.getSourceCode().getCode(), v.getSourceKey(), v.getScopeCode().getCode(), 
						v.getProjectIterationSk(), v.getCreatedUser(), dttm, v.getProjectPropertySk(), v.getSourceText()});
				
				// The scope decides which update statement stamps the previous row; both parameter
				// arrays repeat the key and period because the subquery and the outer where clause
				// each bind them.
				if (v.getScopeCode() == DataPointValue.DataPointScope.project) {
					batchUpdatePreviousProjectParamList.add(new Object[] {v.getDataKey(), v.getTimePeriodId(), v.getProjectIterationSk(), v.getDataKey(), v.getTimePeriodId(), v.getProjectIterationSk()});
				}
				else {
					batchUpdatePreviousGlobalParamList.add(new Object[] {v.getDataKey(), v.getTimePeriodId(), v.getDataKey(), v.getTimePeriodId()});
				}
			}
			
			//update any previous data point values for this key and time period
			if(!batchUpdatePreviousProjectParamList.isEmpty()) {
				// The updates must run before the insert; reversed, the new rows would have null
				// revision_num too and would be stamped as old revisions.
				count = jdbcTemplate.batchUpdate(updatePreviousProjectDataPointValueSql, batchUpdatePreviousProjectParamList);
				log.debug("updated " + count.length + " previous project specific comment data_point_value records");
			}
			if(!batchUpdatePreviousGlobalParamList.isEmpty()) {
				count = jdbcTemplate.batchUpdate(updatePreviousGlobalDataPointValueSql, batchUpdatePreviousGlobalParamList);
				log.debug("updated " + count.length + " previous global comment data_point_value records");
			}
			
			count = jdbcTemplate.batchUpdate(createDataPointValueSql, batchParamList);
			log.debug("inserted " + count.length + " comment records to data_point_value");
		}
		
		// Validation rows are inserted as they are, so earlier validation rows for the same key
		// keep their null revision alongside the new ones.
		if (!validationValues.isEmpty()) {
			List<Object[]> batchParamList = new ArrayList<Object[]>();							
			for (DataPointValue v : validationValues) {							
				batchParamList.add(new Object[] {v.getDataKey(), v.getTimePeriodId(), v.getDataValue(),  v.getTypeCode().getCode(), v.getSourceCode().getCode(), v.getSourceKey(), v.getScopeCode().getCode(), 
						v.getProjectIterationSk(), v.getCreatedUser(), dttm, v.getProjectPropertySk(), v.getSourceText()});
			}
			int[] count = jdbcTemplate.batchUpdate(createDataPointValueSql, batchParamList);
			log.debug("inserted " + count.length + " validation records to data_point_value");
		}

		//process the data values
		if(!dataValues.isEmpty()) {
			List<Object[]> batchUpdatePreviousProjectParamList = new ArrayList<Object[]>();
			List<Object[]> batchUpdatePreviousGlobalParamList = new ArrayList<Object[]>();
			List<Object[]> batchParamList = new ArrayList<Object[]>();
			
			// Same stamping as for comments, but over every type except comment, so all
			// non-comment values of a key, period and iteration share one revision chain.
			final String updatePreviousProjectDataPointValueSql = 
					"update data_point_value set revision_num =(select coalesce((max(revision_num) + 1),1) from data_point_value where " +
					"data_point_key= ? and period_id= ? and data_point_value_cd <> '" +
					DataPointType.comment.getCode() + "'" + 
					" and iteration_sk = ?) "+
					"where data_point_key= ? and period_id= ? and revision_num is null " +
					"and data_point_value_cd <>'" +
					DataPointType.comment.getCode() + "'" + 
					" and " + "scope_cd='" +
					DataPointValue.DataPointScope.project.getCode() + "'" + " and iteration_sk = ?";
			final String updatePreviousGlobalDataPointValueSql = 
					"update data_point_value set revision_num =(select coalesce((max(revision_num) + 1),1) from data_point_value where " +
					"data_point_key= ? and period_id= ? and data_point_value_cd <> '" +
					DataPointType.comment.getCode() + "'" + 
					" and iteration_sk is null and " + "scope_cd='" +
					DataPointValue.DataPointScope.global.getCode() + "'" + " and iteration_sk is null)" + "where data_point_key= ? and " +
					"period_id= ? and revision_num is null and data_point_value_cd <>'" + DataPointType.comment.getCode() + "'" +
					" and " + "scope_cd='" + DataPointValue.DataPointScope.global.getCode() + "'" + " and iteration_sk is null";	 
			int[] count;		
			// Each value yields one insert row and one update row. The update row goes to the
			// project or global batch by scope, as with comments.
			for (DataPointValue v : dataValues) {
				batchParamList.add(new Object[] {v.getDataKey(), v.getTimePeriodId(), v.getDataValue(),  v.getTypeCode().getCode(), v.getSourceCode().getCode(), v.getSourceKey(), v.getScopeCode().getCode(), 
						v.getProjectIterationSk(), v.getCreatedUser(), dttm, v.getProjectPropertySk(), v.getSourceText()});
				
				if (v.getScopeCode() == DataPointValue.DataPointScope.project) {
					//build the batch
					batchUpdatePreviousProjectParamList.add(new Object[] {v.getDataKey(), v.getTimePeriodId(), v.getProjectIterationSk(), v.getDataKey(), v.getTimePeriodId(), v.getProjectIterationSk()});
				}
				else {
					batchUpdatePreviousGlobalParamList.add(new Object[] {v.getDataKey(), v.getTimePeriodId(), v.getDataKey(), v.getTimePeriodId()});
				}
			}
						
			//update any previous data point values for this key and time period
			if(!batchUpdatePreviousProjectParamList.isEmpty()) {
				// Again run before the insert, so only rows that were current before this call get
				// a revision number.
				count = jdbcTemplate.batchUpdate(updatePreviousProjectDataPointValueSql, batchUpdatePreviousProjectParamList);
				log.debug("updated " + count.length + " previous project specific numeric/formula data_point_value records");
			}
			if(!batchUpdatePreviousGlobalParamList.isEmpty()) {
				count = jdbcTemplate.batchUpdate(updatePreviousGlobalDataPointValueSql, batchUpdatePreviousGlobalParamList);
				log.debug("updated " + count.length + " previous global numeric/formula data_point_value records");
			}
			
			count = jdbcTemplate.batchUpdate(createDataPointValueSql, batchParamList);
			log.debug("inserted " + count.length + " numeric/formula records to data_point_value");
		}
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public List<TaggedProjectData> getTaggedProjectData(int projectId, int propertyId, boolean intermediateResults) {
		
		List<TaggedProjectData> results = new ArrayList<TaggedProjectData>();
		// The iterations CTE lists all iterations of the project. keys lists each key and period
		// that has a project-scope value for the property in any of them. The main query returns
		// every numeric project-scope value for those keys and periods, of any property. Results
		// are ordered by period, then key, newest first.
		String sql = new StringBuilder(" ")
			.append("with iterations as (select iteration_sk from project_iteration where project_definition_sk = ?), ")
			.append("keys as (select data_point_key, period_id from data_point_value where property_def_sk = ? and scope_cd = '")
				.append(DataPointValue.DataPointScope.project.getCode()).append("' ")
				.append("and iteration_sk in (select * from iterations) group by data_point_key, period_id) ")
			.append("select dpv.data_point_key, dpv.period_id, dpv.data_point_val, dpv.source_cd, dpv.created_user_id, dpv.created_dttm, dpv.property_def_sk, ") 
			.append("tp.period_type_cd, tp.start_dt, tp.end_dt ")
			.append("from data_point_value dpv, time_period tp, keys where ")
			.append("dpv.iteration_sk in (select * from iterations) and dpv.period_id = tp.period_id ")
			.append("and dpv.data_point_key = keys.data_point_key and ")
			.append("dpv.period_id = keys.period_id and dpv.scope_cd = '")
				.append(DataPointValue.DataPointScope.project.getCode()).append("' ")
			.append("and dpv.data_point_value_cd = '")
				.append(DataPointType.numeric.getCode()).append("' ")
			.append("order by dpv.period_id asc, dpv.data_point_key asc, dpv.created_dttm desc")
		.toString();
		
		// The extractor gets the project's scenarios and the intermediateResults flag; its
		// collected results are read once the query has run.
		TaggedProjectDataExtractor tpde = new TaggedProjectDataExtractor(ScenarioService.scenarioService.listScenarios(projectId), 
				intermediateResults);
		jdbcTemplate.query(sql, tpde, 
				new Object[] { projectId,  propertyId });
		results = tpde.getTaggedProjectData();
		
		//we now need to determine which of these the user can and can't see, which is dependent on their LI/Group restrictions.
		//if their data key contains LI keys they cannot see, throw the data out
		DataKeyBuilder builder = new DataKeyBuilder();
		// Each distinct data key is reduced once to its line item keys, since many tagged rows can
		// share a key.
		Map<String, Collection<String>> dataKeyToLiKeys = new HashMap<String, Collection<String>>();
		for (TaggedProjectData tpd : results) {
			String dataKey = tpd.getDataKey();
			if (!dataKeyToLiKeys.containsKey(dataKey)) {
				//strips out all keys except LI keys -- don't care about others for this check
				builder.clear();
				builder.push(dataKey);
				builder.remove(builder.getTimeKey());
				builder.remove(builder.getScenarioKey());
				
				dataKeyToLiKeys.put(dataKey, builder.getKeys());
			}
		}
		
		//check LI security
		Map<String, Collection<Cell>> dataKeyToPermittedLiKeys = new HashMap<String, Collection<Cell>>();
		// Checked once so the trace messages in the loop are built only when tracing is on.
		boolean doTrace = log.isTraceEnabled();
		for (String dk : dataKeyToLiKeys.keySet()) {
			Collection<String> likeys = dataKeyToLiKeys.get(dk);
			// One query per distinct data key, bound to the project's resolved last lock date,
			// returns a cell for each line item key the user may see.
			LikeyLevelMapper mapper = new LikeyLevelMapper(likeys);
			Project project = ConfigService.configService.getProject(projectId);
			jdbcTemplate.query(mapper.getSql(project), mapper, new Object[] { project.getResolvedLastLockDate() });
			
			boolean isVisible = true;
			Collection<Cell> cells = mapper.getCells();
			// Fewer cells than line item keys means at least one key is hidden from the user, so
			// the whole data key is dropped.
			if (cells.size() != likeys.size()) {
				if (doTrace) log.trace("Throwing away datakey: " + dk + " as user doesn't have permission to all likeys");
				continue;
			}
			
			for (Cell cell : cells) {
				// The last level of a cell is compared in upper case, which relies on the data
				// key's line item keys being held in upper case.
				Level level = cell.getLevels().get(cell.getLevels().size() - 1);
				if (!likeys.contains(level.liKey.toUpperCase())) {
					//if any LI is not visible for this data key, toss 'em
					if (doTrace) log.trace("Throwing away datakey: " + dk + " as user doesn't have permission to likey: " + level.liKey);
					isVisible = false;
					break;
				}
			}

			if (isVisible) {
				dataKeyToPermittedLiKeys.put(dk, mapper.getCells());
			}
		}
		
		//sync the cells with the TPD
		Iterator<TaggedProjectData> i = results.iterator();
		while (i.hasNext()) {
			TaggedProjectData tpd = i.next();
			
			if (dataKeyToPermittedLiKeys.containsKey(tpd.getDataKey())) {
				tpd.setKeys(dataKeyToPermittedLiKeys.get(tpd.getDataKey()));
			} else {
				i.remove();
			}
		}
		
		return results;
		
	}
	
	/**
	 * Detects the older header layouts only on an exact match of the whole row, in order and
	 * ignoring case; a file with any extra or reordered column is not treated as old.
	 */
	private boolean isDeprecatedHeaderFormat(String [] nextLine) {
		boolean isDeprecatedFormat = false;
		
		final String  SCENARIO_NAME = DataLoadColumn.SCENARIO_NAME.getCode();
		final String  ENTITY_NAME = "entity_name";
		final String  LI_KEY = "li_key";
		final String  PERIOD_TYPE = DataLoadColumn.PERIOD_TYPE.getCode();
		final String  MEASURE_DATE = DataLoadColumn.MEASURE_DATE.getCode();
		final String  MEASURE_VALUE = DataLoadColumn.MEASURE_VALUE.getCode();
		
		final String[] EXPECTED_HEADERS_2_1_HISTORICAL = { ENTITY_NAME, LI_KEY, PERIOD_TYPE, MEASURE_DATE, MEASURE_VALUE };
		final String[] EXPECTED_HEADERS_2_1_FUTURE = { SCENARIO_NAME, ENTITY_NAME, LI_KEY, PERIOD_TYPE, MEASURE_DATE, MEASURE_VALUE };	
		
		// The header row and each expected layout are joined by the same Utils.toLists call, so
		// they compare as single strings.
		String headerRow = Utils.toLists(nextLine);
		
		if (Utils.toLists(EXPECTED_HEADERS_2_1_HISTORICAL).equalsIgnoreCase(headerRow) || Utils.toLists(EXPECTED_HEADERS_2_1_FUTURE).equalsIgnoreCase(headerRow)){
			isDeprecatedFormat = true;
		}
		
		return isDeprecatedFormat;
	}
	
	
	
	/**
	 * Checks headers first and stops at the first header failure, then checks every row and
	 * collects all row errors. It returns the values only when no error at all was found, so one
	 * bad row rejects the file.
	 */
	private List<DataPointValue> validateDataInput(Integer projectId, FileResultSet rs, boolean isProjectSpecific, boolean ignoreInvalidKeys, DataPointSource dpSource, int... dpSourceKey) throws StressValidationException {
		// The fixed columns; every other header is looked up as a hierarchy name.
		Set<String> validHeaders = new HashSet<String>();
		validHeaders.add(DataLoadColumn.SCENARIO_NAME.getCode());
		validHeaders.add(DataLoadColumn.PERIOD_TYPE.getCode());
		validHeaders.add(DataLoadColumn.MEASURE_DATE.getCode());
		validHeaders.add(DataLoadColumn.MEASURE_VALUE.getCode());
		validHeaders.add(DataLoadColumn.PROPERTY_ID.getCode());
		validHeaders.add(DataLoadColumn.SHOCK_NAME.getCode());
		
		List<DataPointValue> values = new ArrayList<DataPointValue>();
		
		List<I18NMessage> errors = new MessageLoggingArrayList<>();
		
		// Valid line item keys for each hierarchy header, used to check each row's keys.
		Multimap<String, String> multimap = ArrayListMultimap.create();
		
		Hierarchy entityHierarchy = null;
		
		String[] headers = rs.getHeaders();
		ArrayList<String> inputHeaders = new ArrayList<String>();
		
		// Headers are trimmed for the checks below; a null header is kept as null.
		for (String col : headers){
			if (col != null){
				col = col.trim();
			}
			inputHeaders.add(col);
		}
		
		// A duplicate header is recorded but does not stop the checks until all header errors are
		// known.
		Collection<String> duplicateHeaders = Utils.getDuplicates(inputHeaders);
		
		if (duplicateHeaders.size() > 0) {
			errors.add(new I18NMessage("services.dataload.import.validation.header.duplicate.fmt.txt" , new Object[] {Utils.toLists(duplicateHeaders)}));

		}
		
		// Whatever remains after removing the fixed columns is taken as a hierarchy name.
		ArrayList<String> hierarchyHeaders = new ArrayList<String>(inputHeaders);
		hierarchyHeaders.removeAll(validHeaders);
		
		// An old layout fails at once with its own message, before hierarchy lookups that would
		// report its columns as unknown.
		if (isDeprecatedHeaderFormat(headers)){
			errors.add(new I18NMessage("services.dataload.import.validation.detected.old.format.txt"));
			throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", errors);
		}
		
		if (hierarchyHeaders.size() > 0) {
			for (String hierarchyHeaderName : hierarchyHeaders) {
				Hierarchy hier = HierarchyService.hierarchyService.getFirstHierarchy(hierarchyHeaderName);
				if (hier == null) {
					errors.add(new I18NMessage("services.dataload.import.validation.header.hierarchy.not.found.fmt.txt" , new Object[] {hierarchyHeaderName}));

				} else {
					// If several headers name entity hierarchies, the last one read is the one
					// whose key each row must supply.
					if (hier.getCode() == Dimension.DimensionType.ENTITY) {
						entityHierarchy = hier;
					}
					
					multimap.putAll(
						hierarchyHeaderName,
						HierarchyService.hierarchyService.listAllHierarchyLineItemKeys(hierarchyHeaderName)
					);
				}
			}
		}
		
		if (entityHierarchy == null) {
			errors.add(new I18NMessage("services.dataload.import.validation.header.missing.entity.hierarchy.fmt.txt" , new Object[] {Dimension.DimensionType.ENTITY.toString()}));

		}
		
		// The three measure columns and an entity hierarchy are all required; without them the row
		// checks below could not run.
		if (!inputHeaders.contains(DataLoadColumn.PERIOD_TYPE.getCode()) || 
			!inputHeaders.contains(DataLoadColumn.MEASURE_DATE.getCode()) ||
			!inputHeaders.contains(DataLoadColumn.MEASURE_VALUE.getCode()) ||
			entityHierarchy == null) {
			errors.add(new I18NMessage("services.dataload.import.validation.headers.wrong.fmt.txt" , new Object[] {
					DataLoadColumn.PERIOD_TYPE.getCode(),
					DataLoadColumn.MEASURE_DATE.getCode(), 
					DataLoadColumn.MEASURE_VALUE.getCode(),
					Dimension.DimensionType.ENTITY.toString()
			}));

		}
		
		// Scenarios, properties and shocks belong to a project, so a global file may not carry
		// those columns.
		if (!isProjectSpecific) {
			if (inputHeaders.contains(DataLoadColumn.SCENARIO_NAME.getCode())){
				errors.add(new I18NMessage("services.dataload.import.validation.scenario.not.allowed.global.txt"));
			}
			if (inputHeaders.contains(DataLoadColumn.PROPERTY_ID.getCode())){
				errors.add(new I18NMessage("services.dataload.import.validation.property.id.not.allowed.global.txt"));
			}
			if (inputHeaders.contains(DataLoadColumn.SHOCK_NAME.getCode())){
				errors.add(new I18NMessage("services.dataload.import.validation.shock.not.allowed.global.txt"));
			}
		}
		
		if (!errors.isEmpty()) {
			//throw an exception immed if missing required headers as the rest of the code can't guarantee correct behavior if we're missing columns
			throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", errors);
		}
		
		// A file with headers but no data rows fails rather than loading nothing.
		if (rs.getNumDataRows() == 0) {
			errors.add(new I18NMessage("services.general.import.validation.no.data.rows.txt"));

			throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", errors);
		}
		
		// Maps each period id to the data keys already accepted for it, to catch two rows for the
		// same point.
		Multimap<String, String> multimap1 = ArrayListMultimap.create();
		// Period types are matched ignoring case.
		CaseInsensitiveSet validTimePeriodTypes = TimePeriod.getSupportedTimePeriodTypes();
				
		TimePeriodFinder periodFinder = new TimePeriodFinder();
		
		Project project = null;
		Integer projectCurrentIterationSk = null;
		List<Scenario> validScenarioListForProject = new ArrayList<Scenario>();
		Collection<Integer> validPropertyIdsForProject = new HashSet<Integer>();
		List<VariableShock> validShockListForProject = new ArrayList<VariableShock>();
		
		// User and timestamp are read once, so every row of the file carries the same ones.
		String user = RiskSessionHolder.getSession().getUser().getName();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
		// The project's scenarios, property keys and shocks are loaded once before the loop, not
		// for each row.
		if (isProjectSpecific) {
			project = ConfigService.configService.getProject(projectId);
			projectCurrentIterationSk = ConfigService.configService.getCurrentProjectIteration(projectId).getIterationKey();
			
			validScenarioListForProject.addAll(
					ScenarioService.scenarioService.listScenarios(projectId)
					);
			
			validPropertyIdsForProject.addAll(
					ProjectPropertyService.projectPropertyService.listProjectPropertyKeys(projectId));
			
			validShockListForProject.addAll(
					ModelGroupExecService.modelGroupExecService.listProjectVariableShocks(projectId)
					);
		}
		
		while(rs.next()) {
			boolean rowInError = false;
			
			if (rs.isEmptyOrNull()) {
				log.debug("Row " + rs.getCurrentLineNumber() + " is completely empty - skipping row");
				continue; // Skip empty rows
			}
			
			// A row with the wrong column count is recorded and stops reading, so later rows are
			// not checked; the recorded error still fails the file.
			if(rs.getColumnCount() < headers.length) {
				errors.add(new I18NMessage("services.general.import.validation.not.enough.columns.fmt.txt" , new Object[] {rs.getCurrentLineNumber()}));

				break;
			}
			else if(rs.getColumnCount() > headers.length) {
				errors.add(new I18NMessage("services.general.import.validation.too.many.columns.fmt.txt" , new Object[] {rs.getCurrentLineNumber()}));

				break;
			}
			
			List<String> liKeys = new ArrayList<String>();
			boolean skipRecord = false;
			// Keys are gathered in header order, then the scenario key, which a matched shock key
			// replaces.
			for (String hierarchyName : hierarchyHeaders) {
				String liKey = rs.getString(hierarchyName);
				
				if(liKey != null){
					liKey = liKey.trim();
				}
				
				// A missing entity key is recorded as an error without marking the row. The row
				// may still be built, but the non-empty error list fails the file at the end.
				if (hierarchyName.equals(entityHierarchy.getName()) && (liKey == null || liKey.isEmpty())) {
					errors.add(new I18NMessage("services.dataload.import.validation.entity.required.fmt.txt" , new Object[] {
							rs.getCurrentLineNumber(),
							hierarchyName
					}));

					continue;
				}
				else if(liKey == null || liKey.isEmpty()){
					continue;
				}
				else if (multimap.containsEntry(hierarchyName, liKey)) {
					liKeys.add(liKey);
				}
				else {
					// With ignoreInvalidKeys, a row with an unknown key is dropped silently
					// instead of failing the file.
					if (ignoreInvalidKeys) {
						skipRecord = true;
						break;
					}
					else {
						errors.add(new I18NMessage("services.dataload.import.validation.li_key.invalid.fmt.txt" , new Object[] {
								rs.getCurrentLineNumber(),
								liKey,
								hierarchyName
						}));
						
						rowInError = true;
					}
				}
			}
			
			if (skipRecord) {
				continue;
			}
			
			Integer propertyId = null;
			
			if (isProjectSpecific) {
				String scenarioName = rs.getString(DataLoadColumn.SCENARIO_NAME.getCode());
				
				if (scenarioName != null){
					scenarioName = scenarioName.trim();
				}
				
				String scenarioLiKey = null;
				Scenario scen = null;
				
				if (scenarioName != null && !scenarioName.isEmpty()){
					boolean found = false;
					// Scenario names must match exactly, including case.
					for (Scenario scenario : validScenarioListForProject){
						if (scenario.getName().equals(scenarioName)){
							scenarioLiKey = scenario.getLiKey();
							scen = scenario;
							found = true;
							break;
						}
					}
					
					if (found){
						liKeys.add(scenarioLiKey);
					} else {
						errors.add(new I18NMessage("services.dataload.import.validation.scenario.invalid.fmt.txt" , new Object[] {
								rs.getCurrentLineNumber(), scenarioName, project.getProjectName()
						}));
						
						rowInError = true;
					}
				}
				
				String propertyIdStr = rs.getString(DataLoadColumn.PROPERTY_ID.getCode());
				
				if (propertyIdStr != null){
					propertyIdStr = propertyIdStr.trim();
				}
				
				// A property id such as "12.0" parses as 12, and "12.9" truncates to 12; text that
				// is not a number is reported as not an integer.
				if (!rs.wasNull() && (propertyIdStr != null) && (!propertyIdStr.isEmpty())) {
					try {
						propertyId = (int)Double.parseDouble(propertyIdStr);
						
						// ignoreInvalidKeys also skips the check that the property belongs to the
						// project.
						if (!ignoreInvalidKeys && !validPropertyIdsForProject.contains(propertyId)) {
							errors.add(new I18NMessage("services.dataload.import.validation.property_id.not.found.fmt.txt" , new Object[] {
									rs.getCurrentLineNumber(), propertyId.toString()
							}));
							
							rowInError = true;
						}
					} catch (NumberFormatException nfe) {
						errors.add(new I18NMessage("services.dataload.import.validation.property_id.not.an.int.fmt.txt" , new Object[] {
								rs.getCurrentLineNumber(), propertyIdStr
						}));
						
						rowInError = true;
					}
				}
				
				String shockName = rs.getString(DataLoadColumn.SHOCK_NAME.getCode());
				
				if (shockName != null){
					shockName = shockName.trim();
				}
				
				String shockLiKey = null;
				
				if (shockName != null && !shockName.isEmpty()){
					boolean found = false;
					
					// a shock can only be matched against a known scenario
					for (VariableShock shock : validShockListForProject){
						// A shock matches only when this row's scenario was found and the shock
						// belongs to it; the shock name is compared ignoring case, so a shock
						// without a valid scenario always fails.
						if (scen != null && shock.getScenarioKey() == scen.getScenarioKey() && shock.getShockName().equalsIgnoreCase(shockName)){
							shockLiKey = shock.getLiKey();
							found = true;
							break;
						}
					}
					
					if(found){
						liKeys.add(shockLiKey);
						// The shock key takes the scenario key's place, so the data key names the
						// shock rather than the scenario.
						liKeys.remove(scenarioLiKey);
					} else {
						errors.add(new I18NMessage("services.dataload.import.validation.shock.invalid.fmt.txt" , new Object[] {
								rs.getCurrentLineNumber(), shockName, scenarioName, project.getProjectName()
						}));
						
						rowInError = true;
					}
				}			
			}
			
			Date measureDate = rs.getDate(DataLoadColumn.MEASURE_DATE.getCode());

			// wasError reports a date the result set could not parse, which is kept apart from an
			// empty date.
			if (rs.wasError()) {
				errors.add(new I18NMessage("services.dataload.import.validation.measure_date.invalid.fmt.txt" , new Object[] {rs.getCurrentLineNumber()}));

				rowInError = true;
			}
			else if (measureDate == null) {
				errors.add(new I18NMessage("services.dataload.import.validation.measure_date.required.fmt.txt" , new Object[] {rs.getCurrentLineNumber()}));

				rowInError = true;
			}
			
			String periodId = null;
			
			String periodType = rs.getString(DataLoadColumn.PERIOD_TYPE.getCode());
			
			if (periodType != null){
				periodType = periodType.trim();
			}
			
			if (periodType != null && !periodType.isEmpty()) {
				if (!validTimePeriodTypes.contains(periodType)) {
					errors.add(new I18NMessage("services.dataload.import.validation.period.invalid.fmt.txt" , new Object[] {
							rs.getCurrentLineNumber(), periodType
					}));

					rowInError = true;
				}
				else {
					try {
						if (measureDate != null) {
							// The period is looked up only with a date; when the date is missing,
							// the row is already in error and periodId stays null.
							TimePeriod tp = periodFinder.findTimePeriod(periodType, measureDate);
							periodId = tp.getId();
						}
					} catch (IllegalArgumentException e) {
						errors.add(new I18NMessage("services.dataload.import.validation.period.invalid.fmt.txt" , new Object[] {
								rs.getCurrentLineNumber(), periodType
						}));

						rowInError = true;
					}
				}
			}
			else {
				errors.add(new I18NMessage("services.dataload.import.validation.period.required.fmt.txt" , new Object[] {rs.getCurrentLineNumber()}));

				rowInError = true;
			}
			
			// wasNull below refers to this getString call, which is the last read before it;
			// MeasureValue decides the data point type, and a null type means the value could not
			// be typed.
			MeasureValue measureVal = new MeasureValue(rs.getString(DataLoadColumn.MEASURE_VALUE.getCode()));
			
			if (rs.wasNull() || measureVal.getType() == null) {
				errors.add(new I18NMessage("services.dataload.import.validation.measure_val.required.fmt.txt" , new Object[] {rs.getCurrentLineNumber()}));

				rowInError = true;
			}
			
			if (!rowInError) {		
				// A source key is used only when exactly one was passed; none or several give 0.
				int dpsKey = ((dpSourceKey.length == 1) ? dpSourceKey[0] : 0);
				
				DataPointValue toBeAddedDataPoint;
				
				// Project rows carry the project, its current iteration and the property id;
				// global rows carry none of these.
				if (isProjectSpecific) {
					toBeAddedDataPoint = new DataPointValue(dpSource, dpsKey, measureVal.getType(), liKeys, periodId,
							measureVal.getValue(), projectId, projectCurrentIterationSk, DataPointScope.project,
							user, timestamp, propertyId, null);
				} else {
					toBeAddedDataPoint = new DataPointValue(dpSource, dpsKey, measureVal.getType(), liKeys, periodId,
							measureVal.getValue(), null, null, DataPointScope.global,
							user, timestamp, null, null);
				}
				
				// Two rows for the same data key and period fail the file; the first is kept, and
				// the error alone rejects the load.
				if (multimap1.containsEntry(periodId, toBeAddedDataPoint.getDataKey())) {
					errors.add(new I18NMessage("services.dataload.import.validation.duplicate.fmt.txt", new Object[] { rs.getCurrentLineNumber() } ));
					continue;
				}
				
				values.add(toBeAddedDataPoint);
				multimap1.put(periodId, toBeAddedDataPoint.getDataKey());
			}
		}
		
		// Returns only when no row or header error was found; otherwise every collected message
		// goes into one exception.
		if (errors.isEmpty()) {
			return values;
		}
		else {
			throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", errors);
		}
	}
	
	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public DataPointChangeSummary getDataPointChangeSummarySince(int projectId, long timeInMillis, Collection<String> userIds) {
		 
		// DataPointValueMapper supplies the SQL for the given user ids; it is bound to the project
		// and the start time.
		List<DataPointValue> changes = jdbcTemplate.query(DataPointValueMapper.getSql(userIds), new DataPointValueMapper(),
				 									new Object[]{ projectId, new Date(timeInMillis)}); 

		List<DataPointValue> sheetChanges = new ArrayList<>();
		int projectDataLoadCount = 0;
		int globalDataLoadCount = 0;
		int modelGroupRunLoadCount = 0;
		int archiveImportRecordCount = 0;
		 
		for (DataPointValue dpv : changes) {
			// Overrides and spreadsheet imports are returned in full, while the other sources are
			// only counted; data loads are split by scope.
			switch (dpv.getSourceCode()) {
				case sheetOverride:
				case allocationOverride:
				case excelImport:
					sheetChanges.add(dpv);
					break;
				
				case dataLoad:
					if (dpv.getScopeCode() == DataPointValue.DataPointScope.project) {
						projectDataLoadCount++;
					}
					else {
						globalDataLoadCount++;
					}
					break;
				
				case modelExecution:
					modelGroupRunLoadCount++;
					break;
					
				case archiveImport:
					archiveImportRecordCount++;
					break;

				default:
					log.info("Unknown DataPointSource encountered while counting changes, ignoring: " + dpv.getSourceCode().getCode());
			}
		}
		
		// The total passed is the count of all changes, including sources that only reached the
		// default branch.
		DataPointChangeSummary summarizedChanges = new DataPointChangeSummary(sheetChanges, changes.size(), sheetChanges.size(),
				 projectDataLoadCount, globalDataLoadCount, modelGroupRunLoadCount, archiveImportRecordCount);
		
		return summarizedChanges;	 
	 }  

	/**
	 * Sorts the map's variables whose columns the data holds; the map needs a date variable and
	 * the data its column.
	 */
	private VarsInData findVarsInData(DataLoadMap map, IFileResultSet rs) {
		// Variables whose column is absent from the data are skipped, except the date variable,
		// whose absence is an error.
		VarsInData out = new VarsInData();
		DataLoadMapVariable dateVar = null;
		// If a map has several date variables, the last one wins.
		for (DataLoadMapVariable var : map.getVariables()) {
			if (var.getDataType() == DataLoadMapVariable.DataType.Date) {
				dateVar = var;
				continue;
			}
			if (rs.getColumnIndex(var.getSourceVariableName()) == null) {
				continue;
			}
			if (var.getDataType() == DataLoadMapVariable.DataType.Measure) {
				out.measureVars.add(var);
			}
			else if (var.getDataType() == DataLoadMapVariable.DataType.Classification) {
				out.classVars.add(var);
			}
		}
		if (dateVar == null) {
			throw new StressException("services.dataload.map.has.no.date.variable.fmt.txt", map.getName());
		}
		if (rs.getColumnIndex(dateVar.getSourceVariableName()) == null) {
			throw new StressException("services.dataload.map.date.variable.not.in.data.fmt.txt", map.getName(), dateVar.getSourceVariableName());
		}
		out.dateVar = dateVar;
		return out;
	}

	private static Map<String, String> scenarioNames(List<Scenario> projectScenarios) {
		// Maps each scenario name to itself, so the name is also the loaded value; a null list
		// gives an empty map, and duplicate names collapse to one entry.
		Map<String, String> out = new HashMap<String, String>();
		if (projectScenarios != null) {
			for (Scenario scen : projectScenarios) {
				out.put(scen.getName(), scen.getName());
			}
		}
		return out;
	}

	@Override
	public DimMemberMappingInfo calcDimMemberMappingInfo(DataLoadMap map, IFileResultSet rs, List<Scenario> projectScenarios) {
		DimMemberMappingInfo info = new DimMemberMappingInfo();
		info.map = map;
		info.varsInData = findVarsInData(map, rs);
		info.dateVar = info.varsInData.dateVar;
		for (DataLoadMapVariable classVar : info.varsInData.classVars) {
			Integer dimId = classVar.getDimId();
			// Classification variables not tied to a dimension are skipped here.
			if (dimId == null) {
				continue;
			}
			Dimension dim = HierarchyService.hierarchyService.getDimension(dimId);
			// put returns any variable already mapped to this dimension, which is how a second
			// variable from one dimension is detected.
			DataLoadMapVariable prev = info.dimIdToClassVar.put(dimId, classVar);
			if (prev != null) {
				throw new StressException("services.dataload.data.contains.multiple.mapping.vars.from.same.dim.fmt.txt", prev.getSourceVariableName(), classVar.getSourceVariableName(), dim.getName());
			}
			info.dimIdToDim.put(dimId, dim);
			Map<String, String> nameToLiKey;
			if (dim.getType() == Dimension.DimensionType.SCENARIO) {
				nameToLiKey = scenarioNames(projectScenarios);
			}
			else {
				nameToLiKey = new HashMap<String, String>();
				for (DimensionMember member : dim.getMembers()) {
					// the first member of a name wins, level by level
					if (member.getName() != null && !nameToLiKey.containsKey(member.getName())) {
						nameToLiKey.put(member.getName(), member.getLiKey());
					}
				}
			}
			info.dimIdToLoadableMemberNameToLiKey.put(dimId, nameToLiKey);
		}
		return info;
	}

	@Override
	public HierPathMappingInfo calcHierPathMappingInfo(DataLoadMap map, IFileResultSet rs, List<Scenario> projectScenarios) {
		HierPathMappingInfo info = new HierPathMappingInfo();
		info.map = map;
		info.varsInData = findVarsInData(map, rs);
		info.dateVar = info.varsInData.dateVar;
		// the level of each column, to order a hierarchy's columns top level first
		Map<Integer, List<Integer>> hierIdToLevels = new HashMap<Integer, List<Integer>>();
		for (DataLoadMapVariable classVar : info.varsInData.classVars) {
			Integer hierId = classVar.getHierId();
			// Unboxing is safe here because findVarsInData kept only variables whose column index
			// is non-null.
			int sourceIndex = rs.getColumnIndex(classVar.getSourceVariableName());
			if (hierId == null) {
				if (classVar.getDimId() == null) {
					continue;
				}
				Dimension dim = HierarchyService.hierarchyService.getDimension(classVar.getDimId());
				if (dim.getType() != Dimension.DimensionType.SCENARIO) {
					continue;
				}
				// A scenario variable without a hierarchy is keyed by its negated dimension id,
				// e.g. dimension 3 becomes -3, and the structure is built once per dimension.
				hierId = -classVar.getDimId();
				if (!info.hierIdToStructure.containsKey(hierId)) {
					info.hierIdToStructure.put(hierId, scenarioStructure(dim, projectScenarios));
				}
			}
			else if (!info.hierIdToStructure.containsKey(hierId)) {
				info.hierIdToStructure.put(hierId, hierStructure(HierarchyService.hierarchyService.getHierarchyDetail(hierId)));
			}
			if (!info.classVarOrderedHierIds.contains(hierId)) {
				info.classVarOrderedHierIds.add(hierId);
				info.hierIdToSourceDataColIndexes.put(hierId, new ArrayList<Integer>());
				hierIdToLevels.put(hierId, new ArrayList<Integer>());
			}
			// insert by level; a level the hierarchy does not name goes after the named ones
			List<String> levelNames = info.hierIdToStructure.get(hierId).hdet.getHierarchy().getLevelNames();
			// The level is the variable's position among the hierarchy's level names, ignoring
			// case; a missing name or unknown level becomes Integer.MAX_VALUE.
			int level = classVar.getLevelName() == null || levelNames == null ? -1 : indexOfIgnoreCase(levelNames, classVar.getLevelName());
			if (level < 0) {
				level = Integer.MAX_VALUE;
			}
			List<Integer> cols = info.hierIdToSourceDataColIndexes.get(hierId);
			List<Integer> levels = hierIdToLevels.get(hierId);
			// Inserts after every entry with a lower or equal level, so equal levels keep map
			// order. Example: levels arriving as 2, 0, unknown, 1 give [2], [0,2], [0,2,MAX], then
			// [0,1,2,MAX], with the column indexes moved in step.
			int at = 0;
			while (at < levels.size() && levels.get(at) <= level) {
				at++;
			}
			cols.add(at, sourceIndex);
			levels.add(at, level);
		}
		return info;
	}

	/**
	 * The name must be non-null; the caller checks this before calling.
	 */
	private static int indexOfIgnoreCase(List<String> names, String name) {
		for (int i = 0; i < names.size(); i++) {
			if (name.equalsIgnoreCase(names.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The tree of a hierarchy's line items: each under its parent's key, those without a parent
	 * at the top.
	 */
	private static HierStructure hierStructure(HierarchyDetail hdet) {
		HierStructure out = new HierStructure();
		out.hdet = hdet;
		Hierarchy hier = hdet.getHierarchy();
		// Scenario hierarchies load into scenario_name; others load into the column of their
		// dimension.
		out.targetColumnName = hier.getCode() == Dimension.DimensionType.SCENARIO
				? DataLoadColumn.SCENARIO_NAME.getCode() : "_dim" + hier.getDimensionKey();
		Map<String, HierMember> byLiKey = new HashMap<String, HierMember>();
		// A hierarchy without line items gives an empty tree.
		List<HierarchyLineItem> items = hdet.getLineItems() == null ? new ArrayList<HierarchyLineItem>() : hdet.getLineItems();
		for (HierarchyLineItem li : items) {
			byLiKey.put(li.getLiKey(), new HierMember(li.getName(), li.getLiKey()));
		}
		// A second pass, so every member exists before it is attached; line items may be listed in
		// any order relative to their parents.
		for (HierarchyLineItem li : items) {
			HierMember member = byLiKey.get(li.getLiKey());
			// A parent key that matches no line item puts the member at the top level.
			HierMember parent = li.getParentLiKey() == null ? null : byLiKey.get(li.getParentLiKey());
			Map<String, HierMember> siblings = parent == null ? out.topMembersByName : parent.childNameToChild;
			// A null name is left out, and a later sibling with a name already taken is not
			// attached.
			if (member.name != null && !siblings.containsKey(member.name)) {
				siblings.put(member.name, member);
			}
		}
		return out;
	}

	/**
	 * The project's scenarios as a one-level hierarchy of the scenario dimension, each scenario
	 * loaded by its name.
	 */
	private static HierStructure scenarioStructure(Dimension dim, List<Scenario> projectScenarios) {
		HierStructure out = new HierStructure();
		// A hierarchy built in memory for the scenario dimension, with no line items, so level
		// lookups and the target column work as they do for a real hierarchy.
		Hierarchy hier = new Hierarchy();
		hier.setName(dim.getName());
		hier.setCode(Dimension.DimensionType.SCENARIO);
		hier.setDimensionKey(dim.getId());
		hier.setDimensionName(dim.getName());
		HierarchyDetail hdet = new HierarchyDetail();
		hdet.setHierarchy(hier);
		hdet.setLineItems(new ArrayList<HierarchyLineItem>());
		out.hdet = hdet;
		out.targetColumnName = DataLoadColumn.SCENARIO_NAME.getCode();
		// Each scenario is a top member whose key is its own name, matching what
		// calcDimMemberMappingInfo loads for scenarios.
		for (String name : scenarioNames(projectScenarios).keySet()) {
			out.topMembersByName.put(name, new HierMember(name, name));
		}
		return out;
	}

	/**
	 * The loader of a data load into the project's data (global data when projectId is null):
	 * loadMethod JdbcBatchLoader or PostgresBulkClientFileLoader; null picks the bulk load on
	 * PostgreSQL and JDBC batches elsewhere.
	 */
	@Override
	public DataLoader createLoader(Integer projectId, String loadMethod) {
		boolean bulk;
		// With no method given, the bulk loader is chosen whenever JdbcUtil reports the database
		// is not Oracle.
		if (loadMethod == null) {
			bulk = !JdbcUtil.jdbcUtil.isOracle();
		}
		else if ("PostgresBulkClientFileLoader".equalsIgnoreCase(loadMethod)) {
			bulk = true;
		}
		else if ("JdbcBatchLoader".equalsIgnoreCase(loadMethod)) {
			bulk = false;
		}
		else {
			throw new IllegalArgumentException("Unknown load method " + loadMethod);
		}
		// Both loaders share this service's JdbcTemplate and receive the project id as passed,
		// null for a global load.
		return bulk ? new PostgresBulkClientFileLoader(jdbcTemplate, projectId) : new JdbcBatchLoader(jdbcTemplate, projectId);
	}
}
