/*
 * Registers the scenarios a run produced with the scenario repository over REST, records them in
 * run_instance_scenario, and builds a text registration log as it goes. run() calls
 * registerScenarios. That method restores the session, security and locale contexts onto the
 * worker thread, reads and trims the scenario names, and validates them. It then posts one import
 * request, locks each returned scenario with a conditional PUT, and inserts one row per scenario.
 * Whatever the outcome, the finally block writes the log to a server file, rescans the run results
 * and destroys the workspace. The logWriter field is created at the start of registerScenarios and
 * is shared with the helpers that append to it, so those helpers only work after that point.
 */
package com.ralnoro.risk.modimp.services.scenariorepo;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.spring.Constants;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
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
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.i18n.SimpleLocaleContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.client.RestOperations;

/**
 * Runs on a thread other than the submitting one, so the constructor captures the risk session and
 * security context. registerScenarios then puts them back into their thread-bound holders before
 * any repository call.
 */
public class ScenarioRegistrationTask implements Runnable {

    private static final Log logger = LogFactory.getLog(ScenarioRegistrationTask.class);

    /**
     * Matches any character in the Java regex class \p{Cntrl} (U+0000 to U+001F and U+007F), plus
     * U+2029 (paragraph separator) and U+202B (right-to-left embedding). For example, "Base\tCase"
     * is rejected because of its tab.
     */
    private static final Pattern CTRL_CHARS = Pattern.compile("[\\p{Cntrl}\\u2029\\u202b]");

    /**
     * One Jackson 1 mapper is reused for every response parsed by this task.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private String version;
    private RunInstanceRep instanceRep;
    private WorkspaceServiceInterface wsi;
    private OutputLocation outDirs;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private JdbcTemplate sasJdbcTemplate;
    private RiskSession session;
    private Link importLink;
    private DirectoryService directoryService;
    private RunInstanceSystemService runInstanceSystemService;
    private RestOperations restTemplate;
    private SecurityContext securityContext;

    // registration log for the current run
    private StringBuilder logWriter;

    /**
     * Only stores references and makes no calls. The task destroys wsi in registerScenarios, so
     * the caller must not use that workspace after the task has run.
     */
    public ScenarioRegistrationTask(String version, RunInstanceRep instanceRep, WorkspaceServiceInterface wsi,
            JdbcTemplate sasJdbcTemplate, OutputLocation outDirs, NamedParameterJdbcTemplate namedParameterJdbcTemplate,
            DirectoryService directoryService, RunInstanceSystemService runInstanceSystemService, RiskSession session,
            Link importLink, RestOperations restTemplate, SecurityContext securityContext) {

        this.version = version;
        this.instanceRep = instanceRep;
        this.sasJdbcTemplate = sasJdbcTemplate;
        this.outDirs = outDirs;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.session = session;
        this.importLink = importLink;
        this.wsi = wsi;
        this.directoryService = directoryService;
        this.runInstanceSystemService = runInstanceSystemService;
        this.restTemplate = restTemplate;
        this.securityContext = securityContext;
    }

    @Override
    public void run() {
        logger.debug(String.format("Starting scenario registration task for run %s.", instanceRep.getName()));
        registerScenarios();
        logger.debug(String.format("Ending scenario registration task for run %s.", instanceRep.getName()));
    }

