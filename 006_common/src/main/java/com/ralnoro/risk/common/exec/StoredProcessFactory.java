/*
 * Looks up the stored process at a path for a session; DefaultStoredProcessRunner calls it once
 * per run with its execution context.
 */
package com.ralnoro.risk.common.exec;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;

public interface StoredProcessFactory {
	public StoredProcess2Interface getStoredProcess(RiskSession context, PathUrl path) throws Exception;
}
