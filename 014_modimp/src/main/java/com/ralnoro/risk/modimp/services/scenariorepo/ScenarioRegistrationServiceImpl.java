/*
 * Links a run instance's scenarios to a scenario repository reached over REST and records those
 * links in the run_instance_scenario table. preRegisterScenarios works out the next version name
 * of the form user_N from that table, confirms the repository has no scenarios under it, and
 * inserts a placeholder row with scenario id 0 to reserve it. registerScenarios then gathers a
 * workspace connection, output directories and the import link, and starts a
 * ScenarioRegistrationTask on a new thread. unRegisterScenarios unlocks and deletes each linked
 * scenario through REST, reports the results in the registration log and deletes the table rows.
 * The repository's root links and the two links found in them are looked up once and cached in
 * fields shared by all calls.
 */
package com.ralnoro.risk.modimp.services.scenariorepo;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.DefaultConfigurationBasedMvaConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.mapper.RunInstanceScenarioRepMapper;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceScenarioRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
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

import org.apache.commons.codec.Charsets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestOperations;

public class ScenarioRegistrationServiceImpl implements ScenarioRegistrationService {
    private static final Log logger = LogFactory.getLog(ScenarioRegistrationServiceImpl.class);

    /**
     * Formats a user id and a number, so user "u" with number 3 gives "u_3"; getNextVersion later
     * reads the number back from the text after the last underscore.
     */
    public static final String VERSION_FORMAT = "%s_%d";

    /**
     * Named parameters are bound from a map; a placeholder row uses scenarioId 0 and a
     * single-space name.
     */
    public static final String INSERT_SQL = "INSERT INTO run_instance_scenario "
            + "(run_instance_sk, scenario_id, scenario_nm, scenario_version) VALUES "
            + "(:instanceKey, :scenarioId, :scenarioName, :scenarioVersion)";

    /**
     * Matches on the run instance key only, so it removes every row of that run instance,
     * placeholder or not.
     */
    public static final String DELETE_SQL = "DELETE FROM run_instance_scenario where run_instance_sk=:instanceKey";

    /**
     * Read by unRegisterScenarios with the run instance key as the single positional argument.
     */
    public static final String SELECT_UNREGISSTER_SQL = "select scenario_id, scenario_nm, scenario_version from "
            + "run_instance_scenario where run_instance_sk = ?";

    /**
     * After String.format the doubled percent signs become single LIKE wildcards, so user "u"
     * gives like '%u_%'.
     */
    public static final String SELECT_VERSION_SQL = "select scenario_version from "
            + "run_instance_scenario where scenario_version like '%%%s_%%' ";

    // Bound-parameter form of the version lookup
    private static final String SELECT_VERSION_PARAM_SQL = "select scenario_version from "
            + "run_instance_scenario where scenario_version like ? ";

    public static final int SCENARIO_NAME_LENGTH_MAX = 32;
    /**
     * Query-string fragments: those starting with "?" open a query and those starting with "&"
     * extend one, so a URL needs exactly one "?" form first.
     */
    public static final String SCENARIO_REGIS_BASEDIR_PARM = "?baseDir=";
    public static final String SCENARIO_REGIS_DATASET_PARM = "&dataset=econdata_scenarios";
    public static final String SCENARIO_REGIS_DATA_SOURCE_PARM = "&dataSourceArgs=%s";
    public static final String SCENARIO_REGIS_WORKGROUP_PARM = "&workGroup=";

    /**
     * Same parameter as the _2 variant, but this form appends to an existing query instead of
     * starting one.
     */
    public static final String SCENARIO_REGIS_CUBE_NAME_PARM = "&dataSource=%s";
    public static final String SCENARIO_REGIS_CUBE_NAME_PARM_2 = "?dataSource=%s";
    public static final String MODIMP_CONFIG_12_BYTE = "modimpsvrc";
    /**
     * This fragment and the location type one carry no "?" or "&", so the caller must supply the
     * separator.
     */
    public static final String SCENARIO_REGIS_APPLICATION_PARM = "application=" + MODIMP_CONFIG_12_BYTE;

