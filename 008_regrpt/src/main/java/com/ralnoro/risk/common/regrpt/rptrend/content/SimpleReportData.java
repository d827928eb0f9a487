/*
 * Base for report data whose subclasses supply only getValue; the column, row and sheet lists all
 * return null, so callers must handle null.
 */
package com.ralnoro.risk.common.regrpt.rptrend.content;

import java.util.List;
import java.util.Map;

public abstract class SimpleReportData implements ReportData {
	
	@Override
	public List<Map.Entry<String, String>> getColumns(){
		return null;
	}
	
	@Override
    public List<Map.Entry<String, String>> getRows(){
    	return null;
    }
	
	@Override
	public List<Map.Entry<String, String>> getSheets(){
		return null;
	}

}
