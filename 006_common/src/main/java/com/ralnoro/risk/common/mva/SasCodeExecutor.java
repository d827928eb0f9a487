/*
 * Contract for running a bundle, named by id, in a session with an untyped map of parameters. The
 * outcome comes back as a list of row maps, a single value, a list, a map, no result, or a copy
 * written to a stream, and there is a separate call that stores an input stream as a temporary
 * file and returns a string.
 */
package com.ralnoro.risk.common.mva;

import com.ralnoro.risk.common.RiskSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface SasCodeExecutor {
	
	public List<Map<String, Object>> executeWithTableResult(RiskSession session, String bundleId, Map parms) throws Exception;
	
	public Object executeWithSingleResult(RiskSession session, String bundleId, Map parms, String raw) throws Exception;
	
	public List<Object> executeWithListResult(RiskSession session, String bundleId, Map parms, String raw) throws Exception;

	public Map<String, Object> executeWithMapResult(RiskSession session, String bundleId, Map parms) throws Exception;

	public void execute(RiskSession session, String bundleId, Map parms) throws Exception;
	
	public boolean executeAndWriteToStream(RiskSession session, String bundleId, OutputStream os, Map parms) throws Exception;

	public String streamToTempFile(RiskSession session, InputStream stream) throws Exception;
}
