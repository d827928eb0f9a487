/*
 * Registers the scenarios in a run's output data directory with a scenario repository, records
 * each registered scenario in the run_instance_scenario table, and writes a registration log to
 * the server. run() delegates to registerScenarios, which trims and validates the names, posts one
 * import request over REST, clears the table rows for the run instance, and inserts a row per
 * returned scenario. Its finally block writes the log, rescans the run results and destroys the
 * workspace connection. The logWriter builder is created at the start of registerScenarios and
 * shared with the validation helper, so that helper must only run after it is set.
 */
package com.ralnoro.risk.modimp.services.scenariorepo;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.spring.Constants;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.modimp.domain.RunResultType;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.AppSpringContext;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.codec.Charsets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * A runnable Task to register scenarios with the scenario repository.
 *
 */
public class ScenarioRegistrationTask implements Runnable {

	private static final Log logger = LogFactory.getLog(ScenarioRegistrationTask.class);

	/**
	 *  Bean property for long timeout rest template.
	 */
	private static final String REST_TEMPLATE_LONG_TIMEOUT_BEAN = "restTemplateLongTimeout";

	/**
	 *  Session property for long timeout rest template.
	 */
	private static final String REST_TEMPLATE_LONG_TIMEOUT_ATTR = "restTemplateLongTimeout";

	/**
	 *  Object mapper for JSON serialization.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * The version reported when registering scenarios.
	 */

	private String version;

	/**
	 * The run instance.
	 */
	private RunInstanceRep instanceRep;

	/**
	 * The workspace service interface connection to Compute Server.
	 */
	private WorkspaceServiceInterface wsi;

	/**
	 * The class representing the model output directories on the Compute Server.
	 */
	private OutputLocation outDirs;

	/**
	 * The JDBC template used to record registered scenarios.
	 */
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	/**
	 * The session.
	 */
	private RiskSession session;

	/**
	 * The link for scenario repo import file service.
	 */
	private Link importLink;

	/**
	 * The directory service.
	 */
	private DirectoryService directoryService;

	/**
	 * The run instance System service.
	 */
	private RunInstanceSystemService runInstanceSystemService;

	/**
	 * Collects the registration log that is written to a file on the server.
	 */
	private StringBuilder logWriter;

	/**
	 * Only stores the collaborators; logWriter stays null until registerScenarios creates it.
	 */
	public ScenarioRegistrationTask(final String version, final RunInstanceRep instanceRep, 
			final WorkspaceServiceInterface wsi, final OutputLocation outDirs, 
			final NamedParameterJdbcTemplate namedParameterJdbcTemplate, 
			final DirectoryService directoryService, final RunInstanceSystemService runInstanceSystemService,
			final RiskSession session, final Link importLink) {

		this.version = version;
		this.instanceRep = instanceRep;
		this.wsi = wsi;
		this.outDirs = outDirs;
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
		this.session = session;
		this.importLink = importLink;
		this.directoryService = directoryService;
		this.runInstanceSystemService = runInstanceSystemService;
	}

	@Override
	public void run() {

		logger.debug(String.format("Starting scenario registration task for run %s.", instanceRep.getName()));

		// Each call of registerScenarios builds a new log and ends by destroying the workspace
		// connection given to the constructor.
		registerScenarios();

		logger.debug(String.format("Ending scenario registration task for run %s.", instanceRep.getName()));
	}