    public static final String SCENARIO_REGIS_RELPATH_PARM = "&relPath=";
    public static final String SCENARIO_REGIS_RUNINSTANCES_PATH_PARM = "run_instances/";
    public static final String SCENARIO_REGIS_LOCATION_PARM = "&location=";
    public static final String SCENARIO_REGIS_LOCATION_TYPE_PARM = "locationType=WORKGROUP";
    public static final String SCENARIO_REGIS_FILENAME_PARM = "&filename=";

    /**
     * validateVersion tries nextVersion through nextVersion + 4 inclusive, which is five candidate
     * names.
     */
    private static final int SCENARIO_VERSION_ATTEMPTS = 4;

    /**
     * Shared parser for every REST response body read in this class.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * jdbcTemplate and namedParameterJdbcTemplate use the provider's data source, which holds
     * run_instance_scenario; sasJdbcTemplate uses the mva data source and is handed to the
     * registration task.
     */
    private final JdbcTemplate jdbcTemplate;
    private final JdbcTemplate sasJdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Null until the first successful getRootLinks call, and cached for the life of this instance
     * after that.
     */
    private List<Link> rootLinks;

    /**
     * Optional at wiring time, but getRootLinks calls it without a null check, so every REST
     * lookup here needs it present.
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

    @Autowired
    private RestOperations restTemplate;

    /**
     * Passed only to the background registration task; the REST calls made directly in this class
     * use restTemplate through getTemplate.
     */
    @Autowired
    @Qualifier("restTemplateLongTimeout")
    private RestOperations restTemplateLongTimeout;

    /**
     * Kept so registerScenarios can build a separate NamedParameterJdbcTemplate for each task.
     */
    private DataSource dataSource;
    /**
     * Cached only once findLink returns a link; a null result is not cached, so the search is
     * repeated on the next call.
     */
    private Link importLink;
    private Link scenariosLink;

    @Autowired
    protected ScenarioRegistrationServiceImpl(DataSourceProvider dataSourceProvider,
            @Qualifier("mvaJdbcDataSource") DataSource mvaJdbcDataSource) {
        // The data source is read from the provider once, here, and both application templates are
        // built on it.
        dataSource = dataSourceProvider.getDataSource();
        jdbcTemplate = new JdbcTemplate(dataSource);
        namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

        sasJdbcTemplate = new JdbcTemplate(mvaJdbcDataSource);
    }

    @Override
    public String preRegisterScenarios(RunInstanceRep runInstanceRep) throws Exception {
        String versionText = null;

        try {
            int nextVersion = getNextVersion(runInstanceRep);

            versionText = validateVersion(runInstanceRep, nextVersion);

            if (versionText == null) {
                return null;
            }

            logger.debug("Pre-register scenario version = " + versionText);

            // Placeholder row reserving the version for this run instance
            HashMap<String, Object> parms = new HashMap<String, Object>();
            parms.put("instanceKey", runInstanceRep.getSk());
            // Id 0 marks the row as a placeholder; unRegisterScenarios skips REST lookups for such
            // rows.
            parms.put("scenarioId", 0);
            parms.put("scenarioName", " ");
            parms.put("scenarioVersion", versionText);

            MapSqlParameterSource idsParamSource = new MapSqlParameterSource(parms);

            namedParameterJdbcTemplate.update(INSERT_SQL, idsParamSource);
        } catch (Exception e) {
            // Runs even when the insert was never reached, and removes every row keyed by this run
            // instance, not just a placeholder.
            deleteVersionPlaceholderEntry(runInstanceRep);
            logger.error(String.format("Exception encountered when pre-registering scenarios for run %s",
                    runInstanceRep.getName()), e);
            throw e;
        }

        return versionText;
    }

