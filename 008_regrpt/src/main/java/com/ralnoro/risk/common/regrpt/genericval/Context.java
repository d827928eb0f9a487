package com.ralnoro.risk.common.regrpt.genericval;

/**
 * One place in a report a generic validation is checked at: the report and its row, column and
 * sheet codes.
 */
public class Context {

	/**
	 * Every code starts as null and stays so until set; nothing here checks a code or ties it to
	 * the others.
	 */
	private String report;
	private String row;
	private String col;
	private String sheet;

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public String getRow() {
		return row;
	}

	public void setRow(String row) {
		this.row = row;
	}

	public String getCol() {
		return col;
	}

	public void setCol(String col) {
		this.col = col;
	}

	public String getSheet() {
		return sheet;
	}

	public void setSheet(String sheet) {
		this.sheet = sheet;
	}

	@Override
	public String toString() {
		// Unset codes print as "null", e.g. "report=c_01, row=null, col=0010, sheet=null".
		return String.format("report=%s, row=%s, col=%s, sheet=%s", report, row, col, sheet);
	}
}
