/*
 * Serves the /groups REST resource over Spring MVC with two collection handlers and one
 * single-item handler. Each handler takes the servlet request, asks the injected workgroup service
 * for data and wraps the result in a ResponseEntity. Both collection handlers share the same
 * GET/HEAD mapping. Spring sends a request to the details handler when the Accept-Item header
 * condition matches and to the summary handler otherwise. Filters come from the query through the
 * inherited parseParameters into CaseInsensitiveList instances. The single-item handler treats a
 * blank name, an empty service reply and an unmatched name alike as not-found.
 */
package com.ralnoro.risk.workgroups.rest;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.rest.LinkUtils;
import com.ralnoro.risk.workgroups.api.RiskWorkGroupsAPI;
import com.ralnoro.risk.workgroups.api.WorkGroupDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.core.util.CaseInsensitiveList;
import com.ralnoro.risk.workgroups.services.RiskWorkGroupServiceImpl;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Rest API for workgroups
 */
@Controller
@RequestMapping(value = "/groups")
public class RiskWorkGroupController extends BaseController implements ApplicationContextAware {

	/**
	 * Per-instance logger; the details handler uses it to write the raw query string at debug
	 * level.
	 */
	Log log = LogFactory.getLog(RiskWorkGroupController.class);

	// ==============================================================================================================
	// Instance Vars
	// ==============================================================================================================

	private RiskWorkGroupServiceImpl riskWorkGroupService;

	// ==============================================================================================================
	// Spring Injected
	// ==============================================================================================================

	@Autowired
	public void setRiskWorkGroupService(RiskWorkGroupServiceImpl riskWorkGroupService) {
		this.riskWorkGroupService = riskWorkGroupService;
	}

	// ==============================================================================================================
	// Constructors
	// ==============================================================================================================

	@Autowired
	public RiskWorkGroupController(RiskWorkGroupServiceImpl riskWorkGroupService) {
		// Both this constructor and the autowired setter assign riskWorkGroupService, so Spring
		// sets the field once at construction and again during property injection.
		this.riskWorkGroupService = riskWorkGroupService;
	}

	// ==============================================================================================================
	// Methods
	// ==============================================================================================================

