/*
 * Buffers data point values in memory and writes them to the data table as one JDBC batch insert.
 * Callers add rows with addDpvForInsert, then writeNewCurrentRows builds an insert whose column
 * list depends on whether a project id is set, runs the batch and clears the buffer. The batch
 * size is picked in the constructor from the inherited expiringRows flag.
 */
package com.ralnoro.stress.rest.services.dataload;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.exception.StressException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A DML loader that loads new data_point_value rows using plain old JDBC batching. New rows are collected in memory
 * and written with a single JDBC batch update per batch.
 */
public class JdbcBatchLoader extends DataLoader {

    private static final Log logger = LogFactory.getLog(JdbcBatchLoader.class);
    private static final int JDBC_BATCH_SIZE_WHEN_EXPIRING = 300;
    private static final int JDBC_BATCH_SIZE_WHEN_NOT_EXPIRING = 750;
    /**
     * Pending rows for the current batch; cleared only after a successful batch update, so after a
     * duplicate key failure the rows are still buffered.
     */
    List<DataPointValue> dpvs = new ArrayList<DataPointValue>();

    public JdbcBatchLoader(JdbcTemplate jdbcTemplate, Integer projectId) {
        super(jdbcTemplate,projectId);

        // expiringRows comes from the superclass; when true the smaller batch size of 300 is used
        // instead of 750.
        if (expiringRows) {
            setBatchSize(JDBC_BATCH_SIZE_WHEN_EXPIRING);
        } else {
            // No rows to expire, so a larger batch size can be used.
            setBatchSize(JDBC_BATCH_SIZE_WHEN_NOT_EXPIRING);
        }
    }


    @Override
    public void addDpvForInsert(DataPointValue dpv) {
        dpvs.add(dpv);
    }

    @Override
    public void writeNewCurrentRows() {
        if (dpvs.size() == 0) {
            return; // early exit if no data rows to insert
        }

        String dataTableName = Data.getDataTableName(getProjectId());
        String createDataPointValueSql = "insert into " + dataTableName;
        // A null project id means a global load, which drops the iteration_sk column and its
        // placeholder, giving 11 placeholders instead of 12, with revision_num always written as a
        // literal null.
        boolean global = (getProjectId() == null);

        createDataPointValueSql +=
                " (data_point_sk, data_point_key, period_id, data_point_val, data_point_value_cd, source_cd, source_key, "
                        + (global ? "" : " iteration_sk, ")
                        + "created_user_id, created_dttm, revision_num, property_def_sk, source_txt) "
                        + " values (?, ?, ?, ?, ?, ?, ?,"
                        + "         " + (global ? "" : "?, ") + "?, ?, null, ?, ?)";

        List<Object[]> batchParamList = new ArrayList<Object[]>();
        Object[] params;

        // Each row takes the next surrogate key from the shared nextSk counter, so keys run
        // consecutively across batches; the parameter order must match the column list built
        // above.
        for (DataPointValue v : dpvs) {
            if (global) {
                params =
                        new Object[]{nextSk++, v.getDataKey(), v.getTimePeriodId(), v.getDataValue(),
                                v.getTypeCode().getCode(), v.getSourceCode().getCode(), v.getSourceKey(),
                                v.getCreatedUser(), v.getCreatedDateTime(), v.getProjectPropertySk(),
                                v.getSourceText()};
            } else {
                params =
                        new Object[]{nextSk++, v.getDataKey(), v.getTimePeriodId(), v.getDataValue(),
                                v.getTypeCode().getCode(), v.getSourceCode().getCode(), v.getSourceKey(),
                                v.getProjectIterationSk(), v.getCreatedUser(), v.getCreatedDateTime(),
                                v.getProjectPropertySk(), v.getSourceText()};
            }
            batchParamList.add(params);
        }

        try {
            // count holds one entry per parameter array, so its length equals the number of rows
            // sent.
            int count[] = jdbcTemplate.batchUpdate(createDataPointValueSql, batchParamList);

            if (logger.isDebugEnabled()) {
                logger.debug("inserted " + count.length + " numeric/formula records to " + dataTableName);
            }
        } catch (DuplicateKeyException e) {
            logger.error(e, e);
            throw new StressException("services.dataload.insert.failed.unique.constraint.on.table.fmt.txt",
                    new Object[]{dataTableName});
        }

        dpvs.clear();
    }

}
