/*
 * Hands out JDBC connections tied to the current risk session. Each call connects a workspace
 * service for the session held by RiskSessionHolder, then opens a JDBC connection through that
 * workspace.
 */
package com.ralnoro.risk.modimp.jdbc;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jdbc.datasource.AbstractDataSource;

public class MvaJdbcDataSource extends AbstractDataSource {
  private final SessionCachedJdbcConnectionFactory sasJDBCFactory;
  private final SessionCachedMvaConnectionFactory factory;
  
  public MvaJdbcDataSource(SessionCachedJdbcConnectionFactory sasJDBCFactory,
      SessionCachedMvaConnectionFactory factory) {
    this.sasJDBCFactory = sasJDBCFactory;
    this.factory = factory;
  }
  
  @Override
  public Connection getConnection(String username, String password)
      throws SQLException { 
    // Credentials are never accepted; callers must use the no-argument form.
    throw new UnsupportedOperationException("Method is not supported");
  }

  @Override
  public Connection getConnection() throws SQLException {
    try {
      WorkspaceServiceInterface wsi = 
          factory.connect(RiskSessionHolder.getSession());
      return sasJDBCFactory.connect(wsi, null);
    } catch (Exception e) {
      throw new SQLException(e);
    }
  }
}
