// Stand-in for the compute server's JDBC result set metadata: adds format and informat details per column.
package com.ralnoro.rio;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface RIOResultSetMetaDataInterface extends ResultSetMetaData {

  String getColumnFormatName(int column) throws SQLException;
  String getColumnInformatName(int column) throws SQLException;
  int getColumnFormatWidth(int column) throws SQLException;
  int getColumnInformatWidth(int column) throws SQLException;
  int getColumnFormatLength(int column) throws SQLException;
  int getColumnInformatLength(int column) throws SQLException;
  int getColumnFormatDecimal(int column) throws SQLException;
  int getColumnInformatDecimal(int column) throws SQLException;
}
