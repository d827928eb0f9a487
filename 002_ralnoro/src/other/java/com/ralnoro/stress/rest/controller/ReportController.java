/*
 * Spring MVC controller for report work: it builds Excel and drilldown workbooks and streams them
 * straight to the servlet response, runs and previews report generation, publishes a report
 * history entry, and offers create, read, update and delete for report configurations and their
 * categories within a project. Most handlers first call validateExists, inherited from
 * BaseController, on the project and then on the target object, and only then hand off to
 * reportService or reportConfigService. configService supplies project and iteration lookups.
 * Selected service exceptions become a RestException carrying an Error with an HTTP status, a
 * message id and text localized through getLocale(). runReports and previewReports share
 * generateReports and differ only in the exportToRDM flag.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.output.data.SheetDataCache;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ReportConfig;
import com.ralnoro.stress.config.bean.ReportConfigCategory;
import com.ralnoro.stress.config.bean.ReportHistory;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.nls.I18NResolver;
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
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller for excel generation, report runs and report configurations.
 */
@Controller
@RequestMapping("")
public class ReportController extends BaseController {
	/**
	 * getExcel joins contentTypeExcel with charset into "...spreadsheetml.sheet; charset=UTF8" to
	 * form the response content type.
	 */
	public static final String contentTypeExcel = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static final String contentTypeText = "application/octet-stream";
	public static final String contentTypeZip = "application/zip, application/octet-stream";
	/**
	 * getExcel puts this prefix before the encoded file name in double quotes, which gives a
	 * header value such as inline;filename="Q1.xlsx".
	 */
	public static final String contentDisposition = "inline;filename=";
	public static final String charset = "UTF8";

	/**
	 * Built once from a single JSON UTF-8 type and passed to each ResourceCollection that this
	 * controller returns.
	 */
	private static final String MEDIA_TYPES = ResourceCollection.accepts(new String[] { "application/json;charset=utf-8" });
	private IReportService reportService;
	private IReportConfigService reportConfigService;
	private IConfigService configService;
	private ISheetService sheetService;

	public ReportController() {
	}

	/**
	 * Spring injects the four services here. Every handler except headExcels relies on them being
	 * set.
	 */
	@Autowired
	public ReportController(IReportConfigService reportConfigService, IReportService reportService,
			IConfigService configService, ISheetService sheetService) {
		this.reportService = reportService;
		this.reportConfigService = reportConfigService;
		this.configService = configService;
		this.sheetService = sheetService;
	}

	/**
	 * support HEAD excel - no body
	 * 
	 * @throws Exception
	 */
	@RequestMapping(value = { "", "/" }, method = RequestMethod.HEAD)
	public ResponseEntity headExcels() throws Exception {
        // Answers HEAD on the root with 200 and no body, without calling any service.
        return new ResponseEntity<>(HttpStatus.OK);
	}

	/**
	 * Produce an Excel worbook and return it as a download.
	 * 
	 * @param response
	 * @param projectId
	 * @param iterationNum    - the iteration number, may be null
	 * @param filters         - a list of filters
	 * @throws Exception
	 */
	@RequestMapping(value = "/reports/{projectId}/export", method = { RequestMethod.POST, RequestMethod.HEAD })
	@ResponseBody
	public void getExcel(HttpServletResponse response, @PathVariable("projectId") int projectId,
			@RequestParam(value = "iteration", required = false) Integer iterationNum,
			@RequestBody List<SheetFilter> filters) throws Exception {
		// The optional iteration number, which may be null, is passed unchanged to configService.
		// Only the resolved iteration key goes into the sheet cache.
		final int iterationKey = configService.getProjectIteration(projectId, iterationNum).getIterationKey();
		// The headers are set before getOutputStream is used at the end, because headers must be
		// in place before any body bytes are written.
		response.setContentType(contentTypeExcel + "; charset=" + charset);
		final Project project = configService.getProject(projectId);
		// The download name is the project name plus ".xlsx", encoded by Utils for use in the
		// header. For example, project "Q1" gives "Q1.xlsx" before encoding.
		final String encodedFileName = Utils.encodeUrlDownloadFileName(project.getProjectName() + ".xlsx");
		response.setHeader("Content-disposition", contentDisposition + "\"" + encodedFileName + "\"");
		// The cache ties the sheet service, project, iteration key and the posted filters
		// together. reportService then writes the workbook directly into the response stream, so
		// this method returns nothing.
		final SheetDataCache cache = new SheetDataCache(sheetService, project, iterationKey, filters);
		reportService.getExcel(cache, response.getOutputStream());
	}

