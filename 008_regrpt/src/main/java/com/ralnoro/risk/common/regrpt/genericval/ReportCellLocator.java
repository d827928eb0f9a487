/*
 * Pairs a report id with a CellLocator in a plain mutable holder; the setters store whatever they
 * are given, including null, with no checks.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;

public class ReportCellLocator {
	
	private String reportId;
	private CellLocator locator;
	
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public CellLocator getLocator() {
		return locator;
	}
	public void setLocator(CellLocator locator) {
		this.locator = locator;
	}

}
