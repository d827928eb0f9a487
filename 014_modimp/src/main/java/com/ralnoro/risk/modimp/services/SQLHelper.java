/*
 * Builds SQL text fragments and parameter arrays, runs name lookups through Spring JDBC, and
 * normalizes a few values such as decimals, trimmed strings and generated keys. All members are
 * static and share no mutable state, so calls can come in any order. The two getReferencedObjects
 * variants and getObjectNames build their SQL by concatenating the given table and column names.
 * They bind the ids as positional parameters, then sort the names with a collator for the current
 * session locale. The statement builders return an empty string instead of throwing when their
 * inputs do not line up.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Helper to work with named strings used as sql parameters
 */
public class SQLHelper {

	public enum SqlParameterType {
		POSITIONAL,
		NAMED;
	}
	
	public static final int BIG_DECIMAL_PRECISION = 15;
	/**
	 * MathContext(int) rounds HALF_UP, so 1.23456789012345678 becomes 1.23456789012346 at 15
	 * significant digits.
	 */
	public static final MathContext BIG_DECIMAL_MATH_CONTEXT = new MathContext(BIG_DECIMAL_PRECISION);
	
    /**
     * Constructs a string with comma-separated SQL parameter placeholders ('?').
     * @param cnt number of parameter placeholders
     * @return constructed SQL string
     */
    public static String getSqlParamPlaceholders(int cnt) {
        // Each array slot becomes one "?", so cnt 3 yields "?,?,?" and cnt 0 yields an empty
        // string; a negative cnt throws NegativeArraySizeException here.
        String[] placeholders = new String[cnt];
        Arrays.fill(placeholders, "?");
        String placeHoldersStr = StringUtils.join(placeholders, ",");
        return placeHoldersStr;
    }

    /**
     * Constructs a string with comma-separated SQL parameter placeholders in parentheses, suitable for use in a SQL IN selector.
     * @param cnt number of parameter placeholders
     * @return constructed SQL string
     */
    public static String getInPlaceholdersExpr(int cnt) {
        // For example, cnt 2 gives " (?,?)" with a leading space, so the result can follow a
        // column name directly.
        return " (" +  getSqlParamPlaceholders(cnt) + ")";
    }

	public static String concatSqlParamNames(String ... paramNames) {
		// Prefixes every name with a colon, so ("a", "b") gives ":a, :b"; with no names the result
		// is a lone ":".
		return ":" + StringUtils.join(Arrays.asList(paramNames), ", :");
	}

	public static String concatSqlParamNames(List<String> paramNames) {
		return concatSqlParamNames(paramNames.toArray(new String[0]));
	}
 
	public static Object[] getSqlParams(Collection <? extends Object> paramList, Object ... extraParams) {
		// List items come first and extras after them, and this order must match the order of the
		// "?" placeholders they are bound to.
		ArrayList<Object> params = new ArrayList<Object>(paramList);
		params.addAll(Arrays.asList(extraParams));
		return params.toArray(new Object[0]);
	}
 
	/**
	 * Get names of all referenced objects, each mapped to the names of its referencing objects
	 */
	public static Map<String, List<String>> getReferencedObjects(JdbcTemplate jdbcTemplate, List<Integer> ids,
																 String mainTable, String assocTable,
																 String keyColumn, String nameColumn,
																 Collection<String> referencingColumns,
                                                                 String assocNameColumn) {
		// The id filter is built by JdbcUtils for ids.size() values, and the ids are bound in list
		// order at the query below.
		String inClauseExpression = JdbcUtils.getScalableInPlaceholdersExpr("t1." + keyColumn, ids.size());
		String sql = "select " + nameColumn + ", " + assocNameColumn + " from " + mainTable + " t1 " +
                " join " + assocTable + " t2 on " + getWhereConditionForReferencingColumns(keyColumn, referencingColumns) +
                " where " + inClauseExpression;

		// Because the TreeMap compares keys with this collator, the map iterates names in locale
		// order, and names the collator treats as equal share one entry.
		Comparator<String> collator = SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale());
		TreeMap<String, List<String>> map = new TreeMap<String, List<String>>(collator);
		SqlRowSet namesRowSet = jdbcTemplate.queryForRowSet(sql, ids.toArray(new Integer[]{}));

