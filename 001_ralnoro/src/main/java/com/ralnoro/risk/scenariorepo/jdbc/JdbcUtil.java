package com.ralnoro.risk.scenariorepo.jdbc;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.schema.DatabaseInfo;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Various JDBC and database related utility methods.
 *
 */
public class JdbcUtil {

  private static Logger log = Logger.getLogger(JdbcUtil.class);
  private String schemaName;
  private AtomikosNonXADataSourceBean dataSource;

  /**
   * Throws ClassCastException if the template's data source is not an AtomikosNonXADataSourceBean.
   */
  public static boolean isOracle(JdbcTemplate jdbcTemplate) {
    return isOracle((AtomikosNonXADataSourceBean) jdbcTemplate.getDataSource());
  }

  public static boolean isOracle(AtomikosNonXADataSourceBean dataSource) {
    // Matches on the driver class name, case-sensitively, so any driver without "oracle" in lower
    // case is treated as PostgreSQL-style.
    return dataSource.getDriverClassName().contains("oracle");
  }

  /**
   *
   * Converts Java primitive type boolean to corresponding string (database) type 'Y' or 'N'. I.e.,
   * convert java false to string "N".
   *
   * @param value the primitive value to convert to string constant.
   * @return 'Y' for true, 'N' for false.
   */
  public static String stringValue(boolean value) {
    return value ? "Y" : "N";
  }

  /**
   *
   * Converts string (database) type to corresponding Java primitive value. I.e., convert string "Y"
   * to a Java boolean true. Anything other than the value "Y" (ignore case), including null, returns
   * a boolean false.
   *
   * @param text the text value to evaluate.
   * @return true for "Y" or "y", false otherwise.
   */
  public static boolean booleanValue(String text) {
    return "Y".equalsIgnoreCase(text);
  }

  /** Doubles single quotes for use in an SQL (or SAS) string literal. */
  public static String dupeQuote(String s) {
    return s.replace("'", "''");
  }

  public JdbcUtil(AtomikosNonXADataSourceBean dataSource) {
    this.dataSource = dataSource;
    // The system property overrides detection. Otherwise Oracle uses the connection user as schema
    // and everything else uses "public".
    String schemaFromProperty = System.getProperty("com.ralnoro.scenariorepo.jdbc.schemaName");
    if (schemaFromProperty != null) {
      setSchemaName(schemaFromProperty);
    } else {
      DatabaseInfo dbInfo = DatabaseInfo.fetchDatabaseInfo(dataSource);
      setSchemaName(dbInfo.getDbName().contains("oracle") ? dataSource.getUser() : "public");
    }
  }

  public AtomikosNonXADataSourceBean getDataSource() {
    return dataSource;
  }

  public Connection getConnection() throws java.sql.SQLException {
    return DataSourceUtils.getConnection(dataSource);
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String schemaName) {
    log.debug("Setting schema name to " + schemaName);
    this.schemaName = schemaName;
    // The schema is carried by the pool's test query, so every connection checked by the pool gets
    // the schema, and on Oracle the date format too. The schema name is concatenated into SQL as
    // given.
    String testQuery = isOracle() ? ("ALTER SESSION SET CURRENT_SCHEMA = " + schemaName
        + " NLS_DATE_FORMAT = 'YYYY-MM-DD'") : ("set search_path to " + schemaName);
    dataSource.setTestQuery(testQuery);
  }

  public boolean isOracle() {
    return isOracle(dataSource);
  }

  public String recursive() {
    // Supplies the keyword for "with recursive" queries, which Oracle does not accept.
    return isOracle() ? "" : "recursive";
  }

  public String nullInteger() {
    // Casts are needed so PostgreSQL can type a bare null in select lists or unions. Oracle takes
    // plain null.
    return isOracle() ? "null" : "null::integer";
  }

  public String nullString() {
    return isOracle() ? "null" : "null::text";
  }

  /**
   * Oracle requires a separate placeholder for each element of the perturbations array.
   *
   * @return "perturbations_arr(?,?,...)" with one placeholder per element when running Oracle,
   *         otherwise a single placeholder.
   */
  public String buildPertsPlaceholder(int arraySize) {
    if (isOracle()) {
      // For example, arraySize 3 gives "perturbations_arr(?,?,?)". Zero gives
      // "perturbations_arr()".
      StringBuilder sb = new StringBuilder(arraySize * 4);
      sb.append("perturbations_arr").append("(");
      String sep = "";
      for (int i = 0; i < arraySize; i++) {
        sb.append(sep).append("?");
        sep = ",";
      }
      sb.append(")");
      return sb.toString();
    } else {
      return "?";
    }
  }

