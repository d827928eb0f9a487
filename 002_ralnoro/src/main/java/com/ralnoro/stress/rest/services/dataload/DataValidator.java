package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Dimension.DimensionType;
import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.IFileResultSet;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.rest.reps.VariableShock;
import com.ralnoro.stress.rest.services.ConfigService;
import com.ralnoro.stress.rest.services.DataLoadService.DataFormat;
import com.ralnoro.stress.rest.services.DataLoadService.DataLoadColumn;
import com.ralnoro.stress.rest.services.HierarchyService;
import com.ralnoro.stress.rest.services.ModelGroupExecService;
import com.ralnoro.stress.rest.services.ProjectPropertyService;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.MeasureValue;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.lf5.LogLevel;
import org.springframework.dao.DataAccessException;

/**
 * This class is responsible for validating data loaded from data or template files.
 */
public class DataValidator 
{
	private static final Log logger = LogFactory.getLog(DataValidator.class);
	
	private Integer projectId;
	private IFileResultSet rs;
	private boolean ignoreInvalidKeys, rowProblemsAreWarnings;
	private DataPointSource dpSource;
	private Integer dpSourceKey;
	private DataFormat dataFormat;
	private boolean errorOnBadDateFormat;
	
	private static final List<String> HIER_BASED_LOADING_FIXED_HEADERS = new ArrayList<String>();
	private static final List<String> DIM_BASED_LOADING_FIXED_HEADERS;
	
