/*
 * Static helpers for JDBC work: quoting, null-aware ResultSet reads, splitting SAS dataset names,
 * queries against SAS dictionary.columns through a supplied JdbcTemplate, building libname
 * statements, stamping audit fields on entities, and storing lists as comma-joined strings. The
 * methods keep no state. The dictionary queries upper-case the library name, compare column names
 * in lower case, and trim every returned name.
 */
package com.ralnoro.risk.modimp.jdbc;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Common Utility for model implementation JDBC related work
 */
public class JdbcUtil {
    /**
     * Quote the string
     * @param s string needs quote
     * @return quoted string
     */
    public static String quote(String s) {
        // The extra 5 leaves room for the two quote characters. A null argument is appended as the
        // text null, which gives "null" inside the quotes.
        StringBuilder sb = new StringBuilder(s == null ? 5 : s.length() + 5);
        sb.append('"');
        sb.append(s);
        sb.append('"');
        return sb.toString();
    }
    
    /**
     * Get the string from jdbc column
     * @param rs result set
     * @param columnName column name
     * @return column value, empty string when db value is null
     * @throws SQLException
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
	 * Upper-cases and trims the name, then splits it at the first dot into library and dataset.
	 * "mylib.cars" gives [MYLIB, CARS], and "cars" gives [WORK, CARS]. "a.b.c" gives [A, B.C]. A
	 * null or blank name returns null.
	 */
	public static String[] splitDSName(String datasetName) {
		if (datasetName == null)
			return null;

		datasetName = datasetName.toUpperCase().trim();
		if (datasetName.length() == 0)
			return null;

		String lib = "WORK";
		String ds = datasetName;

		int dotidx = ds.indexOf('.');

		if (dotidx != -1) {
			lib = ds.substring(0, dotidx);
			ds = ds.substring(dotidx + 1);
		}
		return new String[] { lib, ds };
	}
	
	/**
	 * Tests whether the exception message contains the constraint name, ignoring case. It throws
	 * if the message is null.
	 */
	public static boolean isExceptionAbout(DataAccessException e, String constraintName) {
		return e.getMessage().toLowerCase().contains(constraintName.toLowerCase());
	}

	/**
	 * Returns a new list and leaves the input unchanged. It throws on a null element.
	 */
	public static List<String> getTrimmed(List<String> strings) {
		ArrayList<String> newStrings = new ArrayList<String>(strings.size());
		for (String string : strings) {
			newStrings.add(string.trim());
		}
		return newStrings;
	}

	public static BigDecimal readSqlBigDecimal(ResultSet rs, String colName) throws SQLException {
		return SQLHelper.roundBigDecimal(rs.getBigDecimal(colName));
	}

	public static List<String> getSasTablesWithColumns(String libname, List<String> columnList, JdbcTemplate sasJdbcTemplate) {
		List<String> tablenames;
		if (CollectionUtils.isEmpty(columnList)) {
			// With no columns requested, every data member of the library is returned.
			String findColumnSql = String.format("select distinct(memname) from dictionary.columns where libname=upper(?) and memtype='DATA'");
			tablenames = sasJdbcTemplate.queryForList(findColumnSql, String.class, libname);
		} else {
			// A table matches only when as many of its column names fall in the list as the list
			// has entries. For [a, b], a table qualifies only if it has both a and b.
			String findColumnSql = "select distinct(memname) from dictionary.columns where libname = upper(?) and lower(name) in (%s) group by memname having count(name) = ?";
			columnList = SQLHelper.toLowerCase(columnList);
			findColumnSql = String.format(findColumnSql, SQLHelper.getStringListForSql(columnList));
			tablenames = sasJdbcTemplate.queryForList(findColumnSql, String.class, libname, columnList.size());
		}
		tablenames = getTrimmed(tablenames);
		return tablenames;
	}

	public static List<String> getSasTableColumns(String libname, String dataset, JdbcTemplate sasJdbcTemplate) {
		// Matches the dataset name case-insensitively and returns lower-cased column names.
		String findColumnSql = "select distinct(lower(name)) from dictionary.columns where libname = upper(?) and lower(memname) = lower(?)";
		List<String> columnNames = sasJdbcTemplate.queryForList(findColumnSql, String.class, libname, dataset);
		columnNames = getTrimmed(columnNames);
		return columnNames;
	}

	public static List<String> getSasLibrefNumColumns(String libref, JdbcTemplate sasJdbcTemplate) {
		String findColumnSql = "select distinct(lower(name)) from dictionary.columns where libname = upper(?)";
		// Restricts the result to numeric columns.
		findColumnSql += " and type = 'num'";
		List<String> columnNames = sasJdbcTemplate.queryForList(findColumnSql, String.class, libref);
		columnNames = getTrimmed(columnNames);
		return columnNames;
	}

