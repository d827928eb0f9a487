/*
 * Uncomments SQL meant for the current database by removing every "-- <dbName> " prefix.
 */
package com.ralnoro.risk.common.schema;

public class DBCommentSQLPreprocessor implements ISQLPreprocessor{

	@Override
	public String clean(String sql, DatabaseInfo dbInfo) {
		return sql.replace("-- "+dbInfo.getDbName()+" ","");
	}

}