	static{
		HIER_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.PERIOD_TYPE.getCode());
		HIER_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.MEASURE_DATE.getCode());
		HIER_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.MEASURE_VALUE.getCode());
		HIER_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.PROPERTY_ID.getCode());
		HIER_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.SCENARIO_NAME.getCode());
		HIER_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.SHOCK_NAME.getCode());
		HIER_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.MEASURE_COMMENT.getCode());
		
		DIM_BASED_LOADING_FIXED_HEADERS = new ArrayList<String>();
		DIM_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.PERIOD_TYPE.getCode());
		DIM_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.MEASURE_DATE.getCode());
		DIM_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.MEASURE_VALUE.getCode());
		DIM_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.OPEN_DIM_LIKEY.getCode());
		DIM_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.PROPERTY_ID.getCode());
		DIM_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.SCENARIO_NAME.getCode());
		DIM_BASED_LOADING_FIXED_HEADERS.add(DataLoadColumn.MEASURE_COMMENT.getCode());				
	}
	
	public MessageLoggingArrayList<I18NMessage> errors = new MessageLoggingArrayList<I18NMessage>();
	public MessageLoggingArrayList<I18NMessage> warnings = new MessageLoggingArrayList<I18NMessage>();
	private List<String> inputHeaderNames = new ArrayList<String>();

	private String[] headers;
	
	private List<String> hierHeaders;
	private List<Integer> hierHeaderIndexes;
	private List<Set<String>> hierVisibleLiKeys = new ArrayList<Set<String>>();
	private String entityColName;
	
	private List<String> dimHeaders;
	private List<Integer> dimHeaderIndexes;
	private List<Set<String>> dimVisibleLiKeys = new ArrayList<Set<String>>();
	
	private CaseInsensitiveSet validTimePeriodTypes = TimePeriod.getSupportedTimePeriodTypes();
	private String lastValidPeriodType = validTimePeriodTypes.first();
	private TimePeriodFinder periodFinder = new TimePeriodFinder();
	
	private Project project = null;
	private Integer projectCurrentIterationSk = null;
	private List<Scenario> projectScenarios = new ArrayList<Scenario>();
	private Collection<Integer> validPropertyIdsForProject = new HashSet<Integer>();
	private List<VariableShock> validShockListForProject = new ArrayList<VariableShock>();
	
	private final String user;
	private final Timestamp timestamp;
	public HashSet<String> allVisibleLiKeys = new HashSet<String>(25000);
	public List<String> liKeys = new ArrayList<String>(); // Current row's li_keys
	
	private Integer indexScenarioName, indexShockName, indexPropertyId, indexPeriodType, indexMeasureVal,
	                indexMeasureComment, indexMeasureDate, indexOpenDimLiKey;
	
	private int measureValColType;
	private boolean readByColIndexAllowed;
	
	public DataValidator(Integer projectId, 
						 IFileResultSet rs,
						 boolean ignoreInvalidKeys,
						 DataPointSource dpSource,
						 Integer dpSourceKey,
						 DataFormat dataFormat,
						 boolean errorOnBadDateFormat,
						 boolean rowIssuesAreWarnings,
						 List<Scenario> projectScenarios) throws StressValidationException, SQLException
	{
		this.user = RiskSessionHolder.getSession().getUser().getName();
		this.timestamp = new Timestamp(System.currentTimeMillis());
		
		this.projectId = projectId;
		this.rs = rs;
		this.ignoreInvalidKeys = ignoreInvalidKeys;
		this.dpSource = dpSource;
		this.dpSourceKey = dpSourceKey;
		this.dataFormat = dataFormat;
		this.errorOnBadDateFormat = errorOnBadDateFormat;
		this.rowProblemsAreWarnings = rowIssuesAreWarnings;
		this.projectScenarios = projectScenarios;
		warnings.setLogLevel(LogLevel.INFO);

		processBeforeData();
	}
	
	/**
	 * Reads and checks the header row, resolves hierarchy or dimension columns, loads project
	 * lookups and caches column indexes. Any header problem found here is thrown at once, so row
	 * validation only runs on an acceptable header.
	 */
	private void processBeforeData() throws SQLException 
	{
		headers = rs.getHeaders();
		for(String col: headers)
		{
			if (col != null) {
				col = col.trim();
				this.inputHeaderNames.add(col);
			}
		}
		
		// Duplicate column names are reported but processing continues so that all header problems
		// are gathered before the throw at line 307.
		Collection<String> duplicateHeaders = Utils.getDuplicates(inputHeaderNames);
		
		if(duplicateHeaders.size() > 0)
			errors.add(new I18NMessage("services.dataload.import.validation.header.duplicate.fmt.txt", Utils.toLists(duplicateHeaders) ));
		
		// A column name like "_hier3" can be used in place of the hierarchy name in the header.
		// The hierarchy for each column is looked up once here and cached for the row validation.
		if(dataFormat == DataFormat.HierarchyBased)
		{
			if(isDeprecatedHeaderFormat(headers))
			{
				errors.add(new I18NMessage("services.dataload.import.validation.detected.old.format.txt"));
				throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", errors);
			}
		
			// Acquire all hierarchy columns. The list of hierarchy columns are assumed to be everything besides the columns in HIER_BASED_LOADING_FIXED_HEADERS.
			CaseInsensitiveSet hdrs = new CaseInsensitiveSet(inputHeaderNames);
			// Every header that is not a fixed column is treated as a hierarchy column, so a
			// misspelled fixed column name is reported as an unknown hierarchy.
			hdrs.removeAll(HIER_BASED_LOADING_FIXED_HEADERS);
			hierHeaders = Collections.unmodifiableList(new ArrayList<String>(hdrs));
			
			if(hierHeaders.size() > 0)
			{
				for(String hierColName: hierHeaders)
				{
					Hierarchy hier = HierarchyService.hierarchyService.getFirstHierarchy(hierColName); // Get hierarchy with name == colName
					if((hier == null) && hierColName.toLowerCase().startsWith("_hier"))
					{ // No hierarchy with the exact name, so try to parse the column's numeric ID (e.g. in '_hier2', this is "2") and see if that id maps to a hierarchy.
						String suffix = hierColName.substring("_hier".length());
						try{
							hier = HierarchyService.hierarchyService.getHierarchy(Integer.parseInt(suffix));
						}
						catch(DataAccessException dae)
						{ // No result, hier stays null.
						}
						catch(NumberFormatException nfe)
						{  // Exception means we have no hierarchy and hier is still null.
							logger.debug("Exception trying to find hierarchy for column name " + hierColName, nfe);
						}
					}
					
					if(hier == null)
					{
						errors.add(new I18NMessage("services.dataload.import.validation.header.hierarchy.not.found.fmt.txt", hierColName));
						continue;
					}
	
					// hierVisibleLiKeys is filled in the same order as hierHeaders, and row
					// validation pairs them by position; a missing hierarchy adds no entry, but
					// that case always ends in the throw at line 307 first.
					hierVisibleLiKeys.add(new HashSet<String>(HierarchyService.hierarchyService.listAllHierarchyLineItemKeys(hier.getName())));
	
					if(hier.getCode() == DimensionType.ENTITY)
						entityColName = hierColName;
				}
			}
			
			if(entityColName == null)
				errors.add(new I18NMessage("services.dataload.import.validation.header.missing.entity.hierarchy.fmt.txt", DimensionType.ENTITY.toString()));
	
			if((entityColName == null) // Missing Entity hierarchy column
				|| !inputHeaderNames.contains(DataLoadColumn.PERIOD_TYPE.getCode()) 
				|| !inputHeaderNames.contains(DataLoadColumn.MEASURE_DATE.getCode())
				|| !inputHeaderNames.contains(DataLoadColumn.MEASURE_VALUE.getCode()))
			{ // Required columns missing
				errors.add(new I18NMessage("services.dataload.import.validation.headers.wrong.fmt.txt", 
						DataLoadColumn.PERIOD_TYPE.getCode(), DataLoadColumn.MEASURE_DATE.getCode(), DataLoadColumn.MEASURE_VALUE.getCode(), DimensionType.ENTITY.toString()));
			}
		}
		else
		{ // Get Dimension columns
			CaseInsensitiveSet hdrs = new CaseInsensitiveSet(inputHeaderNames);
			hdrs.removeAll(DIM_BASED_LOADING_FIXED_HEADERS);
			dimHeaders = Collections.unmodifiableList(new ArrayList<String>(hdrs));
			
			if(dimHeaders.size() > 0)
			{
				for(String dimColName: dimHeaders)
				{ // dimColName == Dimension.Name so use it to try to find an associated dimension
					Dimension dim = HierarchyService.hierarchyService.getDimensionByNameCaseInsensitive(dimColName, true);
					if((dim == null) && dimColName.toLowerCase().startsWith("_dim"))
					{
						String suffix = dimColName.substring("_dim".length());
						try{
							dim = HierarchyService.hierarchyService.getDimension(Integer.parseInt(suffix));
						}
						catch(DataAccessException dae)
						{ // No result, dim stays null.
						}
						catch(NumberFormatException nfe)
						{  // Exception means we have no dim and dim is still null.
							logger.debug("Exception trying to find dimension for column name " + dimColName, nfe);
						}
					}
					
					if(dim == null)
					{
						errors.add(new I18NMessage("services.dataload.dimension.not.found.for.column.fmt.txt", dimColName));
						continue;
					}
					
					// dimVisibleLiKeys and dimensions are kept in the same order as dimHeaders and
					// are read by position during row validation.
					dimVisibleLiKeys.add(new HashSet<String>(getAllLiKeys(dim)));
	
					if(dim.getType() == DimensionType.ENTITY)
						entityColName = dimColName;
					
					dimensions.add(dim);
				}
			}
			
			// Preload all visible likeys if loading including the 'open_dim_likey' column because we won't know which dimensions will need to be used until we start validating the rows.
			if(inputHeaderNames.contains(DataLoadColumn.OPEN_DIM_LIKEY.getCode()))
			{
				List<Dimension> dims = HierarchyService.hierarchyService.listDimensionsWithDetails();
				for(Dimension dim: dims)
				{ 
					// Time and scenario members are excluded from the open_dim_likey key set,
					// since those values come from their own columns.
					if((dim.getType() == DimensionType.TIME) || (dim.getType() == DimensionType.SCENARIO))
						continue; // Skipping these because those columns aren't loaded using 'open_dim_likey'
					
					allVisibleLiKeys.addAll(getAllLiKeys(dim));
				}
			}
			
			if((entityColName == null) // Missing Entity dimension column
				|| !inputHeaderNames.contains(DataLoadColumn.PERIOD_TYPE.getCode()) 
				|| !inputHeaderNames.contains(DataLoadColumn.MEASURE_DATE.getCode())
				|| !inputHeaderNames.contains(DataLoadColumn.MEASURE_VALUE.getCode()))
			{ // Required columns missing
				errors.add(new I18NMessage("services.dataload.import.validation.dim.headers.wrong.fmt.txt", 
						DataLoadColumn.PERIOD_TYPE.getCode(), DataLoadColumn.MEASURE_DATE.getCode(), DataLoadColumn.MEASURE_VALUE.getCode(), DimensionType.ENTITY.toString()));
			}
		}
		
		if(projectId != null)
		{ // Project Load
			project = ConfigService.configService.getProject(projectId);
			// The iteration key is looked up once here and reused for every row.
			projectCurrentIterationSk = ConfigService.configService.getCurrentProjectIteration(projectId).getIterationKey();
			validPropertyIdsForProject.addAll(ProjectPropertyService.projectPropertyService.listProjectPropertyKeys(projectId));
			validShockListForProject.addAll(ModelGroupExecService.modelGroupExecService.listProjectVariableShocks(projectId));
		}
		else
		{ // Stand-Alone/Global Data Load
			// Each project-only column in a global load is reported separately so the user sees
			// all of them at once.
			if(inputHeaderNames.contains(DataLoadColumn.SCENARIO_NAME.getCode())) // If project-related header found in a stand-alone data load, this is a problem.
				errors.add(new I18NMessage("services.dataload.import.validation.scenario.not.allowed.global.txt"));
			if(inputHeaderNames.contains(DataLoadColumn.PROPERTY_ID.getCode())) // If project-related header found in a stand-alone data load, this is a problem.
				errors.add(new I18NMessage("services.dataload.import.validation.property.id.not.allowed.global.txt"));
			if(inputHeaderNames.contains(DataLoadColumn.SHOCK_NAME.getCode())) // If project-related header found in a stand-alone data load, this is a problem.
				errors.add(new I18NMessage("services.dataload.import.validation.shock.not.allowed.global.txt"));
			if(inputHeaderNames.contains(DataLoadColumn.MEASURE_COMMENT.getCode())) // If project-related header found in a stand-alone data load, this is a problem.
				errors.add(new I18NMessage("services.dataload.message.comment.not.allowed.fmt.txt"));
		}
		
		if(!errors.isEmpty()) // Errors were found, these should be reported ASAP, so throw exception
			throw new StressValidationException("services.dataload.import.validation.generic.failure.txt", errors);

		this.readByColIndexAllowed = rs.supportsReadingColumnsByIndex();

		// Cache all column indexes so rs doesn't have to match the column name on each read
		if(readByColIndexAllowed)
		{
			if(dataFormat == DataFormat.HierarchyBased)
			{
				hierHeaderIndexes = new ArrayList<Integer>(hierHeaders.size());
				for(String hierColName: hierHeaders)
					hierHeaderIndexes.add(rs.getColumnIndex(hierColName));
			}
			else // Dimension-based
			{
				dimHeaderIndexes = new ArrayList<Integer>(dimHeaders.size());
				for(String dimColName: dimHeaders)
					dimHeaderIndexes.add(rs.getColumnIndex(dimColName));
			}			
			
			indexScenarioName = rs.getColumnIndex( DataLoadColumn.SCENARIO_NAME.getCode()  );
			indexPropertyId   = rs.getColumnIndex( DataLoadColumn.PROPERTY_ID.getCode()    );
			indexShockName    = rs.getColumnIndex( DataLoadColumn.SHOCK_NAME.getCode()      );
			indexMeasureDate  = rs.getColumnIndex( DataLoadColumn.MEASURE_DATE.getCode()  );
			indexPeriodType   = rs.getColumnIndex( DataLoadColumn.PERIOD_TYPE.getCode()   );
			indexMeasureVal   = rs.getColumnIndex( DataLoadColumn.MEASURE_VALUE.getCode() );
			indexMeasureComment = rs.getColumnIndex( DataLoadColumn.MEASURE_COMMENT.getCode() );
			indexOpenDimLiKey = rs.getColumnIndex( DataLoadColumn.OPEN_DIM_LIKEY.getCode() );
		}

		// VARCHAR is the fallback type used when the result set cannot report the measure column
		// type.
		this.measureValColType = java.sql.Types.VARCHAR;
		try
		{
			this.measureValColType = rs.getColumnType( rs.getColumnIndex(DataLoadColumn.MEASURE_VALUE.getCode()) );
		}
		catch(Exception e){ logger.debug("Exception trying to find measure column type ... ignoring and using varchar", e); }
		
	}
	
	private List<String> getAllLiKeys(Dimension dim)
	{
		List<String> out = new ArrayList<String>();
		for(DimensionMember dm: dim.getMembers()) out.add(dm.getLiKey());
		return out;
	}

	public void logTimings()
	{
	}
	
	/**
	 * Translate data in the current row of the ResultSet into a DataPointValue.
	 * 
	 *  1. Derive liKeys from non-empty, non-system columns.
	 *  2. Derive PeriodId using periodFinder, based on period type and measure date.
	 *  3. Measure Value, read according to the ResultSet's detected column type.
	 *  
	 *  Project, iteration, user and timestamp come from values cached in this validator.
	 * 
	 * @return the data point value, or null if the row is empty, invalid or has problems
	 * @throws SQLException 
	 * @throws StressValidationException 
	 */
	public DataPointValue readCurrentRowAndValidateDpv() throws StressValidationException, SQLException
	{
		// Row problems go to errors or, when rowProblemsAreWarnings is set, to warnings; either
		// way the row is rejected when the chosen list grew during this call.
		List<I18NMessage> problems = this.errors;
		if(rowProblemsAreWarnings) problems = this.warnings;
				
		// The problem count is taken before validation so that line 666 can tell whether this row
		// added any problem; earlier rows' messages never block this row.
		final int startingRowProblemCount = problems.size();
		if (rs.isEmptyOrNull()) {
			logger.debug("Row " + (rs.getCurrentLineNumber()) + " is completely empty - skipping row");
			return null;
		}
		
		
		final int columnCount = rs.getColumnCount();
		// The column count is checked against the header count before any cell is read, so a short
		// or long row yields one problem and no per-column messages.
		if (columnCount < headers.length) {
			problems.add(new I18NMessage("services.general.import.validation.not.enough.columns.fmt.txt", rs.getCurrentLineNumber()));
			return null;
		}
		if (columnCount > headers.length) {
			problems.add(new I18NMessage("services.general.import.validation.too.many.columns.fmt.txt", rs.getCurrentLineNumber()));
			return null;
		}
    
		liKeys.clear();
		String liKey;
		if(dataFormat == DataFormat.HierarchyBased)
		{
			int len = hierHeaders.size();
			for(int i=0; i<len; i++)
			{
				String hierColName = hierHeaders.get(i);
				Set<String> hierLiKeys = hierVisibleLiKeys.get(i);

				liKey = readByColIndexAllowed ? rs.getString(hierHeaderIndexes.get(i)) : rs.getString(hierColName);
				if(liKey != null) liKey = liKey.trim();
				if ((liKey == null) || liKey.isEmpty())
				{
					// An empty key is allowed in every hierarchy column except the entity column;
					// it just adds no li_key for that column.
					if (hierColName.equals(entityColName))
						problems.add(new I18NMessage("services.dataload.import.validation.entity.required.fmt.txt", rs.getCurrentLineNumber(), hierColName));
				}
				else
				{
					if (!hierLiKeys.contains(liKey))
					{ // Rows with unknown keys are skipped when ignoring invalid keys
						// With ignoreInvalidKeys an unknown hierarchy key drops the whole row
						// without a problem, unlike the dimension loop below, which always
						// reports.
						if(ignoreInvalidKeys)
							return null;
						problems.add(new I18NMessage("services.dataload.import.validation.li_key.invalid.fmt.txt", rs.getCurrentLineNumber(), liKey, hierColName));
					} 
					else
						liKeys.add(liKey);
				}
			}
		}
		else // Dimension-based
		{
			int len = dimHeaders.size();
			for(int i=0; i<len; i++)
			{
				String colName = dimHeaders.get(i);
				Set<String> dimLiKeys = dimVisibleLiKeys.get(i);

				// The dimension column is read by index when the result set supports reading by
				// column index, and by name otherwise.
				liKey = readByColIndexAllowed ? rs.getString(dimHeaderIndexes.get(i)) : rs.getString(colName);
				if(liKey != null) liKey = liKey.trim();
				if ((liKey == null) || liKey.isEmpty())
				{
					if (colName.equals(entityColName))
						problems.add(new I18NMessage("services.dataload.import.validation.entity.required.fmt.txt", rs.getCurrentLineNumber(), colName));
				}
				else
				{
					if (!dimLiKeys.contains(liKey))
					{ // liKey is NOT valid for the dimension column
						Dimension dim = dimensions.get(i);
						problems.add(new I18NMessage("services.dataload.import.validation.li_key.invalid.in.dim.fmt.txt", rs.getCurrentLineNumber(), liKey, dim.getName()));
					} 
					else
						liKeys.add(liKey);
				}
			}

			if(indexOpenDimLiKey != null)
			{
				liKey = rs.getString(indexOpenDimLiKey);
				if(liKey != null) liKey = liKey.trim();
				if((liKey == null) || liKey.isEmpty())
					problems.add(new I18NMessage("services.dataload.missing.likey.in.column.fmt.txt", rs.getCurrentLineNumber(), DataLoadColumn.OPEN_DIM_LIKEY.getCode()));
				else if(!allVisibleLiKeys.contains(liKey))
					problems.add(new I18NMessage("services.dataload.unknown.likey.fmt.txt", liKey, rs.getCurrentLineNumber(), DataLoadColumn.OPEN_DIM_LIKEY.getCode()));
				else
					liKeys.add(liKey);
			}
		}

		// Handle Scenario Column - If present, should be valid
		String scenarioName = null;
		String scenarioLiKey = null;
		Scenario scen = null;
		Integer propertyId = null;

		if ((projectId != null)) 
		{ // The project is defined so any presence of project specific data is allowed.

			if (readByColIndexAllowed) {
				if(indexScenarioName != null)
					scenarioName = rs.getString(indexScenarioName);
			}
			else
				scenarioName = rs.getString(DataLoadColumn.SCENARIO_NAME.getCode());
			
			if(scenarioName != null) scenarioName = scenarioName.trim();
			if (scenarioName != null && !scenarioName.isEmpty()) // Scenario Name is specified.
			{ // check if scenario name is valid.
				boolean found = false;
				for(Scenario scenario : projectScenarios)
				{
					if(scenario.getName().equals(scenarioName))
					{
						scenarioLiKey = scenario.getLiKey();
						scen = scenario;
						found = true;
						break;
					}
				}
				
				if (found)
					liKeys.add(scenarioLiKey); // Scenario found, so add the scenario as a filter for this row
				else
					problems.add(new I18NMessage("services.dataload.import.validation.scenario.invalid.fmt.txt", rs.getCurrentLineNumber(), scenarioName, project.getProjectName()));
			}

			// Handle property column - If present, should be an integer that is valid
			String propertyIdStr=null;

			if (readByColIndexAllowed) {
				if(indexPropertyId != null)
					propertyIdStr = rs.getString(indexPropertyId);
			}
			else
				propertyIdStr = rs.getString(DataLoadColumn.PROPERTY_ID.getCode());
			
			if(propertyIdStr != null)
				propertyIdStr = propertyIdStr.trim();
			// wasNull refers to the last column read, which here is the property id column when it
			// was read.
			if ((propertyIdStr != null) && !propertyIdStr.isEmpty() && !rs.wasNull()) // Property ID is specified.
			{ // check if property ID is valid.
				
				try
				{ // Parse as a number and truncate to an int
					// The text is parsed as a double and cast to int, so "12.0" and "12.9" both
					// become 12.
					propertyId = (int) Double.parseDouble(propertyIdStr);
					
					// When invalid keys are ignored an unknown property id is kept without a
					// problem; only text that cannot be parsed is reported.
					if(!ignoreInvalidKeys && !validPropertyIdsForProject.contains(propertyId))
						problems.add(new I18NMessage("services.dataload.import.validation.property_id.not.found.fmt.txt", rs.getCurrentLineNumber(), propertyId.toString()));
				}
				catch(NumberFormatException nfe)
				{
					problems.add(new I18NMessage("services.dataload.import.validation.property_id.not.an.int.fmt.txt", rs.getCurrentLineNumber(), propertyIdStr));
				}
			}

			// Handle shock column - If present, should be valid
			String shockName = null;

			if (readByColIndexAllowed) {
				if(indexShockName != null)
					shockName = rs.getString(indexShockName);
			}
			else
				shockName = rs.getString(DataLoadColumn.SHOCK_NAME.getCode());
			
			if(shockName != null) shockName = shockName.trim();
			
			String shockLiKey = null;
			if ((shockName != null) && (!shockName.isEmpty()) ) { // Shock Name is specified.
				boolean found = false;
				
				for(VariableShock shock : validShockListForProject)
				{
					// A shock matches only if a scenario was found on this row and the shock
					// belongs to it; the name comparison ignores case while the scenario name
					// match at line 485 is case sensitive.
					if ((scen != null) && (shock.getScenarioKey() == scen.getScenarioKey()) && shock.getShockName().equalsIgnoreCase(shockName))
					{
						shockLiKey = shock.getLiKey();
						found = true;
						break;
					}
				}

				if (found)
				{ // shock is valid, so remove the scenario filter and instead add a filter for this shock.
					liKeys.add(shockLiKey);
					// The shock li_key replaces the scenario li_key, so a row with a valid shock
					// carries the shock filter and not the scenario filter.
					liKeys.remove(scenarioLiKey);
				}
				else
					problems.add(new I18NMessage("services.dataload.import.validation.shock.invalid.fmt.txt", rs.getCurrentLineNumber(), shockName, scenarioName, project.getProjectName()));  
			}
		}

		// Handle Measure Date. Measure date is required.
		Date measureDate = null;
		if (readByColIndexAllowed) {
			measureDate = rs.getDate(indexMeasureDate);
		}
		else
			measureDate = rs.getDate(DataLoadColumn.MEASURE_DATE.getCode());
		
		// A date that fails to parse aborts the whole load when errorOnBadDateFormat is set,
		// instead of being recorded as a row problem.
		if (rs.wasError())
		{ // The value could not be parsed as a date.
			if(errorOnBadDateFormat) throw new StressUnsupportedDateException();
			problems.add(new I18NMessage("services.dataload.import.validation.measure_date.invalid.fmt.txt", rs.getCurrentLineNumber()));
		}
		else if (measureDate == null)
			problems.add(new I18NMessage("services.dataload.import.validation.measure_date.required.fmt.txt", rs.getCurrentLineNumber()));

		// Handle PeriodType and PeriodSk
		String periodType = null, periodId = null;

		if (readByColIndexAllowed) {
			periodType = rs.getString(indexPeriodType);
		}
		else
			periodType = rs.getString(DataLoadColumn.PERIOD_TYPE.getCode());
		
		if(periodType != null) periodType = periodType.trim();
		if ((periodType != null) && !periodType.isEmpty())
		{
			// Fast path: same period type as the last valid one; otherwise check the supported period types.
			if(!lastValidPeriodType.equals(periodType) && !validTimePeriodTypes.contains(periodType))
				problems.add(new I18NMessage("services.dataload.import.validation.period.invalid.fmt.txt", rs.getCurrentLineNumber(), periodType));
			else
			{
				lastValidPeriodType = periodType;
				try{
					if(measureDate != null)
					{
						// No period id is looked up when the date is missing; the missing date was
						// already reported above.
						TimePeriod tp = periodFinder.findTimePeriod(periodType, measureDate);
						periodId = tp.getId();
					}
				}
				catch(IllegalArgumentException iae)
				{ // Specified Period is not a registered/valid timeperiod
					problems.add(new I18NMessage("services.dataload.import.validation.period.invalid.fmt.txt", rs.getCurrentLineNumber(), periodType));
				}
			}
		}
		else
			problems.add(new I18NMessage("services.dataload.import.validation.period.required.fmt.txt", rs.getCurrentLineNumber()));


		// Handle Measure Value
		MeasureValue measureVal = null;

		// Only a VARCHAR column is read as text; any other detected type is read as BigDecimal so
		// the stored number is left as the source gave it.
		if(measureValColType == java.sql.Types.VARCHAR)
		{ // If the column is a varchar, read it as a string
			String val = null;
			if (readByColIndexAllowed) {
				val = rs.getString(indexMeasureVal);
			}
			else
				val = rs.getString(DataLoadColumn.MEASURE_VALUE.getCode());
			
			measureVal = new MeasureValue(val);
		}
		else
		{ // If column is not a varchar, just get whatever the column can turn into a BigDecimal so as long as we do not need to modify the value we won't.
			BigDecimal bd = null;

			if (readByColIndexAllowed) {
				bd = rs.getBigDecimal(indexMeasureVal);
			}
			else
				bd = rs.getBigDecimal(DataLoadColumn.MEASURE_VALUE.getCode());
			
			measureVal = new MeasureValue(bd);
		}

		DataPointType measureValType = measureVal.getType();
		
		// wasNull here reflects the measure value read just above, so a null cell or a value
		// MeasureValue cannot type is reported as missing.
		if(rs.wasNull() || (measureValType == null))
			problems.add(new I18NMessage("services.dataload.import.validation.measure_val.required.fmt.txt", rs.getCurrentLineNumber()));


		// Handle Measurement Comment
		String comment = null;
		if (readByColIndexAllowed) {
			if(indexMeasureComment != null)
				comment = rs.getString(indexMeasureComment);
		}
		else
			comment = rs.getString(DataLoadColumn.MEASURE_COMMENT.getCode());
		
		// A blank comment is stored as null rather than as an empty string.
		if(comment != null)
		{
			comment = comment.trim();
		
			if(comment.length() == 0)
				comment = null;
		}

		DataPointValue dpv = null;
		if (startingRowProblemCount == problems.size())
		{
			// A null source key is stored as 0.
			int dpsKey = (dpSourceKey == null) ? 0 : dpSourceKey;
			// Project rows carry the project, its current iteration and the property id; global
			// rows leave all three null.
			if (projectId != null) {
				// Project specific data
				dpv = new DataPointValue(dpSource, dpsKey /*dpSourceKey*/, measureValType, liKeys, periodId, measureVal.getValue(),
						 projectId, projectCurrentIterationSk, DataPointScope.project, user, timestamp, propertyId /*dpvProperty*/, null /*dpvPropertyCode*/);
			}
			else {
				// Global data
				dpv = new DataPointValue(dpSource, dpsKey /*dpSourceKey*/, measureValType, liKeys, periodId, measureVal.getValue(),
						 null, null, DataPointScope.global, user, timestamp, null /*dpvProperty*/, null /*dpvPropertyCode*/);
			}
			dpv.comment = comment;
		}
		return dpv;
	}
	
	private List<Dimension> dimensions = new ArrayList<Dimension>();
	
	
	
	/**
	 * Thrown instead of a row problem when a measure date cannot be parsed and
	 * errorOnBadDateFormat is set.
	 */
	public static class StressUnsupportedDateException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Returns true only when the whole header row equals one of the two legacy layouts, ignoring
	 * case; a legacy header with any extra or reordered column is not detected here.
	 */
	boolean isDeprecatedHeaderFormat(String[] headers)
	{
		boolean isDeprecatedFormat = false;
		
		// These were the default column names in the old 2.1 format. We specifically use this as a test.
		final String
	        SCENARIO_NAME   = "scenario_name",
	        ENTITY_NAME     = "entity_name",
	        LI_KEY          = "li_key",
	        PERIOD_TYPE     = "period_type",
	        MEASURE_DATE    = "measure_date",
	        MEASURE_VALUE   = "measure_value";
		
		final String[]
			EXPECTED_HEADERS_2_1_HISTORICAL = new String[] { ENTITY_NAME, LI_KEY, PERIOD_TYPE, MEASURE_DATE, MEASURE_VALUE },
			EXPECTED_HEADERS_2_1_FUTURE     = new String[] { SCENARIO_NAME, ENTITY_NAME, LI_KEY, PERIOD_TYPE, MEASURE_DATE, MEASURE_VALUE };
		
		String headerRow = Utils.toLists(headers);
        
		// The header row is deprecated only if it matches one of the old header lists exactly (ignoring case).
		if(   (Utils.toLists(EXPECTED_HEADERS_2_1_HISTORICAL).equalsIgnoreCase(headerRow)) // A historical (no scenario) deprecated header format matches the headers
		   || (Utils.toLists(EXPECTED_HEADERS_2_1_FUTURE).equalsIgnoreCase(headerRow)) )   // A scenario-based deprecated header format matches the headers
			isDeprecatedFormat = true;
		
		return isDeprecatedFormat;
	}

}
