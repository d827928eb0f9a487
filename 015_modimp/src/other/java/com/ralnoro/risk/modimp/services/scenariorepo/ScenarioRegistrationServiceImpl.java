/*
 * Registers a run instance's scenarios with a scenario repository REST service and records them in
 * the run_instance_scenario table. preRegisterScenarios reserves a version of the form creator_n,
 * writes it into the run's dataset and inserts a placeholder row. registerScenarios gathers what a
 * ScenarioRegistrationTask needs and starts it on a new thread. unRegisterScenarios removes each
 * recorded scenario from the repository and then deletes the run's rows. Repository links are read
 * from the service registry on first use and then cached in fields.
 */
package com.ralnoro.risk.modimp.services.scenariorepo;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.DefaultConfigurationBasedMvaConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.domain.RunResultType;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.BaseServiceImpl;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.mapper.RunInstanceScenarioRepMapper;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceScenarioRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioRepoAPI;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.HttpClientErrorException;

public class ScenarioRegistrationServiceImpl extends BaseServiceImpl implements ScenarioRegistrationService
{

	private static final Log logger = LogFactory.getLog(ScenarioRegistrationServiceImpl.class);
	
	/**
	 * Name under which the repository's REST endpoint is looked up in the service registry.
	 */
	public static final String REPOSITORY_SERVICE_NAME = "RiskCommonScenarioRepository";
	
	/**
	 * User id, underscore, number; for example user1 and 3 give user1_3.
	 */
	public static final String VERSION_FORMAT = "%s_%d";
	
	/**
	 * Named parameters are filled from a map in preRegisterScenarios.
	 */
	public static final String INSERT_SQL = "INSERT INTO run_instance_scenario (run_instance_sk, scenario_id, scenario_nm, scenario_version) VALUES (:instanceKey, :scenarioId, :scenarioName, :scenarioVersion)";
	public static final String DELETE_SQL = "DELETE FROM run_instance_scenario where run_instance_sk=:instanceKey";
	public static final String SELECT_UNREGISSTER_SQL = "select scenario_id, scenario_nm, scenario_version from run_instance_scenario where run_instance_sk = ?";
	/**
	 * After String.format, each doubled percent sign becomes a single LIKE wildcard on either side
	 * of the inserted text.
	 */
	public static final String SELECT_VERSION_SQL = "select scenario_version from run_instance_scenario where scenario_version like '%%%s_%%' ";

	public static final int SCENARIO_NAME_LENGTH_MAX = 32;

	public static final String SCENARIO_REGIS_BASEDIR_PARM = "?baseDir=";
	public static final String SCENARIO_REGIS_DATASET_PARM = "&dataset=econdata_scenarios";
	public static final String SCENARIO_REGIS_DATA_SOURCE_PARM = "&dataSourceArgs=%s";
	public static final String SCENARIO_REGIS_SWC_NAME_PARM = "swcName=";
	public static final String SCENARIO_REGIS_SWC_PROPERTY_PARM = "&swcProperty=";
	public static final String SCENARIO_REGIS_RUN_INSTANCE_PARM = "&runInstance=";
	public static final String SCENARIO_REGIS_WORKGROUP_PARM = "&workgroup=";
	public static final String SCENARIO_REGIS_CUBE_NAME_PARM = "&dataSource=%s";
	
	private final ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * The constructor builds both templates from the same DataSource.
	 */
	private final JdbcTemplate jdbcTemplate;
	
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	/**
	 * Filled on the first call to getRootLinks and reused afterwards; it stays null until a fetch
	 * succeeds.
	 */
	private List<Link> rootLinks;
	
	/**
	 * Optional, so it stays null when no registry bean is available.
	 */
	@Autowired(required = false)
	private ServiceRegistryInterface registry;

	@Autowired
	private DirectoryService directoryService;
	
	@Autowired
	private SessionCachedMvaConnectionFactory sasConnectionFactory;
	
	@Autowired
	private DefaultConfigurationBasedMvaConnectionFactory mvaConnectionFactory;
	
