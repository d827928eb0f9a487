/*
 * Adapts two session-cached factories into a DataSource. Each connection request first gets a
 * workspace connection for the current risk session and then opens a JDBC connection over it.
 */
package com.ralnoro.risk.modinv.jdbc;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jdbc.datasource.AbstractDataSource;

public class MvaJdbcDataSource extends AbstractDataSource
{
  private final SessionCachedJdbcConnectionFactory sasJDBCFactory;
  private final SessionCachedMvaConnectionFactory factory;

  public MvaJdbcDataSource(SessionCachedJdbcConnectionFactory sasJDBCFactory,
                           SessionCachedMvaConnectionFactory factory)
  {
    this.sasJDBCFactory = sasJDBCFactory;
    this.factory = factory;

  }

  @Override public Connection getConnection(String username, String password) throws SQLException
  {
    // Credentials are not used here; only the session-based no-argument form below is supported.
    throw new UnsupportedOperationException("Method is not supported");
  }

  @Override public Connection getConnection() throws SQLException
  {
    try
    {
      // Any failure in either connect call, including a missing session, is rethrown as an
      // SQLException that keeps the original cause.
      WorkspaceServiceInterface wsi = factory.connect(RiskSessionHolder.getSession());
      return sasJDBCFactory.connect(wsi, null);
    }
    catch (Exception e)
    {
      throw new SQLException(e);
    }

  }
}
