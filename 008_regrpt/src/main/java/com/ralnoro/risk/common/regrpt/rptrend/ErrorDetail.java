/*
 * Holds one validation finding: the report id and part, the cell locator, the message and a
 * warning flag. The flag starts false. Callers fill the fields through setters, and toString
 * prints everything except the warning flag.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;

public class ErrorDetail {
	private String reportId;
	private String reportPart;
	private CellLocator errorLocator;
	private String errorMessage;
	private boolean warning = false;

	/**
	 * One-way switch, since no method sets the flag back to false.
	 */
	public void setWarning() {
		warning = true;
	}

	public boolean isWarning() {
		return warning;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getReportPart() {
		return reportPart;
	}

	public void setReportPart(String reportPart) {
		this.reportPart = reportPart;
	}

	public CellLocator getErrorLocator() {
		return errorLocator;
	}

	public void setErrorLocator(CellLocator errorLocator) {
		this.errorLocator = errorLocator;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ErrorDetail [reportId=");
		builder.append(reportId);
		builder.append(", reportPart=");
		builder.append(reportPart);
		builder.append(", errorLocator=");
		builder.append(errorLocator);
		builder.append(", errorMessage=");
		builder.append(errorMessage);
		builder.append("]");
		return builder.toString();
	}

}
