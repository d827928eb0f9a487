/*
 * Lists the lifecycle states of a job. The int codes match the declaration order, so ordinal() and
 * fromInt convert both ways.
 */
package com.ralnoro.risk.common.exec;

public enum ExecutionStatus {
	
	WAITING,
	RUNNING,
	CANCELED,
	FAILED,
	COMPLETED,
	COMPLETED_WITH_ERRORS;

	static final int _WAITING = 0;
	static final int _RUNNING = 1;
	static final int _CANCELED = 2;
	static final int _FAILED = 3;
	static final int _COMPLETED = 4;
	static final int _COMPLETED_WITH_ERRORS = 5;
	
	public static boolean isFinished(ExecutionStatus status) {
		return status == CANCELED || status == COMPLETED || status == FAILED || status == COMPLETED_WITH_ERRORS;
	}
	
	/**
	 * Codes 2 to 5 count as finished, which depends on every finished state being declared after
	 * RUNNING.
	 */
	public static boolean isFinished(int status) {
		return status > _RUNNING;	
	}
	
	public static ExecutionStatus fromInt(int status) {
		switch (status) {
		case _WAITING:
			return WAITING;
		case _RUNNING:
			return RUNNING;
		case _CANCELED:
			return CANCELED;
		case _FAILED:
			return FAILED;
		case _COMPLETED:
			return COMPLETED;
		case _COMPLETED_WITH_ERRORS:
			return COMPLETED_WITH_ERRORS;
		default: 
			throw new IllegalArgumentException("unknown status");
		}
	}
	
}
