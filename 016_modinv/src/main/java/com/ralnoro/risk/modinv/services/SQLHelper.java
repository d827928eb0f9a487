package com.ralnoro.risk.modinv.services;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class SQLHelper {
    
    public static final MathContext BIG_DECIMAL_MATH_CONTEXT = new MathContext(15);
    
    /**
     * Returns comma separated list of SQL parameter placeholders.
     * 
     * @param cnt
     *        number of parameters
     * @return string with placeholders
     */
    public static String getSqlParamPlaceholders(int cnt) {
        // A count of 0 yields an empty string, which makes "IN ()", and most databases reject that
        // SQL. A negative count throws NegativeArraySizeException.
        String[] placeholders = new String[cnt];
        Arrays.fill(placeholders, "?");
        String placeHoldersStr = StringUtils.join(placeholders, ",");

        return placeHoldersStr;
    }

    /**
     * Returns list of parameter placeholders wrapped in parenthesises.
     * 
     * @param cnt
     *        number of parameters
     * @return string with placeholders
     */
    public static String getInPlaceholdersExpr(int cnt) {
        return " (" + getSqlParamPlaceholders(cnt) + ")";
    }

    /**
     * Concats all parameter names with ':<param>' format, suitable for using with
     * {@link NamedParameterJdbcTemplate}.
     * 
     * @param paramNames
     *        list of parameter name
     * @return list of parameters
     */
    public static String concatSqlParamNames(String... paramNames) {
        // Parameters ("a","b") give ":a, :b". No names at all give just ":".
        return ":" + StringUtils.join(Arrays.asList(paramNames), ", :");
    }

    /**
     * Concats all parameter names with ':<param>' format, suitable for using with
     * {@link NamedParameterJdbcTemplate}.
     * 
     * @param paramNames
     *        list of parameter name
     * @return list of parameters
     */
    public static String concatSqlParamNames(List<String> paramNames) {
        return concatSqlParamNames(paramNames.toArray(new String[0]));
    }

    /**
     * Returns names of objects that are referenced from {@code mainTable} by specified {@code assocTable}.
     * 
     * @param ids
     *        identifiers of main objects which are referenced by another table objects
     * @param mainTable
     *        name of the main table
     */
    public static List<String> getReferencedObjects(JdbcTemplate jdbcTemplate, List<Integer> ids, String mainTable,
            String assocTable, String keyColumn, String nameColumn) {
        String paramPlaceholders = getSqlParamPlaceholders(ids.size());
        // The table and column names are concatenated straight into the SQL, so they must be fixed
        // identifiers and never request input. Only the ID values are bound.
        String sql = new StringBuilder().append("SELECT ").append(nameColumn).append(" FROM ").append(mainTable).append(" t1")
                .append(" WHERE EXISTS (SELECT * FROM ").append(assocTable).append(" t2 WHERE t1.").append(keyColumn)
                .append(" = t2.").append(keyColumn).append(")").append(" AND t1.").append(keyColumn).append(" IN ( ")
                .append(paramPlaceholders).append(")").toString();

        List<String> names = jdbcTemplate.queryForList(sql, ids.toArray(new Integer[0]), String.class);
        // The names are sorted with the current session locale's collator, so the order follows
        // the user's language rather than code point order.
        Collections.sort(names,
                SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));
        return names;
    }

    public static List<String> getObjectNames(JdbcTemplate jdbcTemplate, List<Integer> ids, String tableName,
            String keyColumn, String nameColumn) {
        String paramPlaceholders = getSqlParamPlaceholders(ids.size());
        String sql = "SELECT " + nameColumn + " FROM " + tableName + " WHERE " + keyColumn + " IN ( " + paramPlaceholders
                + ")";

        List<String> names = jdbcTemplate.queryForList(sql, ids.toArray(new Integer[0]), String.class);
        Collections.sort(names,
                SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));
        return names;
    }
    
    public static BigDecimal roundBigDecimal(BigDecimal decimal){
        if(decimal == null){
            return decimal;
        }
        // The value passes through a double, so it can pick up binary rounding before being cut to
        // 15 significant digits. For example, 0.1 becomes 0.100000000000000.
        return new BigDecimal(decimal.doubleValue(), BIG_DECIMAL_MATH_CONTEXT);
    }

}