    /**
     * Builds a fresh log on every call, so the log file holds only this invocation's output. Every
     * exit path, including the early return for invalid names, passes through the finally block.
     */
    public void registerScenarios() {
        // used to keep log of registration results
        this.logWriter = new StringBuilder();
        this.logWriter.append(">>>\n>>>");
        this.logWriter.append(MessageFormat.format(
                getString("ScenarioRegistrationServiceImpl.RegistrationLogTitle.fmt"), instanceRep.getName()));
        this.logWriter.append("\n>>>\n\n");

        // restore risk session, security context, and locale context to task thread
        RiskSessionHolder.setSession(session);
        SecurityContextHolder.setContext(securityContext);
        // getString reads the locale from session directly; the LocaleContextHolder value is for
        // other code running on this thread.
        LocaleContextHolder.setLocaleContext(new SimpleLocaleContext(session.getLocale()));

        // Records whether the run's rows were already deleted, so the outer catch does not delete
        // again. If an insert fails after the delete, the rows inserted so far are kept.
        boolean placeHolderDeleted = false;
        try {
            ScenarioImportDataHelper scenDataHelper = new ScenarioImportDataHelper(this.sasJdbcTemplate,
                    directoryService);

            // Names are read from the run's output by the helper; the trimmed copy below is what
            // gets validated.
            List<String> scenarioNamesSource = scenDataHelper.getScenarioNames(this.instanceRep.getName(), this.outDirs);

            logger.trace(String.format("Got %d scenario names for run %s.", scenarioNamesSource.size(),
                    this.instanceRep.getName()));

            // work on a trimmed copy of the scenario names
            List<String> scenarioNames = new ArrayList<String>(scenarioNamesSource.size());
            for (String name : scenarioNamesSource) {
                scenarioNames.add(name.trim());
            }

            // A single invalid name stops the whole registration, so nothing is imported. Every
            // name has already been logged as valid or invalid by this point.
            boolean badNameDetected = validateScenarioNames(scenarioNames);
            if (badNameDetected) {
                logWriter.append("\n\n");
                logWriter.append(getString("ScenarioRegistrationServiceImpl.NoScenariosRegistered.InvalidNames.txt"));

                deleteVersionPlaceholderEntry();
                return;
            }

            // register the scenarios with scenario repository service
            List<Scenario> addedScenarios = null;
            // If the import throws, addedScenarios stays null and locking is skipped. The later
            // isEmpty check treats null as empty, so the log then gets the unable-to-register
            // message.
            boolean registered = true;
            try {
                addedScenarios = this.addScenarios(this.outDirs.getOutputDataDirPath());

            } catch (Exception ex) {
                logger.warn(String.format(
                        "Exception from repository when attempting to register scenario(s) with version %s for run %s.",
                        version, this.instanceRep.getName()), ex);
                registered = false;
                logWriter.append(MessageFormat.format(
                        getString("ScenarioRegistrationServiceImpl.Error.ExceptionFromRepository.fmt"),
                        this.version, this.instanceRep.getName(),
                        (StringUtils.isNotEmpty(ex.getMessage()) ? ex.getMessage() : "")));
            }

            // If we are able to register the scenarios, lock them
            // otherwise place holder will be deleted with no scenarios on the
            // registered list
            if (registered) {
                // A lock failure is only logged. The scenarios are still inserted below, but
                // lockScenarios stops at the first scenario that fails, so any after it stay
                // unlocked.
                try {
                    this.lockScenarios(addedScenarios, logWriter);
                } catch (Exception ex) {
                    logger.warn(String.format(
                            "Exception from repository when attempting to lock scenario(s) with version %s for run %s",
                            this.version, this.instanceRep.getName()), ex);
                    logWriter.append(MessageFormat.format(
                            getString("ScenarioRegistrationTask.Error.ExceptionLockingFromRepository.fmt"),
                            this.version, this.instanceRep.getName(), ex.getMessage()));
                }

                logger.debug(String.format("Added scenarios for scenario registration task for run %s.",
                        this.instanceRep.getName()));
            }

            // Removes every run_instance_scenario row for this run before the new rows are
            // inserted, so only this registration's scenarios remain listed.
            deleteVersionPlaceholderEntry();
            placeHolderDeleted = true;

            // If no exception occurred, we can check to see if the existing
            // operation yielded any results
            if (CollectionUtils.isEmpty(addedScenarios)) {
                logWriter.append("\n"
                        + MessageFormat.format(
                                getString("ScenarioRegistrationServiceImpl.Error.UnableToRegisterScenarios.fmt"),
                                this.instanceRep.getName()) + "\n");

            } else {
                // Insert the scenario ids into table RUN_INSTANCE_SCENARIO
                for (Scenario addedScenario : addedScenarios) {
                    // One row per imported scenario, keyed by the run's surrogate key. The
                    // repository REST id, name and version come from the import response.
                    HashMap<String, Object> parms = new HashMap<String, Object>();
                    parms.put("instanceKey", this.instanceRep.getSk());
                    parms.put("scenarioId", addedScenario.getRestId());
                    parms.put("scenarioName", addedScenario.getName());
                    logger.debug("Added scenario version = " + addedScenario.getVersion());
                    parms.put("scenarioVersion", addedScenario.getVersion());
                    MapSqlParameterSource idsParamSource = new MapSqlParameterSource(parms);
                    namedParameterJdbcTemplate
                            .update("INSERT INTO "
                                    + "run_instance_scenario (run_instance_sk, scenario_id, scenario_nm, scenario_version) "
                                    + "VALUES (:instanceKey, :scenarioId, :scenarioName, :scenarioVersion)",
                                    idsParamSource);
                    logWriter.append(MessageFormat.format(
                            getString("ScenarioRegistrationServiceImpl.ScenarioRegistered.fmt"),
                            addedScenario.getName(), addedScenario.getVersion()) + "\n");
                }
            }

        } catch (Exception e) {
            logger.error("Exception encountered while registering scenarios.", e);

            // record the error in the registration log
            logWriter.append(MessageFormat.format(
                    getString("ScenarioRegistrationServiceImpl.Error.RegisterScenariosException.fmt"),
                    instanceRep.getName(), e.getMessage()));

            // Reached when the failure happened before the delete; otherwise the rows already
            // inserted are left in place.
            if (!placeHolderDeleted) {
                deleteVersionPlaceholderEntry();
            }

        } finally {
            logger.debug(String.format("Writing to server file for run %s.", this.instanceRep.getName()));
            // write the scenario registration log to the server
            String logDirPath = outDirs.getLogFilePathForResultType(RunResultType.scenarioRegistrationLog);
            byte[] bytes;
            try {
                // Naming the charset forces handling of the checked UnsupportedEncodingException;
                // the fallback encodes with the platform default charset.
                bytes = logWriter.toString().getBytes(Charsets.UTF_8.name());
            } catch (Exception e1) {
                logger.error(String.format("Encountered exception when encoding scenario registration log - %s",
                        e1.getMessage()));
                bytes = logWriter.toString().getBytes();
            }
            // writeToServerFile catches its own errors, so the rescan and workspace cleanup below
            // still run.
            writeToServerFile(bytes, logDirPath);

            // Update the run directory structure
            this.updateRunResults();

            // close the workspace
            try {
                // Ends the workspace whose file service was used for the log write and the rescan,
                // so both must come before this call.
                wsi.destroy();
            } catch (GeneralServiceExceptionHolder e) {
                logger.warn("Exception encountered during scenario registration while attempting to close workspace.",
                        e);
            }
        }
    }

