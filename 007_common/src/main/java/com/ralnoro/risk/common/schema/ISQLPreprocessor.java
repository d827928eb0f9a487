package com.ralnoro.risk.common.schema;

/**
 * Implementations take the raw script text and return text suited to the target database.
 */
public interface ISQLPreprocessor {

	/**
	 * Makes sql agnostic to different databases 
	 * @param sql - the sql file to be written into the database 
	 * @param dbInfo - information about the database 
	 * @return a compatible sql file
	 */
	String clean(String sql, DatabaseInfo dbInfo);

}
