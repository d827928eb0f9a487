package com.ralnoro.risk.modinv.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helper methods and such.
 */
public class JdbcUtil
{
  /**
   * Doubles up all single-quote chars '.
   * 
   * @param s the string to dup quotes on
   * @return the duplicated quote string
   */
  public static String dupeQuote(String s)
  {
    // Doubling single quotes escapes them inside an SQL string literal: O'Brien becomes O''Brien.
    if (s.indexOf('\'') == -1) return s;
    return s.replaceAll("'", "''");
  }


  /**
   * Takes a string and returns it in database quotes , i.e., {@code "joe"} in DB-speak.
   * 
   * @param s a string to quote
   * @return the quoted string
   */
  public static String quote(String s)
  {
    // A null input yields the literal text "null" in quotes, since StringBuilder appends null that
    // way.
    StringBuilder sb = new StringBuilder(s == null ? 5 : s.length() + 5);
    sb.append('"');
    sb.append(s);
    sb.append('"');
    return sb.toString();
  }

  /**
   * Gets the varchar value identified by the given key.
   * 
   * @param rs ResultSet to use
   * @param key field name to look up
   * @return the varchar value, guaranteed not null, always trimmed
   * @throws SQLException
   */
  public static String getString(ResultSet rs, String key) throws SQLException
  {
    if (key == null || key.trim().length() == 0) return "";
    if (rs == null) return "";
    String value = rs.getString(key);
    // wasNull must be checked right after getString, before any other column is read.
    if (rs.wasNull()) return "";
    if (value == null) return "";
    return value.trim();
  }


  /**
   * Returns the library and dataset from the given two-part datsetName. If only a dataset name is
   * provided, "WORK" is used as the library.
   * 
   * @param datasetName A dataset name, must not be {@code null} or blank. Uppercased, trimmed.
   * @return A two-part array of the library and dataset name. If the input parameter is invalid,
   *         {@code null} is returned.
   */
  public static String[] splitDSName(String datasetName)
  {
    if (datasetName == null) return null;
    // Input is uppercased before splitting, so both parts come back uppercase.
    datasetName = datasetName.toUpperCase().trim();
    if (datasetName.length() == 0) return null;

    // user-entered dsname, we have to look for both parts
    String lib = "WORK";
    String ds = datasetName;
    // Splits at the first dot only: "a.b.c" gives library A and dataset B.C; ".X" gives an empty
    // library.
    int dotidx = ds.indexOf('.');
      if (dotidx != -1)
      {
        lib = ds.substring(0, dotidx);
        ds = ds.substring(dotidx + 1);
      }
    return new String[] {lib, ds};
  }
}
