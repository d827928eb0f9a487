/*
 * Declares report operations: writing one report from a ReportConfig to a stream, producing
 * several reports for a project with sheet filters and optional publishing, building an XSSF
 * workbook from a sheet data cache, and publishing a report history entry by key.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.risk.output.generators.OutputGenerator;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.rest.reps.DrilldownRequest;
import com.ralnoro.stress.rest.reps.SheetFilter;

import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public interface IReportService {
	public OutputGenerator generateReport(ReportConfig reportRequest, OutputStream out);
	public List<ReportConfig> generateReports(Project project, List<ReportConfig> reportConfigs, List<SheetFilter> sheetFilters,
			String outputPath, boolean publish);
	public XSSFWorkbook getExcel(SheetDataCache ds, OutputStream out);
	public ReportHistory publish(int reportHistoryKey);
	/**
	 * Takes the report format as a free string and the HTTP servlet response alongside the output
	 * stream, and returns a String result.
	 */
	public String getDrilldownReport(int reportConfigKey, int metricKey, DrilldownRequest drilldownRequest, OutputStream out,
			String reportFormat, HttpServletResponse response);

}
