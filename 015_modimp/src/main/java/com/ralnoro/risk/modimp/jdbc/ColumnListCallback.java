/*
 * Reads one table's column names from JDBC database metadata on a connection supplied by Spring,
 * and returns them lowercased in the order the driver reports them.
 */
package com.ralnoro.risk.modimp.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;

/**
 * Given an open connection, retrieves the column names of a particular table and returns them
 * in all lowercase.
 */
public class ColumnListCallback implements ConnectionCallback<List<String>>{
	private final String schemaName;
	private final String tableName;

	public ColumnListCallback(String schemaName, String tableName) {
		this.schemaName = schemaName;
		this.tableName = tableName;
	}

	@Override
	public List<String> doInConnection(Connection connection) throws SQLException, DataAccessException {
		DatabaseMetaData metadata = connection.getMetaData();
		// A null catalog and a null column pattern match everything. The schema and table are
		// passed as patterns exactly as given, so their case must match how the database stores
		// identifiers or no rows come back.
		ResultSet resultSet = metadata.getColumns(null, schemaName, tableName, null);
		ArrayList<String> columns = new ArrayList<String>();
		while (resultSet.next()) {
			String name = resultSet.getString("COLUMN_NAME");
			name = name.toLowerCase();
			columns.add(name);
		}
		return columns;
	}

}
