/*
 * Exposes HTTP endpoints for risk variables, their time histories, the stress context and the
 * risk-factor and instrument variable trees, all backed by IVariableService, plus dataset import
 * through ScenarioExportService. Each handler parses path ids, filters, dates and paging
 * parameters, calls the service, then wraps the result in a ResourceCollection or single entity
 * whose hypermedia links are added here, and sets explicit Content-Type and Content-Item headers.
 * Service failures signalled by LocalizedException become 404 errors carrying a help link, and
 * HttpClientErrorException bodies from tree lookups are parsed back into an Error and rethrown.
 * The variableService field is assigned only by the autowired constructor; the no-arg constructor
 * leaves it null.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.analytics.riskhp.api.Base36;
import com.ralnoro.analytics.riskhp.api.HPRiskRestAPI;
import com.ralnoro.analytics.riskhp.api.VariableTree;
import com.ralnoro.commons.expr.Expression;
import com.ralnoro.commons.rest.expr.QueryExpression;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.utils.PaginationUtils;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.ScenarioRepoAPI;
import com.ralnoro.risk.scenariorepo.api.StressContext;
import com.ralnoro.risk.scenariorepo.api.StressMatrix;
import com.ralnoro.risk.scenariorepo.api.Variable;
import com.ralnoro.risk.scenariorepo.api.VariableType;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.services.IVariableService;
import com.ralnoro.risk.scenariorepo.services.ScenarioExportService;
import com.ralnoro.risk.scenariorepo.services.VariableService;
import com.ralnoro.risk.scenariorepo.services.importexport.ImportExportLocationData;
import com.ralnoro.svcs.workspace.client.types.FullName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.multipart.MultipartFile;

/**
 * This is the REST controller for variables.
 * 
 */
@Controller
public class VariableController extends BaseController {
  /**
   * Shared class-level logger; each handler logs its entry point at info level, and the upload
   * path logs failures at error level.
   */
  final static private Log log = LogFactory.getLog(VariableController.class);
  /**
   * Name of the multipart form part that importVariables reads the uploaded data file from.
   */
  public static final String FILE_PARAM = "file";
  /**
   * Service that every variable, history, context and tree handler delegates to; set only through
   * the autowired constructor.
   */
  private IVariableService variableService;
	
	/**
	 * Injected by field rather than constructor, and used only by importDataset to validate a
	 * storage location; the getter and setter below allow it to be replaced.
	 */
	@Autowired
	private ScenarioExportService exportService;
	
	/**
	 * @return the exportService
	 */
	public ScenarioExportService getExportService() {
		return exportService;
	}

	/**
	 * @param svc the exportService to set
	 */
	public void setExportService(ScenarioExportService svc) {
		this.exportService = svc;
	}
		
  /**
   * No arg constructor.
   */
  public VariableController() {
    // Leaves variableService null, so handlers that call the service need the other constructor or
    // another assignment path before use.
    super();
  }
	
  /**
   * Constructor with specified VariableService.
   */
  @Autowired
  public VariableController(IVariableService variableService) {
    // Spring uses this constructor for injection because it carries @Autowired.
    this.variableService = variableService;
	}
  
