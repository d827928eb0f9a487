/*
 * Setter contract through which an object receives a SasCodeExecutor, as MvaBridge does.
 */
package com.ralnoro.risk.common.mva;

public interface SasCodeExecutorAware {
	public void setSasCodeExecutor(SasCodeExecutor scEx);

}