  /**
   * Binds the perturbation values after the given position. On Oracle each value is bound
   * separately; otherwise a single float8 array is bound. NaN values are stored as SQL NULL
   * (the given array is modified in the non-Oracle case).
   *
   * @param pstmt the prepared statement being filled
   * @param placeHolder the position after which the values are bound
   * @param nums the data values
   *
   */
  public void insertPerturbations(PreparedStatement pstmt, int placeHolder, Double[] nums)
      throws SQLException {
    if (isOracle()) {
      for (Double d : nums) {
        // Throws NullPointerException if an element is already null, because it is unboxed here.
        if (Double.isNaN(d)) {
          // Pre-increment binds the first value at placeHolder + 1, so placeHolder is the last
          // index already used.
          pstmt.setNull(++placeHolder, Types.DOUBLE);
        } else {
          pstmt.setDouble(++placeHolder, d);
        }
      }
    } else {
      for (int i = 0; i < nums.length; i++) {
        if (Double.isNaN(nums[i])) {
          // This changes the caller's array in place.
          nums[i] = null;
        }
      }
      // Gets the connection through DataSourceUtils, so inside a transaction it is the same
      // connection the statement uses.
      Array arr = getConnection().createArrayOf("float8", nums);
      pstmt.setArray(++placeHolder, arr);

    }
  }

  /**
   * Fills temp_var_names, runs the handler while the rows exist, then empties the table. The
   * handler must run in the same transaction or session, because rows are deleted on commit.
   */
  public <T> List<T> createTempNamesTable(JdbcTemplate jdbcTemplate, final List<String> names,
      TempTableHandler<T> handler) {
    if (!isOracle()) {
      // only Oracle has temporary tables defined by the DB schema
      String tempTableSql = "create temp table if not exists temp_var_names "
          + "(variable_name varchar(32) primary key) on commit delete rows";
      jdbcTemplate.update(tempTableSql);
    }
    String populateSql = "insert into temp_var_names (variable_name) values (?)";
    // With an empty list the batch has no rows and the handler sees an empty table.
    int[] cts = jdbcTemplate.batchUpdate(populateSql, new BatchPreparedStatementSetter() {
      public int getBatchSize() {
        return names.size();
      }

      public void setValues(PreparedStatement stmt, int idx) throws SQLException {
        int i = 0;
        // Duplicate names break the primary key and make the batch fail.
        stmt.setString(++i, names.get(idx));
      }
    });
    log.trace("insert temp_var_names inserted " + batchTotal(cts) + " rows from " + names.size()
        + " names");
    List<T> results = handler.handleTempTable();
    // Truncation is skipped if the handler throws. Rows are still cleared on commit, but on
    // rollback they may stay for the session.
    jdbcTemplate.update("truncate table temp_var_names");
    return results;
  }

  public <T> List<T> createTempIdsTable(JdbcTemplate jdbcTemplate, final List<Integer> ids,
      TempTableHandler<T> handler) {
    if (!isOracle()) {
      // only Oracle has temporary tables defined by the DB schema
      String tempTableSql = "create temp table if not exists temp_ids "
          + "(object_id integer primary key) on commit delete rows";
      jdbcTemplate.update(tempTableSql);
    }
    String populateSql = "insert into temp_ids (object_id) values (?)";
    int[] cts = jdbcTemplate.batchUpdate(populateSql, new BatchPreparedStatementSetter() {
      public int getBatchSize() {
        return ids.size();
      }

      public void setValues(PreparedStatement stmt, int idx) throws SQLException {
        int i = 0;
        // Unboxing throws NullPointerException on a null id. Duplicate ids break the primary key.
        stmt.setInt(++i, ids.get(idx));
      }
    });
    log.trace(
        "insert temp_ids inserted " + batchTotal(cts) + " rows from " + ids.size() + " ids");
    List<T> results = handler.handleTempTable();
    jdbcTemplate.update("truncate table temp_ids");
    return results;
  }

  public int batchTotal(int[] counts) {
    int total = 0;
    // Drivers may report Statement.SUCCESS_NO_INFO (-2) per row, which makes the logged total
    // unreliable.
    for (int c : counts)
      total += c;
    return total;
  }

  public interface TempTableHandler<T> {
    public List<T> handleTempTable();
  }
}
