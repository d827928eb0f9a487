/*
 * Serves the /solutions resource: lists of risk work group solutions as summaries or as details,
 * and one solution looked up by its id. Each handler takes the same path: log entry, check the
 * user context, turn the request's query parameters into a Criteria, ask RiskWorkGroupServiceImpl
 * for matching rows, then page or pick the rows and give them links and a negotiated media type.
 * Several mappings with different Accept-Item or Accept conditions call one internal method per
 * collection kind, so the version 1, default and version 2 variants share code and differ only in
 * the media type chosen. Every handler records its start time, logs and rethrows any failure, and
 * writes an exit log entry from a finally block.
 */
package com.ralnoro.risk.workgroups.rest.controllers;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.workgroups.api.SolutionDetails;
import com.ralnoro.risk.workgroups.api.SolutionSummary;
import com.ralnoro.risk.workgroups.api.base.SolutionSummaryAttributes;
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
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The class-level /solutions mapping prefixes every method mapping below, and the Swagger tag
 * groups all of these operations under one heading.
 */
@Api(tags = {"Work Group Solution"})
@Controller
@RequestMapping({"/solutions"})
public class SolutionController extends BaseController {
  // Used only by the catch blocks to log a failure with its URL and message before the exception
  // is rethrown.
  Log log = LogFactory.getLog(SolutionController.class);
  
  // Shared by every handler; the constructor and the setter both assign it.
  private RiskWorkGroupServiceImpl riskWorkGroupService;
  
  // Spring calls this setter after construction, so the field ends up holding the bean passed
  // here.
  @Autowired
  public void setRiskWorkGroupService(RiskWorkGroupServiceImpl riskWorkGroupService)
  {
    this.riskWorkGroupService = riskWorkGroupService;
  }
  
  @Autowired
  public SolutionController(RiskWorkGroupServiceImpl riskWorkGroupService) {
    this.riskWorkGroupService = riskWorkGroupService;
  }
  
  // Version 1 summary collection, selected only when the Accept-Item header names the version 1
  // summary type with charset.
  @ResponseBody
  @RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"}, headers={"Accept-Item=application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8;"})
  public ResponseEntity<ResourceCollection<SolutionSummary>> getSolutionSummaryCollectionVersion1(HttpServletRequest request) throws Exception
  {
    return internalSolutionSummaryCollection(request);
  }
  
  // Default summary collection mapping, with no Accept-Item condition; the query parameters
  // documented here are the filters and paging values the request may carry.
  @ApiOperation(value="Risk Work Group Solution Summary Collection", notes="This will return a summary listing of those SAS Risk Solutions which are risk work group enabled. If a constraint is specified, only those solutions which have elements matching the constraints will be returned. ", httpMethod="GET", nickname="getSolutionSummaryCollection")
  @RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/vnd.sas.collection+json", "application/json"})
  @ApiImplicitParams({@ApiImplicitParam(name="groups", value="Group names", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="users", value="User names", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="roles", value="Role which returned groups must be assigned", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="actionids", value="Capability which returned groups must be assigned", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="start", value="Start record number", required=false, dataType="integer", paramType="query"), @ApiImplicitParam(name="limit", value="Number of records to fetch.", defaultValue="10000", required=false, dataType="integer", paramType="query")})
  @ResponseBody
  public ResponseEntity<ResourceCollection<SolutionSummary>> getSolutionSummaryCollection(HttpServletRequest request) throws Exception
  {
    return internalSolutionSummaryCollection(request);
  }
  
