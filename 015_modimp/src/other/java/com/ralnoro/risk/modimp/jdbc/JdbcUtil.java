package com.ralnoro.risk.modimp.jdbc;

import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.services.SQLHelper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcUtil {

  /**
   * Doubles single quotes for embedding in a SQL literal; O'Brien becomes O''Brien. A string
   * without quotes is returned as is.
   */
  public static String dupeQuote(String s) {
    if (s.indexOf('\'') == -1) {
      return s;
    }
    return s.replaceAll("'", "''");
  }
  
  /**
   * Pithily quote a string for SQL.  Doesn't try to be smart or compliant.
   */
  public static String quote(String s) {
    // A null becomes "null" inside the quotes.
    StringBuilder sb = new StringBuilder(s == null? 5 : s.length() + 5);
    sb.append('"');
    sb.append(s);
    sb.append('"');
    return sb.toString();
  }
  
  /**
   * Get a string from the result set.  If the result set has a null
   * it returns an empty string instead.
   */
  @Nonnull
  public static String getString(ResultSet rs, String columnName) throws SQLException {
    String value = rs.getString(columnName);
    if (value == null) {
      return "";
    }
    return value;
  }
  
  /**
   * Returns {library, member}, uppercased and trimmed, with WORK as the library when there is no
   * dot; "lib.ds" gives {"LIB","DS"}. Only the first dot splits. A null or blank name gives null.
   */
  public static String[] splitDSName(String datasetName) {
    if (datasetName == null) {
      return null;
    }
    datasetName = datasetName.toUpperCase().trim();
    if (datasetName.length() == 0) {
      return null;
    }
    String lib = "WORK";
    String ds = datasetName;

    int dotidx = ds.indexOf('.');
    if (dotidx != -1) {
      lib = ds.substring(0, dotidx);
      ds = ds.substring(dotidx+1);
    }

    return new String[]{lib, ds};
  }

  /**
   * Is the exception about a particular constraint (presumably it's a
   * DuplicateKeyException, but that's not critical).  Messages are
   * about the same case-insensitively.
   */
  public static boolean isExceptionAbout(DataAccessException e,
      String constraintName) {
    // A null exception message throws NullPointerException.
    return e.getMessage().toLowerCase().contains(constraintName.toLowerCase());
  }

  public static List<String> getTrimmed(List<String> strings) {
    ArrayList<String> newStrings = new ArrayList<String>(strings.size());
    for (String string: strings) {
      newStrings.add(string.trim());
    }
    return newStrings;
  }
  
  /*
   * @param rs
   *          the SQL ResultSet
   * @param colName
   *          the Column name
   * @return whether this column in the ResultSet is a true value or not.
   * @throws SQLException
   */
  public static boolean getBoolean(ResultSet rs, String colName)
      throws SQLException {
    String booleanStr = rs.getString(colName);
    return JdbcUtil.toBoolean(booleanStr);
  }

  /**
   * Converts a String into a boolean.
   */
  private static boolean toBoolean(String s) {
    // Anything not recognised, including null and non-numeric text, is false.
    boolean returnValue = false;
    if (s != null) {
      s = s.trim().toLowerCase(Locale.US);
      if (s.equalsIgnoreCase("t") || s.equalsIgnoreCase("true") || s.equals("1")
          || s.equals("y")) {
        // true
        return true;
      } else if (s.equalsIgnoreCase("f") || s.equalsIgnoreCase("false")
          || s.equals("0")) {
        // false
        return false;
      } else {
        // a number
        try {
          // Any other number is true only when it equals exactly 1, so "1.0" is true and "2" is
          // false.
          double num = Double.valueOf(s).doubleValue();
          if (num == 1) {
            return true;
          } else
            return false;
        } catch (NumberFormatException e) {
        }
      }
    }
    return returnValue;
  }
  
      
  public static BigDecimal readSqlBigDecimal(ResultSet rs, String colName) throws SQLException {
    return SQLHelper.roundBigDecimal(rs.getBigDecimal(colName));
  }
  
  public static List<String> getSasTablesWithColumns(
      String libname, List<String> columnList,
      JdbcTemplate sasJdbcTemplate) {
    // A table qualifies only if it has as many matching names as the list has entries, so
    // duplicate names in the list can never match.
    String findColumnSql = "select unique(memname) from dictionary.columns where libname = '%s' and lower(name) in (%s) group by memname having count(name) = %d";
    columnList = SQLHelper.toLowerCase(columnList);
    findColumnSql = String.format(findColumnSql, dupeQuote(libname), SQLHelper.getStringListForSql(columnList), columnList.size());
    List<String> tablenames = sasJdbcTemplate.queryForList(findColumnSql, String.class);
    tablenames = JdbcUtil.getTrimmed(tablenames);
    return tablenames;
  }

  /**
   * Find SAS tables which have columns which are all in the column list given.
   * 
   * The input is a list of lists with each list a column name and various
   * aliases for it.
   */
  public static List<String> getSasTablesWithAliasedColumns(
      String libname, List<List<String>> columnAliasLists,
      JdbcTemplate sasJdbcTemplate) {
    // The CASE maps every alias to its first entry, and counting distinct results requires one hit
    // per group. Percent signs in the generated CASE are doubled to survive the following format.
    String findColumnSql = "select unique(memname) from dictionary.columns where libname = '%s' and lower(name) in (%s) group by memname having count(DISTINCT (CASE" + getColumnAliasWhenCase(columnAliasLists).replace("%", "%%") + " END)) = %d";
    List<String> flattened = CollectionUtils.flatten(columnAliasLists);
    flattened = SQLHelper.toLowerCase(flattened);
    // The count is the number of groups, not of aliases.
    findColumnSql = String.format(findColumnSql, dupeQuote(libname), SQLHelper.getStringListForSql(flattened), columnAliasLists.size());

    List<String> tablenames = sasJdbcTemplate.queryForList(findColumnSql, String.class);
    tablenames = JdbcUtil.getTrimmed(tablenames);
    return tablenames;
  }

  /**
   * Take a list of column alias lists and turn it into a large "when" clause
   * which maps all aliases to the preferred column name.
   */
  private static String getColumnAliasWhenCase(List<List<String>> columnAliasesList) {
    StringBuilder sb = new StringBuilder();
    for (List<String> aliases : columnAliasesList) {
      // The first alias in each list is the preferred name reported by the CASE.
      sb.append(" WHEN lower(name) IN (").append(SQLHelper.getStringListForSql(SQLHelper.toLowerCase(aliases))).append(") THEN '" + dupeQuote(aliases.get(0)) + "'");
    }
    return sb.toString();
  }
  public static String stringValue(boolean b) {
    return b ? "Y" : "N";
  }

  public static boolean booleanValue(String str) {
    // Case-insensitive; null and everything but "Y" are false.
    return "Y".equalsIgnoreCase(str);
  }

  public static String createLibnameStatement(String dir, String libname, int fileLockWait) {
    String definition = String.format("libname %s \"%s\"", libname, dir);
    // Zero or a negative wait leaves FILELOCKWAIT out of the statement.
    if (fileLockWait > 0) {
      definition = String.format("%s FILELOCKWAIT=%d", definition, fileLockWait);
    }
    return definition;
  }
  
  public static String createLibnameStatement(String dir, String libname) {
    return createLibnameStatement(dir, libname, 0);
  }
}
