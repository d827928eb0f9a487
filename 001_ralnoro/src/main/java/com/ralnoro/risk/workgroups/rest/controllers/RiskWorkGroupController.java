package com.ralnoro.risk.workgroups.rest.controllers;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.workgroups.api.WorkGroupDetails;
import com.ralnoro.risk.workgroups.api.WorkGroupSummary;
import com.ralnoro.risk.workgroups.core.Criteria;
import com.ralnoro.risk.workgroups.rest.BaseController;
import com.ralnoro.risk.workgroups.rest.RiskWorkGroupLinks;
import com.ralnoro.risk.workgroups.rest.RiskWorkGroupTags;
import com.ralnoro.risk.workgroups.rest.exceptions.ElementNotFoundException;
import com.ralnoro.risk.workgroups.rest.exceptions.NoNameProvidedException;
import com.ralnoro.risk.workgroups.services.RiskWorkGroupServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Arrays;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
* The Risk Work Group Controller provides a service for the discovery of group membership information in the risk environment.
* 
* Users instances of groups making up the risk environment.  
*
*/
@Api(tags = {"Risk Work Group"})
@Controller
@RequestMapping(value="/groups")
public class RiskWorkGroupController extends BaseController implements ApplicationContextAware{

	// This is an instance field, so every controller instance looks up its own logger.
	Log log = LogFactory.getLog(RiskWorkGroupController.class);
	
	private RiskWorkGroupServiceImpl riskWorkGroupService;

	/** allows injection of service dependency */
	@Autowired
	public void setRiskWorkGroupService(RiskWorkGroupServiceImpl riskWorkGroupService){
		// Setter injection replaces the service the constructor already set; both paths assign the
		// same field.
		this.riskWorkGroupService = riskWorkGroupService;
	}
	
	/**
	 * Constructor consisting of the expected dependencies.
	 * 
	 * @param riskWorkGroupService
	 */
	@Autowired	
	public RiskWorkGroupController(RiskWorkGroupServiceImpl riskWorkGroupService){
		this.riskWorkGroupService = riskWorkGroupService;
	}
	

