package com.ralnoro.risk.common.exec;

/**
 * Listener for progress of job. 
 *
 */
public interface ProgressListener<T> {
	
	/**
	 * Reports progress as value out of total for the given source.
	 */
	public void progressUpdate(int value, int total, T source);
	
}
