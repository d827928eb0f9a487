/*
 * Serves the work group designated as public over GET and HEAD on one path, in a summary form and
 * a detail form. Both handlers take the same path: check the user context, log entry, fetch the
 * group through getGroup, pick a response media type from the Accept header, attach links, and
 * return status 200 with no-cache headers and the group's modification time. A finally block logs
 * the exit and marks a failure when no response was built. getGroup reads request parameters into
 * a Criteria but then replaces its names with the service's default work group name, so the client
 * cannot pick which group is returned.
 */
package com.ralnoro.risk.workgroups.rest.controllers;

import com.ralnoro.risk.workgroups.api.WorkGroupDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.core.Criteria;
import com.ralnoro.risk.workgroups.rest.BaseController;
import com.ralnoro.risk.workgroups.rest.RiskWorkGroupTags;
import com.ralnoro.risk.workgroups.rest.exceptions.ElementNotFoundException;
import com.ralnoro.risk.workgroups.services.RiskWorkGroupServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Api(tags = { "Public Risk Work Group" })
@Controller
@RequestMapping({ "/publicGroup" })
public class PublicGroupController extends BaseController implements ApplicationContextAware {
	Log log = LogFactory.getLog(PublicGroupController.class);

	private RiskWorkGroupServiceImpl riskWorkGroupService;

	// The service is injected both here and through the constructor; Spring runs setter injection
	// after construction, so this call decides the field's final value.
	@Autowired
	public void setRiskWorkGroupService(RiskWorkGroupServiceImpl riskWorkGroupService) {
		this.riskWorkGroupService = riskWorkGroupService;
	}

	@Autowired
	public PublicGroupController(RiskWorkGroupServiceImpl riskWorkGroupService) {
		this.riskWorkGroupService = riskWorkGroupService;
	}

