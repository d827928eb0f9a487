package com.ralnoro.risk.common.data;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Utility methods for assisting with data access tasks.  Primarily supports the ResultSet-based parsing methods that use JDBC types.
 *
 */
public class DataUtil {
    private static final String VAL_DT_TM = "val_dt_tm";
    private static final String VAL_TM = "val_tm";
    private static final String VAL_DT = "val_dt";
    private static final String BASE_DT_TM = "base_dt_tm";
    private static final String BASE_TM = "base_tm";
    private static final String BASE_DT = "base_dt";
    private static final String UTC_OFFSET_SUFFIX = "_utc_offset";
    private static final String RAW_SUFFIX = "_raw";

    /**
     * Read a JDBC ResultSet and translate its contents into a list of maps, using only JDBC interfaces.
     *
     * @param con a JDBC Connection to use
     * @param query a String containing the query to execute on the connection and map results from
     * @param limits currently unused. May be null.
     * @return a List with one map of lower-case column names to values per row
     * @throws Exception whenever the query cannot be executed or read
     */
    public static List<Map<String, Object>> readResults(Connection con, String query, Map<String, Object> limits) throws Exception {
        // The statement is created outside the try, so if createStatement throws there is nothing
        // to close; once it exists, the finally block always closes it.
        Statement statement = con.createStatement();
        ResultSet rs = null;

        List<Map<String, Object>> result = new ArrayList<>();
        try {
            rs = statement.executeQuery(query);
            ResultSetMetaData meta = rs.getMetaData();
            int nCols = meta.getColumnCount();
            while (rs.next()) {
                Map<String, Object> map = new HashMap<>();
                Object value;
                // JDBC columns are 1-based, so the loop runs from 1 to nCols inclusive.
                for (int i = 1; i <= nCols; i++) {
                    value = rs.getObject(i);
                    // trim string values so that padded column values are normalized
                    if (value != null && value instanceof String) {
                        value = ((String) value).trim();
                    }
                    // Names are lower-cased so callers can look them up without knowing the
                    // driver's case; the date keys used below rely on this.
                    String name = meta.getColumnName(i).toLowerCase();
                    // When two columns share a name after lower-casing, the first one wins and
                    // later ones are dropped, including their derived keys.
                    if (!map.containsKey(name)) {
                        map.put(name, value);
                        // if the column is a date of some sort, then also generate '_raw' and '_utc_offset' columns for convenience
                        // value of raw is the column value read as a double
                        // value of utc_offset is the offset of the default time zone from UTC in seconds at that date
                        if (value instanceof java.sql.Date || value instanceof java.sql.Timestamp) {
                            map.put(name + RAW_SUFFIX, rs.getDouble(i));
                            // The offset is in seconds and includes daylight saving at that
                            // instant, e.g. 3600000 ms at UTC+1 becomes 3600.
                            map.put(name + UTC_OFFSET_SUFFIX, TimeZone.getDefault().getOffset(((java.util.Date)value).getTime()) / 1000);
                        }
                    }
                }
                // and finally if this record has the commonly used bitemporal date time column values, calculate normalized
                // versions of these column values.  These are defined as a single date time value that is a result of merging
                // the date and time values for base and val into a single date time value.
                if (map.get(BASE_DT) != null && map.get(BASE_TM) != null) {
                    // These casts assume the driver returns java.sql.Date and java.sql.Time for
                    // these columns; any other type throws ClassCastException.
                    map.put(BASE_DT_TM, getMergedDateTime((Date) map.get(BASE_DT), (Time) map.get(BASE_TM)));
                }
                if (map.get(VAL_DT) != null && map.get(VAL_TM) != null) {
                    map.put(VAL_DT_TM, getMergedDateTime((Date)map.get(VAL_DT), (Time)map.get(VAL_TM)));
                }
                result.add(map);
            }
        } finally {
            // The result set is closed before its statement; the connection is left open for the
            // caller.
            close(rs);
            close(statement);
        }
        return result;
    }

    /**
     * Utility method that takes a DATE value and a TIME value, and merges their date and time together into a single date
     * value.  This is useful especially when processing bitemporal data in which both the date and time are stored as
     * separate columns (e.g., base_dt and base_tm) and we'd like to merge them together for convenience.
     *
     * @param date a java.sql.Date value
     * @param time a java.sql.Time value
     * @return a java.sql.Date
     *
     */
    public static java.sql.Date getMergedDateTime(java.sql.Date date, java.sql.Time time) {

        // Both calendars use the default time zone, so the wall-clock fields carry over unchanged,
        // e.g. 2020-03-01 plus 14:30:05.250 gives 2020-03-01 14:30:05.250 local time.
        Calendar calendarDt = Calendar.getInstance();
        calendarDt.setTime(date);
        Calendar calendarTm = Calendar.getInstance();
        calendarTm.setTime(time);

        calendarDt.set(Calendar.HOUR_OF_DAY, calendarTm.get(Calendar.HOUR_OF_DAY));
        calendarDt.set(Calendar.MINUTE, calendarTm.get(Calendar.MINUTE));
        calendarDt.set(Calendar.SECOND, calendarTm.get(Calendar.SECOND));
        calendarDt.set(Calendar.MILLISECOND, calendarTm.get(Calendar.MILLISECOND));
        // The result is a java.sql.Date that still holds the time of day in its milliseconds.
        Date newDate = new Date(calendarDt.getTime().getTime());
        return newDate;
    }

    /**
     * Closes a statement, suppressing any exceptions encountered while closing the statement.
     *
     * @param statement statement to close 
     */

    public static void close(Statement statement) {
        if (statement == null) {
            return;
        }
        try {
            statement.close();
        } catch (Exception e) {
            // Failures are only logged so that cleanup in finally blocks never hides the original
            // exception.
            Logger log = Logger.getLogger(DataUtil.class);
            log.error(e, e);
        }
    }

    /**
     * Closes a connection, suppressing any exceptions encountered while closing the connection.
     *
     * @param c connection to close
     */
    public static void close(Connection c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            Logger log = Logger.getLogger(DataUtil.class);
            log.error(e, e);
        }
    }

    /**
     * Closes a ResultSet, suppressing any exceptions encountered while closing the ResultSet.
     *
     * @param resultSet java.sql.ResultSet object to close
     */

    public static void close(ResultSet resultSet) {
        if (resultSet == null) {
            return;
        }
        try {
                resultSet.close();
        } catch (Exception e) {
            Logger log = Logger.getLogger(DataUtil.class);
            log.error(e, e);
        }
    }


    /**
     * Closes a ResultSet, and also method attempts to close the parent statement and connection objects, if they
     * are non-null.
     * Any exceptions encountered while closing these objects are suppressed.
     *
     * @param resultSet java.sql.ResultSet object to close
     */
    public static void closeAll(ResultSet resultSet) {
        if (resultSet == null) {
            return;
        }
        Statement st = null;
        Connection c = null;
        try {
            // The statement is looked up before the result set is closed, as a driver may reject
            // calls on a closed result set.
            st = resultSet.getStatement();
            // If getStatement returns null, getConnection throws, the error is logged, and both
            // closes below see null and do nothing.
            c = st.getConnection();

        } catch (Exception e) {
            Logger log = Logger.getLogger(DataUtil.class);
            log.error(e, e);
        }
        try {
            // The parents are closed even if closing the result set failed.
            resultSet.close();
        } catch (Exception e) {
            Logger log = Logger.getLogger(DataUtil.class);
            log.error(e, e);
        }
        close(st);
        close(c);
    }

}
