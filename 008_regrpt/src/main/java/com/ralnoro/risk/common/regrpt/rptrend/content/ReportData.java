/*
 * Defines report data: a value looked up by column, row and sheet code, plus lists of column, row
 * and sheet entries.
 */
package com.ralnoro.risk.common.regrpt.rptrend.content;

import java.util.List;
import java.util.Map;

public interface ReportData {

	public String getValue(String col, String row, String sheet);
	
    public List<Map.Entry<String, String>> getColumns();
    
	public List<Map.Entry<String, String>> getRows();
	
	public List<Map.Entry<String, String>> getSheets();
	
}
