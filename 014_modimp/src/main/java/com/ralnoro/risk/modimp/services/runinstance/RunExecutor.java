/*
 * Lets a caller give an executor the thread that waits for completion.
 */
package com.ralnoro.risk.modimp.services.runinstance;

public interface RunExecutor {
	public void setWaitForCompletionThread(Thread waitForCompletionThread);
}
