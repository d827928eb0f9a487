package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * An implementation of a spring <code>javax.sql.DataSource</code>
 * that obtains JDBC connections through the session's workspace connection
 * on the mid-tier.
 *
 */
public class MvaJdbcDataSource extends AbstractDataSource {

    private final SessionCachedJdbcConnectionFactory sasJDBCFactory;
    private final SessionCachedMvaConnectionFactory factory;


	/**
	 * Both factories cache per risk session, so every connection from this data source in one
	 * session shares one workspace and one JDBC connection.
	 */
	public MvaJdbcDataSource(SessionCachedJdbcConnectionFactory sasJDBCFactory, SessionCachedMvaConnectionFactory factory) {
		this.sasJDBCFactory = sasJDBCFactory;
		this.factory = factory;
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
        // Per-call credentials are refused; identity comes from the risk session on the current
        // thread.
        throw new UnsupportedOperationException("Method is not supported");
	}

	@Override
	/**
	 * Returns a JDBC connection from the factory.  
	 */
	public Connection getConnection() throws SQLException{
		try {
			// The session comes from the thread, so this must run on a thread with a bound risk
			// session.
			WorkspaceServiceInterface wsi = factory.connect(RiskSessionHolder.getSession());
			return this.sasJDBCFactory.connect(wsi, null);
		} catch (Exception e) {
			// Any failure, including a missing session or delegate, surfaces as SQLException to
			// JDBC callers.
			throw new SQLException(e);
		}
	}

}