	@ApiOperation(value = "Public Risk Work Group Summary", notes = "The summary of the risk work group designated as public. ", httpMethod = "GET", nickname = "getPublicWorkGroupSummary")
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/vnd.sas.risk.work.group.summary+json", "application/vnd.sas.risk.work.group.summary+json;version=2",
			"application/json", "application/json;charset=utf-8","application/vnd.sas.risk.workgroup.summary+json;charset=utf-8" })
	@ApiResponses(value = { @ApiResponse(code = 400, message = "An invalid workgroup name was provided.", response = Error.class),
			@ApiResponse(code = 404, message = "The requested workgroup was not found", response = Error.class) })
	@ResponseBody
	public ResponseEntity<WorkGroupSummary> getPublicWorkGroupSummary(HttpServletRequest request) throws Exception {
		// These calls run before the try block, so if any of them throws, the finally block never
		// runs and no exit statement is logged.
		validateUserContext();
		long start = System.currentTimeMillis();
		String url = getFullURL(request);
		entryStatement("Public Group Summary Request Begun." ,url,request);
		// Stays null until a response is fully built; the finally block reads this to tell success
		// from failure.
		ResponseEntity<WorkGroupSummary> response = null;
		try {
			// The cast holds because passing true makes getGroup query summaries rather than full
			// work groups.
			WorkGroupSummary workGroup = (WorkGroupSummary) getGroup(request, true);
			String requestedMediaType = request.getHeader("Accept");
			// The chosen type is written into the body and also parsed as the Content-Type, so it
			// must be a string MediaType.valueOf accepts.
			String returnMediaType = getCorrectMediaType(requestedMediaType, "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8", "application/vnd.sas.risk.work.group.summary+json;version=2");

			populateLinks(workGroup, returnMediaType);
			workGroup.setMediaType(returnMediaType);
			
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.valueOf(returnMediaType));
			// A null modified date throws here, before response is assigned, so the exit log
			// reports a failure.
			headers.setLastModified(workGroup.getModifiedDate().getTime());
			headers.setCacheControl("no-cache");
			
			response = new ResponseEntity(workGroup, (MultiValueMap) headers, HttpStatus.OK);
			return response;
		} finally {
			
			// Runs on both return and exception; an exception still propagates to the caller after
			// this line logs it.
			exitStatement("Public Group Summary Request Completed." + (response == null? " A failure occurred. " :""),url, start, request, response);
		}
	}

	// Both handlers map the same path and methods, so which one answers depends on how the Accept
	// header matches their produces lists and this mapping's header condition.
	@ApiOperation(value = "Public Risk Work Group Details", notes = "The details of the risk work group designated as public. ", httpMethod = "GET", nickname = "getPublicWorkGroupDetails")
	@ApiResponses(value = { @ApiResponse(code = 400, message = "An invalid workgroup name was provided.", response = Error.class),
			@ApiResponse(code = 404, message = "The requested workgroup was not found.", response = Error.class) })
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, 
			produces = {
			"application/vnd.sas.risk.work.group.detail+json",
			"application/vnd.sas.risk.work.group.detail+json;version=2",
					"application/json", "application/json;charset=utf-8", "application/vnd.sas.risk.workgroup.details+json;charset=utf-8" 
			}, 
			headers= {"Accept=application/vnd.sas.risk.work.group.detail+json,application/vnd.sas.risk.work.group.detail+json;version=2,application/vnd.sas.risk.workgroup.details+json;charset=utf-8"})
	@ResponseBody
	public ResponseEntity<WorkGroupDetails> getPublicWorkGroupDetails(HttpServletRequest request) throws Exception {

		validateUserContext();
		long start = System.currentTimeMillis();
		String url = getFullURL(request);
		entryStatement("Public Group Details Request Begun.",url, request);
		ResponseEntity<WorkGroupDetails> response = null;
		try {

			// Passing false makes getGroup return full work groups, which is what makes this cast
			// hold.
			WorkGroupDetails workGroup = (WorkGroupDetails) getGroup(request, false);
			String requestedMediaType = request.getHeader("Accept");
			String returnMediaType = getCorrectMediaType(requestedMediaType, "application/vnd.sas.risk.workgroup.details+json;charset=utf-8", "application/vnd.sas.risk.work.group.detail+json;version=2");

			populateLinks(workGroup, returnMediaType);
			workGroup.setMediaType(returnMediaType);
			
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.valueOf(returnMediaType));
			headers.setLastModified(workGroup.getModifiedDate().getTime());
			headers.setCacheControl("no-cache");
			
			response = new ResponseEntity(workGroup, (MultiValueMap) headers, 
					HttpStatus.OK);
			return response;
		} finally {
			// As in the summary handler, the failure note is added whenever the body or headers
			// could not be built.
			exitStatement("Public Group Details Request Completed. " + (response == null ? " A failure occurred. " : ""),	url, start, request, response);
		}
	}
	
	// Looks up the default work group; any work group names given in the request are discarded.
	private Object getGroup(HttpServletRequest request, boolean summary)
			throws Exception {
		Criteria searchCriteria = new Criteria();
		// Fills every other criterion from the request; only the name list is overwritten below.
		parseParameters(request, searchCriteria, null);
		// Clearing first means the search targets exactly one name: if the request named two
		// groups, the list ends up holding just the default name.
		searchCriteria.getWorkGroupNames().clear();
		String name = this.riskWorkGroupService.getDefaultWorkGroupName();
		searchCriteria.getWorkGroupNames().add(name);
		List groups = summary ? this.riskWorkGroupService.getWorkGroupSummaries(searchCriteria) : this.riskWorkGroupService
				.getWorkGroups(searchCriteria);
		// Only the first match is used; a null or empty result becomes null and leads to the
		// not-found exception below.
		Object workGroup = (groups == null) || (groups.size() <= 0) ? null : groups.get(0);
		if (workGroup == null) {
			 // The exception carries the default name that was searched, not any name the client
			 // sent.
			 throw new ElementNotFoundException(RiskWorkGroupTags.NO_WORKGROUP_FOUND, name);
		}
		return workGroup;
	}

	

}
