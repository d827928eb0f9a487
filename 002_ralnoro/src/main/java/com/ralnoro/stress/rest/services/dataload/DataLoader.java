/*
 * Loads data point values into a project or global data table in batches, holding a lock named
 * after the project's data table from construction until cleanupResources. The constructor takes
 * the lock, detects Oracle, records which indexes already exist and reads the next SK from the
 * table's sequence. It also decides whether old rows are expired, which happens only when the main
 * index is present. Callers run initNewBatch, feed each value to processDpv, call flushBatch after
 * the last one, then onSuccessfulLoad and cleanupResources. Each flush first marks rows being
 * replaced as no longer current, then lets the subclass write the queued rows.
 */
package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.rest.services.ArchiveService;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.DateHelper;
import com.ralnoro.stress.util.MidtierLocker;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class DataLoader {

    private static final Log logger = LogFactory.getLog(DataLoader.class);

    JdbcTemplate jdbcTemplate;
    String revisionNumStr;
    /**
     * Captured once when the loader is created, so every batch of one load shares the same
     * timestamp.
     */
    Timestamp nowDttm = new Timestamp(System.currentTimeMillis());
    String nowDttmStr = DateHelper.timeStampToIsoString(nowDttm);
    int batchCount;
    int totalDataCount;
    /**
     * Nothing in this class advances it; onSuccessfulLoad restarts the SK sequence at whatever
     * value it holds then.
     */
    protected int nextSk;
    /**
     * Reset by initNewBatch and compared with batchSize to decide when the batch is full.
     */
    int dataCountThisBatch;

    /**
     * For remembering what iteration SK was encountered in the previous DPV, so when it changes,
     * it's time to flush the data.
     */
    Integer previousIterSkThisBatch;

    /**
     * The SK of the iteration we need to expire rows from.
     */
    int iterToExpire;

    /**
     * These four maps hold the period ids and data keys queued in the current batch, split by
     * project or global scope and by data or comment. They are used only to build the row-expiring
     * updates, and flushBatch clears them.
     */
    private Map<String, Set<String>> projectData_periodIdToDataKeys = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> projectComments_periodIdToDataKeys = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> globalData_periodIdToDataKeys = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> globalComments_periodIdToDataKeys = new HashMap<String, Set<String>>();

    /**
     * processDpv treats a batch holding this many DPVs as full, so callers set it before
     * processing.
     */
    private int batchSize;
    private Integer projectId;

    CaseInsensitiveSet indexesAtStart = new CaseInsensitiveSet();
    boolean expiringRows;

    public long timeFlushingBatch;

    /**
     * The lock name is the data table name, so loaders for the same table run one at a time.
     */
    MidtierLocker locker = (MidtierLocker)BeanGetter.getBean("locker");
    String lockName;

    private boolean debug;
    private boolean trace;

    private boolean oracle;

    /**
     * The lock is taken first. If any later step throws a RuntimeException, it is released and the
     * original exception is rethrown, so a failed construction does not leave the table locked. A
     * failed unlock is only logged so it cannot hide the first error.
     */
    DataLoader(JdbcTemplate jdbcTemplate, Integer projectId) {
        lockName = Data.getDataTableName(projectId);
        locker.lock(lockName);
        try {
            this.jdbcTemplate = jdbcTemplate;
            this.projectId = projectId;
            JdbcUtil jdbcUtil = (JdbcUtil)BeanGetter.getBean("jdbcUtil");
            oracle = jdbcUtil.isOracle();
            indexesAtStart = jdbcUtil.getIndexNamesCreatedInOurSchema();

            // Let's determine whether we need revision_nums. If the big "accelerator" index for
            // the DATA_POINT_VALUE table is not created, then we don't bother expiring old rows.
            // Otherwise we do need revision_nums.
            expiringRows = indexesAtStart.contains(Data.getMainIndexName(projectId));

            // Taken from the table's SK sequence. onSuccessfulLoad later restarts that sequence at
            // nextSk.
            nextSk = jdbcUtil.getNextVal(Data.getSkSequenceName(projectId));
            debug = logger.isDebugEnabled();
            trace = logger.isTraceEnabled();
        } catch (RuntimeException e) {
            try {
                locker.unlock(lockName);
            } catch (Exception unlockFailure) {
                logger.warn("Could not release lock " + lockName, unlockFailure);
            }
            throw e;
        }
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public Integer getProjectId() {
        return projectId;
    }

    /**
     * Clearing previousIterSkThisBatch keeps the first project DPV of a new batch from counting as
     * an iteration change. revisionNumStr must be set before any expiring update runs, so this
     * also has to run before the first processDpv.
     */
    public void initNewBatch() throws IOException {
        dataCountThisBatch = 0;
        previousIterSkThisBatch = null;
        if (expiringRows) {
            // We're expiring rows, so we need a new revision number.
            int revisionNum = JdbcUtil.jdbcUtil.getNextVal(Data.getRevNumSequenceName(projectId));
            revisionNumStr = Integer.toString(revisionNum);
        }
    }

    public void processDpv(DataPointValue dpv) throws IOException, SQLException {
        Map<String, Set<String>> periodIdToDataKeys = null;
        boolean isProjectDpv = dpv.getScopeCode() == DataPointValue.DataPointScope.project;
        Integer iterSk = dpv.getProjectIterationSk();
        // Only project DPVs take part, and only after an earlier project DPV in the same batch.
        // Global DPVs neither trigger a change nor update the remembered iteration.
        boolean iterIsChanging = isProjectDpv && previousIterSkThisBatch != null &&
                !previousIterSkThisBatch.equals(iterSk);

        // What is the iteration SK of the rows the may need to be expired? Depends on whether
        // we're moving into a new iteration here.
        if (isProjectDpv) {
            // Example: the batch has seen iteration 5 and this DPV is in iteration 7. iterToExpire
            // stays 5, so the coming flush expires rows of the iteration whose keys were
            // collected. After initNewBatch the recursive call sets iterToExpire to 7.
            if (iterIsChanging) {
                iterToExpire = previousIterSkThisBatch;
                previousIterSkThisBatch = iterSk;
            } else {
                iterToExpire = iterSk;
                previousIterSkThisBatch = iterSk;
            }
        }

        // Picks the key map for this DPV's scope and type. A null map means the DPV is still
        // inserted but expires nothing.
        DataPointValue.DataPointType dpvType = dpv.getTypeCode();
        if (isProjectDpv) {
            if (dpvType == DataPointValue.DataPointType.comment) {
                periodIdToDataKeys = projectComments_periodIdToDataKeys;
            }
            // Validation errors are not tracked for expiring old rows.
            else if (dpvType == DataPointValue.DataPointType.validationError) {
                periodIdToDataKeys = null;
            } else {
                periodIdToDataKeys = projectData_periodIdToDataKeys;
            }
        } else {
            if (dpvType == DataPointValue.DataPointType.comment) {
                periodIdToDataKeys = globalComments_periodIdToDataKeys;
            }
            else if (dpvType == DataPointValue.DataPointType.validationError) {
                periodIdToDataKeys = null;
            } else {
                periodIdToDataKeys = globalData_periodIdToDataKeys;
            }
        }

        // On a boundary the DPV's key is not recorded, because it belongs to the next batch.
        // Example: with batchSize 1000, the 1001st DPV finds 1000 ≥ 1000, so the first 1000 are
        // flushed and this DPV becomes the first of the new batch. On the rerun the count is 0 and
        // previousIterSkThisBatch is null, so neither condition holds again.
        boolean expirationBoundary = iterIsChanging || dataCountThisBatch >= this.getBatchSize();
        if (periodIdToDataKeys != null && !expirationBoundary) {
            String periodId = dpv.getTimePeriodId();
            Set<String> dataKeysForPeriodId = periodIdToDataKeys.get(periodId);
            // Sets are created on first use for a period. A key repeated within a period is stored
            // once.
            if (dataKeysForPeriodId == null) {
                dataKeysForPeriodId = new HashSet<String>();
                periodIdToDataKeys.put(periodId, dataKeysForPeriodId);
            }
            dataKeysForPeriodId.add(dpv.getDataKey());
        }
        if (expirationBoundary) {
            flushBatch();
            initNewBatch();

            // Rerun this method now that the new batch is initialized. The code for processing
            // the current DPV is put above the "if" for when the flush is needed to avoid
            // duplicating the code.
            processDpv(dpv);
            return;
        }

        // Queue the current DPV for insert.
        addDpvForInsert(dpv);
        // The per-batch count drives the batch-size boundary, while the total decides whether
        // onSuccessfulLoad does anything.
        dataCountThisBatch++;
        totalDataCount++;
    }

    /**
     * Subclasses queue the DPV here and write everything queued in writeNewCurrentRows during the
     * flush.
     */
    abstract void addDpvForInsert(DataPointValue dpv) throws IOException;

    /**
     * Releases the lock taken in the constructor.
     */
    public void cleanupResources() throws IOException {
        // The lock is held from the constructor until this call, so callers need to make it even
        // when the load fails.
        locker.unlock(lockName);
    }

    /**
     * Called after the data load is complete. Does things like add or re-add indexes as needed.
     */
    public void onSuccessfulLoad() {
        // A load that inserted nothing skips the sequence restart and index creation.
        if (totalDataCount > 0) {
            RiskSession session = RiskSessionHolder.getSession();
            if (session != null) {
                Object obj = session.getAttribute(ArchiveService.SESSION_ATTR_DO_NOT_EXECUTE_DDL_STATEMENTS_DURING_ARCHIVE);
                // The check compares by identity with Boolean.TRUE. When it matches, both the
                // sequence restart and the DDL below are skipped during an archive.
                if (obj == Boolean.TRUE) {
                    return;
                }
            }

            // Restart the SK sequence at the next unused SK.
            restartSequence(Data.getSkSequenceName(getProjectId()), nextSk, jdbcTemplate);

            // Indexes are added only for a project table, and only when rows were not expired,
            // meaning the main index was missing at the start. indexesAtStart tells the call which
            // ones already exist.
            if (getProjectId() != null && !expiringRows) {
                long start = System.currentTimeMillis();
                Data.addIndexesEtcNowThatItHasData(getProjectId(), jdbcTemplate, indexesAtStart, false);
                if (debug) {
                    logger.debug("Adding indexes, foreign keys, etc. took " +
                            (System.currentTimeMillis() - start) + "ms");
                }
            }
        }
    }

    /**
     * On Oracle the sequence is dropped and recreated at the new start. Elsewhere it is restarted
     * in place with ALTER SEQUENCE ... RESTART. Example: restartAt 5001 makes 5001 the next value
     * handed out.
     */
    void restartSequence(String seqName, int restartAt, JdbcTemplate jdbcTemplate) {
        if (oracle) {
            jdbcTemplate.update("drop sequence " + seqName);
            jdbcTemplate.update("create sequence " + seqName + " increment by 1 start with " + restartAt);
        } else {
            jdbcTemplate.update("alter sequence " + seqName + " restart with " + restartAt);
        }
    }

    /**
     * An empty batch does no database work, but its elapsed time is still added to
     * timeFlushingBatch.
     */
    public void flushBatch() throws IOException, SQLException {
        long start = System.currentTimeMillis();
        if (dataCountThisBatch > 0) {
            if (expiringRows) {
                // Expiring runs before the maps are cleared, because they feed its SQL. It also
                // runs before new rows are written, so its "revision_num is null" filter reaches
                // only the older current rows.
                expireCurrentRows();
            }
            projectData_periodIdToDataKeys.clear();
            projectComments_periodIdToDataKeys.clear();
            globalData_periodIdToDataKeys.clear();
            globalComments_periodIdToDataKeys.clear();
            writeNewCurrentRowsWrapper();
            if (debug) {
                logger.debug("Done writing batch #" + ++batchCount);
            }
        }
        timeFlushingBatch += System.currentTimeMillis() - start;
    }

    private void writeNewCurrentRowsWrapper() throws IOException, SQLException {
        long start = System.currentTimeMillis();
        logger.trace("Start of writing current rows");
        writeNewCurrentRows();
        if (debug) {
            logger.debug("Writing current rows took " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    abstract void writeNewCurrentRows() throws IOException, SQLException;

    /**
     * Runs up to four updates, one per non-empty key map. Each stamps the current revision on rows
     * that are still current and match the batch's period and key pairs. Project updates target
     * the project table and iterToExpire, global updates target the table for a null project, and
     * data and comment rows are told apart by data_point_value_cd.
     */
    void expireCurrentRows() {
        long start = System.currentTimeMillis();
        if (trace) logger.trace("Start expiring rows");

        if (projectData_periodIdToDataKeys.size() > 0) {
            // Example shape: prefix, then "(period_id='A' and …) or (period_id='B' and …)", then
            // the closing ")" passed as the suffix.
            String projectDataSql = "update " + Data.getDataTableName(projectId) + " set revision_num = " +
                    revisionNumStr + " where revision_num is null and data_point_value_cd <>'" +
                    DataPointValue.DataPointType.comment.getCode() + "' and " +
                    " iteration_sk = " + iterToExpire + " and (";
            String sql = genRevisionNumUpdateSql(projectDataSql, projectData_periodIdToDataKeys, ")");
            doPreExpireLogic();
            jdbcTemplate.update(sql);
            if (trace) logger.trace("updated " +
                    getDataKeyCount(projectData_periodIdToDataKeys) + " project data rows");
        }

        if (globalData_periodIdToDataKeys.size() > 0) {
            String globalDataSql = "update " + Data.getDataTableName(null) + " set revision_num = " +
                    revisionNumStr + " where revision_num is null and data_point_value_cd <>'" +
                    DataPointValue.DataPointType.comment.getCode() + "' and (";
            String sql = genRevisionNumUpdateSql(globalDataSql, globalData_periodIdToDataKeys, ")");
            doPreExpireLogic();
            jdbcTemplate.update(sql);
            if (trace) logger.trace("updated " +
                    getDataKeyCount(globalData_periodIdToDataKeys) + " global data rows");
        }

        if (projectComments_periodIdToDataKeys.size() > 0) {
            String projectCommentsSql = "update " + Data.getDataTableName(projectId) + " set revision_num = " +
                    revisionNumStr + " where revision_num is null and data_point_value_cd = '" +
                    DataPointValue.DataPointType.comment.getCode() + "' and " +
                    " iteration_sk = " + iterToExpire + " and (";
            String sql = genRevisionNumUpdateSql(projectCommentsSql, projectComments_periodIdToDataKeys, ")");
            doPreExpireLogic();
            jdbcTemplate.update(sql);
            if (trace) logger.trace("updated " +
                    getDataKeyCount(projectComments_periodIdToDataKeys) + " project comment rows");
        }

        if (globalComments_periodIdToDataKeys.size() > 0) {
            String globalCommentsSql = "update " + Data.getDataTableName(null) + " set revision_num = " +
                    revisionNumStr + " where revision_num is null and data_point_value_cd = '" +
                    DataPointValue.DataPointType.comment.getCode() + "' and (";
            String sql = genRevisionNumUpdateSql(globalCommentsSql, globalComments_periodIdToDataKeys, ")");
            doPreExpireLogic();
            jdbcTemplate.update(sql);
            if (trace) logger.trace("updated " +
                    getDataKeyCount(globalComments_periodIdToDataKeys) + " global comment rows");
        }

        if (debug) {
            logger.debug("Expiring rows took " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Hook run before each row-expiring update; does nothing by default.
     */
    void doPreExpireLogic() {
        return;
    }

    /**
     * Sums the distinct keys across all periods for the trace message. This is not the number of
     * rows the update changed.
     */
    private int getDataKeyCount(Map<String, Set<String>> globalComments_periodIdToDataKeys) {
        int count = 0;
        for (Set<String> dataKeySet : globalComments_periodIdToDataKeys.values()) {
            count += dataKeySet.size();
        }
        return count;
    }

    /**
     * Generates SQL that will update the DATA_POINT_VALUEs that DPVs in the batch will step on,
     * to only be valid up through this current revision number. So it will set all the current
     * rows to no longer be current.
     */
    private String genRevisionNumUpdateSql(String prefix, Map<String, Set<String>> periodIdToDataKeys, String suffix) {
        long start = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(prefix);
        // Makes sure " or " goes only between period groups, never before the first one.
        boolean once = false;
        for (String periodId : periodIdToDataKeys.keySet()) {
            Set<String> dataKeys = periodIdToDataKeys.get(periodId);
            if (once) {
                sb.append(" or ");
            }
            // Double single quotes so the period id stays inside its SQL literal.
            sb.append("(").append("period_id='").append(String.valueOf(periodId).replace("'", "''")).append("' and ").
                    append(Utils.toLists("data_point_key", dataKeys, Utils.VM.Quote)).append(")");
            once = true;
        }
        if (suffix != null) {
            sb.append(suffix);
        }
        String s = sb.toString();
        if (debug) {
            // Example: 2,500,000 characters gives 2 + 1, which is logged as "<3M".
            logger.debug("Create row-expiring SQL (<" + (s.length() / 1000000 + 1) + "M chars) took " +
                    (System.currentTimeMillis() - start) + "ms");
        }
        return s;
    }

    /**
     * Runs ANALYZE on the project's data table so the planner's statistics reflect the newly
     * loaded rows.
     */
    public void pg_analyzeDataPointValueTable() {
        long start = System.currentTimeMillis();
        jdbcTemplate.execute("analyze " + Data.getDataTableName(projectId));
        if (debug) {
            logger.debug("Analyzing " + Data.getDataTableName(projectId) + " took " +
                    (System.currentTimeMillis() - start) + "ms");
        }
    }

    public int getBatchCount() {
        return batchCount;
    }

    /**
     * Reports the concrete subclass's simple name as the load method.
     */
    public String getLoadMethod() {
        return this.getClass().getSimpleName();
    }
}