    /**
     * Looks up a localized message for the session's locale rather than the thread's locale
     * context.
     */
    private String getString(String key) {
        return Messages.getString(key, session.getLocale());
    }

    /**
     * Performs the scenario import, or register, operation using the SAS RESTful services. Returns the List of
     * Scenarios that were created.
     *
     * @param scenarioDirectoryPath
     * @return
     * @throws Exception
     */
    @SuppressWarnings({ "unused", "unchecked" })
    private List<Scenario> addScenarios(String scenarioDirectoryPath) throws Exception {

        // The base directory and run name are concatenated into the query as is; only
        // dataSourceArgs is encoded. For example, href ".../import", directory "/data/out" and run
        // "R1" give
        // ".../import?baseDir=/data/out&dataset=econdata_scenarios&dataSource=R1&dataSourceArgs="
        // followed by the encoded argument string.
        String url = importLink.getHref() +
                "?baseDir=" + scenarioDirectoryPath +
                "&dataset=econdata_scenarios" +
                String.format("&dataSource=%s", getRunInstanceCubeName()) +
                String.format("&dataSourceArgs=%s", composeCubeURLParam());

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(Constants.COLLECTION_JSON);
        httpHeaders.add("Accept-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

        // The POST carries headers but no body; the import parameters travel in the URL.
        // Accept-Item asks for summary items inside the collection.
        HttpEntity<List<ScenarioDetails>> request = new HttpEntity<>(httpHeaders);
        ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);

        ResourceCollection<Scenario> body = objectMapper.readValue(
                response.getBody(),
                new TypeReference<ResourceCollection<Scenario>>() {
                });

        // Each returned item carries the REST id, name, version and modification date that the
        // later lock and insert steps use.
        List<Scenario> imports = body.getItems();

        return imports;
    }