	/**
	 * Returns the variable definitions, optionally restricted by a filter.
	 */
	@RequestMapping(value = "/variables", 
							method = { RequestMethod.GET, RequestMethod.HEAD },
							produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8" } )
	public @ResponseBody ResponseEntity<ResourceCollection<Variable>> getVariables(HttpServletRequest request) throws Exception {
		// The filter parameter is parsed below; only the handler name is logged here.
		log.info("getVariables");

		// Restricts the filter expression to the id, name and label fields, then builds it from
		// the request's "filter" parameter.
		QueryExpression query = new QueryExpression(new String[] { "id", "name", "label" });
		List<Variable> variables = variableService.getVariables(query.build(request, "filter"));
		// No paging here: start and limit are null and the count is the full list size, and
		// makeCollectionLinks also attaches self/up/history/members links to every variable in
		// place before serialization.
		ResourceCollection<Variable> pc = new ResourceCollection<Variable>(variables, null, null, (long)variables.size(), 
		        makeCollectionLinks(variables), "application/vnd.sas.risk.variable.summary+json;charset=utf-8", "variables");
		HttpHeaders headers = new HttpHeaders();
		// Headers set explicitly so the response advertises the collection media type and the
		// summary item type regardless of which produces type matched.
		headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
		headers.set("Content-Item", "application/vnd.sas.risk.variable.summary+json;charset=utf-8");
		return new ResponseEntity<ResourceCollection<Variable>>(pc, headers, HttpStatus.OK);
	}
	

  /**
   * One of several POST /variables mappings; Spring tells them apart by the JSON consumes
   * condition and the Accept-Item header, which here must request full variable definitions. The
   * body is a list of names or encoded ids, and the history date is optional and passed to the
   * service even when null.
   */
  @RequestMapping(value = "/variables",
              method = RequestMethod.POST,
              consumes = "application/json",
              produces = {"application/vnd.sas.collection+json;charset=utf-8" },
              headers = "Accept-Item=application/vnd.sas.risk.variable+json;charset=utf-8")
  public @ResponseBody ResponseEntity<ResourceCollection<VariableTree.Node>> queryVariableDefinitions(
      HttpServletRequest request,
      @RequestBody List<String> varNames,
      @RequestParam(value = "historyDate", required = false) String histDate10)
      throws RestException {
    log.info("queryVariableDefinitions: "+request.getRequestURI());
    
    // decodeNames expands and de-duplicates the requested names before lookup; convertDate parses
    // the optional historyDate parameter, and unlike the history handlers no fallback to the
    // user's history date is applied here.
    List<VariableTree.Node> variables = variableService.getVariableDefinitions(decodeNames(varNames), convertDate(histDate10));
    // The self link describes this POST (JSON in, collection of full variable items out); the up
    // link points to the GET variable list.
    List<Link> links = Arrays.asList(new Link[] {
        LinkUtils.makeLink("post", "self", "/variables", "application/json;charset=utf-8", null, 
            "application/vnd.sas.collection+json;charset=utf-8", "application/vnd.sas.risk.variable+json;charset=utf-8"),
        LinkUtils.makeLink("GET", "up", "/variables", "application/vnd.sas.collection+json;charset=utf-8") });
    ResourceCollection<VariableTree.Node> pc = new ResourceCollection<VariableTree.Node>(
        variables, null, null, (long) variables.size(), new Links(links),
        "application/vnd.sas.risk.variable+json;charset=utf-8", "variables");
    
    // Returned without explicit headers, so the content type comes from the produces negotiation
    // alone.
    return new ResponseEntity<ResourceCollection<VariableTree.Node>>(pc, HttpStatus.OK);
  }
  
  /**
	 * Import an uploaded SAS data file as risk variables.
	 */
  @RequestMapping(value = { "/variables" },
									method = RequestMethod.POST,
									consumes = { "multipart/form-data" },
									produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8" },
                  headers = "Accept-Item=application/vnd.sas.risk.variable.summary+json;charset=utf-8")
  @ResponseStatus(value = HttpStatus.OK)
  public @ResponseBody ResponseEntity<ResourceCollection<Variable>> importVariables(HttpServletRequest request,
                  @RequestParam(FILE_PARAM) MultipartFile file) throws RestException {
		
		// Wraps the whole upload so any failure is logged with its message and stack trace and
		// surfaced as a RestException carrying the cause.
		try { 		
			assertNotEmpty(file);
			// Content type of the uploaded part is compared against the one SAS data type this
			// endpoint handles.
			String ctype = getContentType(file);
			// StringUtils.equals is null-safe, so a part with no content type simply fails the
			// comparison.
			if (!StringUtils.equals(ctype, "application/x-sas-data")) {
				int status = HttpStatus.UNSUPPORTED_MEDIA_TYPE.value();		
				throw new RestException(new com.ralnoro.commons.rest.util.Error(status, 0, ""));
			}
			// The service reads the dataset directly from the upload stream; the original client
			// file name is passed along with it.
			List<Variable> variables = variableService.importDatasetVariables(file.getInputStream(), file.getOriginalFilename());
			ResourceCollection<Variable> pc = new ResourceCollection<Variable>(variables, null, null, (long)variables.size(), 
			        makeCollectionLinks(variables), "application/vnd.sas.risk.variable.summary+json;charset=utf-8", "variables");
			HttpHeaders headers = new HttpHeaders();
			headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
			headers.set("Content-Item", "application/vnd.sas.risk.variable.summary+json;charset=utf-8");
			return new ResponseEntity<ResourceCollection<Variable>>(pc, headers, HttpStatus.OK);
		   
		} catch (Exception e) {
			log.error("Error reading posted variables. " + e.getMessage(), e);
			throw new RestException(HttpStatus.INTERNAL_SERVER_ERROR.value(), 0, "", e);
		}
	}	   

	/**
	 * Import a dataset from the location given in the request parameters as risk variables.
	 */
  @RequestMapping(value = { "/variables" }, 
  									method = RequestMethod.POST,
  									produces = { "application/vnd.sas.collection+json;charset=utf-8" },
                  headers = "Accept-Item=application/vnd.sas.risk.variable.summary+json;charset=utf-8")
  @ResponseStatus(value = HttpStatus.OK)
  public @ResponseBody ResponseEntity<ResourceCollection<Variable>> importDataset(HttpServletRequest request,
        @RequestParam(value = "dataset", required=false) String dataset,
        @RequestParam(value = "swcName", required=false) String swcKey,
        @RequestParam(value = "swcProperty", required=false) String swcProperty,
        @RequestParam(value = "workGroup", required=false) String workGroup,
        @RequestParam(value = "locationType", required=false) String locationType,
        @RequestParam(value = "location", required=false) String location,
        @RequestParam(value = "subDirectory", required=false) String subDir,
        @RequestParam(value = "fileName", required=false) String fileName) throws Throwable {
		
		// Location data is built from the full request parameter map, so every posted parameter,
		// including ones not declared above, reaches ImportExportLocationData.
		ImportExportLocationData locationData = new ImportExportLocationData(request.getParameterMap());
		// Validation resolves the location to a FullName whose parent and short name identify the
		// library and dataset to import from.
		FullName fn = exportService.validateLocation(locationData);
		
		// Imports from the resolved location by parent name and short name rather than from a
		// stream.
		List<Variable> variables = variableService.importDatasetVariables(fn.getParentName(), fn.getShortName());
		ResourceCollection<Variable> pc = new ResourceCollection<Variable>(variables, null, null, (long)variables.size(),
				makeCollectionLinks(variables), "application/vnd.sas.risk.variable+json;charset=utf-8", "variables");
	  HttpHeaders headers = new HttpHeaders();
	  headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
	  headers.set("Content-Item", "application/vnd.sas.risk.variable.summary+json;charset=utf-8");
	  return new ResponseEntity<ResourceCollection<Variable>>(pc, headers, HttpStatus.OK);	     
	}	   

  /**
   * Get full time histories for a set of input variables. The actual variables are provided in the form of a JSON request body.
   * Input variables can be either stressed or unstressed variables. The time histories returned in the response body will always
   * be for unstressed data.
   * <p>
   * This is mostly used when one client needs to get access to the 'raw' or unstressed data value for an input variable.</br>
   * 
   * <pre>
   * The values returned in the response body correspond directly to the series returned by a portfolio stress, scenario
   * compare, or portfolio report.&nbsp;The structure of the response body JSON is the same as for the GET /variables/id/history 
   * method.  Below is an example with a report frame consisting of two series and two quarters of history. 
   *  {
   *     dataType: "unstressed",
   *     rows: 2,
   *     cols: 2,
   *     colDates: [ "2013Q3", "2013Q4" ],
   *     colFreq: "quarterly",
   *     rowLabels: [ "SYSTEM_AUDIT_VIEWS_CHANGED", "SYSTEM_AUDIT_VIEWS_ACCESSED" ],
   *     rowLabelType: "id",
   *     unstressedFactors: {
   *       1: [ 20, -42 ], 
   *       2: [ 18, 11 ]
   *       }
   *  }
   * </pre>
   * 
   * @param varNames request body containing a JSON array of variable names or IDs
   * @param histDate10 optional history date; the user's history date is used when absent
   * @return A ScenarioDetails structure with the history for the variable.
   * @throws RestException
   */
	@RequestMapping(value = "/variables/history", 
							method = RequestMethod.POST,
							consumes = { "application/json" },
							produces = { "application/json;charset=utf-8", "application/vnd.sas.risk.scenario+json;charset=utf-8" } )	
	public @ResponseBody ResponseEntity<ScenarioDetails> getVariableHistory(@RequestBody List<String> varNames,
	                                                                        @RequestParam(value = "historyDate", required = false) String histDate10) throws RestException {
		// The variable names come from the JSON body; ids and plain names may be mixed because
		// decodeNames handles both.
		log.info("getVariableHistory varNames=" + varNames);

  	// When no historyDate parameter is given, convertDate yields null and the user's own history
  	// date is used instead, so the response always carries a concrete date.
  	Date historyDate = convertDate(histDate10);
  	if (historyDate == null) {
  	  historyDate = variableService.getUsersHistoryDate();
  	}
		// The returned matrix holds unstressed series for the decoded names at the chosen date.
		StressMatrix history = variableService.getVariableHistory(historyDate, decodeNames(varNames));		
		// An empty string is passed as the scenario name because this is raw history, not a named
		// scenario.
		ScenarioDetails dtls = ScenarioDetails.makeVariableHistory("", historyDate, history);
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/vnd.sas.risk.scenario+json;charset=utf-8");
		return new ResponseEntity<ScenarioDetails>(dtls, headers, HttpStatus.OK);
	}
	
	/**
	 * Returns the variable definitions for risk factors (variables that are eligible for stressing by the user).
	 */
	@RequestMapping(value = "/variables/riskFactors", 
							method = { RequestMethod.GET, RequestMethod.HEAD },
							produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8" } )
	public @ResponseBody ResponseEntity<ResourceCollection<Variable>> getRiskFactors(HttpServletRequest request,
			@RequestParam(value = "filter", required = false) String nameFilter) throws Exception {
		log.info("getVariables");
		
  	// NumberUtils.toInt falls back to the default when the parameter is absent or not a number, so
  	// "start=abc" gives 0 and a missing limit gives 10.
  	int start = NumberUtils.toInt(request.getParameter("start"), 0);
  	int limit = NumberUtils.toInt(request.getParameter("limit"), 10);
  	
		// Only SINGLE variables count as risk factors; the raw filter string is handed to the
		// service as a name filter, not parsed as a QueryExpression.
		List<Variable> variables = variableService.getVariables(VariableType.SINGLE, nameFilter);
  	// PaginationUtils slices the full list by start and limit and builds paging links under
  	// /variables/riskFactors.
  	ResourceCollection<Variable> collection = 
  	    PaginationUtils.buildCollection(variables, "/variables/riskFactors", "riskFactors", ScenarioRepoAPI.VARIABLE_SUMMARY_MEDIA_TYPE, start, limit);

		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
		headers.set("Content-Item", "application/vnd.sas.risk.variable.summary+json;charset=utf-8");
		return new ResponseEntity<ResourceCollection<Variable>>(collection, headers, HttpStatus.OK);
	}	
	

	/**
	 * Returns the definition for a single variable.
	 */
	@RequestMapping(value = "/variables/{id}", 
							method = { RequestMethod.GET, RequestMethod.HEAD },
							produces = { "application/json;charset=utf-8", "application/vnd.sas.risk.variable.summary+json;charset=utf-8", "application/vnd.sas.risk.variable+json;charset=utf-8" } )
	public @ResponseBody ResponseEntity<Variable> getVariable(@PathVariable("id") String id) throws RestException {
		// The path id is passed to the service unchanged; lookup failures arrive as
		// LocalizedException.
		log.info("getVariable varName=" + id);
		try {
			Variable variable = variableService.getVariable(id);
			// Adds self and up links, plus a history link for SINGLE variables or a members link
			// for compound ones.
			makeVariableLinks(variable);
			HttpHeaders headers = new HttpHeaders();
			headers.set("Content-Type", "application/vnd.sas.risk.variable+json;charset=utf-8");
			return new ResponseEntity<Variable>(variable, headers, HttpStatus.OK);
		} catch (LocalizedException x) {
			// A missing variable maps to 404 with a help link to the GET 404 documentation page.
			Links links = new Links(new Link[] { new Link("GET", "help", "/static/doc/GET_404") });
			throw new RestException(makeNotFoundError(id, links));
		}
	}	
	
  /**
   * Get the time history for a variable.
   * <p> 
   * <pre>
   * The values returned in the response body correspond directly to the series returned by a portfolio stress, scenario
   * compare, or portfolio report.&nbsp;The structure of the response body JSON is the same as for the POST /variables/history 
   * method.  Below is an example from a portfolio stress with a report frame consisting of two series and two quarters of history. 
   *  {
   *     dataType: "unstressed",
   *     rows: 2,
   *     cols: 2,
   *     colDates: [ "2013Q3", "2013Q4" ],
   *     colFreq: "quarterly",
   *     rowLabels: [ "SYSTEM_AUDIT_VIEWS_CHANGED", "SYSTEM_AUDIT_VIEWS_ACCESSED" ],
   *     rowLabelType: "id",
   *     unstressedFactors: {
   *       1: [ 20, -42 ], 
   *       2: [ 18, 11 ]
   *       }
   *  }
   * </pre>
   */
	@RequestMapping(value = "/variables/{id}/history", 
							method = { RequestMethod.GET, RequestMethod.HEAD },
							produces = { "application/json;charset=utf-8", "application/vnd.sas.risk.scenario+json;charset=utf-8" } )	
	public @ResponseBody ResponseEntity<ScenarioDetails> getVariableHistory(@PathVariable("id") String id,
	                                                                        @RequestParam(value = "historyDate", required = false) String histDate10) throws RestException {
		log.info("getVariableHistory varName=" + id);
  	// Same date fallback as the POST history handler: an absent historyDate resolves to the user's
  	// history date.
  	Date historyDate = convertDate(histDate10);
  	if (historyDate == null) {
  	  historyDate = variableService.getUsersHistoryDate();
  	}

  	// The path segment is an encoded id; a blank decode result means the id is malformed and is
  	// rejected as 404 before any service call.
  	String varName = VariableService.decodeId(id); 
  	
		if (StringUtils.isBlank(varName)) {
			Links links = new Links(new Link[] { new Link("GET", "help", "/static/doc/GET_404") });
			throw new RestException(makeInvalidIdError(id, links));			
		}
		try {
		  StressMatrix history = variableService.getVariableHistory(historyDate, Arrays.asList(new String[] {varName}));
		  // An empty matrix cannot distinguish an unknown variable from one with no data, so
		  // getVariable is called to throw the 404; if the variable exists, the empty history is
		  // returned normally.
		  if (history.getVariables().size() == 0) {
        getVariable(id); // Trigger 404 errors if varName not available
		  }
			ScenarioDetails dtls = ScenarioDetails.makeVariableHistory("", historyDate, history);
			HttpHeaders headers = new HttpHeaders();
			headers.set("Content-Type", "application/vnd.sas.risk.scenario+json;charset=utf-8");
			return new ResponseEntity<ScenarioDetails>(dtls, headers, HttpStatus.OK);
		} catch (LocalizedException x) {
			Links links = new Links(new Link[] { new Link("GET", "help", "/static/doc/GET_404") });
			throw new RestException(makeNotFoundError(id, links));
		}
	}	
	
	/**
	 * Returns characteristics about the variables used in stress tests.
	 */
	@RequestMapping(value = "/stressContext", 
							method = { RequestMethod.GET, RequestMethod.HEAD },
							produces = { "application/json;charset=utf-8", "application/vnd.sas.risk.stress.context+json;charset=utf-8" } )
	public @ResponseBody ResponseEntity<StressContext> getStressContext() throws Exception {
		log.info("getStressContext");		
		
		// The context is always computed for the caller's history date; this endpoint takes no
		// date parameter.
		StressContext context = variableService.getStressContext(variableService.getUsersHistoryDate());
		// Links advertise the history, risk-factor, tree and definition endpoints so clients can
		// navigate from the context.
		makeContextLinks(context);
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/vnd.sas.risk.stress.context+json;charset=utf-8");
		return new ResponseEntity<StressContext>(context, headers, HttpStatus.OK);
	}
	
	
	/**
	 * Returns the risk factor tree directory as a complete hierarchical tree structure.
	 */
	@RequestMapping(value = "/riskFactorTree", 
							method = { RequestMethod.GET, RequestMethod.HEAD },
							produces = { "application/json;charset=utf-8", "application/vnd.sas.risk.variable.tree+json;charset=utf-8" } )
	public @ResponseBody ResponseEntity<VariableTree> getVariableTree(HttpServletRequest request) throws Exception {
	  // The risk-factor tree is the SINGLE variable tree; the instrument tree uses the same helper
	  // with INSTRUMENT.
	  return doGetVariableTree(VariableType.SINGLE);
	}
	
	
	/**
	 * Returns a paginated collection of the top-level members of the risk factor tree.
	 */
	@RequestMapping(value = "/riskFactorTree/members", 
							method = { RequestMethod.GET, RequestMethod.HEAD },
							produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8" } )
	public @ResponseBody ResponseEntity<ResourceCollection<VariableTree.Node>> getRiskFactorTreeMembers(HttpServletRequest request) throws Exception {
	  // A null parent name asks the service for the top-level members of the tree.
	  return doGetTreeMembers(request, VariableType.SINGLE, null);
	}

  /**
   * Returns the instrument variable tree as a complete hierarchical tree structure.
   */
  @RequestMapping(value = "/instrumentVariableTree", 
              method = { RequestMethod.GET, RequestMethod.HEAD },
              produces = { "application/json;charset=utf-8", "application/vnd.sas.risk.variable.tree+json;charset=utf-8" } )
  public @ResponseBody ResponseEntity<VariableTree> getInstrumentVariableTree(HttpServletRequest request) throws Exception {
    return doGetVariableTree(VariableType.INSTRUMENT);
  }
  
  
  /**
   * Returns a paginated collection of the top-level members of the instrument variable tree.
   */
  @RequestMapping(value = "/instrumentVariableTree/members", 
              method = { RequestMethod.GET, RequestMethod.HEAD },
              produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8" } )
  public @ResponseBody ResponseEntity<ResourceCollection<VariableTree.Node>> getInstrumentVariableTreeMembers(HttpServletRequest request) throws Exception {
    // Same paging and filtering as the risk-factor members, over the INSTRUMENT tree.
    return doGetTreeMembers(request, VariableType.INSTRUMENT, null);
  }


  /**
	 * Returns a paginated collection of the immediate children of a particular directory in the risk factor tree.
	 */
	@RequestMapping(value = "/variables/{id}/members", 
							method = { RequestMethod.GET, RequestMethod.HEAD },
							produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8" } )
	public @ResponseBody ResponseEntity<ResourceCollection<VariableTree.Node>> getVariableTreeNodeMembers(HttpServletRequest request,
			  @PathVariable("id") String id) 
			throws Exception {
		try {
			// A blank decode result means the id cannot name a directory, so a 404 is thrown
			// before calling the service.
			String varName = VariableService.decodeId(id);
			if (StringUtils.isBlank(varName)) {
				Links links = new Links(new Link[] { new Link("GET", "help", "/static/doc/GET_404") });
				throw new RestException(makeInvalidIdError(id, links));			
			}
			// Children are always looked up in the SINGLE tree, using the decoded name as the
			// parent.
			return doGetTreeMembers(request, VariableType.SINGLE, varName);
		} catch (LocalizedException x) {
			Links links = new Links(new Link[] { new Link("GET", "help", "/static/doc/GET_404") });
			throw new RestException(makeNotFoundError(id, links));
		}
	}


  /**
   * Shared by both full-tree endpoints; the variable type alone selects which tree the service
   * builds.
   */
  private ResponseEntity<VariableTree> doGetVariableTree(VariableType type) throws Exception {
    log.info("getVariableTree [" + type +"]");
    
    try {
      VariableTree tree = variableService.getVariableTree(type);
      HttpHeaders headers = new HttpHeaders();
      headers.set("Content-Type", "application/vnd.sas.risk.variable.tree+json;charset=utf-8");
      return new ResponseEntity<VariableTree>(tree, headers, HttpStatus.OK);
    } catch (HttpClientErrorException x) {
      // A client error from a downstream call carries a JSON Error body, which is parsed and
      // rethrown so the caller sees that error rather than a generic one; a body that is not valid
      // JSON makes readValue throw instead.
      com.ralnoro.commons.rest.util.Error error = new ObjectMapper().readValue(x.getResponseBodyAsString(), com.ralnoro.commons.rest.util.Error.class);
      throw new RestException(error, x);
    }
  }

  /**
   * Shared by the top-level and directory member endpoints; parentName null means top level,
   * otherwise the decoded directory name.
   */
  private ResponseEntity<ResourceCollection<VariableTree.Node>> doGetTreeMembers(
          HttpServletRequest request, VariableType type, String parentName
          ) throws Exception {
      log.info("getVariableTreeMembers ["+type+"]");
      
      try {
        // Same defaults as getRiskFactors: start 0 and limit 10 when absent or unparseable.
        int start = NumberUtils.toInt(request.getParameter("start"), 0);
        int limit = NumberUtils.toInt(request.getParameter("limit"), 10);
        
        // Filters may reference only name and label here, unlike the id/name/label set used by
        // getVariables.
        Expression expression = new QueryExpression(new String[] { "name", "label" })
                .build(request, "filter");
        List<VariableTree.Node> children = variableService.getVariableTreeMembers(type, parentName, expression);
        // An expression whose text is "and()" is treated as no filter and leaves the collection
        // URI bare; otherwise "filter=" plus the expression text is added so paging links repeat
        // the filter.
        String filterStr = "and()".equals(expression.toString()) ? "" : "filter="+expression;
        String collectionUri = LinkUtils.makeRelativeUri(request.getRequestURI(), "", filterStr);
        // Items are typed as full variable nodes and paged by start and limit under the URI built
        // from this request's own path.
        ResourceCollection<VariableTree.Node> nodes = PaginationUtils.buildCollection(children,
                collectionUri, "items", HPRiskRestAPI.VARIABLE_MEDIA_TYPE, start, limit);
        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
        headers.set("Content-Item", "application/vnd.sas.risk.variable+json;charset=utf-8");
        return new ResponseEntity<ResourceCollection<VariableTree.Node>>(nodes, headers, HttpStatus.OK);
      } catch (HttpClientErrorException x) {
        // Same downstream-error translation as doGetVariableTree.
        com.ralnoro.commons.rest.util.Error error = new ObjectMapper().readValue(x.getResponseBodyAsString(), com.ralnoro.commons.rest.util.Error.class);
        throw new RestException(error, x);
      }
    }  

	/**
	 * Builds a 404 Error with code 0 whose localized message uses the variable.not.found.fmt key
	 * with the raw id, in the request's locale.
	 */
	private com.ralnoro.commons.rest.util.Error makeInvalidIdError(String id, Links links) {
		Locale locale = getLocale();
		return new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
				I18NResolver.getText("variable.not.found.fmt", locale, new Object[] { id }), null, null, links);
	}

	/**
	 * Identical in shape to makeInvalidIdError; both produce the same localized not-found message,
	 * here with the looked-up name or id.
	 */
	private com.ralnoro.commons.rest.util.Error makeNotFoundError(String name, Links links) {
		Locale locale = getLocale();
		return new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
				I18NResolver.getText("variable.not.found.fmt", locale, new Object[] { name }), null, null, links);
	}
	
	/**
	 * Replaces the context's links with a fixed set: self, history (POST), risk factors, both tree
	 * member lists and the POST definitions query.
	 */
	private void makeContextLinks(StressContext context) {
		List<Link> links = new ArrayList<Link>();
		links.add(LinkUtils.makeLink("GET", "self", "/stressContext", "application/vnd.sas.risk.stress.context+json;charset=utf-8"));
		links.add(LinkUtils.makeLink("POST", "history", "/variables/history", "application/json", null, "application/vnd.sas.risk.scenario+json;charset=utf-8"));
		links.add(LinkUtils.makeLink("GET", "riskFactors", "/variables/riskFactors", "application/vnd.sas.collection+json;charset=utf-8"));
		links.add(LinkUtils.makeLink("GET", "riskFactorTree", "/riskFactorTree/members"));
    links.add(LinkUtils.makeLink("GET", "instrumentVariableTree", "/instrumentVariableTree/members"));
		links.add(LinkUtils.makeLink("POST", "variableDefinitions", "/variables", 
		                   "application/json;charset=utf-8", null, "application/vnd.sas.collection+json;charset=utf-8", "application/vnd.sas.risk.variable+json;charset=utf-8"));
		context.setLinks(links);
	}
	
	private void makeVariableLinks(Variable var) {
    // The link id is rebuilt from the variable's type, mapped to an item type, and its name with
    // Base36.encodeId, giving the path segment the {id} endpoints decode.
    String id = Base36.encodeId(VariableService.varToItemType(var.getType()), var.getName());
		List<Link> links = new ArrayList<Link>();
		links.add(LinkUtils.makeLink("GET", "self", "/variables/" + id, "application/vnd.sas.risk.variable+json;charset=utf-8"));
		links.add(LinkUtils.makeLink("GET", "up", "/variables", "application/vnd.sas.collection+json", "application/vnd.sas.risk.variable+json;charset=utf-8"));
		
		// SINGLE variables get a history link and compound types a members link; a type that is
		// neither gets only self and up.
		if (var.getType() == VariableType.SINGLE) {
		  links.add(LinkUtils.makeLink("GET", "history", "/variables/" + id + "/history", "application/vnd.sas.risk.scenario+json;charset=utf-8"));
		} else if (var.getType().isCompound()) {
		  links.add(LinkUtils.makeLink("GET", "members", "/variables/" + id + "/members", "application/vnd.sas.collection+json;charset=utf-8"));
		}
		// Overwrites any links already set on the variable.
		var.setLinks(links);
	}

	/**
	 * Attaches per-variable links to every element in place as a side effect, then returns only a
	 * self link for the collection itself.
	 */
	private Links makeCollectionLinks(List<Variable> variables) {
		for (Variable var : variables) {
			makeVariableLinks(var);
		}		
		List<Link> links = new ArrayList<Link>();
		links.add(LinkUtils.makeLink("GET", "self", "/variables", "application/vnd.sas.collection+json;charset=utf-8"));
		return new Links(links);
	}	
	
	private List<String> decodeNames(List<String> names) {
	  // The set starts with every name as given, so both the original id and its decoded form are
	  // sent; if an entry decodes to name N, the lookup list holds the entry and N.
	  Set<String> nameSet = new HashSet<String>(names);
	  for (String name : names) {
	    String decoded = VariableService.decodeId(name); 
	    // Entries whose decode result is blank are kept only in their original form.
	    if (StringUtils.isNotBlank(decoded)) {
	      nameSet.add(decoded);
	    }
	  }
	  // Duplicates are removed but the HashSet does not keep the request's order, so callers must
	  // not rely on result order matching the input.
	  return new ArrayList<String>(nameSet);
	}
}