    @Override
    public synchronized Thread registerScenarios(final String version, final RunInstanceRep runInstanceRep) {

        WorkspaceServiceInterface wsi = null;
        NamedParameterJdbcTemplate taskNamedParameterJdbcTemplate = null;
        OutputLocation outDirs = null;
        // This local shadows the importLink field; the field is still filled through
        // getImportLink.
        Link importLink = null;

        try {
            wsi = getTaskWorkspaceServiceInterface();

            // The task gets its own template built on the same data source as the class's
            // template.
            taskNamedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

            outDirs = directoryService.getOutputDirectories(runInstanceRep.getName(),
                    runInstanceRep.getWorkGroupName());
            importLink = getImportLink();

        } catch (Exception e) {
            logger.error(String.format("Exception encountered while creating scenario registration task - %s",
                    e.getMessage()));

            try {
                deleteVersionPlaceholderEntry(runInstanceRep);

                // The failure may have happened before or during the first directory lookup, so
                // the lookup is tried again to find where the log goes.
                if (outDirs == null) {
                    outDirs = directoryService.getOutputDirectories(runInstanceRep.getName(),
                            runInstanceRep.getWorkGroupName());
                }

                if (outDirs != null) {
                    String logDirPath = outDirs.getLogFilePathForResultType(RunResultType.scenarioRegistrationLog);
                    logRegistrationException(e, runInstanceRep, logDirPath);
                }
            } catch (Exception e2) {
                logger.error(String
                        .format("Exception occurred trying to write scenario registration log after exception encountered creating scenario registration task - %s",
                                e.getMessage()));
            }
        }

        if (wsi != null && taskNamedParameterJdbcTemplate != null && outDirs != null && importLink != null) {
            // The session and the security context are read on the calling thread and passed in.
            // Spring Security's default holder keeps the context per thread, so the new thread
            // would not see it otherwise.
            ScenarioRegistrationTask scenarioRegistrationTask = new ScenarioRegistrationTask(version, runInstanceRep,
                    wsi, sasJdbcTemplate, outDirs, taskNamedParameterJdbcTemplate, directoryService,
                    runInstanceSystemService, RiskSessionHolder.getSession(), importLink, restTemplateLongTimeout,
                    SecurityContextHolder.getContext());

            Thread thread = new Thread(scenarioRegistrationTask, "Scenario registration - " + runInstanceRep.getName());
            thread.start();
            return thread;
        }

        return null;
    }

    @Override
    @Transactional
    public void unRegisterScenarios(RunInstanceRep runInstanceRep) {
        try {
            List<RunInstanceScenarioRep> runInstanceScenarioReps = jdbcTemplate.query(SELECT_UNREGISSTER_SQL,
                    new Object[] { runInstanceRep.getSk() }, new RunInstanceScenarioRepMapper());

            StringBuilder logWriter = new StringBuilder();

            writeLogHeading(runInstanceRep.getName(), "ScenarioRegistrationServiceImpl.UnregistrationLogTitle.fmt",
                    logWriter);

            if (CollectionUtils.isNotEmpty(runInstanceScenarioReps)) {
                for (RunInstanceScenarioRep scenarioRep : runInstanceScenarioReps) {
                    // A scenario id of 0 is never looked up, and a scenario the repository no
                    // longer has comes back null; both are skipped without a log line.
                    Scenario scenarioToUnregister = scenarioRep.getScenarioId() == 0 ? null
                            : getScenarioByKey(scenarioRep.getScenarioId());

                    // Placeholder rows have id 0 and are not looked up; only a non-null scenario
                    // is acted on.
                    if (scenarioToUnregister != null) {
                        // Returns false when the repository reports the scenario as read-only
                        // after the unlock request; such a scenario is left in place and logged as
                        // locked.
                        boolean unregistered = removeScenario(scenarioToUnregister);

                        if (!unregistered) {
                            logWriter.append(MessageFormat.format(
                                    Messages.getString("ScenarioRegistrationServiceImpl.ScenarioLockedNotUnregistered.fmt"),
                                    scenarioToUnregister.getName(), scenarioToUnregister.getVersion()));
                            logWriter.append("\n");
                        } else {
                            logWriter.append(MessageFormat.format(
                                    Messages.getString("ScenarioRegistrationServiceImpl.ScenarioUnregistered.fmt"),
                                    scenarioToUnregister.getName(), scenarioToUnregister.getVersion()));
                            logWriter.append("\n");
                        }
                    }
                }
            }

            OutputLocation outDirs = directoryService.getOutputDirectories(runInstanceRep.getName(),
                    runInstanceRep.getWorkGroupName());

            // The log is only appended to when an earlier registration created this file;
            // otherwise the collected text is dropped.
            boolean scenRegisLogFileExists = directoryService.doesFileExist(outDirs.getOutputLogDirPath(),
                    "MIPScenarioRegistration.log");
            if (scenRegisLogFileExists) {
                String logDirPath = outDirs.getLogFilePathForResultType(RunResultType.scenarioRegistrationLog);
                directoryService.writeToServerFile(logWriter.toString(), logDirPath);
            }

            // Removes the same rows as DELETE_SQL, placeholders included, with the key
            // concatenated into the statement text.
            String sql = "delete from run_instance_scenario where run_instance_sk = " + runInstanceRep.getSk();
            // after deleting from REST delete from the links table,
            // even if some could not be removed from REST.
            jdbcTemplate.execute(sql);
        } catch (Exception e) {
            logger.error(String.format("Exception occurred trying to unregister scenarios for run %s.",
                    runInstanceRep.getName()), e);

            try {
                OutputLocation outDirs = directoryService.getOutputDirectories(runInstanceRep.getName(),
                        runInstanceRep.getWorkGroupName());

                boolean scenRegisLogFileExists = directoryService.doesFileExist(outDirs.getOutputLogDirPath(),
                        "MIPScenarioRegistration.log");
                if (scenRegisLogFileExists) {
                    String logDirPath = outDirs.getLogFilePathForResultType(RunResultType.scenarioRegistrationLog);
                    StringBuilder logWriter = new StringBuilder();

                    // Separates this error note from the text already in the log file.
                    logWriter.append("\n\n>>>\n>>>\n");

                    logWriter.append(Messages.getString("ScenarioRegistrationServiceImpl.ErrorUnregisteringScenarios.txt"));

                    directoryService.writeToServerFile(logWriter.toString(), logDirPath);
                }
            } catch (Exception e2) {
                logger.error(String
                        .format("Exception occurred trying to write scenario registration log after exception encountered unregistering scenarios for run %s.",
                                runInstanceRep.getName()), e);
            }
        }
    }

