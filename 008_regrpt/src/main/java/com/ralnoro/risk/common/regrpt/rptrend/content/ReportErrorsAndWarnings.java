/*
 * Pairs cell-level error lookup with a set of warnings that takes no cell arguments.
 */
package com.ralnoro.risk.common.regrpt.rptrend.content;

import java.util.Set;

public interface ReportErrorsAndWarnings {

	public ReportErrors getReportErrors();
	
	public Set<String> getWarnings();
}
