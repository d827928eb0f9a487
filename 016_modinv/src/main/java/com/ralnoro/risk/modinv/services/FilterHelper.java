package com.ralnoro.risk.modinv.services;

import com.ralnoro.commons.expr.SortKey;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Static methods that help filter and sort collections based on parameters
 * 
 *
 */
public class FilterHelper {

    /**
     * Helper method that lower cases fields and replaces wildcards with SQL like
     * wildcards
     * 
     * @param fieldValue
     * @param isWildcardSupported specifies if wildcard suppored
     * @return prepadred field value
     */
    public static String prepareForSql(@Nullable String fieldValue, boolean isWildcardSupported) {
        if (fieldValue == null) {
            return null;
        }

        if (isWildcardSupported) {
            fieldValue = replaceWithSqlLikeWildcards(fieldValue);
        }
        // Trimming and lower-casing happen after the wildcard replacement, so " Ab*C " becomes
        // "ab%c". The SQL built here compares against lower(column), so stored values must already
        // be lower case.
        return fieldValue.trim().toLowerCase();
    }

    /**
     * Helper method that lower cases fields and replaces wildcards with SQL like
     * wildcards
     * 
     * @param fieldValues        list fields
     * @param isWildcardSupported specifies if wildcard suppored
     * @return pf prepadred field values list
     */
    public static List<String> prepareForSql(@Nullable List<String> fieldValues, boolean isWildcardSupported) {
        if (fieldValues == null) {
            return null;
        }
        // Builds a new list and leaves the caller's list unchanged. A null element makes trim()
        // throw, so the list must not contain nulls.
        ArrayList<String> fields = new ArrayList<>();
        for (String fieldValue : fieldValues) {
            if (isWildcardSupported) {
                fieldValue = replaceWithSqlLikeWildcards(fieldValue);
            }
            fields.add(fieldValue.trim().toLowerCase());
        }
        return fields;
    }