    /**
     * GETs the scenarios link href plus "/{scenarioId}", with RestOperations filling the template
     * variable from scenarioKey. A 404 gives null; other client errors are rethrown.
     */
    private Scenario getScenarioByKey(int scenarioKey) throws Exception {
        Scenario scenario = null;

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAccept(Arrays.asList(ScenarioRepoAPI.SCENARIO_MEDIA_TYPE));

        Link link = getScenariosLink();
        String url = link.getHref() + "/{scenarioId}";
        HttpEntity<String> entity = new HttpEntity<String>("parameters", httpHeaders);

        ResponseEntity<String> resp;
        try {
            resp = getTemplate().exchange(url, HttpMethod.GET, entity, String.class, scenarioKey);
        } catch (HttpClientErrorException e) {
            if (e.getStatusCode() == HttpStatus.NOT_FOUND) {
                return null;
            }
            throw e;
        }

        // The body is parsed as JSON into a Scenario; a scenario that no longer exists gives null,
        // and any other failed lookup surfaces as an exception to the caller.
        scenario = objectMapper.readValue(resp.getBody(), new TypeReference<Scenario>() {
        });

        return scenario;
    }

    /**
     * A candidate counts as free when the repository returns no scenarios for that version name;
     * the table is not checked again here. Returns the first free name, or null after all five
     * candidates are taken.
     */
    private String validateVersion(RunInstanceRep runInstanceRep, int nextVersion) throws Exception {
        for (int i = nextVersion; i <= nextVersion + SCENARIO_VERSION_ATTEMPTS; i++) {
            String versionText = formatVersion(runInstanceRep.getCreatedBy(), i);
            List<Scenario> versionScenarios = getScenariosByVersion(versionText);

            if (CollectionUtils.isEmpty(versionScenarios)) {
                return versionText;
            }

            logger.info(String
                    .format("Scenario version %s was not available when registering scenarios for run instance %s.",
                            versionText, runInstanceRep.getName()));
        }

        return null;
    }

    /**
     * The version name is appended to the query string as is. The JSON body is read as a
     * ResourceCollection, and its items are returned.
     */
    private List<Scenario> getScenariosByVersion(String versionName) throws Exception {
        Link link = getScenariosLink();
        String url = link.getHref() + "?scenarioVersion=" + versionName;

        ResponseEntity<String> resp = getTemplate().getForEntity(url, String.class);

        ResourceCollection<Scenario> resource = objectMapper.readValue(resp.getBody(),
                new TypeReference<ResourceCollection<Scenario>>() {
                });

        return resource.getItems();
    }