	/**
	 * Retrieve summaries for all the workgroups.
	 *
	 * @return Workgroup summaries
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<WorkGroupSummary>> getWorkGroupSummaries2 (
											HttpServletRequest request
											) throws Exception {
		printHttpRequestInfo(request);

		// All three lists are empty until parseParameters adds to them, and they go to the service
		// as they are, empty or not.
		List<String> userNames = new CaseInsensitiveList();
		List<String> workGroupNames = new CaseInsensitiveList();
		List<String> solutionNames = new CaseInsensitiveList();

		// The workgroup list is passed as both the second and the fifth argument; the solution
		// controller passes its solution list in the fifth position instead.
		parseParameters(request, workGroupNames, userNames, solutionNames, workGroupNames);
		

		// The names gathered above are the only filters this handler gives the service.
		List<WorkGroupSummary> workgroups = riskWorkGroupService.getWorkGroupSummaries(workGroupNames, userNames, solutionNames);
		printResults(workgroups);

		// The whole service result goes into one collection, with the list's own size as its
		// count; no links are attached here, unlike the details handler.
		ResourceCollection<WorkGroupSummary> pc = new ResourceCollection(workgroups,0,-1,workgroups.size(),null,"application/vnd.sas.risk.workgroup.summary+json;charset=utf-8",null);
		// createHeader receives the same summary item type that was given to the collection, so
		// header and body agree.
		HttpHeaders headers = createHeader("application/vnd.sas.risk.workgroup.summary+json;charset=utf-8");
		ResponseEntity<ResourceCollection<WorkGroupSummary>> entity = new ResponseEntity(pc, headers, HttpStatus.OK);
		return entity;
	}

	/**
	 * Retrieve details for all the workgroups.
	 *
	 * @return Workgroup details
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"}, headers={"Accept-Item=application/vnd.sas.risk.workgroup.details+json;charset=utf-8"})
	public ResponseEntity<ResourceCollection<WorkGroupDetails>> getWorkGroupDetails (
											HttpServletRequest request
											) throws Exception {
		printHttpRequestInfo(request);

		List<String> userNames = new CaseInsensitiveList();
		List<String> workGroupNames = new CaseInsensitiveList();
		List<String> solutionNames = new CaseInsensitiveList();
		
		parseParameters(request, workGroupNames, userNames, solutionNames, workGroupNames);

		List<WorkGroupDetails> workgroups = riskWorkGroupService.getWorkGroups(workGroupNames, userNames, solutionNames);
		printResults(workgroups);
		
		// A single self link pointing at /groups is attached to the details collection.
		Link[] links = { LinkUtils.makeLink("GET", "self", "/groups", "application/vnd.sas.collection+json")};
		
		log.debug("QUERY STRING=" + request.getQueryString());		
		ResourceCollection<WorkGroupDetails> pc = new ResourceCollection(workgroups,0,-1,workgroups.size(),new Links(links),"application/vnd.sas.risk.workgroup.details+json;charset=utf-8","groups");
		HttpHeaders headers = createHeader("application/vnd.sas.risk.workgroup.details+json;charset=utf-8");
		ResponseEntity<ResourceCollection<WorkGroupDetails>> entity = new ResponseEntity(pc, headers, HttpStatus.OK);
		return entity;

	}

	/**
	 * Retrieve detailed information about a workgroup.
	 *
	 * @return WorkGroup details.
	 */
	@RequestMapping(value = "/{groupName}", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.workgroup.details+json;charset=utf-8"})
	@ResponseBody

	
	public ResponseEntity<WorkGroupDetails> getWorkGroupDetailsSpecific( @PathVariable("groupName") String groupName,
	HttpServletRequest request
	) throws Exception {
		printHttpRequestInfo(request);
		
		// A null or whitespace-only name such as "  " is rejected as not-found, with an empty name
		// in the error, before the service is called.
		if (groupName == null || groupName.trim().length()==0) 
			throw new RestException(makeNotFoundError( RiskWorkGroupTags.NO_WORKGROUP_FOUND, "", null));
		
		
		// The service is queried with a one-element list but may return several entries, so the
		// loop below still has to pick the exact one.
		List<String> ids = new CaseInsensitiveList(); 
		ids.add(groupName);

		List<WorkGroupDetails> workgroups = riskWorkGroupService.getWorkGroups(ids);
		printResults(workgroups);

		if (workgroups == null || workgroups.size() == 0)
			throw new RestException(makeNotFoundError(RiskWorkGroupTags.NO_WORKGROUP_FOUND, groupName, null));

		WorkGroupDetails details = null; 
			
		// The first entry whose name equals the path value, ignoring case, wins; for example, path
		// "credit" matches an entry named "Credit". A non-empty reply with no such match still
		// ends in not-found.
		for (WorkGroupDetails entry: workgroups) {
			if (entry.getName().equalsIgnoreCase(groupName)) {
				details = entry;
				break;
			}
		}
			
		
		if (details == null) {
			throw new RestException(makeNotFoundError(RiskWorkGroupTags.NO_WORKGROUP_FOUND, groupName, null));
		}

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(RiskWorkGroupsAPI.WORKGROUP_DETAILS_MEDIA_TYPE);
		// Last-Modified is taken from the entry's modified date in epoch milliseconds, and
		// no-cache makes clients revalidate before reusing the body.
		headers.setLastModified(details.getModifiedDate().getTime());
		headers.setCacheControl("no-cache");
		ResponseEntity<WorkGroupDetails> entity = new ResponseEntity(details, headers, HttpStatus.OK);
		return entity;
	}
}