  // Shared body of both summary collection mappings, so they differ only in which request the
  // framework routes here.
  public ResponseEntity<ResourceCollection<SolutionSummary>> internalSolutionSummaryCollection(HttpServletRequest request) throws Exception
  {
    // Start time handed to exitStatement so the exit log can report how long the request took.
    long start = System.currentTimeMillis();
    String url = getFullURL(request);
    
    entryStatement("Solution Summary List Request Begun.", url, request);
    // Stays null until the last step of the try block, so the finally block can tell a failed
    // request from a successful one.
    ResponseEntity<ResourceCollection<SolutionSummary>> response = null;
    try
    {
      // Runs before any parsing or service call; an exception here goes through the catch block,
      // is logged and rethrown.
      validateUserContext();
      
      Criteria searchCriteria = new Criteria();
      // The Criteria starts empty; its solution name list is passed separately as the target for
      // any names the request supplies.
      parseParameters(request, searchCriteria, searchCriteria.getSolutionNames());
      
      List<SolutionSummary> solutions = riskWorkGroupService.getSolutionSummaries(searchCriteria);
      
      int startIdx = getStartIdxParam(request);
      int limit = getLimitIdxParam(request, solutions.size());
      // Captured before constrainList trims the list, so the collection reports the full number of
      // matches, not the page size.
      int initialCount = solutions.size();
      
      // Cuts the list down to the window given by startIdx and limit; the limit was derived from
      // the untrimmed size.
      constrainList(solutions, startIdx, limit);
      
      // Chooses the item media type from the Accept and Accept-Item headers, between the version 1
      // charset type and the version 2 type.
      String returnItemMediaType = getCorrectMediaTypeInCollection(request.getHeader("Accept"), request.getHeader("Accept-Item"), "application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8", "application/vnd.sas.risk.work.group.solution.summary+json;version=2");
      
      // Links and media type are set per item to match the chosen type, so items and collection
      // always agree.
      populateLinks(solutions, returnItemMediaType);
      setMediaType(solutions, returnItemMediaType);
      Links links = null;
      // Version 1 clients get no collection-level links; links stays null for them and is built
      // only for the other type.
      if (!returnItemMediaType.equals("application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8"))
      {
        links = new Links();
        
        Link defaultCollectionLink = RiskWorkGroupLinks.makeSolutionSummaryCollectionLink("collection");
        populateCollectionLinks(links, defaultCollectionLink, request, solutions);
      }
      
      // The start index is widened to long; the limit is sent as -1 when it equals the unpaged
      // count. Example: 25 matches with limit 25 gives limit -1 and count 25, while limit 10 gives
      // limit 10 and count 25.
      ResourceCollection<SolutionSummary> pc = new ResourceCollection(solutions, startIdx == 0 ? 0L : startIdx, limit == initialCount ? -1 : limit, (long) initialCount, links, returnItemMediaType);
      // Collection response headers are built from the client's Accept header and the chosen item
      // type.
      HttpHeaders headers = createCollectionHeader(request.getHeader("Accept"), returnItemMediaType);
      response = new ResponseEntity(pc, headers, HttpStatus.OK);
      return response;
    }
    catch (Exception e) {
      // Logs with the raw request URL and the message, then rethrows so the framework still
      // produces the error response.
      log.error("The execution of getSolutionSummaries failed. URL=" + request.getRequestURL().toString() + " msg=" + e.getMessage(), e);
      throw e;
    } finally {
      // When response is still null, the exit message is marked as a failure; this runs on both
      // success and exception.
      exitStatement("Solution Summary List Request Completed. " + (response == null ? " A failure occurred. " : ""), url, start, request, response);
    }
  }
  

  // Version 1 detail collection, selected when Accept-Item names the version 1 details type with
  // charset.
  @ResponseBody
  @RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"}, headers={"Accept-Item=application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8"})
  public ResponseEntity<ResourceCollection<SolutionDetails>> getSolutionDetailCollectionVersion1(HttpServletRequest request) throws Exception
  {
    return internalSolutionDetailCollection(request);
  }
  
  // Default detail collection, selected when Accept-Item names the detail type without a version
  // parameter.
  @ApiOperation(value="Risk Work Group Solution Detail Collection", notes="This will return a detail listing of the SAS Risk Solutions that are risk work group enabled, including a listing of the groups associated with the solution.   If a constraint is specified, only those groups within a solution that satisfy the constraint will be returned.   If no groups within a solution meet the criteria, the solution entity will be returned with an empty group list.", httpMethod="GET", nickname="getSolutionDetailCollection")
  @RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/vnd.sas.collection+json", "application/json"}, headers={"Accept-Item=application/vnd.sas.risk.work.group.solution.detail+json"})
  @ApiImplicitParams({@ApiImplicitParam(name="groups", value="Group names.", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="users", value="User names. ", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="roles", value="Role names.  ", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="actionids", value="Capability ids.", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="start", value="Start record number", required=false, dataType="integer", paramType="query"), @ApiImplicitParam(name="limit", value="Number of records to fetch.", defaultValue="10000", required=false, dataType="integer", paramType="query")})
  @ResponseBody
  public ResponseEntity<ResourceCollection<SolutionDetails>> getSolutionDetailCollection(HttpServletRequest request) throws Exception
  {
    return internalSolutionDetailCollection(request);
  }
  
