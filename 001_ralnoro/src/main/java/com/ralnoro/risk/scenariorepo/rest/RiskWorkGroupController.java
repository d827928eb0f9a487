/*
 * Serves two read-only endpoints under /workgroups: one lists the current user's workgroups as a
 * collection, the other returns that user's details. Both hand the work to WorkGroupService and
 * return status 200 with no-cache headers. The group list picks a plain fetch or a query-driven
 * fetch based on the request's query string. The service reaches the controller through either the
 * constructor or a setter, and both write the same field.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.scenariorepo.services.WorkGroupService;
import com.ralnoro.risk.workgroups.api.RiskWorkGroupsAPI;
import com.ralnoro.risk.workgroups.api.UserDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = { "/workgroups" })
public class RiskWorkGroupController extends BaseController implements ApplicationContextAware {

	Log log = LogFactory.getLog(RiskWorkGroupController.class);
	private ApplicationContext applicationContext;
	private WorkGroupService riskWorkGroupService;

	@Autowired
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	// When Spring calls this setter after construction, it replaces the service passed to the
	// constructor.
	@Autowired
	public void setWorkGroupService(WorkGroupService riskWorkGroupService) {
		this.riskWorkGroupService = riskWorkGroupService;
	}

	@Autowired
	public RiskWorkGroupController(WorkGroupService riskWorkGroupService) {
		this.riskWorkGroupService = riskWorkGroupService;
	}

	@RequestMapping(value = "/groups", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<WorkGroupSummary>> getWorkGroupSummaries(HttpServletRequest request) throws Exception {

		ResourceCollection<WorkGroupSummary> summaries;

		// isEmpty is true for both null and "", so "/groups" and "/groups?" both take the plain
		// path. Any other query text, such as "name=x", sends the whole request to
		// queryUserWorkGroups to interpret.
		if (StringUtils.isEmpty(request.getQueryString())) {
			List<WorkGroupSummary> workgroups = riskWorkGroupService.getUserWorkGroups();
			// The count is the size of the returned list, so three groups give a count of 3
			// starting at index 0.
			summaries = new ResourceCollection(workgroups, 0L, -1, Long.valueOf(workgroups.size()), null, "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8", "groups");

		} else {
			List<WorkGroupSummary> workgroups = riskWorkGroupService.queryUserWorkGroups(request);
			summaries = new ResourceCollection(workgroups, 0L, -1, Long.valueOf(workgroups.size()), null, "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8", "groups");
		}

		HttpHeaders headers = new HttpHeaders();
		// Content-Type names the collection wrapper, while Content-Item names the type of each
		// element inside it.
		headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
		headers.set("Content-Item", "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8");

		// no-cache makes clients revalidate on every call instead of reusing a stored list.
		headers.setCacheControl("no-cache");

		return new ResponseEntity(summaries, headers, HttpStatus.OK);
	}

	@RequestMapping(value = "/currentUser", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8", "application/vnd.sas.risk.workgroup.user.details+json;charset=utf-8" })
	@ResponseBody
	public ResponseEntity<UserDetails> getUserDetailsSpecific() throws Exception {

		// The service gets no request or user argument here, so it identifies the user on its own.
		UserDetails users = riskWorkGroupService.getUserDetails();

		HttpHeaders headers = new HttpHeaders();

		headers.setContentType(RiskWorkGroupsAPI.USER_DETAILS_MEDIA_TYPE);
		headers.setCacheControl("no-cache");

		return new ResponseEntity(users, headers, HttpStatus.OK);
	}

}
