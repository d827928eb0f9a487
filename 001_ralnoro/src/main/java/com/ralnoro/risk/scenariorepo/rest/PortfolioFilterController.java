/*
 * Serves the portfolio filter names kept by FilterService. GET or HEAD lists them as JSON, POST
 * adds the names sent in a JSON array, and PATCH removes the filters named by the remove
 * operations of a JSON Patch document. POST and PATCH answer 204 with no body.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.risk.common.rest.JsonPatch;
import com.ralnoro.risk.scenariorepo.services.FilterService;

import java.util.ArrayList;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST controller for portfolio filters.
 */
@Controller
@RequestMapping(value = "/filters")
public class PortfolioFilterController extends BaseController {
	private static final Log log = LogFactory.getLog(PortfolioFilterController.class);

	private FilterService filterService;

	@Autowired
	public void setPortfolioFilterService(FilterService service) {
		this.filterService = service;
	}

	/**
	 * Retrieves the filter names currently defined on the server.
	 * 
	 * @return - a list of strings containing filter names
	 */
	@RequestMapping(method = {
			RequestMethod.GET, RequestMethod.HEAD
	}, produces = MediaType.APPLICATION_JSON_VALUE
			+ ";charset=utf-8")
	public @ResponseBody
	ResponseEntity<List<String>> getFilters(HttpServletRequest request)
			throws Exception {
		log.info("getFilters");

		List<String> filters = filterService.getFilters();
	  
		HttpHeaders respHeaders = new HttpHeaders();
	    // The Content-Type header is set explicitly, charset included, to the same value the
	    // mapping declares it produces.
	    respHeaders.set("Content-Type", MediaType.APPLICATION_JSON_VALUE+";charset=utf-8");
	  
	    return new ResponseEntity<List<String>>(filters, respHeaders, HttpStatus.OK);
	}

	/**
	 * Adds filter names to the server filter definitions.
	 * 
	 * @param filterNames
	 */
	@RequestMapping(method = RequestMethod.POST ,
		consumes = MediaType.APPLICATION_JSON_VALUE+";charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody
	void addFilters( @RequestBody List<String> filterNames) {
		
		// The list is passed on as received; nothing here checks for duplicates or names that
		// already exist.
		filterService.addFilters(filterNames);
		
		return;
	}
	
	/**
	 * Deletes one or more existing filters from the server filter definitions.
	 * 
	 * @param patch - the patch document containing operations to remove filters
	 */
	@RequestMapping(method = RequestMethod.PATCH, consumes = "application/json-patch+json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody
	void deleteFilters(@RequestBody JsonPatch patch)  {
		
		// Collects one filter name per REMOVE operation; operations with any other op code are
		// ignored without error.
		List<String> filters = new ArrayList<String>();
		
		for (JsonPatch.Operation op : patch.getOperations()) {
			if (op.getOp() == JsonPatch.OpCode.REMOVE) {
				String path = op.getPath();
				// Strips a single leading slash, so a path of "/quarterly" names the filter
				// "quarterly" and "/a/b" becomes "a/b"; a path without a leading slash is used as
				// it is.
				if (path.startsWith("/")) {
					path = path.substring(1);
				}
				filters.add(path);
			}
		}
		
		// The service is called only when at least one name was collected, so a patch with no
		// remove operations still answers 204 and changes nothing.
		if (filters.size() > 0) {
			filterService.deleteFilters(filters);
		}
		
		return;
	}

}
