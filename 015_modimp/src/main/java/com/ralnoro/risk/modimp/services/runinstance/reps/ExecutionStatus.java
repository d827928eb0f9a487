package com.ralnoro.risk.modimp.services.runinstance.reps;

public enum ExecutionStatus {

	initialized, submitted, queued, running, canceled, 
	completedWithErrors, completed, couldNotExecute;
	
	/**
	 * completed, completedWithErrors, canceled and couldNotExecute count as done: nothing more
	 * will run.
	 */
	public boolean isDone() {
		return (this == completed || this == completedWithErrors 
				|| this == canceled || this == couldNotExecute);
	}

	/**
	 * Tries an exact match first, then a case-insensitive one, so "RUNNING" maps to running. Input
	 * that matches no status rethrows the first IllegalArgumentException. Null input throws
	 * NullPointerException from valueOf, which the catch does not handle.
	 */
	public static ExecutionStatus fromString(String s) {
		try {
			return valueOf(s);
		} catch (IllegalArgumentException e) {
			// See if it matches any other way, case insensitive
			ExecutionStatus statuses[] = ExecutionStatus.values();
			for (int i = 0; i < statuses.length; i++)
				if (String.valueOf(statuses[i]).equalsIgnoreCase(s)) {
					return statuses[i];
				}
			throw e;
		}
	}
			
}
