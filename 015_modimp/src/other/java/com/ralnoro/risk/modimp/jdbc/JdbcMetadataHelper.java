/*
 * Builds SELECT-list fragments that alias every column of a table with a prefix. The column names
 * come from database metadata for the provider's whole schema. The first lookup loads a map from
 * lowercased table name to column-name set and caches it in the shared singleton. Later lookups
 * reuse that map, so columns added afterwards are not seen. dataSourceProvider must be set before
 * the first lookup.
 */
package com.ralnoro.risk.modimp.jdbc;

import com.ralnoro.risk.modimp.common.CollectionUtils;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.support.DatabaseMetaDataCallback;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

public class JdbcMetadataHelper {
  private static final JdbcMetadataHelper instance = new JdbcMetadataHelper();
  private Map<String, Set<String>> tableColumnMap;

  @Autowired
  private DataSourceProvider dataSourceProvider;

  public static JdbcMetadataHelper getInstance() {
    return instance;
  }

  /**
   * The table name is lowercased so it matches the map's keys.
   */
  private Set<String> getColumns(String tableName) {
    if (tableColumnMap == null) {
      tableColumnMap = fetchColumnMap();
    }
    return tableColumnMap.get(tableName.toLowerCase());
  }

  public List<String> getAliasedColumns(String tableName, String tableAlias, String prefix) {
    ArrayList<String> columnStrings = new ArrayList<String>();
    Set<String> columnNames = getColumns(tableName);

    for (String column : columnNames) {
      // For example, table alias "t", prefix "p_" and column "id" give "t.id as p_id".
      columnStrings.add(String.format("%s.%s as %s%s", tableAlias, column, prefix, column));
    }

    return columnStrings;
  }

  public String getAliasedColumnsString(String tableName, String tableAlias,
      String prefix) {
    return StringUtils.join(
        getAliasedColumns(tableName, tableAlias, prefix), ", ");
  }

  /**
   * Use SPRING to fetch the column names from the schema.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Set<String>> fetchColumnMap() {
    try {
      return (Map<String, Set<String>>) JdbcUtils.extractDatabaseMetaData(
          dataSourceProvider.getDataSource(), new DatabaseMetaDataCallback() {
            @Override
            public Object processMetaData(DatabaseMetaData dbMetadata)
                throws SQLException, MetaDataAccessException {
              String schemaName = dataSourceProvider.getSchemaName();
              // Databases that store unquoted identifiers in upper case need the schema name
              // upper-cased, or the metadata pattern matches nothing.
              if (dbMetadata.storesUpperCaseIdentifiers()) {
                schemaName = schemaName.toUpperCase();
              }
              ResultSet columns = dbMetadata.getColumns(null, schemaName,
                  null, null);
              Map<String, Set<String>> tableColumnMap = new CollectionUtils.HashMapWithDefaultSet();
              while (columns.next()) {
                String tableName = columns.getString("TABLE_NAME");
                // Keys are lowercased table names, while column names keep the case the database
                // reports. The loop never calls put, so each new table's set must come from the
                // map's own get.
                Set<String> columnList = tableColumnMap.get(tableName.toLowerCase());
                columnList.add(columns.getString("COLUMN_NAME"));
              }
              return tableColumnMap;
            }
          });
    } catch (MetaDataAccessException e) {
      // Checked metadata failures are rethrown as Spring's unchecked
      // DataRetrievalFailureException.
      throw new DataRetrievalFailureException("Failed to fetch column names", e);
    }
  }

}