    /**
     * Helper method that replaces wildcards with SQL wildcards
     * 
     * @param fieldValue value to pad wildcards
     * @return padded value
     */
    public static String replaceWithSqlLikeWildcards(String fieldValue) {
        // '_' maps to a single character; '%' maps to any string, star and question
        // mark in Sql like queries
        return fieldValue.replace('\\', '\\').replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?',
                '_');
    }

    /**
     * Helper method that determines whether text string has wildcards
     * 
     * @param text string to analyze
     * @return true if has wildcards, false otherwise
     */
    public static boolean hasWildcards(@Nullable String text) {
        // This looks for the SQL wildcards '%' and '_', not for '*' and '?'. Call it on a value
        // that has already gone through replaceWithSqlLikeWildcards.
        return text != null && (text.contains("%") || text.contains("_"));
    }

    /**
     * Helper method that determines whether field is empty
     * 
     * @param field
     * @return true if empty, false otherwise
     */
    public static boolean isFieldEmpty(String field) {
        return field == null || field.trim().isEmpty();
    }

    /**
     * Helper method that prepares WHERE condition to a string that
     * can be appended to select/delete statement.
     * 
     * @param filterBean   bean with parameters to filter by
     * @param fieldMap     mapping between data base fields and java beans collection
     *                     fields
     * @return Where clause string part
     * @throws RuntimeException on introspection error
     */
    public static String createSqlWhereCondition(Object filterBean, Map<String, String> fieldMap) {
        StringBuilder sb = new StringBuilder();
        try {
            // Introspection also reports the getClass property. Its type is Class, so the type
            // checks below skip it.
            BeanInfo beanInfo = Introspector.getBeanInfo(filterBean.getClass());
            // Iterate over the fields of the filterBean
            for (PropertyDescriptor propertyDesc : beanInfo.getPropertyDescriptors()) {
                String comparison = "";
                // Only properties declared exactly as String or List produce a condition, and
                // every other type is ignored. The order of the AND terms follows the order of the
                // introspected properties.
                if (propertyDesc.getPropertyType().equals(String.class)) {
                    String propertyName = propertyDesc.getName();
                    // The value is read through the getter. A property without a read method
                    // throws here, and the catch below rethrows that as a RuntimeException.
                    Object value = propertyDesc.getReadMethod().invoke(filterBean);
                    comparison = getSqlComparison((String) value, propertyName, fieldMap);
                } else if (propertyDesc.getPropertyType().equals(List.class)) {
                    String propertyName = propertyDesc.getName();
                    Object value = propertyDesc.getReadMethod().invoke(filterBean);
                    comparison = getSqlComparison((List) value, propertyName, fieldMap);
                }

                // Append filter parameter to result sql string
                if (comparison.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(" AND ");
                    }
                    sb.append(comparison);
                }
            }
        } catch (Exception e) {
            // Wraps the checked introspection and reflection exceptions so that callers need no
            // throws clause.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * Helper method that, if the string value is not empty, creates a comparison
     * of the mapped data base field and the named parameter.
     * 
     * @param fieldValue   value to create SQL for
     * @param fieldName    name of the field
     * @param fieldMap     beans' properties to data base fields mapping
     * @return comparison sql string, empty if value is empty
     */
    private static String getSqlComparison(String fieldValue, String fieldName, Map<String, String> fieldMap) {
        if (fieldValue == null || fieldValue.trim().isEmpty()) {
            return "";
        }

        // The named parameter is the bean property name, so the caller must bind each value under
        // that same name.
        String dbFieldName = fieldMap.get(fieldName);
        // Example: "ab%" gives "lower(model_nm) like :name", while "ab" gives "lower(model_nm) =
        // :name".
        String operator = hasWildcards(fieldValue) ? "like" : "=";
        return "lower(" + dbFieldName + ") " + operator + " :" + fieldName;
    }

    /**
     * Helper method that, if the list of values is not empty, creates an IN
     * comparison of the mapped data base field and indexed named parameters.
     * 
     * @param fieldValues  values to create SQL for
     * @param fieldName    name of the field
     * @param fieldMap     beans' properties to data base fields mapping
     * @return comparison sql string, empty if list is empty
     */
	private static String getSqlComparison(List<String> fieldValues, String fieldName, Map<String, String> fieldMap){
        if (fieldValues == null || fieldValues.isEmpty()) {
            return "";
        }
        
        String dbFieldName = fieldMap.get(fieldName);
        List<String> paramHolders = new ArrayList<>();
        for (int i = 0; i < fieldValues.size(); i++) {
            // Each list element gets its own indexed parameter. For formCd with two values the
            // result is "lower(model_form_cd) IN (:formCd_0,:formCd_1)", and the caller must bind
            // those exact names.
            paramHolders.add(":" + fieldName + "_" + i);
        }
        
        return "lower(" + dbFieldName + ") IN (" + StringUtils.join(paramHolders, ',') + ")";
    }
    
    /**
     * Helper method that translates sort by parameters to SQL string
     * 
     * @param filterFieldsMap property name to db field name mapping
     * @param requestParams   request parameters with sort keys
     * @return ORDER BY sql string, empty if there are no sort keys
     */
    public static String getSqlModifiers(Map<String, String> filterFieldsMap, RequestParams requestParams) {
        StringBuilder sb = new StringBuilder();
        List<SortKey> sortKeys = requestParams.getSortBy();

        if (sortKeys != null && !sortKeys.isEmpty()) {
            sb.append(" ORDER BY ");
            // This stays empty, so nothing is added between the column and the direction.
            String collateClause = "";
            for (SortKey sortKey : sortKeys) {
                // Skip comma for the first key
                if (sb.length() > " ORDER BY ".length()) {
                    sb.append(", ");
                }

                // Sort key names are translated through the map, so only mapped property names
                // give a column name.
                sb.append(filterFieldsMap.get(sortKey.getKeyName()));
                sb.append(collateClause);
                sb.append(sortKey.isAscending() ? " ASC " : " DESC");
            }
        }
        return sb.toString();
    }

}