	/**
	 * Produce a drilldown Worbook and return it as a download.
	 * 
	 * @param response
	 * @param projectId
	 * @param drilldown       - the drilldown request
	 * @param request
	 * @param iterationNum    - the iteration number; the current iteration is used when null
	 * @throws Exception
	 */
	@RequestMapping(value = "/reports/{projectId}/drilldown", method = { RequestMethod.POST, RequestMethod.HEAD })
	@ResponseBody
	public void getDrilldownReport(HttpServletResponse response, @PathVariable("projectId") int projectId,
			@RequestBody DrilldownRequest drilldown, HttpServletRequest request,
			@RequestParam(value = "iteration", required = false) Integer iterationNum) throws Exception {
		StringBuffer url = request.getRequestURL();
		// Unlike getExcel, a missing iteration is resolved here to the current iteration's number,
		// not its key, before the call.
		if (iterationNum == null) {
			iterationNum = configService.getCurrentProjectIteration(projectId).getIterationNum();
		}
		// The service receives both the output stream and the response object, so it can write the
		// workbook and also set response details itself.
		reportService.getDrilldownReport(projectId, iterationNum, drilldown, response.getOutputStream(),
				url.substring(0, url.indexOf("/rest/")), response);
	}

	/**
	 * Create the reports described by the reportGroup (ids, filters, comment, fileId)
	 * 
	 * @param projectId
	 * @param reportGroup     - the list of reportConfigIds and their options
	 * @return the generated report configurations
	 * @throws Exception
	 */
	@RequestMapping(value = "/reports/{projectId}/report", method = { RequestMethod.POST, RequestMethod.HEAD })
	@ResponseBody
	public ResponseEntity<ResourceCollection<ReportConfig>> runReports(@PathVariable("projectId") int projectId,
			@RequestBody ReportGroup reportGroup) throws Exception {
		// Runs with exportToRDM set to true. The result is wrapped with start 0 and total equal to
		// the list size, under the collection name "reportconfigs".
		List<ReportConfig> reportConfigs = generateReports(projectId, reportGroup, true);
		ResourceCollection<ReportConfig> rc = new ResourceCollection<ReportConfig>(reportConfigs, 0L, null,
				(long) reportConfigs.size(), null, MEDIA_TYPES, "reportconfigs");

		return new ResponseEntity<>(rc, HttpStatus.OK);
	}

	/**
	 * Create preview report(s) described by the reportGroup (ids, filters, comment, fileId)
	 * 
	 * @param projectId
	 * @param reportGroup     - the list of reportConfigIds and their options
	 * @return the generated report configurations
	 * @throws Exception
	 */
	@RequestMapping(value = "/reports/{projectId}/preview", method = { RequestMethod.POST, RequestMethod.HEAD })
	@ResponseBody
	public ResponseEntity<ResourceCollection<ReportConfig>> previewReports(@PathVariable("projectId") int projectId,
			@RequestBody ReportGroup reportGroup) throws Exception {
		// Identical to runReports except that exportToRDM is false.
		List<ReportConfig> reportConfigs = generateReports(projectId, reportGroup, false);
		ResourceCollection<ReportConfig> rc = new ResourceCollection<ReportConfig>(reportConfigs, 0L, null,
				(long) reportConfigs.size(), null, MEDIA_TYPES, "reportconfigs");

		return new ResponseEntity<>(rc, HttpStatus.OK);
	}

	/**
	 * Shared by run and preview. The validations come before the try block, so their failures are
	 * not converted into the 409 error built in the catch.
	 */
	private List<ReportConfig> generateReports(int projectId, ReportGroup reportGroup, boolean exportToRDM)
			throws Exception {

		validateExists(configService, ObjectType.Project, projectId);
		// Checks the whole id list against the ReportConfig type in one call.
		validateExists(configService, ObjectType.ReportConfig, reportGroup.getIds());
		// Checks the comment length against column comment_txt of table out_gen_history before any
		// generation starts.
		validateColumnLength(configService, "out_gen_history", "comment_txt", reportGroup.getComment());
		try {
			// A null or empty id list returns an empty list without loading the project or calling
			// reportService, so the response lists zero configurations.
			if (reportGroup.getIds() == null || reportGroup.getIds().isEmpty()) {
				return new ArrayList<>();
			}
			Project project = configService.getProject(projectId);
			List<ReportConfig> reportConfigs = new ArrayList<>();
			// Each id is loaded in the order given and stamped with the group's fileId. A repeated
			// id is loaded and added again.
			for (Integer reportConfigId : reportGroup.getIds()) {
				ReportConfig rc = reportConfigService.getReportConfig(reportConfigId);
				reportConfigs.add(rc);
				rc.setFileId(reportGroup.getFileId());
			}
			// Null filters are replaced with an empty list, so the service never receives null for
			// filters.
			return reportService.generateReports(project, reportConfigs,
					reportGroup.getFilters() != null ? reportGroup.getFilters() : new ArrayList<SheetFilter>(),
					reportGroup.getComment(), exportToRDM);
		} catch (StressException ve) {
			// A StressException from the lookups or from generation is logged and returned as 409
			// Conflict with its message id and localized message.
			log.error(ve, ve);
			Error error = new Error(HttpStatus.CONFLICT.value(), ve.getMessageId(), ve.getMessage(getLocale()));
			throw new RestException(error);
		}
	}

