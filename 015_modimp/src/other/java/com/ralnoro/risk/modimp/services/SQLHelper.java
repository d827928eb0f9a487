package com.ralnoro.risk.modimp.services;

import com.ralnoro.nls.collator.SASCollatorFactory;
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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Helper class, that contains common sql related routines
 */
public class SQLHelper {

    /**
     * Fifteen significant digits, the precision roundBigDecimal rounds to.
     */
    public static final MathContext BIG_DECIMAL_MATH_CONTEXT = new MathContext(15);

    public static enum SqlParameterType {
        POSITIONAL,
        NAMED;
    }

    /**
     * Constructs a string with comma-separated SQL parameter placeholders ('?').
     * @param cnt number of parameter placeholders
     * @return constructed SQL string
     */
    public static String getSqlParamPlaceholders(int cnt) {
        // A count of zero gives an empty string, so an empty id list yields "in ( )", which the
        // database rejects.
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
        return " (" +  getSqlParamPlaceholders(cnt) + ")";
    }

    /**
     * Concat the names of SQL parameters
     * @param paramNames names of parameters
     * @return constructed SQL string
     */
    public static String concatSqlParamNames(String... paramNames) {
        // Prefixes every name with a colon for named parameters, for example ("a", "b") gives ":a,
        // :b". An empty argument list gives just ":".
        return ":" + StringUtils.join(Arrays.asList(paramNames), ", :");
    }

    /**
     * Concat the names of SQL parameters
     * @param paramNames names of parameters
     * @return constructed SQL string
     */
    public static String concatSqlParamNames(List<String> paramNames) {
        return concatSqlParamNames(paramNames.toArray(new String[0]));
    }

    /**
     * Returns paramList followed by extraParams in order, for positional binding. The input list
     * is not modified.
     */
    public static Object[] getSqlParams(List<? extends Object> paramList, Object... extraParams) {
        ArrayList<Object> params = new ArrayList<Object>(paramList);
        params.addAll(Arrays.asList(extraParams));
        return params.toArray(new Object[0]);
    }

    /**
     * Takes a list of entity ids and produces a map of names of all objects that refer to (use) these entities.
     *
     * This method returns a map, where keys are object names and values are lists of
     * names of objects that use the key object.
     *
     * Result is ordered by key name using the collator of the current session locale.
     *
     * @param jdbcTemplate DB access object
     * @param ids
     *            ids of the objects in question
     * @param mainTable
     *            name of the table containing object key and name
     * @param assocTable
     *            name of the table that associates source objects with the objects that use them.
     * @param keyColumn
     *            name of the id column in the main table, and a column in the association table that links
     *            associations to the objects.
     * @param nameColumn
     *            name of the column, where names of objects are stored in the main table
     * @param referencingColumns
     *            list of names of columns in association table that link to keyColumn and may reference
     *            source objects.
     * @param assocNameColumn
     *            name of a the column in the association table that stores the name of the object that uses
     *            the key objects.
     * @return map containing associations between object names and lists of names of objects that use them.
     */
    public static Map<String, List<String>> getReferencedObjects(
            JdbcTemplate jdbcTemplate,
            List<Integer> ids,
            String mainTable,
            String assocTable,
            String keyColumn,
            String nameColumn,
            Collection<String> referencingColumns,
            String assocNameColumn
    ) {
        // One "?" per id, and the ids are bound in list order. An empty list makes invalid SQL.
        String paramPlaceholders = getSqlParamPlaceholders(ids.size());

        // Table and column names are pasted into the SQL text and only the ids are bound, so the
        // names must come from code, never from request data.
        final String sql = new StringBuilder() //
                .append("select ").append(nameColumn).append(", ").append(assocNameColumn) //
                .append(" from ").append(mainTable).append(" t1 ") //
                .append(" join ").append(assocTable).append(" t2 on ") //
                .append(getWhereConditionForReferencingColumns(keyColumn, referencingColumns)) //
                .append(" where t1.").append(keyColumn).append(" in ( ").append(paramPlaceholders).append(")") //
                .toString();

        Comparator<String> collator = SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale());
        // The collator decides key order and key equality, so names it treats as equal share one
        // entry.
        TreeMap<String, List<String>> map = new TreeMap<String, List<String>>(collator);