	public void registerScenarios() {

		// A new builder per call, so each log file holds only this registration;
		// validateScenarioNames and the finally block write into it.
		logWriter = new StringBuilder();
		logWriter.append(">>>\n>>>");
		logWriter.append(MessageFormat.format(getString("ScenarioRegistrationServiceImpl.RegistrationLogTitle.fmt"),
				instanceRep.getName()));
		logWriter.append("\n>>>\n\n");
		List<Scenario> addedScenarios = null;
		// Tracks whether the DELETE has already run, so the outer catch does not repeat it when a
		// later step such as an insert fails.
		boolean placeHolderDeleted = false;

		try {

			ScenarioImportDataHelper scenDataHelper = new ScenarioImportDataHelper(wsi);

			// get the names of all scenarios in the library
			List<String> scenarioNamesSource = scenDataHelper.getScenarioNames(instanceRep.getName(), outDirs);

			logger.debug(String.format("Got %d scenario names for run %s.", scenarioNamesSource.size(), instanceRep.getName()));

			// The trimmed copy is used only for validation and the log; the import request below
			// sends the directory path, not these names.
			List<String> scenarioNames = new ArrayList<String>(scenarioNamesSource.size());
			for (String name : scenarioNamesSource) {
				scenarioNames.add(name.trim());
			}


			// check that scenario names are valid
			boolean badNameDetected = validateScenarioNames(scenarioNames);
			// One invalid name aborts the whole registration and no import request is sent; the
			// return still runs the finally block, so the log is written and the connection
			// destroyed.
			if (badNameDetected) {
				logWriter.append("\n\n");
				logWriter.append(getString("ScenarioRegistrationServiceImpl.NoScenariosRegistered.InvalidNames.txt"));

				deleteVersionPlaceholderEntry();
				return;
			}

			try {
				// Repository failures are caught here and not rethrown, so addedScenarios stays
				// null and the flow continues to the delete and the "unable to register" message.
				addedScenarios = addScenarios(this.outDirs.getOutputDataDirPath());
			} catch (Exception ex) {
				logger.warn(String.format("Exception from repository when attempting to register scenario(s) with version %s for run %s. %s", 
						version, instanceRep.getName(), ex.getMessage()));

				logWriter.append(MessageFormat.format(getString("ScenarioRegistrationServiceImpl.Error.ExceptionFromRepository.fmt"),
						version, instanceRep.getName(), ex.getMessage()));

			}

			logger.debug(String.format("Added scenarios for scenario registration task for run %s.", instanceRep.getName()));
			// Runs before the inserts and removes every row for this run instance key, so the
			// table ends up holding only the scenarios from this registration.
			deleteVersionPlaceholderEntry();
			placeHolderDeleted = true;
			
			// did we actually register anything?
			if (CollectionUtils.isEmpty(addedScenarios)) {
				logWriter.append("\n" +
						MessageFormat.format(getString("ScenarioRegistrationServiceImpl.Error.UnableToRegisterScenarios.fmt"),
								instanceRep.getName()) + "\n");
			} else {

				// add an entry to database for each scenario registered
				for (Scenario addedScenario : addedScenarios) {
					HashMap<String, Object> parms = new HashMap<>();
					parms.put("instanceKey", instanceRep.getId());
					parms.put("scenarioId", addedScenario.getRestId());
					parms.put("scenarioName", addedScenario.getName());
					parms.put("scenarioVersion", addedScenario.getVersion());

					MapSqlParameterSource idsParamSource = new MapSqlParameterSource(parms);

					// One insert per scenario; if one fails, control goes to the outer catch,
					// which skips the delete because placeHolderDeleted is already true.
					namedParameterJdbcTemplate.update(
							"INSERT INTO run_instance_scenario (run_instance_sk, scenario_id, scenario_nm, scenario_version) VALUES (:instanceKey, :scenarioId, :scenarioName, :scenarioVersion)",
							idsParamSource);

					logWriter.append(
							MessageFormat.format(getString("ScenarioRegistrationServiceImpl.ScenarioRegistered.fmt"),
									addedScenario.getName(), addedScenario.getVersion()) + "\n");
				}
			}

		} catch (Exception ex) {

			logger.error("Exception encountered while registering scenarios.", ex);

			logWriter.append(MessageFormat.format(getString("ScenarioRegistrationServiceImpl.Error.RegisterScenariosException.fmt"),
					instanceRep.getName(), ex.getMessage()));

			// Only reached when the failure came before the delete, for example while reading the
			// scenario names.
			if (!placeHolderDeleted) {
				deleteVersionPlaceholderEntry();
			}
		} finally {

			logger.debug(String.format("Writing to server file for run %s.", instanceRep.getName()));

			// always try to copy the log to the runs directory on server
			// and always try to close the workspace connection

			String logDirPath = outDirs.getLogFilePathForResultType(RunResultType.scenarioRegistrationLog);

			// write the file to host file system
			// content of file is encoded in utf-8
			byte[] bytes = null;
			try {
				// The log is encoded as UTF-8; if that fails, the platform default charset is used
				// so a file is still written.
				bytes = logWriter.toString().getBytes(Charsets.UTF_8.name());
			} catch (Exception e) {
				logger.error(String.format("Encountered exception when encoding scenario registration log - %s", e.getMessage()));
				bytes = logWriter.toString().getBytes();
			}

			// Runs on every path, including the early return for invalid names; writeToServerFile
			// logs its own failures instead of throwing.
			writeToServerFile(bytes, logDirPath);

			// Rescans the run's directory so the recorded results include the new registration
			// log.
			updateRunResults();

			try {
				// Comes last because writeToServerFile and updateRunResults both use the workspace
				// connection.
				wsi.destroy();
			} catch (GeneralServiceExceptionHolder e) {
				// failed to close, only logged
				logger.warn("Exception encountered during scenario registration while attempting to close workspace.", e);
			}

		}

	}