	/**
	 *
	 * @param libname library to check
	 * @param columnAliasLists list of lists; each list contains any number of column names to be considered as a single column.
	 *                         This allows the tables returned to have different column names but the same meaning
	 *                         ex. [["time", "time_idx"], ["aCol"], ["bCol", "b_col"]]
	 * @return tables that contain each aliased column but can be differently column named
	 */
	public static List<String> getSasTablesWithAliasedColumns(String libname, List<List<String>> columnAliasLists, JdbcTemplate sasJdbcTemplate) {
		// The CASE maps each matching column to the first alias of its group. A table qualifies
		// when the number of distinct mapped values equals the number of groups. With [[time,
		// time_idx], [aCol]], a table with time_idx and acol maps to 'time' and 'aCol', giving 2
		// of 2, so it qualifies. A table with only time and time_idx gives 1 and does not.
		String findColumnSql = "select unique(memname) from dictionary.columns where libname = upper(?) and lower(name) in (%s) group by memname having count(DISTINCT (CASE"
				+ getColumnAliasWhenCase(columnAliasLists) + " END)) = %d";

		List<String> flattened = com.ralnoro.risk.modimp.common.CollectionUtils.flatten(columnAliasLists);
		flattened = SQLHelper.toLowerCase(flattened);

		// %s receives the flattened, lower-cased names and %d the group count. Only libname stays
		// a bound parameter.
		findColumnSql = String.format(findColumnSql, SQLHelper.getStringListForSql(flattened), columnAliasLists.size());

		List<String> tablenames = sasJdbcTemplate.queryForList(findColumnSql, String.class, libname);
		tablenames = getTrimmed(tablenames);
		return tablenames;
	}

	private static String getColumnAliasWhenCase(List<List<String>> columnAliasesList) {
		StringBuilder sb = new StringBuilder();
		for (List<String> aliases : columnAliasesList) {
			// Single quotes in the first alias are doubled so it stays a valid SQL string literal.
			sb.append(" WHEN lower(name) IN (").append(SQLHelper.getStringListForSql(SQLHelper.toLowerCase(aliases)))
					// every name in group to the name of the first element
					.append(") THEN '" + StringUtils.replace(aliases.get(0), "'", "''") + "'");
		}
		return sb.toString();
	}

	/**
	 * With single quotes, embedded quotes in dir are doubled. With double quotes, dir is inserted
	 * as it is. FILELOCKWAIT is added only for positive waits. For dir /d/o'n, libname lib1, wait
	 * 10 and single quotes, the result is libname lib1 '/d/o''n' FILELOCKWAIT=10.
	 */
	public static String createLibnameStatement(String dir, String libname, int fileLockWait, boolean usingSingleQuote) {
		String definition = "";
		if (usingSingleQuote) {
			String escapedDir = dir.replace("'", "''");
			definition = String.format("libname %s '%s'", libname, escapedDir);			
		}else {
			definition = String.format("libname %s \"%s\"", libname, dir);
		}
		
		if (fileLockWait > 0) {
			definition = String.format("%s FILELOCKWAIT=%d", definition, fileLockWait);
		}
		
		return definition;
	}

	public static String createLibnameStatement(String dir, String libname) {
		return createLibnameStatement(dir, libname, 0, false);
	}
	
	public static String createLibnameStatement(String dir, String libname, boolean usingSingleQuote) {
		return createLibnameStatement(dir, libname, 0, usingSingleQuote);
	}

	/**
	 * getInt returns 0 for SQL NULL, so wasNull is what separates NULL from a real 0.
	 */
	public static Integer getBigInt(ResultSet rs, String field) throws SQLException {
		int val = rs.getInt(field);
		if (rs.wasNull()) {
			return null;
		} else {
			return val;
		}
	}
	
	public static Double getBigDouble(ResultSet rs, String field) throws SQLException {
		// getDouble returns 0.0 for SQL NULL, so wasNull separates the two cases.
		double val = rs.getDouble(field);
		if (rs.wasNull()) {
			return null;
		} else {
			return val;
		}
	}
	
	public static void setUpdatedFields(SecuredMipEntityBase entity) {
		// Takes the user from the current session, and the timestamp is the current time.
		RiskUser user = RiskSessionHolder.getSession().getUser();
		entity.setModifiedBy(user.getName());
		Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		entity.setUpdatedTime(timestamp);
	}
	
	public static void setDefaultAuthorName(ModelingSystemMipEntityBase entity, WipProxyService wipProxyService) {
        // Fills in the developer only when none is set. It uses the creator and falls back to the
        // last modifier, resolved to a display name.
        if (entity.getDeveloper() == null) {
            String createdBy = entity.getCreatedBy() != null ? entity.getCreatedBy() : entity.getModifiedBy();
            entity.setDeveloper(wipProxyService.getUserDisplayName(createdBy));
        }
	}
	
	public static boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
		int columnCnt = rs.getMetaData().getColumnCount();
		// JDBC column indexes start at 1, and the names are compared ignoring case.
		for(int i = 1; i <= columnCnt; i++) {
			if (rs.getMetaData().getColumnName(i).equalsIgnoreCase(columnName)) return true;
		}
		return false;
	}
    /**
     * Make a object able to be persisted in db column type list - String
     */
    public static String joinListColumnValue(List<String> names) {
        // A null list gives null, and an empty list gives "".
        return StringUtils.join(names, ",");
    }
    
    /**
     * @param string  Value from db column type list - String
     * @return list, empty list when db value is null
     */
    public static List<String> splitListColumnValue(String string) {
        // StringUtils.split drops empty pieces, so "a,,b" gives [a, b]. The Arrays.asList result
        // has a fixed size, while the null case returns a new ArrayList.
        String[] parts = StringUtils.split(string, ',');
        return parts == null ? new ArrayList<String>() : Arrays.asList(parts);
    }
}
