/*
 * Runs one-time data migrations at startup and records each finished one by its feature id in
 * feature_registry. After construction it reads the recorded ids and runs the pre-init step of
 * each of four tasks whose id is missing. A task whose pre-init step returns false is queued, and
 * the queue is run later on a daemon thread once the Risk Work Groups REST API responds. The tasks
 * get this object and use its package-level services and helpers. The startup path and the thread
 * each destroy any session still held when they finish.
 */
package com.ralnoro.risk.modimp.services.system.migration;

import com.ralnoro.commons.rest.cas.CasServiceTicketProvider;
import com.ralnoro.commons.rest.cas.SecurityContextHolderCasTicketProvider;
import com.ralnoro.risk.common.rest.error.RiskException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jdbc.AbstractDataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcMetadataHelper;
import com.ralnoro.risk.modimp.rest.reps.WorkGroupRep;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService;
import com.ralnoro.risk.modimp.domain.ModImpSessionFactory;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupRestHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestOperations;

public class UpgradeServiceImpl  {

    final static Log logger = LogFactory.getLog(UpgradeServiceImpl.class);

    /**
     * With RETRY_INTERVAL at 10000 ms, 60 attempts give a worst-case wait of about 600 seconds
     * (ten minutes), because the thread also sleeps after the last failed attempt.
     */
    private static final int RETRY_COUNT = 60;
    private static int RETRY_INTERVAL = 10000;

    final static String INSERT_INTO_FEATURES_SQL = "insert into feature_registry (feature_id) values (?)";
    final static String SELECT_FEATURES = "select feature_id from feature_registry";

    @Autowired
    private AbstractDataSourceProvider dataSourceProvider;

    @Autowired
    DirectoryService directoryService;

    @Autowired
    WorkGroupService workGroupService;

    @Autowired
    MipProgramService mipProgramService;

    @Autowired
    MipModelService mipModelService;

    @Autowired
    RunInstanceSystemService runInstanceSystemService;

    @Autowired
    private ModImpSessionFactory sessionFactory;

    @Autowired
    WipProxyService wipProxyService;

    @Autowired
    private ServiceRegistryInterface registryService;

    @Autowired
    private RestOperations restTemplate;
    
    @Autowired
    private JdbcMetadataHelper jdbcMetadataHelper;

    JdbcTemplate jdbcTemplate;
    
    /**
     * Filled only by migrateFeature during checkUpgrade, before the background thread starts and
     * reads it.
     */
    private List<MigrateTask> afterInitTasks = new ArrayList<>();

    //used when REST WAS call would be made to check Risk Workgroup REST API accessibility
    private CasServiceTicketProvider ticketProvider = new SecurityContextHolderCasTicketProvider();

    /**
     * Runs after injection, so dataSourceProvider is available here; the tasks run in a fixed
     * order, one after another.
     */
    @PostConstruct
    public void checkUpgrade() {
        // Builds a template only when none is set yet, so a template assigned before this call is
        // kept.
        if (jdbcTemplate == null) {
            jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        }
        // Read once, so every task is checked against the ids recorded before startup.
        List<String> features = getFeatureList();

        try {
            migrateFeature(features, new MigrateRunResultsTask(this));
            migrateFeature(features, new MigratePostExecProgramsTask(this));
            migrateFeature(features, new MigrateCashflowTask(this));
            migrateFeature(features, new MigrateDeveloperNmTask(this));

            // The thread starts only when some task deferred work.
            if (afterInitTasks.size() > 0) {
                migrateWhenAllServicesUp();
            }

        } finally {
            if (RiskSessionHolder.getSession() != null) {
                sessionFactory.destroyCurrentSession();
            }
        }
    }

