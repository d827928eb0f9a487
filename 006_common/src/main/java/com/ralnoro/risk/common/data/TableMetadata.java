package com.ralnoro.risk.common.data;

import java.util.List;

/**
 * Immutable metadata about a table
 *
 */
public interface TableMetadata {

	/**
	 * Get the number of rows in table according to the table metadata.
	 */
	public int getRowCount() throws Exception;

	/**
	 * Get the name of the table
	 */
	public String getName() throws Exception;
	
	/**
	 * Get metadata for all columns in this table
	 */
	public List<ColumnMetadata> getColumns() throws Exception;
		
	/**
	 * Get metadata for a particular column
	 * 
	 * @param columnName Name of the column (case-insensitive)
	 */
	public ColumnMetadata getColumn(String columnName) throws Exception;
}
