package com.ralnoro.risk.common.data;

import java.sql.Connection;
import java.util.Properties;

/**
 * Factory for JDBC connections
 */
public interface JdbcConnectionFactory<T> {
	/**
	 * Create a JDBC Connection.
	 *
	 * @param session the session for which to create the connection
	 * @param props connection properties
	 *
	 * @return The JDBC Connection - caller is responsible for closing the connection
	 *
	 * @throws Exception if an error occurs connecting to the database
	 */
	public Connection connect(final T session, final Properties props) throws Exception;
}
