package com.ralnoro.risk.modimp.services;

import com.ralnoro.commons.expr.SortKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class FilterHelper {

   /**
    * Modifies the parameter for use with SQL LIKE statement. The implementation converts the text to lower case.
    * 
    * @param fieldValue
    * @param isWildcardSupported
    * @return the trimmed, lower-cased value, or null if the value is null
    */
   public static String prepareForSql(@Nullable String fieldValue, boolean isWildcardSupported) {

      if (fieldValue == null) return null;
      
      if (isWildcardSupported) {
         fieldValue = replaceWithSqlLikeWildcards(fieldValue);
      }
      // Trim and lower-casing come after wildcard conversion, to match the lower(column)
      // comparisons below.
      return fieldValue.trim().toLowerCase();
   }

   /**
    * Escapes %, _
    * 
    * Replaces * with % , ? with _
    * 
    * @param fieldValue
    * @return String with default SQL LIKE wildcards
    */
   public static String replaceWithSqlLikeWildcards(final String fieldValue) {

      // Order matters: % and _ are escaped before * and ? become % and _, so literal user % and _
      // stay literal, e.g. "a_b*" gives "a\_b%".
      return fieldValue.
            replace('\\', '\\').
            replace("%", "\\%").
            replace("_", "\\_").
            replace('*', '%').
            replace('?', '_');
   }

   public static boolean hasWildcards(@Nullable String text) {
      // Called on the converted value, so an escaped "\_" still counts and still gets LIKE with
      // ESCAPE.
      return text != null && (text.contains("%") || text.contains("_"));
   }
   
   /**
    * Returns true if the field is null or contains only whitespace.
    * 
    * @param textValueField
    */
   public static boolean isFieldEmpty(String textValueField) {

      return textValueField == null || textValueField.trim().isEmpty();
   }
   
   /**
    * Creates SQL WHERE condition clause (without 'WHERE' beginning) from Java fields that exist in map
    * 
    * @param filterBean
    * @param fieldMap
    */
   static public String createSqlWhereCondition(final IResourceFilter filterBean, final Map<String, String> fieldMap) {

      // An empty filter gives "", with no leading space.
      if (filterBean.isEmpty()) return "";

      StringBuilder sb = new StringBuilder();
      // The leading space lets the result be appended straight after "WHERE"; the trim check below
      // treats this space as empty.
      sb.append(' ');
      
      try {
         // if the value in a filter field is there, then
         // a predicate should be created and added to
         // the where clause

         for (Map.Entry<String, Object> entry : filterBean.getFieldValues().entrySet()) {
            String comparison = "";
            String propertyName = entry.getKey();

            // Values that are neither String nor List are skipped silently.
            if(entry.getValue() instanceof String){
               final String value = (String) entry.getValue();
               comparison = getSqlComparison(value, propertyName, fieldMap);
               
            } else if (entry.getValue() instanceof List) {
               final List<?> value = (List<?>) entry.getValue();
               comparison = getSqlComparison((List<String>) value, propertyName, fieldMap);
            }
            if (comparison.length() > 0) {
               // Predicates are joined with "and" only once one has been written.
               if (sb.toString().trim().length() > 0) {
                  sb.append(" and ");
               }
               sb.append(comparison);
            }
        }
     }
     catch (Exception e) {
        // Any failure, including a ClassCastException from a list of non-strings, is rethrown
        // unchecked.
        throw new RuntimeException(e);
     }
     return sb.toString();
   }

   /**
    * Create SQL comparison expression for a field with a named parameter.
    * Uses LIKE with an escape clause when the value contains wildcards, otherwise '='.
    * 
    * @param fieldValue
    * @param fieldName
    * @param fieldMap
    * @return SQL predicate
    */
   private static String getSqlComparison(final String fieldValue, final String fieldName,
         final Map<String, String> fieldMap) {

      if (fieldValue == null || fieldValue.trim().isEmpty()) return "";
      final String dbFieldName = fieldMap.get(fieldName);
      final boolean hasWildcards = hasWildcards(fieldValue);
      // With no wildcards, an exact '=' against the lower-cased column is used; the bound value
      // must already be lower-cased.
      String op = hasWildcards ? "like" : "=";
      String escapeStmt = hasWildcards ? " ESCAPE '\\\'" : "";
      // The named parameter matches the Java field name, so callers must bind ":" + fieldName; an
      // unmapped field yields "lower(null)".
      return "lower(" + dbFieldName + ") " + 	op + " :" + fieldName + escapeStmt;
   }

   private static String getSqlComparison(final List<String> fieldValues, final String fieldName,
         final Map<String, String> fieldMap) {

      if (fieldValues == null || fieldValues.isEmpty())
         return "";
      String dbFieldName = fieldMap.get(fieldName);
      List<String> paramHolders = new ArrayList<>();
      for (int i=0; i<fieldValues.size(); i++) {
         // Parameters are numbered from 0, e.g. ":state_0, :state_1" for two values, and each must
         // be bound.
         paramHolders.add(":" + fieldName + "_" + i);
      }
      return "lower(" + dbFieldName + ") IN (" + StringUtils.join(paramHolders, ',') + ")";
   }
   /**
    * @param requestParams
    * @return ORDER BY clause for the SQL statement
    */
   public static String getSqlModifiers(final Map<String, String> filterFieldsMap, final RequestParams requestParams) {

      StringBuilder sb = new StringBuilder();
      List<SortKey> sortKeys = requestParams.getSortBy();
      // Add an ORDER BY clause if we have some SortKeys
      if (sortKeys != null && !sortKeys.isEmpty()) {
         String sqlOrderBy = "ORDER BY";
         sb.append( " " + sqlOrderBy + " ");
         // Always empty, so no collation is added.
         String collateClause = "";
         for (SortKey sortKey : sortKeys) {
            // A comma goes in only once something follows the " ORDER BY " prefix.
            if(sb.length() > (" " + sqlOrderBy + " ").length()) {
               sb.append(", ");
            }
            // A sort key missing from the map yields the literal column "null".
            final String dbFieldName = filterFieldsMap.get(sortKey.getKeyName());
            sb.append(dbFieldName);
            sb.append(collateClause);
            sb.append(sortKey.isAscending() ? " ASC " : " DESC");
         }
      }
      return sb.toString();
   }

}
