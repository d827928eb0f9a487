package com.ralnoro.stress.jdbc;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * File result set interface.
 */
public interface IFileResultSet extends ResultSet {

	/**
	 * Whether columns can be addressed by position rather than only by header name.
	 */
	boolean supportsReadingColumnsByIndex();

	int getCurrentLineNumber();

	/**
	 * Get the headers ,or null if there are none
	 */
	String[] getHeaders();

	/**
	 * Gets a value, exactly as it appears in the file as a string
	 */
	String getString(Integer columnIndex);

	/**
	 * Get a value as a date
	 * @param columnIndex
	 */
	java.sql.Date getDate(Integer columnIndex);

	/**
	 * return true iff the current line was (1) either on the file, but empty (or had no values),
	 * or (2) an error (could only happen if configured to ignore errors in the file).
	 * @see wasError
	 */
	boolean isEmptyOrNull();

	/**
	 * Number of columns, taken from the headers when present.
	 */
	int getColumnCount();

	boolean wasError();

	// if header exists, then lookup the index. Throw exception if column not found
	// if header does not exist, then parse the columnName as an integer, and verify it is within range
	Integer getColumnIndex(String columnName);

	/**
	 * Column indexes here follow the ResultSet convention of the overloads being used.
	 */
	int getColumnType(int column) throws SQLException;
}
