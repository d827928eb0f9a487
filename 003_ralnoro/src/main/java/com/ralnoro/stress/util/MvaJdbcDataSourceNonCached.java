/*
 * Adapts a workspace and its connection factory to a Spring DataSource so that JDBC code such as
 * JdbcTemplate can use them. No connection is kept: every getConnection call asks the factory for
 * a new one.
 */
package com.ralnoro.stress.util;

import com.ralnoro.risk.common.data.JdbcConnectionFactory;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jdbc.datasource.AbstractDataSource;

public class MvaJdbcDataSourceNonCached extends AbstractDataSource {

	private JdbcConnectionFactory<WorkspaceServiceInterface> sasJDBCFactory;
	private WorkspaceServiceInterface workspace;

	public MvaJdbcDataSourceNonCached(WorkspaceServiceInterface workspace,
			JdbcConnectionFactory<WorkspaceServiceInterface> sasJDBCFactory) {
		this.workspace = workspace;
		this.sasJDBCFactory = sasJDBCFactory;
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		throw new UnsupportedOperationException("Method is not supported");
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Any failure from the factory, checked or unchecked, is wrapped so that callers only see
		// SQLException.
		try {
			return sasJDBCFactory.connect(workspace, null);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

}