	/**
	 * Publish the supplied outputGenerationHistory id
	 * 
	 * @param projectId
	 * @param reportHistoryId
	 * @return ReportHistory
	 * @throws Exception
	 */
	@RequestMapping(value = "/reports/{projectId}/publish/{reportHistoryId}", method = { RequestMethod.POST,
			RequestMethod.HEAD })
	@ResponseBody
	public ResponseEntity<ReportHistory> publish(@PathVariable("projectId") int projectId,
			@PathVariable("reportHistoryId") int reportHistoryId) throws Exception {
		// The project id is only checked for existence. Publishing uses reportHistoryId alone.
		validateExists(configService, ObjectType.Project, projectId);
		validateExists(configService, ObjectType.ReportHistory, reportHistoryId);

		ReportHistory reportHistory = reportService.publish(reportHistoryId);

		return new ResponseEntity<>(reportHistory, HttpStatus.OK);
	}
	
	/**
	 * List all report configuration categories.
	 * @param projectKey
	 * @return a list of report config categories
	 * @throws Exception
	 */
	@RequestMapping(value = "/config/projects/{projectKey}/reportConfigs/categories", method = {
			RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<ResourceCollection<ReportConfigCategory>> listReportConfigCategories(
			@PathVariable("projectKey") int projectKey) throws Exception {
		// This validateExists overload also takes the message key used when the project is
		// missing.
		validateExists(configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");

		// The list is wrapped with start 0 and total equal to its size, under the collection name
		// "reportConfigCategories".
		List<ReportConfigCategory> list = reportConfigService.listReportConfigCategories(projectKey);

		ResourceCollection<ReportConfigCategory> rc = new ResourceCollection<ReportConfigCategory>(list, 0L, null,
				(long) list.size(), null, MEDIA_TYPES, "reportConfigCategories");

		return new ResponseEntity<>(rc, HttpStatus.OK);
	}

	/**
	 * Retrieve a report configuration category.
	 * 
	 * @param categoryKey
	 *            unique identifier of category to be retrieved (rest.report.configuration.category.not.found.txt)
	 * @return requested report configuration category
	 * @throws Exception
	 *             on any error
	 */
	@RequestMapping(value = "/config/projects/{projectKey}/reportConfigs/categories/{categoryKey}", method = {
			RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<ReportConfigCategory> getReportConfigCategory(
			@PathVariable("categoryKey") int categoryKey, @PathVariable("projectKey") int projectKey)
			throws Exception {
		validateExists(configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
		validateExists(configService, ObjectType.ReportConfigCategory, categoryKey, "rest.report.configuration.category.not.found.txt");

		// The service can still throw EmptyResultDataAccessException after validation passes. In
		// that case the result is 404 with a generic not-found text, formatted with the key and
		// the type name, plus a generic remediation text.
		try {
			ReportConfigCategory cat = reportConfigService.getReportConfigCategory(categoryKey);

			return new ResponseEntity<ReportConfigCategory>(cat, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			log.error(e, e);
			Locale locale = this.getLocale();
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.general.object.not.found.fmt.txt",
					locale, categoryKey, ObjectType.ReportConfigCategory.toString()), null, I18NResolver
					.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		}
	}

	/**
	 * Create a new report configuration category.
	 * 
	 * @param category
	 *            the representation to be used to create the new category
	 * @return representation of new report configuration category
	 * @throws Exception
	 *             on any error
	 */
	@RequestMapping(value = "/config/projects/{projectKey}/reportConfigs/categories", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<ReportConfigCategory> addReportConfigCategory(
			@RequestBody ReportConfigCategory category, @PathVariable("projectKey") int projectKey)
			throws Exception {

		// projectKey is only checked for existence. The posted category goes to the service as
		// received, with no project key set on it.
		validateExists(configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");

		ReportConfigCategory createdCategory = reportConfigService.createReportConfigCategory(category);

		// CREATED is given both by the annotation and by this entity.
		return new ResponseEntity<ReportConfigCategory>(createdCategory, HttpStatus.CREATED);
	}

	/**
	 * Delete a report configuration category.
	 * 
	 * @param categoryKey
	 *            unique identifier used to lookup category to be deleted (rest.report.configuration.category.not.found.txt)
	 * @throws Exception
	 *             on any error
	 */
	@RequestMapping(value = "/config/projects/{projectKey}/reportConfigs/categories/{categoryKey}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteReportConfigCategory(@PathVariable("categoryKey") int categoryKey,
			@PathVariable("projectKey") int projectKey) throws Exception {
		validateExists(configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
		validateExists(configService, ObjectType.ReportConfigCategory, categoryKey, "rest.report.configuration.category.not.found.txt");
		// The locale is read once before the try block and shared by all three catch branches.
		Locale locale = this.getLocale();
		try {
			// StressValidationException is caught first. That branch puts the exception's
			// localized validation errors into the 403 body.
			reportConfigService.deleteReportConfigCategory(categoryKey);
		} catch (StressValidationException ve) {
			log.error(ve, ve);
			Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), ve
					.getValidationErrors(locale), null, null);
			throw new RestException(error);
		} catch (StressException e) {
			// Any other StressException becomes 403 with a remediation text formatted with
			// categoryKey.
			log.error(e, e);
			Error error = new Error(HttpStatus.FORBIDDEN.value(), e.getMessageId(), e.getMessage(locale), null, I18NResolver
					.getText("rest.remediation.generic.delete.system.object.txt", locale, categoryKey), null);
			throw new RestException(error);
		} catch (SecurityException se) {
			// SecurityException also becomes 403, but its Error carries the generic not-found
			// message and read remediation instead of the exception text.
			log.error(se, se);
			Error err = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("services.general.object.not.found.fmt.txt",
					locale, categoryKey, ObjectType.ReportConfigCategory
							.toString()), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		}
	}

	/**
	 * Update a report configuration category.
	 * 
	 * @param categoryKey
	 *            the identifier of the category to be updated (rest.report.configuration.category.not.found.txt)
	 * @param category
	 *            representation to used to update the category
	 * @throws Exception
	 *             on error
	 */
	@RequestMapping(value = "/config/projects/{projectKey}/reportConfigs/categories/{categoryKey}", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void updateReportConfigCategory(@PathVariable("categoryKey") int categoryKey,
			@RequestBody ReportConfigCategory category, @PathVariable("projectKey") int projectKey) throws Exception {
		validateExists(configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
		validateExists(configService, ObjectType.ReportConfigCategory, categoryKey, "rest.report.configuration.category.not.found.txt");
		// The key from the path overwrites any key in the body, so the path always chooses which
		// category is updated.
		category.setKey(categoryKey);
		reportConfigService.updateReportConfigCategory(category);
	}
	
	/**
	 * Create a report configuration.
	 * 
	 * @param reportConfig
	 *            the representation to be used to create the report configuration
	 * @return representation of new report configuration 
	 * @throws Exception
	 *             on error
	 */
	@RequestMapping(value = "/config/projects/{projectKey}/reportConfigs", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<ReportConfig> addReportConfig(
			@RequestBody ReportConfig reportConfig, @PathVariable("projectKey") int projectKey)
			throws Exception {
		validateExists(configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
		// The path's project key overwrites any project key in the body before the configuration
		// is created.
		reportConfig.setProjectKey(projectKey);
		ReportConfig createdReportConfig = reportConfigService.createReportConfig(reportConfig);
		// The weak ETag is derived from the created configuration's hashCode. Utils adds it to the
		// headers together with the current time in milliseconds.
		String etag = Utils.hashCodeToWeakETag(createdReportConfig.hashCode());
		HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
		// The Location header points to the project, not to the new configuration. For example,
		// projectKey 7 gives "/projects/7".
		Link l = new Link(RequestMethod.GET.toString(), "self", "/projects"
				+ "/" + projectKey);
		rh.add("Location", l.getHref());
		
		return new ResponseEntity<ReportConfig>(createdReportConfig, rh, HttpStatus.CREATED);
	}

	/**
	 * List all report configurations.
	 * 
	 * @return a list of report configurations
	 * @throws Exception
	 */
	@RequestMapping(value = "/config/projects/{projectKey}/reportConfigs", method = {
			RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<ResourceCollection<ReportConfig>> listReportConfigs(
			@PathVariable("projectKey") int projectKey) throws Exception {
		validateExists(configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");

		// The list is wrapped with start 0 and total equal to its size, under the collection name
		// "reportconfigs".
		List<ReportConfig> reportConfigs = reportConfigService.listReportConfigs(projectKey);

		ResourceCollection<ReportConfig> rc = new ResourceCollection<ReportConfig>(reportConfigs, 0L, null,
				(long) reportConfigs.size(), null, MEDIA_TYPES, "reportconfigs");

		return new ResponseEntity<>(rc, HttpStatus.OK);
	}

	/**
	 * Update a report configuration.
	 * 
	 * @param reportCfgId
	 *            the identifier of the report configuration to be updated
	 * @param reportConfig
	 *            representation to used to update the report configuration
	 * @throws Exception
	 *             on error
	 */
	@RequestMapping(value = "/config/projects/{projectKey}/reportConfigs/{reportCfgId}", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void updateReportConfig(@PathVariable("projectKey") int projectKey,
			@RequestBody ReportConfig reportConfig, @PathVariable("reportCfgId") int reportCfgId)
			throws Exception {
		validateExists(configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
		validateExists(configService, ObjectType.ReportConfig, reportCfgId, "rest.report.configuration.not.found.txt");
		try {
			// The path values overwrite the body's key and project key, so the URL decides which
			// configuration is updated.
			reportConfig.setKey(reportCfgId);
			reportConfig.setProjectKey(projectKey);
			reportConfigService.updateReportConfig(reportConfig);
		} catch (EmptyResultDataAccessException e) {
			log.error(e, e);
			Locale locale = this.getLocale();
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("rest.report.configuration.not.found.txt", locale),
					null, I18NResolver.getText("rest.report.configuration.not.found.remediation.txt", locale), null);
			throw new RestException(err);
		}
	}

	/**
	 * Retrieve a report configuration.
	 *
	 * @param reportCfgId
	 *            unique identifier of the report configuration to retrieve
	 * @return requested report configuration
	 * @throws Exception
	 *             if report configuration is not found
	 */
	@RequestMapping(value = "/config/projects/{projectKey}/reportConfigs/{reportCfgId}", method = {
			RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<ReportConfig> getReportConfig(@PathVariable("projectKey") int projectKey, @PathVariable("reportCfgId") int reportCfgId) throws Exception {
		validateExists(configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
		validateExists(configService, ObjectType.ReportConfig, reportCfgId, "rest.report.configuration.not.found.txt");
		
		try {
			// Follows the same 404 mapping as updateReportConfig if the service finds no row
			// despite the earlier validation.
			ReportConfig config = reportConfigService.getReportConfig(reportCfgId);

			return new ResponseEntity<ReportConfig>(config, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			log.error(e, e);
			Locale locale = this.getLocale();
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("rest.report.configuration.not.found.txt", locale),
					null, I18NResolver.getText("rest.report.configuration.not.found.remediation.txt", locale), null);
			throw new RestException(err);
		}
	}

	/**
	 * Delete a report configuration.
	 * 
	 * @param reportCfgId
	 *            unique identifier used to lookup configuration to be deleted
	 * @throws Exception
	 *             if configuration is not found
	 */
	@RequestMapping(value = "/config/projects/{projectKey}/reportConfigs/{reportCfgId}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteReportConfig(@PathVariable("projectKey") int projectKey, @PathVariable("reportCfgId") int reportCfgId) throws Exception {
		validateExists(configService, ObjectType.Project, projectKey, "services.project.id.not.exist.fmt.txt");
		validateExists(configService, ObjectType.ReportConfig, reportCfgId, "rest.report.configuration.not.found.txt");
		try {
			// Follows the same 404 mapping as getReportConfig when the delete finds no row.
			reportConfigService.deleteReportConfig(reportCfgId);
		} catch (EmptyResultDataAccessException e) {
			log.error(e, e);
			Locale locale = this.getLocale();
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("rest.report.configuration.not.found.txt", locale),
					null, I18NResolver.getText("rest.report.configuration.not.found.remediation.txt", locale), null);
			throw new RestException(err);
		}
	}

}