    /**
     * First sends a PUT that sets locked to false, with an If-Unmodified-Since header taken from
     * the scenario's modified date, so the repository can refuse it if the scenario has changed
     * since it was read. If the response is read-only, it returns false without deleting;
     * otherwise it deletes the scenario and returns true.
     */
    private boolean removeScenario(Scenario scen) throws Exception {

        Link link = getScenariosLink();
        int scenarioId = scen.getRestId();

        // set read-write
        HttpHeaders headers = new HttpHeaders();
        headers.set("if-unmodified-since", Timestamp.headerTimestamp(scen.getDateModified()));

        HttpEntity<Scenario> entity = new HttpEntity<Scenario>(scen, headers);
        String url = link.getHref() + "/{scenarioId}/locked?value=false";
        ResponseEntity<String> response = getTemplate().exchange(url, HttpMethod.PUT, entity, String.class, scenarioId);

        ScenarioDetails scenarioDetails = objectMapper.readValue(response.getBody(),
                new TypeReference<ScenarioDetails>() {
                });
        if (scenarioDetails.isReadOnly()) { // cannot set locked property
            return false;
        }

        // delete from REST
        link.setRel("delete");
        url = link.getHref() + "/" + scen.getRestId();
        getTemplate().delete(url, scen.getRestId());

        return true;
    }

    private List<Link> getRootLinks() throws Exception {
        // On the first call it resolves the REST service named RiskCommonScenarioRepository from
        // the registry, GETs that URL and keeps the list of links from the response.
        if (rootLinks == null) {
            ServiceParameters parameters = new ServiceParameters("RiskCommonScenarioRepository", ServiceType.REST);
            RegisteredService service = registry.getService(parameters);
            String url = service.getUrl();

            ResponseEntity<String> resp = getTemplate().getForEntity(url, String.class);

            Links links = objectMapper.readValue(resp.getBody(), new TypeReference<Links>() {
            });
            rootLinks = links.getLinks();
        }

        return rootLinks;
    }

    /**
     * Compares both rel and type without regard to case and returns the first match, or null when
     * none matches.
     */
    private Link findLink(String rel, String type) throws Exception {
        for (Link link : getRootLinks()) {
            if (StringUtils.equalsIgnoreCase(link.getRel(), rel) && StringUtils.equalsIgnoreCase(link.getType(), type)) {
                return link;
            }
        }

        return null;
    }

    private Link getImportLink() throws Exception {
        if (importLink != null) {
            return importLink;
        }

        importLink = findLink("importScenarios", "application/vnd.sas.collection+json");

        return importLink;
    }

    private Link getScenariosLink() throws Exception {
        if (scenariosLink != null) {
            return scenariosLink;
        }

        scenariosLink = findLink("scenarios", "application/vnd.sas.collection+json");

        return scenariosLink;
    }

    /**
     * Connects through the session-cached factory using the current RiskSessionHolder session.
     */
    protected WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception {
        WorkspaceServiceInterface wsi = sasConnectionFactory.connect(RiskSessionHolder.getSession());
        return wsi;
    }

    /**
     * Connects through the default-configuration factory; registerScenarios hands this connection
     * to the background task.
     */
    protected WorkspaceServiceInterface getTaskWorkspaceServiceInterface() throws Exception {
        WorkspaceServiceInterface wsi = mvaConnectionFactory.connect(RiskSessionHolder.getSession());

        return wsi;
    }

    private String formatVersion(String userId, int version) {
        return String.format(VERSION_FORMAT, userId, version);
    }

