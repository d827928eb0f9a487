/*
 * Builds a cache of column names per table from the JDBC metadata of the configured schema, and
 * turns those names into aliased select-list fragments. The map is filled lazily on the first
 * lookup and keyed by lower-cased table name. The lookup and clearColumnCache share one lock, so a
 * reset waits for any lookup in progress. After a reset, the next lookup reloads the whole map
 * from the database.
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
	/**
	 * This field is null until the first lookup and again after clearColumnCache. Read and write
	 * it only while holding tableColumnMapLock.
	 */
	private Map<String, Set<String>> tableColumnMap;
	
	private Object tableColumnMapLock = new Object();
	
	@Autowired
	private DataSourceProvider dataSourceProvider;
	
	public JdbcMetadataHelper() {
		// Nothing
	}
	/**
	 * The lookup is case-insensitive because keys are stored lower-cased. The first call runs the
	 * whole metadata query while holding the lock.
	 */
	private Set<String> getColumns(String tableName) {
		
		synchronized(tableColumnMapLock) {
			if (tableColumnMap == null) {
				tableColumnMap = fetchColumnMap();
			}
			return tableColumnMap.get(tableName.toLowerCase());
		}		
	}
	
	/**
	 * For table model_spec, alias B and prefix B_, a column model_spec_id becomes "B.model_spec_id
	 * as B_model_spec_id". The order follows the set's iteration order, and the column names keep
	 * the case the metadata returned.
	 */
	public List<String> getAliasedColumns(String tableName, String tableAlias, String prefix) {
		ArrayList<String> columnStrings = new ArrayList<>();
		Set<String> columnNames = getColumns(tableName);
		for (String column : columnNames) {
			columnStrings.add(String.format("%s.%s as %s%s", tableAlias, column, prefix, column));
		}		
		return columnStrings;
	}
	
	public String getAliasedColumnsString(String tableName, String tableAlias, String prefix) {
		//("B.model_spec_id AS B_model_spec_id")
		
		List<String> columns = getAliasedColumns(tableName, tableAlias, prefix);
		return getColumnsAsSqlList(columns);
	}
	
	/**
	 * Joins the items with a comma and a space, so [a, b] becomes "a, b".
	 */
	public static String getColumnsAsSqlList(List<String> columns) {
		return StringUtils.join(columns, ", ");
	}
	
	public void clearColumnCache() {
		synchronized (this.tableColumnMapLock) {
			this.tableColumnMap = null;
		}
	}
	private Map<String, Set<String>> fetchColumnMap() {
				
		try {
			@SuppressWarnings("unchecked")
			Map<String, Set<String>> result = (Map<String, Set<String>>) JdbcUtils.extractDatabaseMetaData(dataSourceProvider.getDataSource(), new DatabaseMetaDataCallback() {
				@Override
				public Object processMetaData(DatabaseMetaData dbMetadata) throws SQLException, MetaDataAccessException {
					String schemaName = dataSourceProvider.getSchemaName();
					
					// If database stores identifiers (table and column names) with only upper case characters, then update schemaName to use only upper case characters. 
					// Otherwise trust that the configured schema name is in the correct matching case (e.g. upper or lower). 
					if (dbMetadata.storesUpperCaseIdentifiers()) {
						// On an upper-case database, the configured schema "risk" is looked up as
						// "RISK".
						schemaName = schemaName.toUpperCase();
					}
					
					// Passing null for the catalog and for the table and column patterns returns
					// every column of every table in the schema. The schema argument is a JDBC
					// pattern, so _ and % in it act as wildcards.
					ResultSet columns = dbMetadata.getColumns(null, schemaName, null, null);
					Map<String, Set<String>> tableColumnMap = new CollectionUtils.HashMapWithDefaultSet();
					while (columns.next()) {
						String tableName = columns.getString("TABLE_NAME");
						// The next line adds to whatever get returns without a null check, so each
						// table key must yield a set.
						Set<String> columnList = tableColumnMap.get(tableName.toLowerCase());					
						columnList.add(columns.getString("COLUMN_NAME"));
					}
					return tableColumnMap;
				}
				
			});
			return result;
		} catch (MetaDataAccessException e) {
			// Any metadata failure is rethrown as Spring's unchecked data-retrieval exception.
			throw new DataRetrievalFailureException("Failed to fetch column names", e);
		}
	}
}
