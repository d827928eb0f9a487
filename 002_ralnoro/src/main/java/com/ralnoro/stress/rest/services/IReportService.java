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

/**
 * Service contract for producing reports. Output is written to the stream the caller passes in.
 * The caller owns that stream and keeps it open until the call returns.
 */
public interface IReportService {

    /**
     * Generate a reports objects for local reuse
     *
     * @param sheetDataCache object that provides the data used to generate the report
     * @param outputGenerator stream to receive the report
     * @return Excel workbook
     */
    XSSFWorkbook getExcel (SheetDataCache sheetDataCache, OutputStream outputGenerator);

    /**
     * Generates a report.
     *
     * @param reportConfig Report configuration
     * @param response Output stream to write the report to
     * @return Report generator
     */
    OutputGenerator generateReport(ReportConfig reportConfig, OutputStream response);

    /**
     * Generates multiple reports.
     *
     * @param project Project
     * @param reportConfigs Report configurations
     * @param sheetFilters Sheet filters
     * @param nodeId Node id
     * @param draft Whether the report is a draft
     * @return Report configurations
     */
    List<ReportConfig> generateReports(Project project, List<ReportConfig> reportConfigs, List<SheetFilter> sheetFilters, String nodeId, boolean draft);

    /**
     * Publishes a report.
     *
     * @param projectId Project id
     * @param reportId Report id
     * @return Report history
     */
    ReportHistory publish(int projectId, int reportId);

    /**
     * Gets a drilldown report.
     *
     * @param projectId Project id
     * @param tableId Table id
     * @param drilldownRequest Drilldown request
     * @param response Output stream
     * @param reportType Report type
     * @param httpResponse Http servlet response
     * @return Report in html format
     */
    String getDrilldownReport(int projectId, int tableId, DrilldownRequest drilldownRequest, OutputStream response, String reportType, HttpServletResponse httpResponse);

}
