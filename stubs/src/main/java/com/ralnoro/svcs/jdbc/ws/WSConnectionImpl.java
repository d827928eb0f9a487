// Stand-in for the compute server's JDBC connection. The compute stand-in holds no tables, so every
// statement is refused with an SQLException; the connection itself opens and closes.
package com.ralnoro.svcs.jdbc.ws;

import com.ralnoro.svcs.workspace.client.DataConnectionServiceInterface;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class WSConnectionImpl implements Connection {

  private final DataConnectionServiceInterface dataConnection;
  private boolean closed;

  public WSConnectionImpl(DataConnectionServiceInterface dataConnection) {
    this.dataConnection = dataConnection;
  }

  private static SQLException noTables() {
    return new SQLException("The compute server stand-in holds no tables");
  }

  private static SQLException unsupported() {
    return new SQLFeatureNotSupportedException("Not supported by the compute server stand-in");
  }

  @Override public Statement createStatement() throws SQLException { throw noTables(); }
  @Override public Statement createStatement(int a, int b) throws SQLException { throw noTables(); }
  @Override public Statement createStatement(int a, int b, int c) throws SQLException { throw noTables(); }
  @Override public PreparedStatement prepareStatement(String sql) throws SQLException { throw noTables(); }
  @Override public PreparedStatement prepareStatement(String sql, int a) throws SQLException { throw noTables(); }
  @Override public PreparedStatement prepareStatement(String sql, int[] a) throws SQLException { throw noTables(); }
  @Override public PreparedStatement prepareStatement(String sql, String[] a) throws SQLException { throw noTables(); }
  @Override public PreparedStatement prepareStatement(String sql, int a, int b) throws SQLException { throw noTables(); }
  @Override public PreparedStatement prepareStatement(String sql, int a, int b, int c) throws SQLException { throw noTables(); }
  @Override public CallableStatement prepareCall(String sql) throws SQLException { throw noTables(); }
  @Override public CallableStatement prepareCall(String sql, int a, int b) throws SQLException { throw noTables(); }
  @Override public CallableStatement prepareCall(String sql, int a, int b, int c) throws SQLException { throw noTables(); }
  @Override public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
  @Override public String nativeSQL(String sql) { return sql; }

  @Override
  public void close() throws SQLException {
    if (closed) {
      return;
    }
    closed = true;
    try {
      dataConnection.close();
    } catch (Exception e) {
      throw new SQLException(e);
    }
  }

  @Override public boolean isClosed() { return closed; }
  @Override public boolean isValid(int timeout) { return !closed; }
  @Override public void setAutoCommit(boolean autoCommit) { }
  @Override public boolean getAutoCommit() { return true; }
  @Override public void commit() { }
  @Override public void rollback() { }
  @Override public void rollback(Savepoint savepoint) throws SQLException { throw unsupported(); }
  @Override public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
  @Override public Savepoint setSavepoint(String name) throws SQLException { throw unsupported(); }
  @Override public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw unsupported(); }
  @Override public void setReadOnly(boolean readOnly) { }
  @Override public boolean isReadOnly() { return false; }
  @Override public void setCatalog(String catalog) { }
  @Override public String getCatalog() { return null; }
  @Override public void setSchema(String schema) { }
  @Override public String getSchema() { return null; }
  @Override public void setTransactionIsolation(int level) { }
  @Override public int getTransactionIsolation() { return TRANSACTION_NONE; }
  @Override public SQLWarning getWarnings() { return null; }
  @Override public void clearWarnings() { }
  @Override public Map<String, Class<?>> getTypeMap() { return Collections.emptyMap(); }
  @Override public void setTypeMap(Map<String, Class<?>> map) { }
  @Override public void setHoldability(int holdability) { }
  @Override public int getHoldability() { return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT; }
  @Override public Clob createClob() throws SQLException { throw unsupported(); }
  @Override public Blob createBlob() throws SQLException { throw unsupported(); }
  @Override public NClob createNClob() throws SQLException { throw unsupported(); }
  @Override public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
  @Override public Array createArrayOf(String type, Object[] elements) throws SQLException { throw unsupported(); }
  @Override public Struct createStruct(String type, Object[] attributes) throws SQLException { throw unsupported(); }
  @Override public void setClientInfo(String name, String value) throws SQLClientInfoException { }
  @Override public void setClientInfo(Properties properties) throws SQLClientInfoException { }
  @Override public String getClientInfo(String name) { return null; }
  @Override public Properties getClientInfo() { return new Properties(); }
  @Override public void abort(Executor executor) throws SQLException { close(); }
  @Override public void setNetworkTimeout(Executor executor, int millis) { }
  @Override public int getNetworkTimeout() { return 0; }
  @Override public <T> T unwrap(Class<T> iface) throws SQLException { throw unsupported(); }
  @Override public boolean isWrapperFor(Class<?> iface) { return false; }
}
