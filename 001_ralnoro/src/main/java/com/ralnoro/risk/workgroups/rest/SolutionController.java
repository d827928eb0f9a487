/*
 * Serves the /solutions REST resource through the same workgroup service used for /groups. It
 * offers a summary collection, a details collection chosen by the Accept-Item header, and a single
 * solution looked up by name. Both collection handlers wrap the full service result in a
 * ResourceCollection named "solutions" and set the matching media type header. Only the details
 * collection reads query filters, through the inherited parseParameters; the summary handler
 * ignores them. The single-item handler applies the same three not-found checks as the workgroup
 * lookup.
 */
package com.ralnoro.risk.workgroups.rest;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.workgroups.api.RiskWorkGroupsAPI;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionSummary;
import com.ralnoro.risk.workgroups.core.util.CaseInsensitiveList;
import com.ralnoro.risk.workgroups.services.RiskWorkGroupServiceImpl;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Rest API for Solutions.
 */
@Controller
@RequestMapping(value = "/solutions")
public class SolutionController extends BaseController {
	/**
	 * Logger instance.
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

	/**
	 * Constructor and setter are both autowired and both assign riskWorkGroupService, so the field
	 * is set at construction and again during property injection.
	 */
	@Autowired
	public SolutionController (RiskWorkGroupServiceImpl riskWorkGroupService){
		this.riskWorkGroupService = riskWorkGroupService;
	}
	
	// ==============================================================================================================
	// Methods
	// ==============================================================================================================

	/**
	 * Retrieve summaries for all the solutions in the system.
	 *
	 * @return Solution summaries
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<SolutionSummary>> getSolutionSummaries( HttpServletRequest request) throws Exception {
		printHttpRequestInfo(request);
		

		// No filters are read here: the request goes only to printHttpRequestInfo, so query
		// parameters do not change this result.
		List<SolutionSummary> solutions = riskWorkGroupService.getSolutionSummaries();
		printResults(solutions);

		// The collection carries the full list, with its size as the count and no links.
		ResourceCollection<SolutionSummary> pc = new ResourceCollection(solutions,0,-1,solutions.size(),null,"application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8","solutions");
		HttpHeaders headers = createHeader("application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8");
		ResponseEntity<ResourceCollection<SolutionSummary>> entity = new ResponseEntity(pc, headers, HttpStatus.OK);
		return entity;
	}
	
	/**
	 * Retrieve detailed views for all the solutions in the system.
	 *
	 * @return Solution details
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"}, headers={"Accept-Item=application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<SolutionDetails>> getSolutionDetails( HttpServletRequest request) throws Exception {

		printHttpRequestInfo(request);
		
		// The three lists start empty, and whatever parseParameters adds to them becomes the
		// workgroup, user and solution filters for getSolutionDetails.
		List<String> userNames = new CaseInsensitiveList();
		List<String> workGroupNames = new CaseInsensitiveList();
		List<String> solutionNames = new CaseInsensitiveList();
		
		// Here the solution list fills the fifth argument, where the workgroup controller passes
		// its workgroup list instead.
		parseParameters(request, workGroupNames, userNames, solutionNames,
				solutionNames);

		List<SolutionDetails> solutions = riskWorkGroupService.getSolutionDetails(workGroupNames, userNames, solutionNames);
		printResults(solutions);

		ResourceCollection<SolutionDetails> pc = new ResourceCollection(solutions,0,-1,solutions.size(),null,"application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8","solutions");
		HttpHeaders headers = createHeader("application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8");
		ResponseEntity<ResourceCollection<SolutionDetails>> entity = new ResponseEntity(pc, headers, HttpStatus.OK);
		return entity;

	}

	/**
	 * Retrieve detailed information about a solution.
	 *
	 * @return Solution details
	 */
	@RequestMapping(value = "/{solutionName}", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8"})
	@ResponseBody
	public ResponseEntity<SolutionDetails> getSolutionDetailsSpecific(@PathVariable("solutionName") String solutionName,
																	  HttpServletRequest request
	) throws Exception {
		printHttpRequestInfo(request);

		// A null or whitespace-only name is reported as not-found, with an empty name, before any
		// service call.
		if (solutionName == null || solutionName.trim().length()==0) 
			throw new RestException(makeNotFoundError( RiskWorkGroupTags.NO_SOLUTION_FOUND, "", null));
		
		
		// A plain list is used for the single name, and the match below compares names ignoring
		// case.
		List<String> ids = new ArrayList<String>(); 
		ids.add(solutionName);

		// The one-name list goes to the single-argument overload, and a null or empty reply
		// becomes not-found.
		List<SolutionDetails> solutions = riskWorkGroupService.getSolutionDetails(ids);
		printResults(solutions);

		if (solutions == null || solutions.size() == 0) 
			throw new RestException(makeNotFoundError( RiskWorkGroupTags.NO_SOLUTION_FOUND, solutionName, null));

		SolutionDetails solution = null; 
			
		// The first case-insensitive name match is returned; for example, path "market" selects an
		// entry named "Market", and any other entries in the reply are dropped.
		for (SolutionDetails entry: solutions) {
			if (entry.getName().equalsIgnoreCase(solutionName)) {
				solution = entry;
				break;
			}
		}
			
		
		if (solution == null) {
			throw new RestException(makeNotFoundError( RiskWorkGroupTags.NO_SOLUTION_FOUND, solutionName, null));
		}

		// Only the content type and no-cache are set here; unlike the workgroup lookup, no
		// Last-Modified header is sent.
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(RiskWorkGroupsAPI.SOLUTION_DETAILS_MEDIA_TYPE);
		headers.setCacheControl("no-cache");
		ResponseEntity<SolutionDetails> entity = new ResponseEntity(solution, headers, HttpStatus.OK);
		return entity;
	}


}
