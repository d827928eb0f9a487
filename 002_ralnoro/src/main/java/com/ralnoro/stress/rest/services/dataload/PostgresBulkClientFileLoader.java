package com.ralnoro.stress.rest.services.dataload;

import au.com.bytecode.opencsv.CSVWriter;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.exception.StressException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgresql.PGConnection;
import org.postgresql.copy.CopyManager;
import org.postgresql.util.PSQLException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * A DML loader that loads new data_point_value rows using a PostgreSQL bulk load mechanism that works by first
 * creating a file of the data to load that is 'streamed' to the database server via the PostgresSQL java
 * driver 'copy api'.
 */
public class PostgresBulkClientFileLoader extends DataLoader {
    private static final Log logger = LogFactory.getLog(PostgresBulkClientFileLoader.class);
    File bulkLoadFile; // temp file used to hold data to be bulk loaded
    private CSVWriter csvWriter;
    /**
     * Arrays are reused for every row, so each call must overwrite every slot; their lengths must
     * match the column lists below (12 global, 13 project).
     */
    private String[] globalColumnValues = new String[12]; // see CSV_GLOBAL_COLUMNS
    private String[] projectColumnValues = new String[13]; // see CSV_PROJECT_COLUMNS
    private static final String CSV_PROJECT_COLUMNS =
            " "
                    + "(data_point_sk, data_point_key, period_id, data_point_val, data_point_value_cd, "
                    + "iteration_sk, revision_num, property_def_sk, source_cd, source_key, source_txt, created_user_id, created_dttm)";
    private static final String CSV_GLOBAL_COLUMNS =
            " "
                    + "(data_point_sk, data_point_key, period_id, data_point_val, data_point_value_cd, "
                    + "              revision_num, property_def_sk, source_cd, source_key, source_txt, created_user_id, created_dttm)";

    public PostgresBulkClientFileLoader(JdbcTemplate jdbcTemplate, Integer projectId) {
        super(jdbcTemplate, projectId);
        // Batch sizes here are far larger than the JDBC loader's because rows go to a file and one
        // COPY loads them all.
        if (expiringRows) {
            setBatchSize(13000);
        } else {
            // No rows to expire, so a larger batch size can be used.
            setBatchSize(1000000);
        }
    }

    @Override
    public void initNewBatch() throws IOException {
        super.initNewBatch();
        // Each batch gets a fresh temp file and writer; writeNewCurrentRows deletes the file and
        // nulls the writer.
        bulkLoadFile = createBulkLoadFile();
        csvWriter = newCsvWriterToFile(bulkLoadFile);
    }

    CSVWriter newCsvWriterToFile(File f) throws IOException {
        // Build CSV from data rows using a buffered UTF-8 output stream writer
        BufferedOutputStream bufStream = new BufferedOutputStream(new FileOutputStream(f), 32768);
        // The file is written as UTF-8 to match the encoding named in the COPY command.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(bufStream, "utf-8"));
        return new CSVWriter(writer, ',', '"');
    }

