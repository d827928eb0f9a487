package com.ralnoro.risk.common.schema;

/**
 * The sql file the rolling schema manager is applying.
 */
public class SchemaChangeEvent {

	private final SqlAlterFile sqlAlterFile;

	/**
	 * The file is stored without a null check and passed to listeners as given.
	 */
	public SchemaChangeEvent(SqlAlterFile sqlAlterFile) {
		this.sqlAlterFile = sqlAlterFile;
	}

	public SqlAlterFile getSqlAlterFile() {
		return sqlAlterFile;
	}
}
