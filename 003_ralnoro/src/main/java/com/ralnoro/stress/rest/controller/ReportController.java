/*
 * Serves the report endpoints under /reports for one project. It streams an Excel workbook or a
 * drilldown report straight into the servlet response, generates or previews report
 * configurations, and publishes a report history entry. Each handler resolves project and
 * iteration data through the config service and then hands the work to the report service. The run
 * and preview handlers share generateReports and differ only in the exportToRDM flag passed down.
 * Generation checks the project, the configuration ids and the comment length, and turns a
 * StressException into a RestException carrying HTTP 409.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.DrilldownRequest;
import com.ralnoro.stress.rest.reps.ReportGroup;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IReportConfigService;
import com.ralnoro.stress.rest.services.IReportService;
import com.ralnoro.stress.rest.services.ISheetService;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/reports")
public class ReportController extends BaseController {
	public static final String contentTypeExcel = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static final String contentTypeText = "application/octet-stream";
	public static final String contentTypeZip = "application/zip, " + contentTypeText;
	public static final String contentDisposition = "inline;filename=";
	public static final String charset = "UTF8";
	/**
	 * Built once from the JSON media type and handed to every ResourceCollection that the run and
	 * preview handlers return.
	 */
	private static final String MEDIA_TYPES = ResourceCollection.accepts("application/json;charset=utf-8");

	private IReportService reportService;
	private IReportConfigService reportConfigService;
	private IConfigService configService;
	private ISheetService sheetService;

	/**
	 * Leaves all four service fields null; only the autowired constructor below fills them.
	 */
	public ReportController() {
	}

	@Autowired
	public ReportController(IReportConfigService reportConfigService, IReportService reportService, IConfigService configService, ISheetService sheetService) {
		this.reportService = reportService;
		this.reportConfigService = reportConfigService;
		this.configService = configService;
		this.sheetService = sheetService;
	}

	/**
	 * Answers 200 with an empty body and calls no service, so it only shows that the mapping is
	 * reachable.
	 */
	@RequestMapping(value = { "", "/" }, method = RequestMethod.HEAD)
	public ResponseEntity headExcels() throws Exception {
		return new ResponseEntity(HttpStatus.OK);
	}

	/*
	 * export to excel
	 */
	@RequestMapping(value = "/{projectId}/export", method = { RequestMethod.POST, RequestMethod.HEAD })
	@ResponseBody
	public void getExcel(
			HttpServletResponse response, 
			@PathVariable("projectId") int projectId, 
			@RequestParam(value = "iteration", required = false) Integer iterationNum, 
			@RequestBody List<SheetFilter> filter) throws Exception {
		
		// The iteration query parameter may be absent (null); the config service resolves it to an
		// iteration, and only its key goes on to the sheet cache.
		int iterationKey = configService.getProjectIteration(projectId, iterationNum).getIterationKey();
		
		/* create export file */
		response.setContentType(contentTypeExcel + "; charset=" + charset);
		Project project = configService.getProject(projectId);
		// The download name is the project name plus .xlsx, so a project named Base gives
		// Base.xlsx before encoding; it is then wrapped in quotes in the header.
		String encodedFileName = Utils.encodeUrlDownloadFileName(project.getProjectName() + ".xlsx");
		response.setHeader("Content-disposition", contentDisposition + "\"" + encodedFileName + "\"");
		// The cache bundles the sheet service, project, iteration key and posted filters; the
		// report service reads sheet data through it while writing the workbook to the response.
		SheetDataCache sheetDataCache = new SheetDataCache(sheetService, project, iterationKey, filter);
		reportService.getExcel(sheetDataCache, response.getOutputStream());
	}
	
	/*
	 * get drilldown report
	 */
	@RequestMapping(value = "/{projectId}/drilldown", method = { RequestMethod.POST, RequestMethod.HEAD })
	@ResponseBody
	public void getDrilldownReport(
			HttpServletResponse response, 
			@PathVariable("projectId") int projectId, 
			@RequestBody DrilldownRequest drilldown,
			HttpServletRequest request,
			@RequestParam(value = "iteration", required = false) Integer iterationNum) throws Exception {
		StringBuffer url = request.getRequestURL();
		// With no iteration parameter, the project's current iteration number is used; unlike
		// export, the number itself, not a key, is passed on.
		if (iterationNum == null) {
			iterationNum = configService.getCurrentProjectIteration(projectId).getIterationNum();
		}
		reportService.getDrilldownReport(projectId, iterationNum, drilldown, response.getOutputStream(), url.substring(0, url.indexOf("/rest/")), response);
	}

	@RequestMapping(value = "/{projectId}/report", method = { RequestMethod.POST, RequestMethod.HEAD })
	@ResponseBody
	public ResponseEntity<ResourceCollection<ReportConfig>> runReports(@PathVariable("projectId") int projectId, @RequestBody ReportGroup reportGroup)
			throws Exception {
		// Passing true is the only difference from preview, which passes false for exportToRDM.
		List<ReportConfig> reportConfigs = generateReports(projectId, reportGroup, true);
		// Wraps the whole list with 0 and the list size as its numeric arguments, under the
		// "reportconfigs" name.
		ResourceCollection<ReportConfig> rc = new ResourceCollection<ReportConfig>(reportConfigs, 0L, null, (long) reportConfigs.size(), null, MEDIA_TYPES, "reportconfigs");
		return new ResponseEntity(rc, HttpStatus.OK);
	}

	@RequestMapping(value = "/{projectId}/preview", method = { RequestMethod.POST, RequestMethod.HEAD })
	@ResponseBody
	public ResponseEntity<ResourceCollection<ReportConfig>> previewReports(@PathVariable("projectId") int projectId, @RequestBody ReportGroup reportGroup)
			throws Exception {
		List<ReportConfig> reportConfigs = generateReports(projectId, reportGroup, false);
		ResourceCollection<ReportConfig> rc = new ResourceCollection<ReportConfig>(reportConfigs, 0L, null, (long) reportConfigs.size(), null, MEDIA_TYPES, "reportconfigs");
		return new ResponseEntity(rc, HttpStatus.OK);
	}

	private List<ReportConfig> generateReports(int projectId, ReportGroup reportGroup, boolean exportToRDM) throws Exception {
		// These checks run outside the try block, so their failures are not turned into the 409
		// error below.
		validateExists(configService, ObjectType.Project, projectId);
		validateExists(configService, ObjectType.ReportConfig, reportGroup.getIds());
		validateColumnLength(configService, "out_gen_history", "comment_txt", reportGroup.getComment());
		try {
			// A null or empty id list returns an empty list without loading the project or calling
			// the report service.
			if(reportGroup.getIds() != null && !reportGroup.getIds().isEmpty()) {
				Project project = configService.getProject(projectId);
				List<ReportConfig> reportConfigs = new ArrayList<ReportConfig>();
				for (Integer reportConfigId : reportGroup.getIds()) {
					ReportConfig rc = reportConfigService.getReportConfig(reportConfigId);
					reportConfigs.add(rc);
					// Every loaded configuration is stamped with the group's fileId before
					// generation.
					rc.setFileId(reportGroup.getFileId());
				}
				// Null filters are replaced with an empty list, so the report service always
				// receives a list.
				return reportService.generateReports(project, reportConfigs, (reportGroup.getFilters() != null) ? reportGroup.getFilters() : new ArrayList<SheetFilter>(), reportGroup.getComment(), exportToRDM);
			}
			else {
				return new ArrayList<ReportConfig>();
			}
		}
		catch (StressException ve) {
			// A StressException is logged, then rethrown as a REST error with status 409, its
			// message id and its message in the request locale.
			log.error(ve, ve);
			final com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(), ve.getMessageId(), ve.getMessage(getLocale()));
			throw new RestException(error);
		}
	}

	/**
	 * publish report
	 */
	@RequestMapping(value = "/{projectId}/publish/{reportHistoryId}", method = { RequestMethod.POST, RequestMethod.HEAD })
	@ResponseBody
	public ResponseEntity<ReportHistory> publish(@PathVariable("projectId") int projectId, @PathVariable("reportHistoryId") int reportHistoryId)
			throws Exception {
		// Both the project and the history entry must exist before the report service is asked to
		// publish.
		validateExists(configService, ObjectType.Project, projectId);
		validateExists(configService, ObjectType.ReportHistory, reportHistoryId);
		ReportHistory reportHistory = reportService.publish(projectId, reportHistoryId);
		return new ResponseEntity(reportHistory, HttpStatus.OK);
	}
}