  // Version 2 detail collection; same body as the other two, chosen by the versioned Accept-Item
  // value.
  @ResponseBody
  @RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/vnd.sas.collection+json", "application/json"}, headers={"Accept-Item=application/vnd.sas.risk.work.group.solution.detail+json;version=2"})
  public ResponseEntity<ResourceCollection<SolutionDetails>> getSolutionDetailCollectionVersion2(HttpServletRequest request) throws Exception
  {
    return internalSolutionDetailCollection(request);
  }
  
  // Same steps as the summary collection method, but the service returns details, which per the
  // API notes can include a solution with an empty group list.
  protected ResponseEntity<ResourceCollection<SolutionDetails>> internalSolutionDetailCollection(HttpServletRequest request) throws Exception
  {
    long start = System.currentTimeMillis();
    String url = getFullURL(request);
    
    entryStatement("Solution Details Collection Request Begun.", url, request);
    ResponseEntity<ResourceCollection<SolutionDetails>> response = null;
    try
    {
      validateUserContext();
      
      Criteria searchCriteria = new Criteria();
      parseParameters(request, searchCriteria, searchCriteria.getSolutionNames());
      
      List<SolutionDetails> solutions = riskWorkGroupService.getSolutionDetails(searchCriteria);
      
      int startIdx = getStartIdxParam(request);
      // The limit is computed from the full result size before constrainList shortens the list.
      int limit = getLimitIdxParam(request, solutions.size());
      int initialCount = solutions.size();
      // initialCount was read on the line above, so the collection keeps the unpaged total.
      constrainList(solutions, startIdx, limit);
      
      // Negotiation between the version 1 details type with charset and the version 2 detail type.
      String returnItemMediaType = getCorrectMediaTypeInCollection(request.getHeader("Accept"), request.getHeader("Accept-Item"), "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8", "application/vnd.sas.risk.work.group.solution.detail+json;version=2");
      
      populateLinks(solutions, returnItemMediaType);
      setMediaType(solutions, returnItemMediaType);
      Links links = null;
      // As with summaries, only the non-version-1 type gets collection-level links; version 1
      // leaves links null.
      if (!returnItemMediaType.equals("application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8"))
      {
        links = new Links();
        
        Link defaultCollectionLink = RiskWorkGroupLinks.makeSolutionDetailsCollectionLink("collection");
        populateCollectionLinks(links, defaultCollectionLink, request, solutions);
      }
      
      // Same paging rule as the summary collection: a limit equal to the unpaged count is sent as
      // -1.
      ResourceCollection<SolutionDetails> pc = new ResourceCollection(solutions, startIdx == 0 ? 0L : startIdx, limit == initialCount ? -1 : limit, (long) initialCount, links, returnItemMediaType);
      HttpHeaders headers = createCollectionHeader(request.getHeader("Accept"), returnItemMediaType);
      response = new ResponseEntity(pc, headers, HttpStatus.OK);
      return response;
    }
    catch (Exception e) {
      log.error("The execution of getSolutionDetailCollection failed. URL=" + request.getRequestURL().toString() + " msg=" + e.getMessage(), e);
      throw e;
    }
    finally {
      exitStatement((new StringBuilder()).append("Solution Details Collection Request Completed.").append(response == null ? " A failure occurred. " : "").toString(), url, start, request, response);
    } }
  
