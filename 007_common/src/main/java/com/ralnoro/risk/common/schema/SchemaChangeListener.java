package com.ralnoro.risk.common.schema;

/**
 * Told by the rolling schema manager before and after it applies each sql file.
 */
public interface SchemaChangeListener {

	/**
	 * Called before the file runs. after is the matching call for the same file.
	 */
	void before(SchemaChangeEvent event);

	void after(SchemaChangeEvent event);
}
