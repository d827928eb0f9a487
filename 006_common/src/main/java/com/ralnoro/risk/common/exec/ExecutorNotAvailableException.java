package com.ralnoro.risk.common.exec;

/**
 * May be thrown when attempting to submit a job.
 *
 */
public class ExecutorNotAvailableException extends Exception {

	/**
	 * Signals that a job could not be queued.
	 */
	private static final long serialVersionUID = -4881750679799506838L;

}