	private String getString(String key) {
		return Messages.getString(key, session.getLocale());
	}


	/**
	 * Builds the query by plain concatenation, so only dataSourceArgs passes through
	 * RestUtils.encodeUrl. For example, with scenarioDir "/out" and run "R1", the query is
	 * "?baseDir=/out&dataset=econdata_scenarios&dataSource=R1&dataSourceArgs=...". The POST
	 * carries headers but no body, and the JSON response is read as a ResourceCollection of
	 * Scenario. Its items are returned, and they may be null.
	 */
	private List<Scenario> addScenarios(String scenarioDir) throws Exception {
		String url = importLink.getHref() +
				"?baseDir=" + scenarioDir + // input folder for scens on server host
				"&dataset=econdata_scenarios" +
				String.format("&dataSource=%s", getRunInstanceCubeName()) +
				String.format("&dataSourceArgs=%s", composeCubeURLParam());

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(Constants.COLLECTION_JSON);
		headers.add("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");
		HttpEntity<List<ScenarioDetails>> request = new HttpEntity<List<ScenarioDetails>>(headers);

		ResponseEntity<String> response = getTemplate().postForEntity(url, request, String.class);
		ResourceCollection<Scenario> body = objectMapper.readValue(response.getBody(), 
				new TypeReference<ResourceCollection<Scenario>>(){});

		List<Scenario> imports = body.getItems();

		return imports;
	}

	/**
	 * Each part falls back to the directory service when the run instance leaves it empty. A null
	 * workgroup becomes "". The four pairs are joined into one string and passed to
	 * RestUtils.encodeUrl as a single value.
	 */
	private String composeCubeURLParam() throws Exception{
		String swcName = instanceRep.getSwcName();
		if(StringUtils.isEmpty(swcName)){
			swcName = directoryService.getSoftwareComponentName();
		}

		String swcProperty = instanceRep.getSwcOutProperty();
		if(StringUtils.isEmpty(swcProperty)){
			swcProperty = directoryService.getRootDirMetadataKey();
		}

		String runInstanceDir = instanceRep.getRunLocation();
		// Uses StringUtils.isEmpty, so both null and "" fall back. The run directory lookup takes
		// the run name and workgroup, and the workgroup may still be null at this point.
		if(StringUtils.isEmpty(runInstanceDir)){
			runInstanceDir = directoryService.getRunDirectoryName(instanceRep.getName(), instanceRep.getWorkGroupName());
		}

		String runInstanceWorkgroupName = instanceRep.getWorkGroupName();
		if(runInstanceWorkgroupName == null){
			runInstanceWorkgroupName = "";
		}

		return RestUtils.encodeUrl(
				"swcName=" + swcName + 
				"&swcProperty=" + swcProperty + 
				"&runInstance=" + runInstanceDir + 
				"&workgroup=" + runInstanceWorkgroupName);
	}

