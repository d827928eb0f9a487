/*
 * Exposes two REST endpoints for economic graph data: a GET that returns the data scope for a
 * directory id, and a POST that returns graph data for a request body. Both hand their input
 * unchanged to DataGraphingService, attach a single self link to the result and answer 200 OK with
 * empty headers. The static block registers both endpoints with RootController when the class
 * loads.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.datagraph.DataGraphingService;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataRep;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataRequestRep;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicGraphDataScopeRep;
import com.ralnoro.risk.modimp.util.RestUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Defines REST APIs for economic data graphing.
 * 
 */
@Api(description = "Data graphing services",
     tags = { "Data Graphing" })
@Controller
@RequestMapping("")
public class DataGraphingController
{

	// Link relation names registered with RootController for the scope and graph data endpoints.
	private static final String ECONOMIC_GRAPH_DATA_SCOPE = "economicGraphDataScope";
	private static final String ECONOMIC_GRAPH_DATA = "economicGraphData";

	// Both handlers delegate all data work to this service.
	@Autowired
	private DataGraphingService dataGraphingService;

	static {
		// The ":.+" in the path template keeps dots in the directory id, so ids like "a.b" reach
		// the handler whole.
		RootController.addLink(HttpMethod.GET, ECONOMIC_GRAPH_DATA_SCOPE,
						"/economicGraphData/{economicDirId:.+}", "application/vnd.sas.risk.modimp.economic.graph.data.scope+json");

		// Only a response media type is registered here, although getEconomicGraphData also
		// consumes a request media type.
		RootController.addLink(HttpMethod.POST, ECONOMIC_GRAPH_DATA, "/economicGraphData",
						"application/vnd.sas.risk.modimp.economic.graph.data+json");
	}

	/*
	 * Retrieves economic graph data scope for given directory name 
	 */
	@ApiOperation(value = "Get economic graph data scope",
	              notes = "Returns economic graph data scope for given directory name",
	              httpMethod = "GET")
	@ApiResponses(value = { @ApiResponse(code = HttpServletResponse.SC_OK,
	                             message = "OK",
	                             responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for this item", response = String.class)),
	                @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND,
	                             message = "Name not found") })
	@RequestMapping(value = "/economicGraphData/{economicDirId:.+}", method = { RequestMethod.GET,
	                RequestMethod.HEAD }, produces = { "application/vnd.sas.risk.modimp.economic.graph.data.scope+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public ResponseEntity<EconomicGraphDataScopeRep> getEconomicGraphDataScope(
	                @ApiParam(value = "Economic data directory name", required = true) @PathVariable("economicDirId") String economicDirId) {

		/*
		 * Get graph data scope
		 */

		EconomicGraphDataScopeRep economicDataRep = dataGraphingService.getEconomicGraphDataScope(economicDirId);
		
		// The self link rebuilds this endpoint's own path from the same directory id.
		ArrayList<Link> links = new ArrayList<Link>();
		Link selfLink = new Link(HttpMethod.GET.name(), "self",
						RestUtils.getRestPath("/economicGraphData", economicDirId));

		// Only the response type is set on this GET link, since a GET sends no request body.
		selfLink.setResponseType("application/vnd.sas.risk.modimp.economic.graph.data.scope");
		links.add(selfLink);		
		economicDataRep.setLinks(links);
		
		// The headers are left empty, so no ETag is actually set on this reply.
		HttpHeaders httpHeaders = new HttpHeaders();
		return new ResponseEntity<EconomicGraphDataScopeRep>(economicDataRep, httpHeaders, HttpStatus.OK);
	}

	/*
	 * Returns graph data for provided request parameters
	 */
	@ApiOperation(value = "Get economic graph data",
	              notes = "Returns graph data for given scope")
	@ApiResponses(value = {
	                @ApiResponse(code = HttpServletResponse.SC_OK,
	                             message = "OK",
	                             responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the graph data", response = String.class)),
	                @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST,
	                             message = "Invalid values in the request", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/economicGraphData", method = RequestMethod.POST, consumes = { "application/vnd.sas.risk.modimp.economic.graph.data.request+json", MediaType.APPLICATION_JSON_VALUE }, produces = { "application/vnd.sas.risk.modimp.economic.graph.data+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<EconomicGraphDataRep> getEconomicGraphData(
			@ApiParam(value = "Graph data request", required = true) @RequestBody EconomicGraphDataRequestRep graphDataRequestRep) {

		/*
		 * Get graph data
		 */
		EconomicGraphDataRep economicGraphData = dataGraphingService.getEconomicGraphData(graphDataRequestRep);
		// add self link
		ArrayList<Link> links = new ArrayList<Link>();
		// Because the data is fetched by POST, the self link is a POST that carries both the
		// request type and the response type, without the "+json" suffix.
		Link selfLink = new Link(HttpMethod.POST.name(), "self",
		                RestUtils.getRestPath("/economicGraphData"));
        selfLink.setType("application/vnd.sas.risk.modimp.economic.graph.data.request");        
		selfLink.setResponseType("application/vnd.sas.risk.modimp.economic.graph.data");

		links.add(selfLink);
		economicGraphData.setLinks(links);
		HttpHeaders httpHeaders = new HttpHeaders();

		// A successful call always answers 200 OK, which repeats the @ResponseStatus on the
		// method.
		return new ResponseEntity<EconomicGraphDataRep>(economicGraphData, httpHeaders, HttpStatus.OK);
	}

}