    private void migrateWhenAllServicesUp() {
        //run post-initialization migrateTask tasks in a separate thread

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                logger.info(String.format("Migration post-init thread started, retry interval: %d, retry count: %d",
                        RETRY_INTERVAL, RETRY_COUNT));

                // Runs before the loop, so the checks and the tasks that follow run with a session
                // in place.
                ensureSession();
                try {
                    // confirm REST API availability
                    WorkGroupRestHelper restHelper = new WorkGroupRestHelper(registryService, restTemplate);
                    String rwgRootUrl = restHelper.getRiskWorkGroupsRootUrl();
                    String serviceTicket = null;

                    int i;
                    for (i = 0; i < RETRY_COUNT; i++) {
                        logger.info("Trying Risk Work Groups REST API for availability...");

                        // The ticket is requested on each attempt until one is returned, and is
                        // then kept for the remaining attempts.
                        if (serviceTicket == null) {
                            serviceTicket = ticketProvider.getServiceTicketFor(rwgRootUrl);
                            logger.debug("Service ticket for Risk Work Groups REST API is " +
                                    ((serviceTicket != null) ? "not null" : "null"));
                        }

                        if (serviceTicket != null && isRiskWorkGroupsUp(rwgRootUrl)) {
                            break;
                        }

                        try {
                            // An interrupt during the sleep is swallowed, and the loop goes on to
                            // the next attempt.
                            Thread.sleep(RETRY_INTERVAL);
                        } catch (InterruptedException ignore) {
                        }
                    }
                    // Equals RETRY_COUNT only when the loop never broke out, so the queued tasks
                    // are skipped and stay unrecorded for the next startup.
                    if (i == RETRY_COUNT) {
                        logger.debug("Timeout waiting for Risk Work Groups REST API");
                        return;
                    }

                    // Run post task initialization tasks.
                    for (MigrateTask migrateTask : afterInitTasks) {
                        // Each task has its own try, so one failure doesn't stop the others; a
                        // failed task stays unrecorded and is tried again from its pre-init step
                        // on the next startup.
                        try {
                            logger.info("Executing post-init migrate for " + migrateTask.getFeatureId());
                            migrateTask.postInitUpgrade();
                            markFeatureComplete(migrateTask.getFeatureId());
                        } catch (Exception e) {
                            logger.error("Failed to migrate " + migrateTask.getFeatureId(), e);
                        }
                    }
                } catch (Exception e) {
                    // Also catches errors thrown before the loop or by the availability check,
                    // which end the thread without running any task.
                    logger.error("Failed to run post-init migration tasks", e);
                } finally {

                    logger.info("Migration thread done");

                    if (RiskSessionHolder.getSession() != null) {
                        sessionFactory.destroyCurrentSession();
                    }
                }

            }
        }, "Migrate Thread");
        // A daemon thread doesn't keep the JVM alive during shutdown while it waits out the
        // retries.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only a 503 status, returned or carried by a RiskException, counts as down. Any other status,
     * error codes included, counts as up. Other exception types reach the thread's outer catch.
     */
    private boolean isRiskWorkGroupsUp(String rwgRootUrl) {
        try {
            ResponseEntity<String> entity = restTemplate.getForEntity(rwgRootUrl, String.class);
            if (entity.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
                logger.debug("Risk Work Groups REST API not available, return status: " + entity.getStatusCode());
                return false;
            }
            logger.info("Risk Work Groups REST API available, return status: " + entity.getStatusCode());
            return true;
        } catch (RiskException e) {
            logger.debug("Checking Risk Work Group REST API failed, status: " + e.getHttpStatus());
            if (e.getHttpStatus() == HttpStatus.SERVICE_UNAVAILABLE) {
                return false;
            }
            return true;
        }
    }

    /**
     * An id already in features is skipped. If the pre-init step throws, the error is logged, the
     * id stays unrecorded and the task isn't queued, so the next startup repeats it.
     */
    private void migrateFeature(List<String> features, MigrateTask migrateTask) {

        if (!features.contains(migrateTask.getFeatureId())) {
            try {
                logger.info("Executing pre-init migrate for " + migrateTask.getFeatureId());
                if (migrateTask.preInitUpgrade()) {
                    markFeatureComplete(migrateTask.getFeatureId());
                } else {
                    // run post task initialization tasks
                    afterInitTasks.add(migrateTask);
                }
            } catch (Exception e) {
                logger.error("Failed to migrate " + migrateTask.getFeatureId(), e);
            }
        }
    }

    private List<String> getFeatureList() {
        return jdbcTemplate.queryForList(SELECT_FEATURES, String.class);
    }

    protected void ensureSession() {
        if (RiskSessionHolder.getSession() == null) {
            sessionFactory.createSession(UpgradeServiceImpl.class.getSimpleName());
        }
    }

    private void markFeatureComplete(String featureId) {
        jdbcTemplate.update(INSERT_INTO_FEATURES_SQL, featureId);
    }


    Collection<WorkGroupRep> getAllWorkgroups() {
        Collection<WorkGroupRep> workGroups = workGroupService.getSolutionWorkGroups();
        return workGroups;
    }

    /**
     * Returns null for null; otherwise the value must be a Number, and intValue truncates, so 3.7
     * gives 3.
     */
    static Integer getIntFromNumber(Object object) {
        return (object == null ? null : ((Number) object).intValue());
    }

    JdbcMetadataHelper getJdbcMetadataHelper() {
        return jdbcMetadataHelper;
    }
}
