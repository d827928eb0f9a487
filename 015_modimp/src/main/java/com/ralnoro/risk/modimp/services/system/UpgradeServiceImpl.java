/*
 * At startup, runs one-time data upgrade steps, each keyed by a feature id stored in the
 * feature_registry table. checkUpgrade reads the ids already recorded, runs each step whose id is
 * missing, and then inserts that id whether the step succeeded or threw, so a failed step is not
 * retried on a later start. Steps that call other services first create a risk session through
 * ensureSession, and the finally block in checkUpgrade destroys the current session at the end.
 * One step rescans run results when run instances exist without any results; the other registers
 * post-execution programs per work group and links run instances to them.
 */
package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.domain.ModImpSessionFactory;
import com.ralnoro.risk.modimp.jdbc.AbstractDataSourceProvider;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceRepMapper;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.svcs.resource.platform.identity.client.UserGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Check for conditions that require an upgrade of stored data, etc, and upgrades if needed
 */
public class UpgradeServiceImpl
{
    private static final Log logger = LogFactory.getLog(UpgradeServiceImpl.class);

    /**
     * Feature ids as stored in feature_registry; changing a value makes its step run again on
     * databases that recorded the old value.
     */
    static final String FEATURE_2_3_SCAN_RUN_RESULTS = "2_3_scan_run_results";
    static final String FEATURE_2_3_MIGRATE_POST_EXEC_PROGRAMS = "2_3_migrate_post_exec_programs";

    @Autowired
    private AbstractDataSourceProvider dataSourceProvider;
    @Autowired
    private DirectoryService directoryService;
    @Autowired
    private WorkGroupService workGroupService;
    @Autowired
    private MipProgramService mipProgramService;
    @Autowired
    private RunInstanceSystemService runInstanceSystemService;

    @Autowired
    protected ModImpSessionFactory sessionFactory;

    /**
     * Set in checkUpgrade from the injected data source unless already present; every SQL helper
     * below uses it, so checkUpgrade must run before them.
     */
    private JdbcTemplate jdbcTemplate;

    @PostConstruct
    public void checkUpgrade()
    {
        if (jdbcTemplate == null)
        {
            jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        }

        // Read once before any step runs; markFeatureComplete does not add to this list, which is
        // fine because each id is checked only once per call.
        List<String> features = getFeatureList();
        try
        {
            String featureId = FEATURE_2_3_SCAN_RUN_RESULTS;
            if (!features.contains(featureId))
            {
                // A step's exception is caught and logged so its id is still recorded and the next
                // step still runs; markFeatureComplete is outside this guard, so a failed insert
                // ends checkUpgrade early.
                try
                {
                    checkRunResults();
                }
                catch (Exception e)
                {
                    logger.error("Failed to rescan run results", e);
                }

                // mark complete, so this doesn't run again, regardless of success or failure
                markFeatureComplete(featureId);
            }

            featureId = FEATURE_2_3_MIGRATE_POST_EXEC_PROGRAMS;
            if (!features.contains(featureId))
            {
                try
                {
                    migratePostExecutionPrograms();
                }
                catch (Exception e)
                {
                    logger.error("Failed to migrate post-execution programs", e);
                }

                // mark complete, so this doesn't run again, regardless of success or failure
                markFeatureComplete(featureId);
            }
        }
        finally {
            // Destroys the current session, which ensureSession may have created for a step, so it
            // does not outlive startup; skipped when no session exists, for example when neither
            // step needed one.
            if (RiskSessionHolder.getSession() != null) {
                sessionFactory.destroyCurrentSession();
            }
        }
    }

    static final String INSERT_INTO_FEATURES_SQL =
        "insert into feature_registry (feature_id) values (?)";
    static final String SELECT_RUN_INSTANCE_SQL =
        "select * from run_instance";
    static final String SELECT_COUNT_MIP_PROGRAM_SQL =
        "select count(*) from mip_program where type_cd=?";
    static final String UPDATE_RUN_INSTANCE_SQL =
        "update run_instance set post_execution_program_sk=? where post_exec_program_nm=? and work_group_nm=?";
    static final String SELECT_FEATURES =
        "select feature_id from feature_registry";

    /**
     * Get the list of features
     * 
     * @return The list of features already marked complete
     */
    protected List<String> getFeatureList()
    {
        return jdbcTemplate.queryForList(SELECT_FEATURES, String.class);
    }

    /**
     * Creates a session named after this class only when the thread has none, so the second step
     * reuses a session the first one created.
     */
    protected void ensureSession() {
        if (RiskSessionHolder.getSession() == null) {
            sessionFactory.createSession(UpgradeServiceImpl.class.getSimpleName());
        }
    }