	/**
	 * Opens a fileref for filePath and writes the bytes through a binary stream. Every exception
	 * is caught and logged, so a failed write never stops the caller's finally block.
	 */
	private void writeToServerFile(byte[] contentsToWrite, String filePath) throws MimInternalErrorException{

		FilerefServiceInterface newFile = null;
		BinaryStreamServiceInterface binaryStream = null;

		try{
			FileServiceInterface fileService = wsi.getFileService();

			boolean doesExist = fileService.doesFileExist(filePath);

			AssignFileref assignment = new AssignFileref();		
			assignment.setExternalFile(filePath);

			newFile = fileService.assignFileref(assignment);

			// If an earlier log file exists at this path, the new log is appended after it instead
			// of replacing it.
			StreamOpenModeType mode = doesExist ? StreamOpenModeType.APPEND : StreamOpenModeType.WRITE;
			binaryStream = newFile.openBinaryStream(mode);

			binaryStream.writeBytes(contentsToWrite);

		}catch(Exception e){

			String msg = MessageFormat.format(
					Messages.getDebugString("DirectoryServiceHelper.Error.WriteFile.Failed.fmt"), //$NON-NLS-1$
					filePath);

			logger.error(msg, e);

		}finally{
			// The stream and the fileref are destroyed in separate try blocks, so a failure
			// closing one still lets the other be closed.
			if(binaryStream!=null){
				try{
					binaryStream.destroy();
				}catch(Exception w){
					logger.error("Error in stream destroy for file " + filePath, w);
				}
			}

			if(newFile!=null){
				try{
					newFile.destroy();
				}catch(Exception e){
					logger.error("Error in File Ref destroy for file " + filePath, e);
				}
			}
		}
	}
	/**
	 * Scans the run's directory through the workspace file service and records the results against
	 * the run instance id. Failures are only logged, so the workspace is still destroyed
	 * afterwards.
	 */
	private void updateRunResults() {
		try {
			RunInstanceDirectoryStructure results = directoryService.scanRunInstanceResults(instanceRep.getName(),
					instanceRep.getWorkGroupName(), wsi.getFileService());

			runInstanceSystemService.recordRunInstanceResults(instanceRep.getId(), results);
		} catch (Exception e) {
			logger.error(String.format("Exception encountered trying to rescan and update run results scenario registration completion for run %s - %s",
					instanceRep.getName(), e.getMessage()));
		}
	}

	/**
	 * Deletes every run_instance_scenario row for this run instance, not only a placeholder row.
	 */
	private void deleteVersionPlaceholderEntry() {

		HashMap<String, Object> parms = new HashMap<>();
		parms.put("instanceKey", instanceRep.getId());

		MapSqlParameterSource idsParamSource = new MapSqlParameterSource(parms);

		namedParameterJdbcTemplate.update("DELETE FROM run_instance_scenario where run_instance_sk=:instanceKey", idsParamSource);

	}

	/**
	 * Checks every name instead of stopping at the first bad one, so the log lists a valid or
	 * invalid line for each. The result is true if any name failed.
	 */
	private boolean validateScenarioNames(List<String> scenarioNames) {

		boolean badNameDetected = false;

		for (String scenarioName : scenarioNames) {

			String validationResponse = validateScenarioName(scenarioName);

			if (validationResponse != null) {
				badNameDetected = true;
				logWriter.append(MessageFormat.format(getString("ScenarioRegistrationServiceImpl.InvalidScenarioName.fmt"),
						scenarioName, validationResponse) + "\n");
			} else {
				logWriter.append(
						MessageFormat.format(getString("ScenarioRegistrationServiceImpl.ValidScenarioName.fmt"),
								scenarioName) + "\n");
			}

		}

		return badNameDetected;

	}

	/**
	 * Validate a scenario name for registration in the repository
	 * @param scenarioName
	 * @return a descriptive message identifying the reason a scenario name fails validation or null if the scenario name is valid.
	 */
	private String validateScenarioName(String scenarioName) {
		// The checks run in order: empty, then longer than 32 characters, then the pattern. A
		// 33-character name returns the too-long message without being matched against the
		// pattern.
		if (StringUtils.isEmpty(scenarioName)) {
			return getString("ScenarioRegistrationServiceImpl.ScenarioNameEmpty.txt");
		}

		// max length of 32
		if (scenarioName.length() > 32) {
			return getString("ScenarioRegistrationServiceImpl.ScenarioNameTooLong.txt");
		}

		Pattern regex = ValidationHelper.SAS_NAME_PATTERN;

		// matches() requires the whole name to fit ValidationHelper.SAS_NAME_PATTERN, not just a
		// prefix.
		if (!regex.matcher(scenarioName).matches()) {
			return getString("ScenarioRegistrationServiceImpl.ScenarioNameInvalidChars.txt");
		}

		return null;
	}

	/**
	 * The long-timeout template is cached in the session. The first call fetches the bean from the
	 * Spring context and stores it, and later calls in the same session reuse it.
	 */
	private RestTemplate getTemplate(){
		RestTemplate template = (RestTemplate)session.getAttribute(REST_TEMPLATE_LONG_TIMEOUT_ATTR);
		if(template == null){
			template = (RestTemplate)AppSpringContext.getApplicationContext().getBean(REST_TEMPLATE_LONG_TIMEOUT_BEAN);
			session.setAttribute(REST_TEMPLATE_LONG_TIMEOUT_ATTR, template);
		}
		return template;
	}

	/**
	 * The run instance name is sent as the dataSource parameter of the import request.
	 */
	private String getRunInstanceCubeName(){
		return instanceRep.getName();
	}

}