  // The .+ in the path pattern lets the id include dots instead of Spring treating the text after
  // a dot as a file suffix.
  @ApiOperation(value="Risk Work Group Solution Details", notes="The solution details for a specific SAS Risk Solution which is work group enabled.If constraints are applied, the solution details will be returned however the groups contained within will only be those meeting the constraint criteria.", httpMethod="GET", nickname="getSolutionDetail")
  @ApiResponses(value={@ApiResponse(code=400, message="An invalid solution name was provided.", response=Error.class), @ApiResponse(code=404, message="The requested solution was not found", response=Error.class)})
  @RequestMapping(value={"/{id:.+}"}, method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/vnd.sas.risk.work.group.solution.detail+json", "application/vnd.sas.risk.work.group.solution.detail+json;version=2", "application/json", "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8", "application/json;charset=utf-8"})
  @ApiImplicitParams({@ApiImplicitParam(name="groups", value="Group names.", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="users", value="User names. ", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="roles", value="Role names.  ", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="actionids", value="Capability ids.", required=false, dataType="string", paramType="query")})
  @ResponseBody
  public ResponseEntity<SolutionDetails> getSolutionDetail(@PathVariable("id") String solutionName, HttpServletRequest request) throws Exception
  {
    long start = System.currentTimeMillis();
    String url = getFullURL(request);
    
    entryStatement("Solution Detail Request Begun.", url, request);
    ResponseEntity<SolutionDetails> response = null;
    try
    {
      validateUserContext();
      
      // A null or whitespace-only id is rejected before any lookup, as a missing-name error rather
      // than not found.
      if ((solutionName == null) || (solutionName.trim().length() == 0)) {
        throw new NoNameProvidedException(RiskWorkGroupTags.NO_SOLUTION_NAME);
      }
      
      // The Criteria is seeded with the requested id as its only solution name, and
      // parseParameters may then add further constraints from the query string.
      Criteria searchCriteria = new Criteria(null, null, Arrays.asList(new String[] { solutionName }));
      parseParameters(request, searchCriteria, searchCriteria.getSolutionNames());
      
      List<SolutionDetails> solutions = riskWorkGroupService.getSolutionDetails(searchCriteria);
      // An empty or null service result means nothing matched the criteria, so the id is reported
      // as not found.
      if ((solutions == null) || (solutions.size() == 0)) {
        throw new ElementNotFoundException(RiskWorkGroupTags.NO_SOLUTION_FOUND, solutionName);
      }
      
      // Pick the solution whose name, twelve-byte id or directory name matches the requested one
      SolutionDetails solution = null;
      for (SolutionDetails entry : solutions)
      {
        if (isMatch(entry, solutionName))
        {
          solution = entry;
          // Breaking here keeps the first matching row when several rows match the id.
          break;
        }
      }
      
      if (solution == null)
      {
        // Logs the rows the service did return, which helps show why none matched, before the
        // not-found error.
        printResults(url, solutions);
        throw new ElementNotFoundException(RiskWorkGroupTags.NO_SOLUTION_FOUND, solutionName);
      }
      

      String requestedMediaType = request.getHeader("Accept");
      // Uses only the Accept header, unlike the collections, which also read Accept-Item.
      String returnMediaType = getCorrectMediaType(requestedMediaType, "application/vnd.sas.risk.workgroup.solution.details+json;charset=utf-8", "application/vnd.sas.risk.work.group.solution.detail+json;version=2");
      

      populateLinks(solution, returnMediaType);
      // Links are populated first, then the media type is set on the item to the same negotiated
      // value.
      solution.setMediaType(returnMediaType);
      
      printResults(url, Arrays.asList(new SolutionDetails[] { solution }));
      
      HttpHeaders headers = new HttpHeaders();
      // MediaType.valueOf parses the negotiated string; the same value goes into the Content-Type
      // header and onto the item.
      headers.setContentType(MediaType.valueOf(returnMediaType));
      // no-cache asks clients to revalidate rather than reuse a stored copy of this solution.
      headers.setCacheControl("no-cache");
      response = new ResponseEntity(solution, headers, HttpStatus.OK);
      return response;
    }
    catch (Exception e) {
      log.error("The execution of solution root failed. URL=" + request.getRequestURL().toString() + " msg=" + e.getMessage(), e);
      throw e;
    } finally {
      exitStatement((new StringBuilder()).append("Solution Detail Request Completed").append(response == null ? " A failure occurred. " : "").toString(), url, start, request, response);
    }
  }
  

  // Shares the path pattern with getSolutionDetail; Spring tells the two apart by the produces and
  // headers conditions, which list only summary media types here.
  @ApiOperation(value="Risk Work Group Solution Summary", notes="The solution summary for a specific SAS Risk Solution which is work group enabled.", httpMethod="GET", nickname="getSolutionSummary")
  @ApiResponses(value={@ApiResponse(code=400, message="An invalid solution name was provided.", response=Error.class), @ApiResponse(code=404, message="The requested solution was not found", response=Error.class)})
  @RequestMapping(value={"/{id:.+}"}, method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/vnd.sas.risk.work.group.solution.summary+json", "application/vnd.sas.risk.work.group.solution.summary+json;version=2", "application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8"}, headers={"Accept=application/vnd.sas.risk.work.group.solution.summary+json,application/vnd.sas.risk.work.group.solution.summary+json;version=2,application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8;"})
  @ApiImplicitParams({@ApiImplicitParam(name="groups", value="Group names.", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="users", value="User names. ", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="roles", value="Role names.  ", required=false, dataType="string", paramType="query"), @ApiImplicitParam(name="actionids", value="Capability ids.", required=false, dataType="string", paramType="query")})
  @ResponseBody
  public ResponseEntity<SolutionSummary> getSolutionSummary(@PathVariable("id") String solutionName, HttpServletRequest request) throws Exception
  {
    long start = System.currentTimeMillis();
    String url = getFullURL(request);
    
    entryStatement("Solution Summary Request Begun.", url, request);
    ResponseEntity<SolutionSummary> response = null;
    try
    {
      validateUserContext();
      
      // Same blank-id rule as the detail lookup: null or whitespace-only ids fail before the
      // service call.
      if ((solutionName == null) || (solutionName.trim().length() == 0)) {
        throw new NoNameProvidedException(RiskWorkGroupTags.NO_SOLUTION_NAME);
      }
      
      Criteria searchCriteria = new Criteria(null, null, Arrays.asList(new String[] { solutionName }));
      parseParameters(request, searchCriteria, searchCriteria.getSolutionNames());
      
      // The service may return more rows than the one asked for, so the loop below selects the row
      // that matches the id.
      List<SolutionSummary> solutions = riskWorkGroupService.getSolutionSummaries(searchCriteria);
      if ((solutions == null) || (solutions.size() == 0)) {
        throw new ElementNotFoundException(RiskWorkGroupTags.NO_SOLUTION_FOUND, solutionName);
      }
      
      // As in the detail lookup, pick the row whose name, twelve-byte id or directory name matches
      // the id.
      SolutionSummary solution = null;
      for (SolutionSummary entry : solutions)
      {
        if (isMatch(entry, solutionName))
        {
          solution = entry;
          break;
        }
      }
      if (null == solution) {
        // Logs the returned rows before the not-found error; this call passes null rather than the
        // request URL.
        printResults(null, solutions);
        throw new ElementNotFoundException(RiskWorkGroupTags.NO_SOLUTION_FOUND, solutionName);
      }
      
      String requestedMediaType = request.getHeader("Accept");
      // Negotiation between the version 1 summary type with charset and the version 2 summary
      // type.
      String returnMediaType = getCorrectMediaType(requestedMediaType, "application/vnd.sas.risk.workgroup.solution.summary+json;charset=utf-8", "application/vnd.sas.risk.work.group.solution.summary+json;version=2");
      
      populateLinks(solution, returnMediaType);
      solution.setMediaType(returnMediaType);
      
      printResults(url, Arrays.asList(new SolutionSummary[] { solution }));
      
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.valueOf(returnMediaType));
      headers.setCacheControl("no-cache");
      response = new ResponseEntity(solution, headers, HttpStatus.OK);
      return response; }
    catch (Exception e) {
      // Logs the URL built at entry, where the other handlers use the request URL.
      log.error("The execution of solution root failed. URL=" + url + " msg=" + e.getMessage(), e);
      throw e;
    } finally {
      exitStatement((new StringBuilder()).append("Solution Summary Request Completed").append(response == null ? " A failure occurred. " : "").toString(), url, start, request, response);
    }
  }
  
  // Matches a trimmed id, ignoring case, against the trimmed name, twelve-byte value and directory
  // name, in that order, returning true at the first hit. Null details or a null id never match.
  // Example: id " Alpha " matches a name of "alpha".
  protected boolean isMatch(SolutionSummaryAttributes details, String tag)
  {
    if (details == null) return false;
    if (tag == null) { return false;
    }
    // Trimming the id here and each value below means surrounding spaces on either side never
    // prevent a match.
    tag = tag.trim();
    String name = details.getName();
    String twelveByte = details.getTwelveByte();
    String directoryName = details.getDirectoryName();
    
    // StringUtils.isEmpty is true for null and for "", so missing values are skipped instead of
    // causing a null dereference.
    if (!StringUtils.isEmpty(name))
    {
      if (name.trim().equalsIgnoreCase(tag)) return true;
    }
    if (!StringUtils.isEmpty(twelveByte))
    {
      if (twelveByte.trim().equalsIgnoreCase(tag)) return true;
    }
    if (!StringUtils.isEmpty(directoryName))
    {
      if (directoryName.trim().equalsIgnoreCase(tag)) { return true;
      }
    }
    // False when none of the three values equals the id, including when all three are null or
    // empty.
    return false;
  }
}