	/**
	 * Provides a summary of all the defined risk work groups in the system.  
	 * This list defines the various groups of data that are available.    
	 *
	 * Parameters that can constrain the results include:
	 * <ul>
	 *     <li>Solutions.  Only return work groups associated with one or more solutions.   </li>
	 *     <li>Users.  Only return work groups whose membership contains any of the users provided. </li>
	 *     <li>Actions.  Only return groups with at least one user that has the privileges indicated by the capability ids. </li>
	 *     <li>Start (defaults to 0).  </li>
	 *     <li>Limit (defaults to 10000).  </li>	 
	 * </ul>
	 */			
	@ApiOperation(
		value = "Risk Work Group Summary Collection", 
		notes = "A collection of the group summaries of all the risk work groups defined in the system.  This list contains a complete listing and is not constrained to those with current user membership.",
		httpMethod = "GET",
		nickname = "getWorkGroupSummaryCollection")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "solutions", value = "Solution names.", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "users", value = "User names. ", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "roles", value = "Role names.  ", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "actionids", value = "Capability ids.", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "start", value = "Start record number", required=false, dataType="integer", paramType="query"),
		@ApiImplicitParam(name = "limit", value = "Number of records to fetch.", defaultValue = "10000", required=false, dataType="integer", paramType="query")
	})	
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces={
			"application/vnd.sas.collection+json", 
			"application/json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<WorkGroupSummary>> getWorkGroupSummaryCollection(HttpServletRequest request) throws Exception{
		return internalGetWorkGroupSummaries(request);
	}
	
	/**
	 * Provides a summary of risk work groups in the system.
	 */			
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces={
			"application/json;charset=utf-8",
			"application/vnd.sas.collection+json;charset=utf-8"})
	@ResponseBody	
	public ResponseEntity<ResourceCollection<WorkGroupSummary>> getWorkGroupSummaryCollectionVersion1(HttpServletRequest request) throws Exception{
		return internalGetWorkGroupSummaries(request);
	}		
	
	/**
	 * A collections query returning details for all of the work groups currently supported by the application.
	 * Specific instances can be fetched by grouping name.
	 */						
	@ApiOperation(
		value = "Risk Work Group Detail Collection", 
		notes = "This query will return a listing containing details of all the risk work groups defined in the system.  This list contains a complete listing and is not constrained to those with current user membership.",
		httpMethod = "GET", 
		nickname = "getWorkGroupDetailCollection")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "solutions", value = "Solution names.", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "users", value = "User names. ", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "actionids", value = "Capability ids.", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "start", value = "Start record number", required=false, dataType="integer", paramType="query"),
		@ApiImplicitParam(name = "limit", value = "Number of records to fetch.", defaultValue = "10000", required=false, dataType="integer", paramType="query")
	})
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces={
			"application/vnd.sas.collection+json",
			"application/json"},
			headers="Accept-Item=application/vnd.sas.risk.work.group.detail+json")
	@ResponseBody
	public ResponseEntity<ResourceCollection<WorkGroupDetails>> getWorkGroupDetailCollection(HttpServletRequest request) throws Exception{
		return internalGetDetails(request);
	}
	
	/**
	 * A Work Group is a logical grouping that together has a common state.
	 * A Work group is a grouping that encompasses multiple repositories,  the are treated as a
	 * single resource for the purposes of data processing.  No state is associated with a Work group.  
	 * Work Group Details populates the Work Group membership information including repository details for each work group.
	 */			
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces={
			"application/vnd.sas.collection+json", 
			"application/json"},
			headers="Accept-Item=application/vnd.sas.risk.work.group.detail+json;version=2")
	@ResponseBody
	public ResponseEntity<ResourceCollection<WorkGroupDetails>> getWorkGroupDetailCollectionVersion2(HttpServletRequest request) throws Exception{
		return internalGetDetails(request);
	}

	/**
	 * A collection query returning details for all of the work groups currently supported by the application.
	 * A Work Group is a logical grouping that together has a common state.
	 * A Work group is a grouping that encompasses multiple repositories,  the are treated as a
	 * single resource for the purposes of data processing.  No state is associated with a Work group.  
	 * Work Group Details populates the Work Group membership information including repository details for each work group.
	 */			
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces={
			"application/json;charset=utf-8",
			"application/vnd.sas.collection+json;charset=utf-8"},
			headers="Accept-Item=application/vnd.sas.risk.workgroup.details+json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<ResourceCollection<WorkGroupDetails>> getWorkGroupDetailCollectionVersion1(HttpServletRequest request) throws Exception{
		return internalGetDetails(request);		
	}
	
	/**
	 * Work Group Details populates the Work Group membership information.
	 * 
	 * @param groupName the name of the single group to return details for.
	 */			
	@ApiOperation(
		value = "Risk Work Group Details", 
		notes = "Details for a specific risk work group.  If constraints are specified, only those solutions or users meeting the criteria will be returned.",
		httpMethod = "GET", 
		nickname = "getWorkGroupDetail")
	@RequestMapping(value="/{id:.+}", method = {RequestMethod.GET, RequestMethod.HEAD}, produces={
			"application/vnd.sas.risk.work.group.detail+json",
			"application/vnd.sas.risk.work.group.detail+json;version=2",
			"application/vnd.sas.risk.workgroup.details+json;charset=utf-8"})		
	@ApiResponses(value={
		@ApiResponse(code=400, message = "An invalid workgroup name was provided.", response=Error.class),
		@ApiResponse(code=404, message = "The requested workgroup was not found", response=Error.class)
	})
	@ApiImplicitParams({
		@ApiImplicitParam(name = "solutions", value = "Solution names.", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "users", value = "User names. ", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "roles", value = "Role names.  ", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "actionids", value = "Capability ids.", required=false, dataType="string", paramType="query")
	})	
	@ResponseBody
	public ResponseEntity<WorkGroupDetails> getWorkGroupDetail(@PathVariable("id") String groupName, HttpServletRequest request) throws Exception{
		long start = System.currentTimeMillis();			

		String url = getFullURL(request);
		entryStatement("Work Group Detail Request Begun.", url, request);

		ResponseEntity<WorkGroupDetails> response = null;
		try{
			validateUserContext();
			
			// A name that is blank after trimming is rejected before any lookup, so a
			// whitespace-only path segment gets the no-name error rather than "not found".
			if ((groupName == null) ||  (groupName.trim().length() == 0)){ 
				throw new NoNameProvidedException(RiskWorkGroupTags.NO_WORKGROUP_NAME); 
			}
			
			// Constrain work group list fetched to those that match the provided workgroup name.  This may pickup others, so we need to double check after returning.
			Criteria searchCriteria = new Criteria(Arrays.asList(groupName), null, null);
			parseParameters(request, searchCriteria, searchCriteria.getWorkGroupNames());
			List<WorkGroupDetails> workgroups = riskWorkGroupService.getWorkGroups(searchCriteria);

			// There are two not-found paths: an empty or null result here, and no exact name match
			// after filtering below.
			if (workgroups == null || workgroups.size() == 0){
				throw new ElementNotFoundException(RiskWorkGroupTags.NO_WORKGROUP_FOUND, groupName);
			}

			WorkGroupDetails details = null;
			for (WorkGroupDetails entry : workgroups) {
				// The name search can return near matches, so only an exact, case-insensitive name
				// match is accepted. The first match wins; any later duplicate differing only in
				// case is ignored.
				if (entry.getName().equalsIgnoreCase(groupName)){
					details = entry;
					break;
				}
			}

			if (details == null){
				throw new ElementNotFoundException(RiskWorkGroupTags.NO_WORKGROUP_FOUND, groupName);
			}			


			String requestedMediaType = request.getHeader("Accept");
			// The Accept header decides which of the two item media types is returned, and the
			// same choice drives both the links and the Content-Type.
			String returnMediaType = getCorrectMediaType(requestedMediaType, 
					"application/vnd.sas.risk.workgroup.details+json;charset=utf-8",
					"application/vnd.sas.risk.work.group.detail+json;version=2");

			populateLinks(details, returnMediaType);	
			details.setMediaType(returnMediaType);
			printResults(url, Arrays.asList(details));

			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.valueOf(returnMediaType));
			// The Last-Modified header comes from the group's modified date, so that date must be
			// non-null for any group returned here.
			headers.setLastModified(details.getModifiedDate().getTime());
			// "no-cache" makes clients revalidate, because group membership can change between
			// requests.
			headers.setCacheControl("no-cache");
			response = new ResponseEntity<>(details, headers, HttpStatus.OK);
			return response;
		} finally {
			// This runs on both success and exception. A null response means the try block exited
			// before a response was built, so "A failure occurred." is added to the log line.
			exitStatement("Work Group Detail Request Completed." + ((response == null) ? " A failure occurred. " : ""), url, start, request, response);
		}	    
	}	


	/**
	 * Returns a summary of information about a work group
	 */			
	@ApiOperation(
		value = "Risk Work Group Summary", 
		notes = "Summary for a specific risk work group",
		httpMethod = "GET", 
		nickname = "getWorkGroupSummary")
	@RequestMapping(value="/{id:.+}", method = {RequestMethod.GET, RequestMethod.HEAD}, produces={
			"application/vnd.sas.risk.work.group.summary+json",
			"application/vnd.sas.risk.work.group.summary+json;version=2",
			MediaType.APPLICATION_JSON_VALUE,
			"application/json;charset=utf-8",
			"application/vnd.sas.risk.workgroup.summary+json;charset=utf-8"},
	        headers={
			"Accept=" + "application/vnd.sas.risk.work.group.summary+json" + "," +
			            "application/vnd.sas.risk.work.group.summary+json;version=2" + "," +
			            "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8"})			
	@ApiResponses(value={
		@ApiResponse(code=400, message = "An invalid workgroup name was provided.", response=Error.class),
		@ApiResponse(code=404, message = "The requested workgroup was not found", response=Error.class)
	})		
	@ApiImplicitParams({
		@ApiImplicitParam(name = "solutions", value = "Solution names.", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "users", value = "User names. ", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "roles", value = "Role names.  ", required=false, dataType="string", paramType="query"),
		@ApiImplicitParam(name = "actionids", value = "Capability ids.", required=false, dataType="string", paramType="query")
	})	
	@ResponseBody
	public ResponseEntity<WorkGroupSummary> getWorkGroupSummary(@PathVariable("id") String groupName, HttpServletRequest request) throws Exception{	
		long start = System.currentTimeMillis();			

		String url = getFullURL(request);
		entryStatement("Work Group Summary Request Begun.", url, request);

		ResponseEntity<WorkGroupSummary> response = null;
		try{
			validateUserContext();
			
			// A blank or whitespace-only name is rejected before the service is queried.
			if ((groupName == null) ||  (groupName.trim().length() == 0)){ 
				throw new NoNameProvidedException(RiskWorkGroupTags.NO_WORKGROUP_NAME); 
			}
		
			// Constrain work group list fetched to those that match the provided workgroup name.  This may pickup others, so we need to double check after returning.
			Criteria searchCriteria = new Criteria(Arrays.asList(groupName), null, null);
			parseParameters(request, searchCriteria, searchCriteria.getWorkGroupNames());
			List<WorkGroupSummary> workgroups = riskWorkGroupService.getWorkGroupSummaries(searchCriteria);

			printResults(url, workgroups);

			// A null or empty result means nothing matched the name. The check comes after
			// printResults, which therefore also receives a null or empty list.
			if (workgroups == null || workgroups.size() == 0){
				throw new ElementNotFoundException(RiskWorkGroupTags.NO_WORKGROUP_FOUND, groupName);
			}

			WorkGroupSummary details = null;
			for (WorkGroupSummary entry : workgroups) {
				// The service may return other groups for this name criteria, so an exact,
				// case-insensitive match is required. The first one found is used.
				if (entry.getName().equalsIgnoreCase(groupName)){
					details = entry;
					break;
				}
			}

			if (details == null){
				throw new ElementNotFoundException(RiskWorkGroupTags.NO_WORKGROUP_FOUND, groupName);
			}
			
			String requestedMediaType = request.getHeader("Accept");
			// The media type is chosen from the Accept header before links are populated, because
			// the link set depends on the returned type.
			String returnMediaType = getCorrectMediaType(requestedMediaType, 
					"application/vnd.sas.risk.workgroup.summary+json;charset=utf-8",
					"application/vnd.sas.risk.work.group.summary+json;version=2");

			populateLinks(details, returnMediaType);
			details.setMediaType(returnMediaType);
			printResults(url, Arrays.asList(details));

			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.valueOf(returnMediaType));
			// The Last-Modified header is taken from the summary's modified date, which must be
			// present.
			headers.setLastModified(details.getModifiedDate().getTime());
			headers.setCacheControl("no-cache");
			response = new ResponseEntity<>(details, headers, HttpStatus.OK);
			return response;			
		} finally {
			// This also runs on the exception path; response is only assigned at the end of the
			// try block, so a null value marks a failed request.
			exitStatement("Work Group Summary Request Completed." + ((response == null) ? " A failure occurred. " : ""), url, start, request, response);
		}		
	}		

	
	/**
	 * Helper method to perform the processing of the Work group summary query.
	 */
	protected ResponseEntity<ResourceCollection<WorkGroupSummary>> internalGetWorkGroupSummaries(HttpServletRequest request) throws Exception{
		long start = System.currentTimeMillis();
		String url = getFullURL(request);
		entryStatement("Work Group Summary List Request Begun.", url, request);

		ResponseEntity<ResourceCollection<WorkGroupSummary>> response = null;
		try{
			validateUserContext();
			
			Criteria searchCriteria = new Criteria();
			// Name filters parsed from the request go into the criteria's own work-group-name
			// list, which is then passed to the service.
			parseParameters (request, searchCriteria, searchCriteria.getWorkGroupNames());

			List<WorkGroupSummary> workgroups = riskWorkGroupService.getWorkGroupSummaries(searchCriteria);

			int startIdx = getStartIdxParam(request);
			// The limit is resolved against the full result size, so it must be read before
			// constrainList shrinks the list. The value compared at construction below depends on
			// this.
			int limit = getLimitIdxParam(request, workgroups.size());
			// The count is taken before constrainList, so the collection reports the total number
			// of matching groups, not the size of the returned page.
			int initialCount = workgroups.size();

			// Trimming happens after the total is captured and before links are built, so the
			// collection links describe the returned page.
			constrainList(workgroups, startIdx, limit);	

			// The item media type is chosen from both Accept and Accept-Item, since collection
			// requests name the item type separately from the collection type.
			String returnItemMediaType = getCorrectMediaTypeInCollection(request.getHeader("Accept"), request.getHeader("Accept-Item"), 
					                     "application/vnd.sas.risk.workgroup.summary+json;charset=utf-8", 
					                     "application/vnd.sas.risk.work.group.summary+json;version=2");

			setMediaType(workgroups, returnItemMediaType);			
			populateLinks(workgroups, returnItemMediaType);
	
			Links collectionLinks = null;
			// The utf-8 summary media type carries no collection links, so links stay null for it.
			// Every other media type gets collection navigation links built from the trimmed page.
			if (!returnItemMediaType.equals("application/vnd.sas.risk.workgroup.summary+json;charset=utf-8")){
				// Do not populate links for media types that do not have links.
				collectionLinks = new Links();
				Link defaultCollectionLink = RiskWorkGroupLinks.makeWorkGroupSummaryCollectionLink("collection");
				populateCollectionLinks(collectionLinks, defaultCollectionLink, request, workgroups);
			}
			
			// Offset is sent as 0L when start is 0, otherwise as given. Limit is sent as -1 when
			// it equals the unpaged count, so a request without a smaller limit is reported as
			// unlimited. Example: 25 groups, start 5, limit 25 gives offset 5, limit -1, count 25.
			ResourceCollection<WorkGroupSummary> pc = new ResourceCollection<>(workgroups, (startIdx == 0 ) ? 0L : startIdx, (limit == initialCount) ? -1 : limit, initialCount, collectionLinks, returnItemMediaType);

			HttpHeaders headers = createCollectionHeader(request.getHeader("Accept"), returnItemMediaType);
			response = new ResponseEntity<>(pc, headers, HttpStatus.OK);
			return response;	
		} finally {
			// A null response here means an exception escaped before the collection response was
			// built, and the log line notes the failure.
			exitStatement("Work Group Summary List Request Completed." + ((response == null) ? " A failure occurred. " : ""), url, start, request, response);
		}	    
	}
	
	/**
	 * Helper method to perform the processing of the Work group Detail query.
	 */
	protected ResponseEntity<ResourceCollection<WorkGroupDetails>> internalGetDetails(HttpServletRequest request) throws Exception{
		long start = System.currentTimeMillis();
		String url = getFullURL(request);
		entryStatement("Work Group Details List Request Begun.", url, request);

		ResponseEntity<ResourceCollection<WorkGroupDetails>> response = null;
		try{
			validateUserContext();
			
			Criteria searchCriteria = new Criteria();
			// Query parameters fill the criteria in place, including its work-group-name list.
			parseParameters (request, searchCriteria, searchCriteria.getWorkGroupNames());

			List<WorkGroupDetails> workgroups = riskWorkGroupService.getWorkGroups(searchCriteria);

			int startIdx = getStartIdxParam(request);
			// The limit must be read against the untrimmed size, because the -1 "no limit" marker
			// below is set by comparing the limit to that size.
			int limit = getLimitIdxParam(request, workgroups.size());
			// The total is captured before constrainList trims the list, so the collection count
			// covers every match and not just the returned page.
			int initialCount = workgroups.size();

			// The list is trimmed in place to the requested window before media types and links
			// are applied.
			constrainList(workgroups, startIdx, limit);	

			String returnItemMediaType = getCorrectMediaTypeInCollection(request.getHeader("Accept"), request.getHeader("Accept-Item"), 
          "application/vnd.sas.risk.workgroup.details+json;charset=utf-8", 
          "application/vnd.sas.risk.work.group.detail+json;version=2");

			setMediaType(workgroups, returnItemMediaType);			
			populateLinks(workgroups, returnItemMediaType);
			
			Links links = null;
			// The utf-8 details media type gets only a fixed self link to /groups. The other types
			// get paging collection links built from the trimmed page.
			if (returnItemMediaType.equals("application/vnd.sas.risk.workgroup.details+json;charset=utf-8")) {
				// Just a self link for the utf-8 details media type...
				links = new Links(LinkUtils.makeLink("GET", "self", "/groups", "application/vnd.sas.collection+json"));
			} else {
				// collection links for the other media types...
				links = new Links();
				Link defaultCollectionLink = RiskWorkGroupLinks.makeWorkGroupDetailsCollectionLink("collection");
				populateCollectionLinks(links, defaultCollectionLink, request, workgroups);
			}

			// Offset and limit follow the same rules as the summary list: 0L when start is 0, and
			// -1 for the limit when it equals the unpaged count. The count is always the size
			// before constrainList trims the list.
			ResourceCollection<WorkGroupDetails> pc = new ResourceCollection<>(workgroups, (startIdx == 0 ) ? 0L : startIdx, (limit == initialCount) ? -1 : limit, initialCount, links, returnItemMediaType);

			HttpHeaders headers = createCollectionHeader(request.getHeader("Accept"), returnItemMediaType);
			response = new ResponseEntity<>(pc, headers, HttpStatus.OK);
			return response;	
		}finally{
			// This runs whether or not the request succeeded. Response stays null unless the try
			// block reached its end.
			exitStatement("Work Group Details List Request Completed." + ((response == null) ? " A failure occurred. " : ""), url, start, request, response);
		}		
	}	
	
}