    // Set the locked flag on all scenarios we just registered
    private void lockScenarios(List<Scenario> scenariosToLock, StringBuilder logWriter) throws Exception {

        // {scenarioId} is a URI template variable that exchange fills from the trailing argument,
        // the scenario's REST id.
        String url = importLink.getHref() + "/{scenarioId}/locked?value=true";

        for (Scenario scenarioToLock : scenariosToLock) {

            HttpHeaders httpHeaders = new HttpHeaders();
            // Uses the scenario's modification date from the import response, so the repository
            // can refuse the lock if the scenario changed since it was imported.
            httpHeaders.set("if-unmodified-since", Timestamp.headerTimestamp(scenarioToLock.getDateModified()));

            HttpEntity<Scenario> entity = new HttpEntity<Scenario>(scenarioToLock, httpHeaders);

            ResponseEntity<String> response = restTemplate.exchange(
                    url,
                    HttpMethod.PUT,
                    entity,
                    String.class,
                    scenarioToLock.getRestId());

            // Parsing the reply makes a malformed body throw, which ends the loop like any other
            // lock failure.
            ScenarioDetails scenarioDetails = objectMapper.readValue(
                    response.getBody(),
                    new TypeReference<ScenarioDetails>() {
                    });
        }
    }

    /**
     * A null workgroup becomes empty, giving "workGroup=&". For example, workgroup "WG" and run
     * "R1" give "application=modimpsvrc&workGroup=WG&relPath=run_instances/R1". The whole string
     * is encoded so that its & and = do not split the outer query.
     */
    private String composeCubeURLParam() throws Exception {
        String runInstanceWorkgroupName = instanceRep.getWorkGroupName();

        if (runInstanceWorkgroupName == null) {
            runInstanceWorkgroupName = "";
        }

        return RestUtils.encodeUrl("application=modimpsvrc&workGroup=" +
                runInstanceWorkgroupName + "&relPath=" + "run_instances/" +
                getRunInstanceCubeName());
    }

    /**
     * Errors are logged, not rethrown, so a failed write never aborts the caller's cleanup. The
     * stream and fileref are released in the finally block whether or not the write succeeded.
     */
    private void writeToServerFile(byte[] contentsToWrite, String filePath) throws MimInternalErrorException {
        BinaryStreamServiceInterface binaryStream = null;
        FilerefServiceInterface newFile = null;
        try {
            FileServiceInterface fileService = wsi.getFileService();

            boolean doesExist = fileService.doesFileExist(filePath);

            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(filePath);

            // when doesExist == true, the contents are appended to the
            // existing file
            newFile = fileService.assignFileref(assignment);

            // An existing log file is extended rather than replaced, so repeated registrations for
            // a run accumulate in one file.
            StreamOpenModeType mode = doesExist ? StreamOpenModeType.APPEND : StreamOpenModeType.WRITE;
            binaryStream = newFile.openBinaryStream(mode);
            binaryStream.writeBytes(contentsToWrite);

        } catch (Exception e) {
            String msg = MessageFormat.format(
                    Messages.getDebugString("DirectoryServiceHelper.Error.WriteFile.Failed.fmt"), filePath);
            logger.error(msg, e);
        } finally {
            // The stream is destroyed before the fileref it was opened from, and each destroy has
            // its own catch, so a failure in one does not skip the other.
            if (binaryStream != null) {
                try {
                    binaryStream.destroy();
                } catch (Exception w) {
                    logger.error("Error in stream destroy for file " + filePath, w);
                }
            }
            if (newFile != null) {
                try {
                    newFile.destroy();
                } catch (Exception e) {
                    logger.error("Error in File Ref destroy for file " + filePath, e);
                }
            }
        }
    }

