/*
 * Holds one cell's value as text together with the report id and CellLocator it came from; the
 * three fields are set only by the constructor and are read back through getters or printed by
 * toString.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;

/**
 * 
 * Maintain cell level/dimension values
 * 
 */
public class CellValue {

	private String reportId;
	private CellLocator locator;
	private String value;

	/**
	 * Arguments are stored as given without checks; a null shows as "null" in toString.
	 */
	public CellValue(String passedReportId, CellLocator passedLoc, String passedValue) {
		this.reportId = passedReportId;
		this.locator = passedLoc;
		this.value = passedValue;
	}

	public CellLocator getLocator() {
		return this.locator;
	}

	public String getValue() {
		return this.value;
	}

	public String getReportId() {
		return this.reportId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CellValue [reportId=");
		builder.append(this.reportId);
		builder.append(", locator=");
		builder.append(this.locator);
		builder.append(", value=");
		builder.append(this.value);
		builder.append("]");
		return builder.toString();
	}

}