		while (namesRowSet.next()) {
			String objectName = namesRowSet.getString(nameColumn);
			if (!map.containsKey(objectName)) {
				map.put(objectName, new ArrayList<String>());
			}
			List<String> referncingList = map.get(objectName);
			String referncingName = namesRowSet.getString(assocNameColumn);
			// Repeated join rows would otherwise add the same referencing name twice; each list
			// keeps the order in which names first appear.
			if (!referncingList.contains(referncingName)) {
				referncingList.add(referncingName);
			}
		}
		return map;
	}

    private static String getWhereConditionForReferencingColumns(String keyColumn, Collection<String> referencingColumns) {
	    StringBuilder sb = new StringBuilder();
	    sb.append("(");
	    for (String referencingColumn: referencingColumns) {
	        // The buffer holds only "(" before the first column, so " or " goes in front of each
	        // later column only. For key id and columns [a, b] the result is "(t1.id = t2.a or
	        // t1.id = t2.b)"; an empty collection gives "()".
	        if (sb.length() > 1) {
                sb.append(" or ");
            }
	        sb.append(String.format("t1.%s = t2.%s", keyColumn, referencingColumn));
        }
        sb.append(")");
        return sb.toString();
    }

	/**
	 * Get names of all referenced objects, each mapped to the names of its referencing objects
	 * List of referencing objects is taken from 2 tables
     */
	public static Map<String, List<String>> getReferencedObjects(JdbcTemplate jdbcTemplate, List<Integer> ids,
														  String mainTable, String assocTable,
														  String keyColumn, String nameColumn,
                                                          String assocTable2, String assocKeyColumn,
                                                          String assocNameColumn) {
		String inClauseExpression = JdbcUtils.getScalableInPlaceholdersExpr("t1." + keyColumn, ids.size());
		// The join runs t1 to t2 on keyColumn, then t2 to t3 on assocKeyColumn. Both column names
		// must exist under the same name in each joined pair of tables.
		String sql = "select " + nameColumn + ", " + assocNameColumn + " from " + mainTable + " t1" +
                " join " + assocTable + " t2 on t1." + keyColumn + " = t2." + keyColumn +
                " join " + assocTable2 + " t3 on t2." + assocKeyColumn + " = t3." + assocKeyColumn +
                " where " + inClauseExpression;

		Comparator<String> collator = SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale());
		TreeMap<String, List<String>> map = new TreeMap<String, List<String>>(collator);
		SqlRowSet namesRowSet = jdbcTemplate.queryForRowSet(sql, ids.toArray(new Integer[]{}));

		while (namesRowSet.next()) {
			String objectName = namesRowSet.getString(nameColumn);
			if (!map.containsKey(objectName)) {
				map.put(objectName, new ArrayList<String>());
			}
			List<String> referncingList = map.get(objectName);
			String referncingName = namesRowSet.getString(assocNameColumn);
			if (!referncingList.contains(referncingName)) {
				referncingList.add(referncingName);
			}
		}
		return map;
	}

	/**
	 * Get names of the objects with the given ids, sorted for the current session locale
	 */
	public static List<String> getObjectNames(JdbcOperations jdbcTemplate, List<Integer> ids, String tableName, String keyColumn, String nameColumn) {
		String sql = "select " + nameColumn + " from " + tableName + " where ";
		List<String> names = jdbcTemplate.queryForList(sql + JdbcUtils.getScalableInPlaceholdersExpr(keyColumn, ids.size()), ids.toArray(), String.class);
		// The list returned by queryForList is sorted in place and returned as is.
		Collections.sort(names, SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));
		return names;
	}

	/**
	 * Rounds the value to {@link #BIG_DECIMAL_PRECISION} significant digits and strips trailing zeros.
	 */
	public static BigDecimal roundBigDecimal(BigDecimal decimal) {
		// A null input gives null back, so callers can pass nullable columns straight through.
		if (decimal == null) {
			return decimal;
		}
		// The value goes through doubleValue before rounding to 15 significant digits.
		BigDecimal bigDecimal = new BigDecimal(decimal.doubleValue(), BIG_DECIMAL_MATH_CONTEXT);
		// Removes trailing zeros, so 1.2300 becomes 1.23, while 100 becomes 1E+2 with a negative
		// scale.
		bigDecimal = bigDecimal.stripTrailingZeros();
		return bigDecimal;
	}

	public static String safeTrim(String str) {
		// Null comes back as null rather than throwing.
		return str != null ? str.trim() : str;
	}

	/**
	 * Get key value as integer from KeyHolder instanced returned from JdbcTemplate.update() method, also make some
	 * non-null check
	 */
	public static int getKeyIntValue(KeyHolder keyHolder, String keyName) {
		// The key must be listed in the map from getKeys(); a missing name fails here with a
		// message instead of a NullPointerException at the cast below.
		if(!keyHolder.getKeys().containsKey(keyName)) {
			throw new IllegalArgumentException(String.format("Autogenerated key \"%s\" is missing, most probably it was not registered in JdbcTemplate.update() method", keyName));
		}
		// Any Number type is accepted and narrowed with intValue, so a long key beyond int range
		// loses its high bits.
		return ((Number)keyHolder.getKeys().get(keyName)).intValue();
	}

    public static String getStringListForSql(List<String> valueList) {
        // Each value is wrapped in single quotes and joined with ", ", e.g. [a, b] gives 'a', 'b';
        // quotes inside values are doubled.
        List<String> escaped = new ArrayList<String>(valueList.size());
        for (String value : valueList) {
            escaped.add(StringUtils.replace(value, "'", "''"));
        }
        return org.springframework.util.StringUtils.collectionToDelimitedString(escaped, ", ", "'", "'");
    }

    public static String getStringListForSql(String... valueList) {
        // Varargs form; with no arguments the delegated list is empty and the result is an empty
        // string.
        return getStringListForSql(Arrays.asList(valueList));
    }

    public static List<String> toLowerCase(List<String> values) {
        ArrayList<String> list = new ArrayList<String>(values.size());
        for (String string : values) {
            // String.toLowerCase() uses the default locale, and the result is a new list, leaving
            // the input unchanged.
            list.add(string.toLowerCase());
        }
        return list;
    }

	public static String createSqlUpdateStatement(List<String> columns, List<String> fields, String tableName)
	{
        // Null lists, lists of unequal length or a blank table name produce "" rather than an
        // exception.
        if (columns == null || fields == null || columns.size() != fields.size() || StringUtils.isBlank(tableName))
        {
            return "";
        }

        List<String> combinedList = new ArrayList<String>();
        for (int i=0; i<columns.size(); i++)
        {
            // Pairs entries by index. For columns [a, b] and fields [:x, :y] on table t, the
            // result is "update t set a=:x, b=:y", with no where clause.
            combinedList.add(columns.get(i) + "=" + fields.get(i) );
        }

        String sql = "update " + tableName + " set " ;
        sql += StringUtils.join(combinedList, ", ");
        return sql;
    }

	public static String createSqlCreateStatement(String columns, String fields, String tableName)
	{
		if (StringUtils.isBlank(columns) ||
				StringUtils.isBlank(fields) ||
				columns.split(",").length != fields.split(",").length ||
				StringUtils.isBlank(tableName)) {
			return "";
		}

		String sql = "insert into " + tableName + " ( %s ) values ( %s )";
		return String.format(sql, columns, fields);
	}

	public static String createSqlUpdateStatement(String columns, String fields, String tableName)
	{
		if (StringUtils.isBlank(columns) ||
				StringUtils.isBlank(fields) ||
				columns.split(",").length != fields.split(",").length ||
				StringUtils.isBlank(tableName)) {
			return "";
		}

		// Split pieces are not trimmed, so "a, b" passes " b" on as a column name with its leading
		// space.
		return SQLHelper.createSqlUpdateStatement(Arrays.asList(columns.split(",")), Arrays.asList(fields.split(",")), tableName);
	}

}