    /**
     * Rescans the run directory so the newly written log file appears in the recorded results. Any
     * failure is logged with its message only and swallowed.
     */
    private void updateRunResults() {
        try {

            RunDirectoryStructure results =
                    directoryService.scanRunInstanceResults(instanceRep.getName(), instanceRep.getWorkGroupName(),
                            wsi.getFileService());

            runInstanceSystemService.recordRunInstanceResults(instanceRep.getSk(), results);
        } catch (Exception e) {
            logger.error(String.format(
                    "Exception encountered trying to rescan and update run results scenario registration completion for run %s - %s",
                    instanceRep.getName(),
                    e.getMessage()));
        }
    }

    /**
     * Deletes all rows for the run's key, not just a placeholder row. It runs without a try, so
     * within registerScenarios its failure either reaches the outer catch or, when called from
     * that catch, propagates out of the method.
     */
    private void deleteVersionPlaceholderEntry() {
        HashMap<String, Object> parms = new HashMap<String, Object>();
        parms.put("instanceKey", this.instanceRep.getSk());
        MapSqlParameterSource idsParamSource = new MapSqlParameterSource(parms);
        namedParameterJdbcTemplate.update("DELETE FROM run_instance_scenario where run_instance_sk=:instanceKey",
                idsParamSource);
    }

    /**
     * Keeps checking after the first bad name, so the log lists the result for every name, not
     * just the first failure.
     */
    private boolean validateScenarioNames(List<String> scenarioNames) {
        boolean badNameDetected = false;

        for (String scenarioName : scenarioNames) {
            String validationResponse = validateScenarioName(scenarioName);

            if (validationResponse != null) {
                badNameDetected = true;
                logWriter.append(MessageFormat.format(
                        getString("ScenarioRegistrationServiceImpl.InvalidScenarioName.fmt"),
                        scenarioName, validationResponse) + "\n");
            } else {
                logWriter.append(MessageFormat.format(
                        getString("ScenarioRegistrationServiceImpl.ValidScenarioName.fmt"),
                        scenarioName) + "\n");
            }

        }

        return badNameDetected;
    }

    /**
     * Returns null for a valid name, or else the localized reason. The checks run in the order
     * empty, length, control characters, and only the first failing reason is reported. A name
     * that is both over the maximum length and contains a tab gets only the too-long reason.
     */
    private String validateScenarioName(String scenarioName) {
        if (StringUtils.isEmpty(scenarioName)) {
            return getString("ScenarioRegistrationServiceImpl.ScenarioNameEmpty.txt");
        }

        if (scenarioName.length() > ScenarioRegistrationServiceImpl.SCENARIO_NAME_LENGTH_MAX) {
            return getString("ScenarioRegistrationServiceImpl.ScenarioNameTooLong.txt");
        }

        if (CTRL_CHARS.matcher(scenarioName).find()) {
            return getString("ScenarioRegistrationServiceImpl.ScenarioNameInvalidChars.txt");
        }

        return null;
    }

    /**
     * The run name serves as the data source in the import query and as the last segment of
     * relPath in the data source arguments.
     */
    private String getRunInstanceCubeName() {
        return instanceRep.getName();
    }

}
