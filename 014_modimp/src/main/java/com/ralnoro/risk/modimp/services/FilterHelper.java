package com.ralnoro.risk.modimp.services;

import com.ralnoro.commons.expr.SortKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Supports filtering of resources using bean objects (i.e. providers) that implement {@link IResourceFilter}.
 * Converts the fields and values to SQL "where" conditions; null values become "is null" conditions.
 * Supports * as wildcard within filter values with non-blank string values.
 *
 * Does not support paging, i.e. applying offset/limit.
 */


public class FilterHelper {

    /**
     * Cleans up fieldValue, by escaping special characters for the Oracle like operator.
     * Supports the following wildcards: * (match any string) ? (match any one char), in addition to the Oracle % (match any string) and _ (match any one char).
     * Ignores all these wildcard chars when isWildcardSupported is false.
     * Returns null if value is null, empty value if fieldValue has only wildcards.
     * @param isWildcardSupported true to support wildcards, false to ignore wildcards
     */
     public static String prepareForSql(@Nullable String fieldValue, boolean isWildcardSupported){
         // A null value stays null so the caller can tell "no value" from an empty one.
         if (fieldValue == null){
             return null;
         }
         if (isWildcardSupported){
             // A value of only * and ? characters, such as "**?", matches everything, so it
             // becomes empty and isFieldEmpty later drops the condition.
             if (isWildcardOnly(fieldValue)) {
                 return "";
             }
             // Literal % and _ are escaped before * and ? are turned into % and _; in the other
             // order the new wildcards would be escaped too. Example: "a_b*" becomes "a\_b%".
             fieldValue = replaceWithSqlLikeWildcards(fieldValue);
         }
         // Trimming comes last, so a value that is all spaces becomes empty.
         return fieldValue.trim();
    }

    public static String replaceWithSqlLikeWildcards(String fieldValue){
        return fieldValue.replace('\\', '\\')
                .replace("%", "\\%")
                .replace("_", "\\_")
                .replace('*', '%')
                .replace('?', '_');
    }

    /**
     * This also holds for escaped literals such as "\%". That is needed: only the like operator
     * with its ESCAPE clause reads the backslash as an escape.
     */
    public static boolean hasWildcards(@Nullable String text){
        return text != null && (text.contains("%") || text.contains("_"));
    }

    private static boolean isWildcardOnly(String fieldValue) {

        // matches() must cover the whole string, so "a*" is not wildcard-only. An empty string
        // does not match either, because + needs at least one character.
        return Pattern.compile("[*?]+").matcher(fieldValue).matches();
    }

    public static boolean isFieldEmpty(String fieldValue){
        return fieldValue == null || fieldValue.trim().isEmpty();
    }

