/*
 * Reports a batch load as two lists of LoadStatusRep, one for loads that succeeded and one for
 * loads that failed; the setters store the given list references as they are.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import java.util.List;

public class BatchLoadResultRep {
	public static final String LOAD_RESULT_TYPE = "application/vnd.sas.modimp.rest.load.result";

	private List<LoadStatusRep> successfulLoadStatuses;
	private List<LoadStatusRep> failedLoadStatuses;

	/**
	 * Leaves both lists null, so a reader must allow for null as well as empty lists.
	 */
	public BatchLoadResultRep() {
	}

	/**
	 * @return the successfulLoadStatuses
	 */
	public List<LoadStatusRep> getSuccessfulLoadStatuses() {
		return successfulLoadStatuses;
	}

	/**
	 * @param succefulLoadStatuses the successfulLoadStatuses to set
	 */
	public void setSuccessfulLoadStatuses(List<LoadStatusRep> succefulLoadStatuses) {
		this.successfulLoadStatuses = succefulLoadStatuses;
	}

	/**
	 * @return the failedLoadStatuses
	 */
	public List<LoadStatusRep> getFailedLoadStatuses() {
		return failedLoadStatuses;
	}

	/**
	 * @param failedLoadStatuses the failedLoadStatuses to set
	 */
	public void setFailedLoadStatuses(List<LoadStatusRep> failedLoadStatuses) {
		this.failedLoadStatuses = failedLoadStatuses;
	}

}