        final SqlRowSet namesRowSet = jdbcTemplate.queryForRowSet(sql, ids.toArray(new Integer[0]));
        while (namesRowSet.next()) {
            final String objectName = namesRowSet.getString(nameColumn);
            // Each object name gets one list, and a referencing name is added once even if several
            // rows or matching columns repeat it.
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
     * With columns a and b this gives "(t1.k = t2.a or t1.k = t2.b)". The length check is more
     * than one because the buffer starts with "(". An empty collection gives "()", which is
     * invalid SQL.
     */
    private static String getWhereConditionForReferencingColumns(String keyColumn, Collection<String> referencingColumns) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (String referencingColumn : referencingColumns) {
            if (sb.length() > 1) {
                sb.append(" or ");
            }
            sb.append(String.format("t1.%s = t2.%s", keyColumn, referencingColumn));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * The same as getReferencedObjects(jdbcTemplate, ids, mainTable, assocTable, keyColumn, nameColumn, List.of(assocKeyColumn), assocNameColumn)
     * but this method allows you to specify another association table.
     * @param jdbcTemplate DB access object
     * @param ids
     *            ids of the objects in question
     * @param mainTable
     *            name of the table containing object key and name
     * @param assocTable
     *            name of the table that associates source objects with the objects that use them.
     * @param keyColumn
     *            name of the id column in the main table, and a column in the association table that links
     *            associations to the objects.
     * @param nameColumn
     *            name of the column, where names of objects are stored in the main table
     * @param assocTable2
     *            name of another table that contains assoc key column and a column with names synchronized from the key objects
     * @param assocKeyColumn
     *            name synchronization key that connects assocTable and assocTable2
     * @param assocNameColumn
     *            name of a the column in the association table that stores the name of the object that uses
     *            the key objects.
     * @return map containing associations between object names and lists of names of objects that use them.
     */
    public static Map<String, List<String>> getReferencedObjects(JdbcTemplate jdbcTemplate, List<Integer> ids, String mainTable,
            String assocTable, String keyColumn, String nameColumn, String assocTable2, String assocKeyColumn, String assocNameColumn) {
        // Same rules as the other overload: an empty id list gives invalid SQL, and the table and
        // column names are pasted in unbound.
        String paramPlaceholders = getSqlParamPlaceholders(ids.size());

        // Chains mainTable to assocTable on keyColumn, then to assocTable2 on assocKeyColumn, and
        // takes assocNameColumn from whichever table holds it.
        final String sql = new StringBuilder() //
                .append("select ").append(nameColumn).append(", ").append(assocNameColumn) //
                .append(" from ").append(mainTable).append(" t1") //
                .append(" join ").append(assocTable).append(" t2 on t1.").append(keyColumn).append(" = t2.").append(keyColumn) //
                .append(" join ").append(assocTable2).append(" t3 on t2.").append(assocKeyColumn).append(" = t3.")
                .append(assocKeyColumn).append(" where t1.").append(keyColumn) //
                .append(" in ( ").append(paramPlaceholders).append(")") //
                .toString();

        Comparator<String> collator = SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale());
        TreeMap<String, List<String>> map = new TreeMap<String, List<String>>(collator);

        final SqlRowSet namesRowSet = jdbcTemplate.queryForRowSet(sql, ids.toArray(new Integer[0]));
        while (namesRowSet.next()) {
            final String objectName = namesRowSet.getString(nameColumn);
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
     * for the specifed object table, returns the list of object names
     *
     * @param jdbcTemplate
     *            DB access object
     * @param objVerIds
     *            ids of the objects in question
     * @param tableName
     *            name of the table containing object key and name
     * @param keyColumnName
     *            name of the id column in the table
     * @param nameColumnName
     *            name of the column where names of objects are stored
     * @return object names, sorted with the collator of the current session locale
     */
    public static List<String> getObjectNames(JdbcTemplate jdbcTemplate, List<Integer> objVerIds, String tableName, String keyColumnName,
            String nameColumnName) {
        String paramPlaceholders = getSqlParamPlaceholders(objVerIds.size());

        final String sql = "SELECT " + nameColumnName //
                + " FROM " + tableName //
                + " WHERE " + keyColumnName + " IN ( " + paramPlaceholders + ")";

        // Duplicate names are kept, and ids with no row are missing from the result.
        List<String> names = jdbcTemplate.queryForList(sql, objVerIds.toArray(new Integer[0]), String.class);

        // Sorts the list in place with the session locale collator.
        Collections.sort(names, SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));

        return names;
    }

    /**
     * rounds the passed-in BigDecimal to 15 significant decimal digits and returns the new BigDecimal, if non-null.
     *
     * @param decimal
     *           BigDecimal to round
     */
    public static BigDecimal roundBigDecimal(BigDecimal decimal) {
        if (decimal == null) {
            return decimal;
        }
        // Goes through double first, so the value is limited to double precision before rounding
        // to 15 digits. For example 0.1 becomes 0.100000000000000, not the exact binary value of
        // 0.1.
        return new BigDecimal(decimal.doubleValue(), SQLHelper.BIG_DECIMAL_MATH_CONTEXT);
    }

    public static String safeTrim(String str) {
        // Null passes through unchanged.
        return (str != null) ? str.trim() : str;
    }

    /**
     * Converts all values to lowercase.
     * @param values list of values to turn into lowercase
     * @return new list with the lowercased values
     */
    public static List<String> toLowerCase(List<String> values) {
        ArrayList<String> list = new ArrayList<String>(values.size());

        for (String string : values) {
            // Uses the default locale, and a null element throws NullPointerException.
            list.add(string.toLowerCase());
        }

        return list;
    }

    /**
     * Returns generated key of data type {@code int} from a {@link KeyHolder}
     *
     * @param keyHolder
     *            Helpful in getting generated keys
     * @param keyName
     *            Name of the generated key of interest
     * @throws IllegalArgumentException
     *             If keyName was not registered in
     *             {@link KeyHolder#getKeys()}
     * @return autogenerated keys
     */
    public static int getKeyIntValue(KeyHolder keyHolder, String keyName) {
        // getKeys throws if the holder has more than one row of keys.
        if (!keyHolder.getKeys().containsKey(keyName)) {
            throw new IllegalArgumentException(String.format(
                    "Autogenerated key \"%s\" is missing, most probably it was "
                            + "not registered in JdbcTemplate.update() method", keyName));
        }

        // Handles any numeric key type and narrows it to int, so a long key beyond the int range
        // wraps.
        return ((Number) keyHolder.getKeys().get(keyName)).intValue();
    }

    public static String getStringListForSql(List<String> valueList) {
        // Wraps each value in single quotes, with quotes inside values doubled. For example
        // [a, b] gives "'a', 'b'".
        List<String> escaped = new ArrayList<String>(valueList.size());
        for (String value : valueList) {
            escaped.add(StringUtils.replace(value, "'", "''"));
        }
        return org.springframework.util.StringUtils.collectionToDelimitedString(escaped,
                ", ", "'", "'");
    }

    public static String getStringListForSql(String... valueList) {
        return getStringListForSql(Arrays.asList(valueList));
    }
}