    /**
     * Builds an sql where condition from the non-empty field values of the provided filterBean.
     * Surrounds field names with lower() for non-exact text comparisons.
     * For wildcard text, uses like operator with an escape clause.
     * @param fieldMap maps the fieldname in the filterBean to the name of the column in the db.
     * @return where condition without the "where", with named parameters for the values. Empty string if the filter is empty.
     */
    public static String createSqlWhereCondition(IResourceFilter filterBean, Map<String, String> fieldMap) {
        // An empty filter gives "", never " ", so callers can test the result for length.
        if (filterBean.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // The leading space lets the caller append the condition straight after "where". The
        // trim() check below ignores it when choosing whether to add " and ".
        sb.append(' ');
        try {
            for (Map.Entry<String, Object> entry : filterBean.getFieldValues().entrySet()) {
                String comparison = "";
                String propertyName = entry.getKey();
                // Strings are handled here and are not part of the else-if chain below. Since a
                // String is never a Boolean, List or null, that chain leaves the result alone.
                if (entry.getValue() instanceof String) {
                    Object value = entry.getValue();
                    comparison = getSqlComparison((String)value, propertyName, fieldMap,
                        filterBean.getExactMatchFields());
                }
                if (entry.getValue() instanceof Boolean) {
                    Object value = entry.getValue();
                    // A Boolean is compared as its text "true" or "false", with the same
                    // exact-match and lower() rules as a String.
                    comparison = getSqlComparison(""+value, propertyName, fieldMap, filterBean.getExactMatchFields());
                } else if (entry.getValue() instanceof List) {
                    Object value = entry.getValue();
                    comparison = getSqlComparison((List<String>)value, propertyName, fieldMap);
                } else if (entry.getValue() == null) {
                    String dbFieldName = fieldMap.get(propertyName);
                    // If there's a null field in the map, consider that a request to use the 'is null' comparison operator
                    comparison = dbFieldName + " is null";
                }
                // A blank string or an empty list gives no condition, so no stray " and " is
                // added.
                if (comparison.length() > 0) {
                    if (sb.toString().trim().length() > 0) {
                        sb.append(" and ");
                    }
                    sb.append(comparison);
                }
            }

        } catch (Exception e) {
            // Exceptions are wrapped unchecked, so callers never have to declare them.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    private static String getSqlComparison(String fieldValue, String fieldName, Map<String, String> fieldMap, List<String> exactMatchFields) {
        String retval = "";
        // Blank values add no condition, so a blank filter field means "any value".
        if (! isFieldEmpty(fieldValue)) {
            String dbFieldName = fieldMap.get(fieldName);
            boolean hasWildcards = hasWildcards(fieldValue);
            boolean exactMatch = exactMatchFields.contains(fieldName);
            String dbField  = exactMatch ? dbFieldName : "lower(" + dbFieldName + ")";
            String operator = hasWildcards ? " like " : " = ";
            String escapeStmt = hasWildcards ? " ESCAPE '\\'" : "";
            // The named parameter uses the filter field name, not the column name. The caller must
            // bind values under those names.
            String fieldToken = ":" + fieldName;
            if (!exactMatch) {
                // Both sides go through lower(), so a non-exact match ignores case.
                fieldToken = " lower(" + fieldToken + ")";
            }
            retval = dbField + operator + fieldToken + escapeStmt;
        }
        return retval;
    }
    private static String getSqlComparison(List<String> fieldValues, String fieldName, Map<String, String> fieldMap) {
        if (fieldValues == null || fieldValues.isEmpty()) {
            return "";
        }
        String dbFieldName = fieldMap.get(fieldName);

        List<String> paramHolders = new ArrayList<String>();
        for (int i = 0; i < fieldValues.size(); i++) {
            // Each list element gets its own parameter: for field "type" with 3 values, :type_0,
            // :type_1, :type_2. The caller must bind the same indexes.
            paramHolders.add(":" + fieldName + "_" + i);
       }
       // List matches always ignore case, even for fields listed as exact-match.
       String inAltCond = "lower(" + dbFieldName + ") IN (" + StringUtils.join(paramHolders, ',') + ")";
       return inAltCond;
    }

    /**
     * Builds the sql modifiers part for sorting from the requestParams.
     * Ignores the offset and limit params, paging must be done separately.
     * @return sql modifiers
     */

    public static String getSqlModifiers(Map<String,String> filterFieldsMap, RequestParams requestParams) {
        StringBuilder sb = new StringBuilder();

        // Add sort by fields
        List<SortKey> sortKeys = requestParams.getSortBy();
        if (sortKeys != null && !sortKeys.isEmpty()) {
            sb.append(" ORDER BY ");
            String collateClause = "";
            for (SortKey sortKey : sortKeys) {
                // Any text past " ORDER BY " means a key is already written, so a comma separator
                // is needed.
                if (sb.length() > " ORDER BY ".length()) {
                    sb.append(", ");
                }
                // Sort key names are looked up in the same field-to-column map used for filters.
                sb.append(filterFieldsMap.get(sortKey.getKeyName()));
                sb.append(collateClause);
                sb.append(sortKey.isAscending() ? " ASC " : " DESC");
            }
        }
        return sb.toString();
    }

}
