/*
 * Reads scenario rows from a SAS dataset on a workspace server through JDBC, and can upload or
 * delete that dataset's .sas7bdat file through the workspace file service. getResultSet assigns
 * the libname _scenlib to the base directory and checks that the library has tables and the
 * dataset has columns. It then selects only the columns that match a ScenarioColumn name or alias,
 * renaming aliased ones. The workspace, JDBC connection, statement and result set are created
 * lazily and cached in fields, each built on the one before, and close() releases them in reverse
 * order. Base dir and dataset must be set before copying, deleting or reading.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.jdbc.JdbcUtil;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads scenario data from a SAS dataset (sas7bdat format) located in
 * getBaseDir() on the server.
 * 
 * The dataset can be copied to the server as a stream with
 * copyDatasetToServer(InputStream).  Note that if you do this, you are
 * responsible for getting the file deleted, e.g. with deleteServerFile().
 */
public class DatasetScenarioReader extends ScenarioReader {
    
    private Logger log = Logger.getLogger(DatasetScenarioReader.class);
    
    /**
     * Opens the workspace connection for the current session in getWorkspace.
     */
    @Autowired
    private SessionCachedMvaConnectionFactory _mvaConnectionFactory;
    
    /**
     * Builds the JDBC connection on top of the cached workspace connection.
     */
    @Autowired
    private SessionCachedJdbcConnectionFactory _jdbcFactory;
    
    /**
     * Server directory used both as the libname path and as the folder holding the .sas7bdat file.
     */
    private String _basedir;
    
    /**
     * Dataset member name, also used as the file name stem. File operations reject it if it
     * contains '/' or '\'.
     */
    private String _dataset;
    
    /**
     * Cached query result. getResultSet returns it on later calls until closeResultSet clears it.
     */
    private ResultSet _rs;
    
    /**
     * One workspace connection shared by the file operations and the JDBC connection.
     */
    private WorkspaceServiceInterface _workspace;
    
    private Connection _jdbcConn;
    
    private Statement _stmt;
    
    public DatasetScenarioReader() { }
    
    public String getBaseDir() { return _basedir; }
    public void setBaseDir(String basedir) { _basedir = basedir; }

    public String getDataSet() { return _dataset; }
    public void setDataSet(String dataset) { _dataset = dataset; }
    
