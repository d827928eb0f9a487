/*
 * Declares access to several report data sources as id-keyed entries.
 */
package com.ralnoro.risk.common.regrpt.rptrend.content;

import java.util.List;
import java.util.Map;

public interface MultiReportsData {

	public List<Map.Entry<String, ReportData>> getDataList();
}