    /*
     * Get next sequential version for run instance. eg username_1, username_2...
     */
    private int getNextVersion(RunInstanceRep runInstance) {
        // The pattern is % + creator + _%, and in LIKE the underscore matches any one character,
        // so rows only need the creator name followed by at least one more character. The number
        // is taken from the text after the last underscore. Example: rows u_1, u_7 and u_x give
        // numbers 1 and 7 (u_x is logged and skipped), so the result is 8. No rows give 1. If
        // there are rows but none parses, the array is empty and NumberUtils.max throws
        // IllegalArgumentException.
        List<String> versions = jdbcTemplate.queryForList(SELECT_VERSION_PARAM_SQL, String.class,
                "%" + runInstance.getCreatedBy() + "_%");
        if (versions.size() > 0) {
            List<Integer> versionNums = new ArrayList<Integer>();
            for (String version : versions) {
                // With no underscore the index is -1, so the whole string is parsed.
                int index = StringUtils.lastIndexOf(version, '_');

                String numStr = version.substring(index + 1);
                try {
                    int numVer = Integer.valueOf(numStr);
                    versionNums.add(numVer);
                } catch (NumberFormatException nfe) {
                    logger.warn(String.format("Could not convert scenario version string %s to a number.", numStr));
                }
            }

            int[] verInts = new int[versionNums.size()];
            for (int i = 0; i < versionNums.size(); i++) {
                verInts[i] = versionNums.get(i);
            }

            int maxVer = NumberUtils.max(verInts);

            return maxVer + 1;
        }

        return 1;
    }

    @Override
    public void deleteVersionPlaceholderEntry(RunInstanceRep runInstanceRep) {
        HashMap<String, Object> parms = new HashMap<String, Object>();
        parms.put("instanceKey", runInstanceRep.getSk());
        MapSqlParameterSource idsParamSource = new MapSqlParameterSource(parms);

        namedParameterJdbcTemplate.update(DELETE_SQL, idsParamSource);
    }

    /**
     * Every direct REST call in this class goes through here and uses restTemplate.
     */
    private RestOperations getTemplate() {
        return restTemplate;
    }

    @Override
    public void logRegistrationException(Exception scenarioRegistrationException, RunInstanceRep runInstanceRep,
            String logDirPath) {
        StringBuilder logWriter = new StringBuilder();

        writeLogHeading(runInstanceRep.getName(), "ScenarioRegistrationServiceImpl.RegistrationLogTitle.fmt", logWriter);
        String errorMsg = null;

        if (scenarioRegistrationException instanceof MimException) {
            HttpStatus status = ((MimException) scenarioRegistrationException).getHttpStatus();

            if (status != null && (status == HttpStatus.FORBIDDEN || status == HttpStatus.UNAUTHORIZED)) {

                errorMsg = Messages.getString("ScenarioRegistrationServiceImpl.Error.NotAuthrizedToAccessSession.txt");
            }
        }

        if (errorMsg == null) {
            errorMsg = scenarioRegistrationException.getMessage();
        }

        logWriter.append(MessageFormat.format(
                getString("ScenarioRegistrationServiceImpl.Error.RegisterScenariosException.fmt"),
                runInstanceRep.getName(), errorMsg));

        byte[] bytes = null;

        try {
            bytes = logWriter.toString().getBytes(Charsets.UTF_8.name());
        } catch (Exception e) {
            logger.error(String.format("Encountered exception when encoding scenario registration log - %s",
                    e.getMessage()));
            // Falls back to the platform's default charset if UTF-8 encoding fails.
            bytes = logWriter.toString().getBytes();
        }

        try {
            directoryService.writeToServerFile(bytes, logDirPath);
        } catch (Exception e) {
            String msg = MessageFormat.format(
                    Messages.getDebugString("DirectoryServiceHelper.Error.WriteFile.Failed.fmt"), logDirPath);
            logger.error(msg, e);
        }
    }

    /**
     * Resolves the message with the locale of the current RiskSessionHolder session, unlike the
     * Messages.getString calls elsewhere that pass no locale.
     */
    private String getString(String key) {
        return Messages.getString(key, RiskSessionHolder.getSession().getLocale());
    }

    /**
     * Produces ">>>", then a second ">>>" followed directly by the formatted title, then ">>>" and
     * a blank line, so the title sits on the second marker line.
     */
    private void writeLogHeading(String runInstanceName, String titleFormat, StringBuilder logWriter) {
        logWriter.append(">>>\n" + ">>>");
        logWriter.append(MessageFormat.format(getString(titleFormat), runInstanceName));
        logWriter.append("\n>>>\n\n");
    }

}