    /** Copies the given input stream to the current server as getBaseDir() + "/" + getDataSet() + ".sas7bdat" */
    public void copyDatasetToServer(InputStream is) throws Exception {
        // Validates the name before any server call. For example, base "/data/scen" and dataset
        // "rates" give "/data/scen/rates.sas7bdat".
        String serverPath =  getBaseDir() + "/" + checkDataSetFileName(getDataSet()) + ".sas7bdat";
        FileServiceInterface fsvc = null;
        FilerefServiceInterface frefsvc = null;
        BinaryStreamServiceInterface binaryStream = null;
        FileInputStream fis = null;
        try {
            WorkspaceServiceInterface workspace = getWorkspace();
            fsvc = workspace.getFileService();
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(serverPath);
            frefsvc = fsvc.assignFileref(assignment);
            // Opens the fileref for writing the uploaded bytes.
            binaryStream = frefsvc.openBinaryStream(StreamOpenModeType.WRITE);
            // Copies in 64 KB chunks. The caller's input stream is left open and remains the
            // caller's to close.
            byte[] buf = new byte[64*1024];
            int count = is.read(buf);
            // Stops when read returns -1 at the end of the stream.
            while (count > 0) {
                // Trims the chunk to the bytes actually read, so a final read of 1000 bytes sends
                // 1000 bytes, not the whole 64 KB buffer.
                byte[] buf2 = Arrays.copyOf(buf, count);
                binaryStream.writeBytes(buf2);
                count = is.read(buf);
            }
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception ignore) {}
            }
            // Releases the stream, fileref and file service in reverse order of creation. Cleanup
            // errors are swallowed so they cannot replace an exception from the copy. The
            // workspace stays open until close().
            if (binaryStream != null) {
                try { binaryStream.destroy(); } catch (Exception ignore) {}
            }
            if (frefsvc != null) {
                try { frefsvc.destroy(); } catch (Exception ignore) {}
            }
            if (fsvc != null) {
                try { fsvc.destroy(); } catch (Exception ignore) {}
            }
        }
        log.debug("Done copying input to server as " + serverPath);
    }
    
    /** Deletes the server file given by getBaseDir() + "/" + getDataSet() + ".sas7bdat" */
    public void deleteServerFile() {
        // Built with "/" like copyDatasetToServer, so both target the same server path on any
        // JVM.
        String serverPath =getBaseDir() + "/" + checkDataSetFileName(getDataSet()) + ".sas7bdat";
        log.debug("Deleting server file " + serverPath + " ...");
        FileServiceInterface fsvc = null;
        FilerefServiceInterface frefsvc = null;
        try {
            WorkspaceServiceInterface workspace = getWorkspace();
            fsvc = workspace.getFileService();
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(serverPath);
            frefsvc = fsvc.assignFileref(assignment);
            // The fileref points at the file's server path, so deleting through it removes that
            // path.
            frefsvc.deleteFile();
        } catch (Exception e) {
            // Failures are only logged. The method never throws, so callers cannot tell whether
            // the file was removed.
            log.error("Problem deleteing server file "+serverPath, e);
        } finally {
            if (frefsvc != null) {
                try { frefsvc.destroy(); } catch (Exception ignore) {}
            }
            if (fsvc != null) {
                try { fsvc.destroy(); } catch (Exception ignore) {}
            }
        }
        log.debug("Done deleting server file " + serverPath);
    }
    
    @Override
    public ResultSet getResultSet() throws SQLException {
        // A second call returns the same cursor, already advanced by any earlier reading.
        if (_rs != null) return _rs;
        String libPath = getBaseDir();
        try {
            Statement stmt = getStatement();
            // The path goes through JdbcUtil.dupeQuote before being embedded in the double-quoted
            // libname statement.
            String libCmd = "libname _scenlib \"" + JdbcUtil.dupeQuote(libPath) + "\";";
            JdbcHelper.submitUpdate(stmt, libCmd);
            List<String> tableNames = JdbcHelper.getTablesInLib(stmt, "_scenlib");
            for (String table : tableNames) {
                log.debug("Found table " + table);
            }
            // No tables means the directory holds no readable datasets, which is reported with the
            // base dir.
            if (tableNames.size() == 0) {
                throw new LocalizedException(ScenarioErrorCode.DATA_SET_NOT_FOUND, "library.tables.notFound.fmt", new Object[]{getBaseDir()});
            }
            List<String> columnNames = JdbcHelper.getColumnNames(stmt, "_scenlib", getDataSet());
            // An empty column list means the named dataset is not in the library.
            if (columnNames.size() == 0) {
                throw new LocalizedException(ScenarioErrorCode.DATA_SET_NOT_FOUND, "library.dataset.notFound.fmt", new Object[]{getDataSet()});
            }
            String sep = "";
            StringBuilder sb = new StringBuilder();
            for (String col : columnNames) {
                // A case-insensitive match on the constant name selects the column under its
                // canonical name, e.g. "SCENARIO_NAME" as scenario_name.
                ScenarioColumn sc = ScenarioColumn.byStringValue(col);
                if (sc != null) {
                    sb.append(sep).append(JdbcUtil.dupeQuote(sc.toString()));
                    sep = ",";
                    continue;
                }
                // A column named by alias is renamed in the select, e.g. "_NAME_" becomes "_NAME_
                // as variable_name". Columns matching neither lookup are left out of the select.
                sc = ScenarioColumn.byAlias(col);
                if (sc != null) {
                    sb.append(sep).append(JdbcUtil.dupeQuote(col)).append(" as ").append(JdbcUtil.dupeQuote(sc.toString()));
                    sep = ",";
                    continue;
                }
            }
            String sql = "select " + sb + " from _scenlib." + JdbcUtil.dupeQuote(getDataSet()) + ";";
            _rs = JdbcHelper.submitQuery(stmt, sql);
            return _rs;
        } catch (Exception x) {
            // Every failure, including the LocalizedException above, reaches the caller wrapped in
            // a SQLException.
            throw new SQLException(x);
        }
    }
    
    /** Ensures the data set name names a file directly inside getBaseDir() */
    private static String checkDataSetFileName(String dataset) {
        // Both separators are checked so the name stays inside the base dir for either path style.
        // A null name passes through unchanged.
        if (dataset != null && (dataset.indexOf('/') >= 0 || dataset.indexOf('\\') >= 0)) {
            throw new IllegalArgumentException("Invalid data set name: " + dataset);
        }
        return dataset;
    }
    
    /**
     * The field is cleared even when close fails, so the next getResultSet runs the query again.
     */
    private void closeResultSet() {
        if (_rs != null) {
            try {
                _rs.close();
            } catch (Throwable t) {
                log.error(t,t);
            }
            _rs=null;
        }
    }
    
    /**
     * Closes from the innermost resource outward: the result set belongs to the statement, the
     * statement to the JDBC connection, and that to the workspace.
     */
    public void close() {
        closeResultSet();
        closeStatement();
        closeJdbcConnection();
        closeWorkspace();
    }
    
    private RiskSession getSession() {
        return RiskSessionHolder.getSession();
    }
    
    /** Gets a workspace server connection for the current session, kept until close() is called */
    private WorkspaceServiceInterface getWorkspace() throws Exception {
        if (_workspace == null) {
            _workspace = _mvaConnectionFactory.connect(getSession());
        }
        return _workspace;
    }
    
    private void closeWorkspace() {
        if (_workspace != null) {
            try {
                _workspace.destroy();
            } catch (Throwable t) {
                log.error(t,t);
            }
            _workspace = null;
        }
    }
    
    /** Gets a jdbc connection on the workspace connection, kept until closeJdbcConnection() is called */
    private Connection getJdbcConnection() throws Exception {
        if (_jdbcConn == null) {
            // Uses getWorkspace, so JDBC and the file operations share one workspace connection.
            _jdbcConn = _jdbcFactory.connect(getWorkspace(), null);
        }
        return _jdbcConn;
    }
    
    /**
     * Closes the result set and statement first because they belong to this connection. The
     * workspace stays open for file operations.
     */
    public void closeJdbcConnection() {
        closeResultSet();
        closeStatement();
        if (_jdbcConn != null) {
            try {
                _jdbcConn.close();
            } catch (Throwable t) {
                log.error(t,t);
            }
            _jdbcConn = null;
        }
    }
    
    /**
     * One statement is reused for the libname, the table and column listings, and the final query.
     */
    private Statement getStatement() throws Exception {
        if (_stmt == null) {
            _stmt = getJdbcConnection().createStatement();
        }
        return _stmt;
    }
    
    private void closeStatement() {
        if (_stmt != null) {
            try {
                _stmt.close();
            } catch (Throwable t) {
                log.error(t,t);
            }
            _stmt = null;
        }
    }
}
