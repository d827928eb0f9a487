/*
 * Collects report data sources in a HashMap keyed by report id and hands them out as a list of map
 * entries. A second addDataSource call with the same id replaces the earlier source, and the list
 * follows the map's iteration order.
 */
package com.ralnoro.risk.common.regrpt.rptrend.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiReportDataUtil implements MultiReportsData {
	
	private Map<String, ReportData> multiReportDataMap;
	
	public MultiReportDataUtil(){
		multiReportDataMap = new HashMap<String, ReportData>();
	}

	@Override
	public List<Map.Entry<String, ReportData>> getDataList() {
		List<Map.Entry<String, ReportData>> dataSourceList =  new ArrayList<Map.Entry<String, ReportData>>();
		for(Map.Entry<String, ReportData> key : multiReportDataMap.entrySet()){
			dataSourceList.add(key);
		}
			
		return dataSourceList;
	}
	
	public void addDataSource(String reportId, ReportData dataSrc){
		multiReportDataMap.put(reportId, dataSrc);
	}

}
