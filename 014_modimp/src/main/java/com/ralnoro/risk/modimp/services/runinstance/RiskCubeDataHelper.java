package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.modimp.services.runinstance.reps.CubeDetailsRep;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads cube details from a work library table over a lazily opened SAS JDBC connection. The
 * connection lasts until close() is called or a read fails.
 */
public class RiskCubeDataHelper {
	
    private static final Log logger = LogFactory.getLog(RiskCubeDataHelper.class);

    private SessionCachedJdbcConnectionFactory sasJDBCFactory;
    private WorkspaceServiceInterface workspaceServiceInterface;
    private Connection jdbcConnection;
    
	public RiskCubeDataHelper(SessionCachedJdbcConnectionFactory sasJDBCFactory, WorkspaceServiceInterface workspaceServiceInterface) {
		this.sasJDBCFactory = sasJDBCFactory;
		this.workspaceServiceInterface = workspaceServiceInterface;
	}
	
	@SuppressWarnings("resource")
	public List<CubeDetailsRep> retrieveCubeDetails(String runName, String workgroupName, String tableName, boolean isAttributionRun) throws Exception {
		// tableName is put into the SQL text unquoted, so it must be a valid table name in the
		// work library. Sorting by name keeps each cube's rows together, which the extractor
		// needs.
		String sql = String.format("select * from work.%s", tableName); 
		sql = sql + " order by name";
		
		try {
			getConnection();
			
			Statement stmt = null;
			ResultSet rs = null;
			
			RiskCubeSizesResultSetExtractor extractor = new RiskCubeSizesResultSetExtractor();
			
			try {
				stmt = jdbcConnection.createStatement();
				rs = stmt.executeQuery(sql);
				List<CubeDetailsRep> cubeDetailsReps = extractor.extractData(rs);
				return cubeDetailsReps;
			} catch (Exception e) {
				logger.error("Exception encountered trying to read cube details.");
				// Rethrowing here also reaches the outer catch, so the connection is closed after
				// any query failure, not just a connect failure.
				throw e;
			} finally {
				if (rs != null) {
					try {
						rs.close();
					}catch (Exception w) {
						logger.warn("Exception encountered trying to close result set for reading cube details.", w);
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					}catch (Exception w) {
						logger.warn("Exception encountered trying to close statement for reading cube details.", w);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception encountered creating SAS jdbc connection for reading cube details.");
			// Closes the connection and clears the field, so a later call opens a new one.
			close();
			throw e;
		}
	}

	/**
	 * Gets an existing open connection or, if not available, creates a new one.
	 * The lifecycle of this connection is up to the caller.
	 * @return an open connection or, if some problem occurs, throws exception
	 */
	private Connection getConnection() throws Exception {
		// One connection is cached per instance; repeated calls reuse it.
		if (jdbcConnection == null) {
			jdbcConnection = sasJDBCFactory.connect(workspaceServiceInterface, null);
		}

		return jdbcConnection;
	}
	
	/**
	 * Close any open connection this object might have.
	 */
	public void close() {
		if (jdbcConnection != null) {
			try {
				jdbcConnection.close();
			}
			catch (Exception w) {
				logger.warn("Exception encountered trying to close jdbc connection for reading cube details.", w);
			}
			jdbcConnection = null;
		}
	}
}
