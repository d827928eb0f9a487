package com.ralnoro.risk.modimp.services.exportimport.comparators;

/**
 * Defines different types of log messages
 */
public enum RepLogEntryType {
	/**
	 * Order of constants is unused by the shown code; entries are matched by name only.
	 */
	heading,
	comment,
	equalsCheck,
	noComparable,
	nullCheckBoth,
	conflict,
	conflictComment,
}