	@Autowired
	private RunInstanceSystemService runInstanceSystemService;
	
	/**
	 * Kept so registerScenarios can give each task its own template.
	 */
	private DataSource dataSource;

	/**
	 * Caches the result of getImportLink; a null lookup result is not cached, so the search
	 * repeats.
	 */
	private Link importLink;
	
	private Link scenariosLink;
	
	@Autowired
	protected ScenarioRegistrationServiceImpl(DataSourceProvider dataSourceProvider)
	{
		dataSource = dataSourceProvider.getDataSource();
		jdbcTemplate = new JdbcTemplate(dataSource);
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}
	
	/**
	 * Reserves the next version number for the creator, writes it into the run's scenario dataset,
	 * and inserts the placeholder row. On any failure it removes that run's rows, appends an error
	 * to the registration log, and returns null.
	 */
	@Override
	public String preRegisterScenarios( RunInstanceRep runInstanceRep)
	{
		String versionText = null;
		OutputLocation outDirs = null;
		
		try
		{
			// Runs first, so a failure here leaves outDirs null and no log file is written.
			int nextVersion = getNextVersion(runInstanceRep);
			
			// For example, a creator of user1 whose highest existing version is 4 gets user1_5.
			versionText = formatVersion(runInstanceRep.getCreatedBy(), nextVersion);
			
			outDirs = directoryService.getOutputDirectories(runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
			
			ScenarioImportDataHelper scenDataHelper = new ScenarioImportDataHelper( getWorkspaceServiceInterface() );
			
			//	Update the RI's scenario version value to the one being used for the registration.
			
			scenDataHelper.updateScenarioVersion(versionText, runInstanceRep.getName(), outDirs);
			
			HashMap<String, Object> parms = new HashMap<String, Object>();
			parms.put("instanceKey", runInstanceRep.getId());
			// Scenario id 0 and an empty name mark the row as a placeholder; unRegisterScenarios
			// skips rows with id 0.
			parms.put("scenarioId", 0);
			parms.put("scenarioName", "");
			parms.put("scenarioVersion", versionText);

			MapSqlParameterSource idsParamSource = new MapSqlParameterSource(parms);

			namedParameterJdbcTemplate.update(INSERT_SQL, idsParamSource);
		}
		catch (Exception e)
		{
			// DELETE_SQL matches on the run key only, so every row for this run is removed, not
			// just the placeholder.
			deleteVersionPlaceholderEntry(runInstanceRep);
			
			versionText = null;
			
			// The log file path depends on the output directories, so the log is written only when
			// they were resolved before the failure.
			if( outDirs != null )
			{
				StringBuilder logWriter = new StringBuilder();
				logWriter.append(">>>\n>>>");
				logWriter.append(MessageFormat.format(Messages.getString("ScenarioRegistrationServiceImpl.RegistrationLogTitle.fmt"), runInstanceRep.getName()));
				logWriter.append("\n>>>\n\n");
				logWriter.append(MessageFormat.format(Messages.getString("ScenarioRegistrationServiceImpl.Error.UnableToPreregisterScenarios.fmt"), runInstanceRep.getName()));
				
				try
				{
					String logDirPath = outDirs.getLogFilePathForResultType(RunResultType.scenarioRegistrationLog);

					directoryService.writeToServerFile(logWriter.toString(), logDirPath);
				}
				catch (Exception e2)
				{
					logger.error(String.format("Exception trying to write scenario registration log for pre-registration exception for run %s.", runInstanceRep.getName()), e2);
				}
			}
		}
		
		return versionText;
	}
	
	@Override
	public synchronized Thread registerScenarios( String version, RunInstanceRep runInstanceRep )
	{		
		WorkspaceServiceInterface wsi = null;

		NamedParameterJdbcTemplate taskNamedParameterJdbcTemplate = null;
		
		OutputLocation outDirs = null;
		
		// This local shadows the field; getImportLink still fills the field cache.
		Link importLink = null;
		
		try
		{
			wsi = getTaskWorkspaceServiceInterface();
			
			// A fresh template per task, separate from the shared one.
			taskNamedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
			
			outDirs = directoryService.getOutputDirectories(runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
			
			importLink = getImportLink();
		}
		catch (Exception e)
		{
			logger.error(String.format("Exception encountered while creating scenario registration task - %s", e.getMessage()));
			
			try
			{
				// Setup failed, so the placeholder row from pre-registration is removed and an
				// error is appended to the registration log.
				deleteVersionPlaceholderEntry(runInstanceRep);
				
				// Fetched again because the earlier call may be the one that threw.
				outDirs = directoryService.getOutputDirectories(runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
				String logDirPath = outDirs.getLogFilePathForResultType(RunResultType.scenarioRegistrationLog);

				StringBuilder logWriter = new StringBuilder();
				logWriter.append(">>>\n>>>");
				logWriter.append(MessageFormat.format(Messages.getString("ScenarioRegistrationServiceImpl.RegistrationLogTitle.fmt"), runInstanceRep.getName()));
				logWriter.append("\n>>>\n\n");
				logWriter.append(Messages.getString("ScenarioRegistrationServiceImpl.ErrorRegisteringScenarios.txt"));
				directoryService.writeToServerFile( logWriter.toString(), logDirPath);
			}
			catch (Exception e2)
			{
				logger.error(String.format("Exception occurred trying to write scenario registration log after exception encountered creating scenario registration task - %s", e.getMessage()));
			}
		}
		
		// If any setup step threw, it and the later steps left their variables null, so no thread
		// is started and null is returned. A missing import link from findLink gives the same
		// result.
		if( wsi != null && taskNamedParameterJdbcTemplate != null && outDirs != null && importLink != null )
		{
			ScenarioRegistrationTask scenarioRegistrationTask = new ScenarioRegistrationTask( 
	            version, 
	            runInstanceRep,
	            wsi,
	            outDirs,
	            taskNamedParameterJdbcTemplate,
	            directoryService,
	            runInstanceSystemService,
	            RiskSessionHolder.getSession(),
	            importLink
	        );

			// Named after the run so it can be identified; the caller receives the started thread.
			Thread thread = new Thread(scenarioRegistrationTask, "Scenario registration - " + runInstanceRep.getName());
			thread.start();
			return thread;
		}
		else
		{
			return null;
		}
	}
	
	@Override
	@Transactional
	public void unRegisterScenarios( RunInstanceRep runInstanceRep )
	{	
		try
		{
			List<RunInstanceScenarioRep> runInstanceScenarioReps = 
				jdbcTemplate.query(SELECT_UNREGISSTER_SQL, new Object[] { runInstanceRep.getId() }, new RunInstanceScenarioRepMapper());
		
			StringBuilder logWriter = new StringBuilder();

			logWriter.append("\n\n>>>\n");
			logWriter.append(MessageFormat.format(Messages.getString("ScenarioRegistrationServiceImpl.UnregistrationLogTitle.fmt"), runInstanceRep.getName()));
			logWriter.append("\n>>>\n\n");

			if (CollectionUtils.isNotEmpty(runInstanceScenarioReps))
			{
				for (RunInstanceScenarioRep scenarioRep : runInstanceScenarioReps)
				{
					// Rows with id 0 are placeholders with no repository entry, so the lookup is
					// skipped for them.
					Scenario scenarioToUnregister = scenarioRep.getScenarioId() == 0 ? null
							: getScenarioByKey(scenarioRep.getScenarioId());
	
					// getScenarioByKey returns null when the repository answers 404, so such rows
					// are skipped without error.
					if (scenarioToUnregister != null)
					{
						removeScenario(scenarioToUnregister);
						logWriter.append(
								MessageFormat.format(Messages.getString("ScenarioRegistrationServiceImpl.ScenarioUnregistered.fmt"),
										scenarioToUnregister.getName(), scenarioToUnregister.getVersion()));
						logWriter.append("\n");
					}
				}
			}
			
			OutputLocation outDirs = directoryService.getOutputDirectories(runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
			// The unregistration log is appended only if the registration log file already exists
			// in the output log directory.
			boolean scenRegisLogFileExists = directoryService.doesFileExist(outDirs.getOutputLogDirPath(), "MIPScenarioRegistration.log");

			if( scenRegisLogFileExists )
			{
				String logDirPath = outDirs.getLogFilePathForResultType(RunResultType.scenarioRegistrationLog);
				directoryService.writeToServerFile( logWriter.toString(), logDirPath);
			}
			
			// Runs after the repository removals, so an exception anywhere above skips it and the
			// rows remain.
			String sql = "delete from run_instance_scenario where run_instance_sk = " + runInstanceRep.getId();
			jdbcTemplate.execute(sql);
		}
		catch (Exception e)
		{
			// The error is logged with the full stack trace. A short message is then written only
			// if the registration log already exists.
			logger.error(String.format("Exception occurred trying to unregister scenarios for run %s.", runInstanceRep.getName()), e);
			
			try
			{
				OutputLocation outDirs = directoryService.getOutputDirectories(runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
				boolean scenRegisLogFileExists = directoryService.doesFileExist(outDirs.getOutputLogDirPath(), "MIPScenarioRegistration.log");
				
				if( scenRegisLogFileExists )
				{
					String logDirPath = outDirs.getLogFilePathForResultType(RunResultType.scenarioRegistrationLog);

					StringBuilder logWriter = new StringBuilder();
					logWriter.append("\n\n>>>\n>>>\n");
					logWriter.append(Messages.getString("ScenarioRegistrationServiceImpl.ErrorUnregisteringScenarios.txt"));
					directoryService.writeToServerFile( logWriter.toString(), logDirPath);
				}
			}
			catch (Exception e2)
			{
				logger.error(String.format("Exception occurred trying to write scenario registration log after exception encountered unregistering scenarios for run %s.", runInstanceRep.getName()), e);
			}
		}
	}
	
	/**
	 * Fetches one scenario by its numeric key and deserializes the JSON body. It returns null on
	 * 404 and rethrows any other client error.
	 */
	private Scenario getScenarioByKey(int scenarioKey) throws Exception
	{
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Arrays.asList(ScenarioRepoAPI.SCENARIO_MEDIA_TYPE));
		
		Link link = getScenariosLink();
		
		// The {scenarioId} template variable is expanded from the scenarioKey argument passed to
		// exchange.
		String url =  link.getHref() + "/{scenarioId}";
		
	    HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

	    // this flavor of exchange() with varargs
	    ResponseEntity<String> resp;
	    try {
	        resp = getTemplate().exchange(url, HttpMethod.GET, entity, String.class, scenarioKey);
	    } catch (HttpClientErrorException e) {
	        // A scenario that no longer exists gives null.
	        if (e.getStatusCode() == HttpStatus.NOT_FOUND) {
	            return null;
	        }
	        throw e;
	    }

	    // Deserialized with the shared ObjectMapper into a Scenario.
	    Scenario scenario = objectMapper.readValue(resp.getBody(), new TypeReference<Scenario>(){});

		return scenario;	
	}
    
	private void removeScenario( Scenario scen) throws Exception
	{
		Link link = getScenariosLink();
		// link is the cached scenariosLink object, so its rel stays changed. Later calls still
		// return it, because the cache checks only for null.
		link.setRel("delete");
		
		// The scenario's REST id is appended as the last path segment.
		String url =  link.getHref() + "/" + scen.getRestId();
		
		getTemplate().delete(url, scen.getRestId());
	}
    
    /**
     * Asks the registry for the repository URL, issues a GET on it and keeps the link list. A
     * failed fetch leaves the cache null, so the next call tries again.
     */
    private List<Link> getRootLinks() throws Exception 
    {
    	if (rootLinks == null) 
    	{
			ServiceParameters parameters = new ServiceParameters(REPOSITORY_SERVICE_NAME, ServiceType.REST);
			RegisteredService service = registry.getService(parameters);
			String url = service.getUrl();
			
			ResponseEntity<String> resp = getTemplate().getForEntity(url, String.class);
			
			Links links = objectMapper.readValue(resp.getBody(), new TypeReference<Links>(){});
			
			rootLinks = links.getLinks();
		}
		
		return rootLinks;
    }
    
	/**
	 * Returns the first root link whose rel and type both match, ignoring case, or null when none
	 * matches.
	 */
	private Link findLink(String rel, String type) throws Exception
	{
		for (Link link : getRootLinks()) 
		{
			if (StringUtils.equalsIgnoreCase(link.getRel(), rel) 
					&& StringUtils.equalsIgnoreCase(link.getType(), type)) 
			{
				return link;
			}
		}
		
		return null;
	}
	
	private Link getImportLink() throws Exception 
	{
		if (importLink != null) 
		{
			return importLink;
		}
		
		importLink = findLink("importScenarios", "application/vnd.sas.collection+json");
		return importLink;
	}
	
	/**
	 * Same caching as getImportLink, for the scenarios collection link.
	 */
	private Link getScenariosLink() throws Exception
	{
		if (scenariosLink != null)
		{
			return scenariosLink;
		}
		
		scenariosLink = findLink("scenarios", "application/vnd.sas.collection+json");
		return scenariosLink;
	}
	

	protected WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception
	{
		WorkspaceServiceInterface wsi = sasConnectionFactory.connect(RiskSessionHolder.getSession());

		return wsi;
	}

	protected WorkspaceServiceInterface getTaskWorkspaceServiceInterface() throws Exception
	{
		WorkspaceServiceInterface wsi = mvaConnectionFactory.connect(RiskSessionHolder.getSession());

		return wsi;
	}
	
	private  String formatVersion(String userId, int version)
	{
		// For example, user1 and 2 give user1_2.
		return String.format(VERSION_FORMAT, userId, version);
	}
	
	/**
	 * Collects existing versions whose text matches the creator's pattern and parses the part
	 * after the last underscore. It returns the highest number plus one, or 1 when no row matches.
	 */
	private int getNextVersion(RunInstanceRep runInstance)
	{
		// Same pattern as SELECT_VERSION_SQL, with the user id bound as a parameter.
		String sql = "select scenario_version from run_instance_scenario where scenario_version like ? ";
		// For example, if the matched values are user1_1, user1_4 and user1_x, the parsed numbers
		// are 1 and 4 and the result is 5.
		List<String> versions = jdbcTemplate.queryForList(sql, String.class, "%" + runInstance.getCreatedBy() + "_%");
		
		if (versions.size() > 0)
		{
			List<Integer> versionNums = new ArrayList<Integer>();
			
			for (String version : versions)
			{
				int index = StringUtils.lastIndexOf(version, '_');
				String numStr = version.substring(index + 1);
				
				try
				{
					// A part that is not an integer is logged as a warning and left out of the
					// maximum.
					int numVer = Integer.valueOf(numStr);
					
					versionNums.add(numVer);
				}
				catch (NumberFormatException nfe)
				{
					logger.warn(String.format("Could not convert scenario version string %s to a number.", numStr));
				}
			}
			
			int[] verInts = new int[versionNums.size()];
			
			for( int i=0;i < versionNums.size(); i++ )
			{
				verInts[i] = versionNums.get(i);
			}
			
			// NumberUtils.max throws IllegalArgumentException on an empty array. That happens when
			// rows matched but none ended in a number, and preRegisterScenarios catches it.
			int maxVer = NumberUtils.max(verInts);
			
			return maxVer + 1;
		}
		
		return 1;
	}
	
	/**
	 * Removes every run_instance_scenario row for the run, placeholder or not, using the shared
	 * template.
	 */
	private void deleteVersionPlaceholderEntry(RunInstanceRep runInstanceRep)
	{
		HashMap<String, Object> parms = new HashMap<String, Object>();
		parms.put("instanceKey", runInstanceRep.getId());
	
		MapSqlParameterSource idsParamSource = new MapSqlParameterSource(parms);
	
		namedParameterJdbcTemplate.update(DELETE_SQL, idsParamSource);
	}
	

	
}