    /**
     * Marks a feature complete
     * 
     * @param featureId Feature to mark
     */
    private void markFeatureComplete(String featureId)
    {
        jdbcTemplate.update(INSERT_INTO_FEATURES_SQL, featureId);
    }

    /**
     * Migrates post-execution programs from 2.2 to 2.3
     */
    private void migratePostExecutionPrograms()
    {
        // Counts programs whose type_cd equals the enum constant's name; migration happens only
        // when this count is zero, so one registered post-execution program skips the whole step.
        Integer pepCount = jdbcTemplate.queryForObject(SELECT_COUNT_MIP_PROGRAM_SQL, Integer.class,
            MipProgramType.postExecutionProgram.name());

        // only migrate if there are no post-execution programs registered yet
        if (pepCount.intValue() == 0) {
            ensureSession();
            List<UserGroup> workGroups = workGroupService.getOmrGroupsWithDataDirectories();
            // Copied so the default group can be inserted at index 0 without changing the list the
            // work group service returned.
            workGroups = new ArrayList<UserGroup>(workGroups);
            // add the default data directory
            UserGroup defaultGroup = new UserGroup();
            // The default group has only its name set and is processed before all other work
            // groups.
            defaultGroup.setName("data");
            workGroups.add(0, defaultGroup);

            for (UserGroup userGroup : workGroups)
            {
                String workGroupName = userGroup.getName();
                logger.info(String.format("Looking for post-execution programs to migrate in workgroup \"%s\"", workGroupName));
                // Sets the work group for the directory lookup below; the reset after the try also
                // runs when a caught exception ends a group early.
                workGroupService.setWorkGroupInternal(workGroupName);
                try
                {
                    List<MipProgramRep> peps = directoryService.get22PostExecutionPrograms();
                    for (MipProgramRep mipProgramRep : peps)
                    {
                        logger.info(String.format("Migrating post-execution program \"%s\"", mipProgramRep));
                        // The returned rep carries the newly registered id that the update below
                        // writes into run instances.
                        MipProgramRep pep = mipProgramService.createProgramRep(mipProgramRep);
                        String originalFilename = pep.getDescription();  // the original filename is held in the description
                        // Links each run instance of this work group whose post_exec_program_nm
                        // equals the original filename to the new program; for example, runs in
                        // group "data" naming that file get post_execution_program_sk set to
                        // pep.getId().
                        jdbcTemplate.update(UPDATE_RUN_INSTANCE_SQL, pep.getId(), originalFilename, workGroupName);
                    }
                }
                catch (Exception e)
                {
                    // A failure is confined to one group: it is logged, programs already
                    // registered for that group stay, and the loop goes on to the next group.
                    logger.error("Failed to migrate post-execution programs in workgroup " + workGroupName, e);
                }
                workGroupService.setWorkGroupInternal(null);
            }
        }
    }

    /**
     * count(*) counts joined rows, at least one per run instance, while count(rir.run_instance_sk)
     * counts only rows with a matching result; for 3 runs and no results this gives totalCnt 3 and
     * resultCnt 0.
     */
    static final String RESULT_COUNT_SQL = "select count(*) as totalCnt, count(rir.run_instance_sk) as resultCnt from run_instance ri "
                                           + "left join run_instance_result rir on (rir.run_instance_sk=ri.run_instance_sk)";

    /**
     * Scans run instance results if there are run instances but no results recorded.
     */
    private void checkRunResults()
    {
        Map<String, Object> cntMap = jdbcTemplate.queryForMap(RESULT_COUNT_SQL);
        int totalCount = ((Number)cntMap.get("totalCnt")).intValue();
        // no run instances - no need to check any further
        if (totalCount == 0)
            return;

        int resultCount = ((Number)cntMap.get("resultCnt")).intValue();
        // The scan runs only when no run instance has any result; a single recorded result
        // anywhere skips it. With zero results each run yields exactly one joined row, so
        // totalCount then equals the number of run instances.
        if (resultCount <= 0)
        {
            logger.warn(String.format("Scanning run instance results for %d run instances...", totalCount));
            ensureSession();
            scanRunResults();
        }
    }

    /**
     * Scans the run result directories of all run instances
     */
    private void scanRunResults()
    {
        // Loads every run_instance row, scans each run's result directory by name and work group,
        // and records the result under the run's id; an exception on one run stops the loop and is
        // logged by checkUpgrade.
        List<RunInstanceRep> runs = jdbcTemplate.query(SELECT_RUN_INSTANCE_SQL, new RunInstanceRepMapper());
        for (RunInstanceRep runInstanceRep : runs)
        {
            RunInstanceDirectoryStructure results = directoryService.scanRunInstanceResults(runInstanceRep.getName(),
                runInstanceRep.getWorkGroupName());
            runInstanceSystemService.recordRunInstanceResults(runInstanceRep.getId(), results);
        }
    }
}
