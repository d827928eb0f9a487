package com.ralnoro.risk.common.data;

/**
 * Generator for unique table names.
 * 
 *
 */
public interface TableNameGenerator {

	/**
	 * Generate a unique name for a table.
	 * 
	 * @param prefix prefix of the table name
	 * @return the generated table name; its exact form depends on the implementation.
	 */
	public String newTableName(String prefix);

}