    @Override
    public void addDpvForInsert(DataPointValue dpv) {
        // Load rolling new DPVs into text file used for bulk CSV loading
        boolean loadingProjectData = (getProjectId() != null);
        String[] columnValues = loadingProjectData ? projectColumnValues : globalColumnValues;
        int i = 0;
        // Values are written in the exact order of CSV_PROJECT_COLUMNS or CSV_GLOBAL_COLUMNS; COPY
        // maps CSV fields by position, so reordering either side misloads data.
        columnValues[i++] = Integer.toString(nextSk++);
        columnValues[i++] = dpv.getDataKey();
        columnValues[i++] = dpv.getTimePeriodId();
        columnValues[i++] = dpv.getDataValue();
        columnValues[i++] = dpv.getTypeCode().getCode();
        if (loadingProjectData) {
            // Only project tables carry iteration_sk, which is why the global array is one slot
            // shorter.
            columnValues[i++] = dpv.getProjectIterationSk().toString();
        }
        // A null written by the CSV writer becomes an empty unquoted field, which COPY in csv
        // format reads as SQL null.
        columnValues[i++] = null; // revision_num is left null
        columnValues[i++] =
                (dpv.getProjectPropertySk() == null) ? null : Integer.toString(dpv.getProjectPropertySk());
        columnValues[i++] = (dpv.getSourceCode() == null) ? null : dpv.getSourceCode().getCode();
        // getSourceKey is unboxed here, so a null source key throws a NullPointerException, unlike
        // the null-checked fields around it.
        columnValues[i++] = Integer.toString(dpv.getSourceKey());
        columnValues[i++] = dpv.getSourceText();
        columnValues[i++] = dpv.getCreatedUser();
        // Every row in the batch gets the same created_dttm string rather than the value on the
        // DataPointValue.
        columnValues[i++] = nowDttmStr; // created_dttm

        csvWriter.writeNext(columnValues);
    }

    @Override
    public void doPreExpireLogic() {
        // Refresh PostgreSQL statistics on the data_point_value table before rows are expired.
        pg_analyzeDataPointValueTable();
    }

    /**
     * Closes the batch file, bulk loads it into the data table via the Postgres 'copy' API and deletes the file.
     */
    @Override
    public void writeNewCurrentRows() throws IOException, SQLException {
        // The writer must be closed before the copy so buffered rows are flushed to the file being
        // read.
        csvWriter.close();
        doWriteCurrentRows();
        // If the copy throws, csvWriter and bulkLoadFile keep their values, leaving
        // cleanupResources to remove the file.
        csvWriter = null;

        bulkLoadFile.delete();
        bulkLoadFile = null;
    }

    @Override
    public void cleanupResources() throws IOException {
        super.cleanupResources();
        // Null checks let cleanup run whether or not a batch was already written.
        if (csvWriter != null) {
            csvWriter.close();
            csvWriter = null;
        }
        if (bulkLoadFile != null) {
            bulkLoadFile.delete();
            bulkLoadFile = null;
        }
    }

    File createBulkLoadFile() throws IOException {
        return File.createTempFile("bulk_data_load_", ".txt");
    }

    /**
     * Postgres specific method to write rows.
     */
    void doWriteCurrentRows() {
        DataSource dataSource = jdbcTemplate.getDataSource();
        BufferedInputStream bis = null;

        String tableName = Data.getDataTableName(getProjectId());

        Connection conn = null;
        try {
            // DataSourceUtils joins any Spring-managed transaction, so the COPY takes part in the
            // same transaction as other template work.
            conn = DataSourceUtils.getConnection(dataSource);
            // The cast requires the data source to hand out PostgreSQL driver connections.
            CopyManager copyManager = ((PGConnection) conn).getCopyAPI();

            bis = new BufferedInputStream(new FileInputStream(bulkLoadFile));
            copyManager
                    .copyIn("COPY " + tableName
                            + (getProjectId() == null ? CSV_GLOBAL_COLUMNS : CSV_PROJECT_COLUMNS)
                            + " FROM STDIN  with (format csv, encoding 'UTF8')", bis);
        } catch (PSQLException e) {
            // SQLState 23505 is the PostgreSQL unique_violation code; it gets the same message as
            // the JDBC loader's duplicate-key case.
            if ("23505".equals(e.getSQLState())) {
                logger.error(e, e);
                throw new StressException("services.dataload.insert.failed.unique.constraint.on.table.fmt.txt",
                        new Object[]{tableName});
            } else {
                throw new StressException(e);
            }
        } catch (Exception e) {
            throw new StressException(e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException itt) {
                    // do nothing
                }
            }
            if (conn != null) {
                // Release rather than close, so a transaction-bound connection stays open for the
                // caller.
                DataSourceUtils.releaseConnection(conn, dataSource);
            }
        }
    }

}
