/*
 * Callback that a job calls, passing itself as the source, on each status change.
 */
package com.ralnoro.risk.common.exec;

public interface ExecutionStatusListener {
	public void statusChanged(Object source, ExecutionStatus newStatus);
}
