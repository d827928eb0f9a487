/*
 * Declares a lookup of error messages for one cell by column, row and sheet.
 */
package com.ralnoro.risk.common.regrpt.rptrend.content;

import java.util.List;

public interface ReportErrors {

	public List<String> getErrors(String col, String row, String sheet);
}
