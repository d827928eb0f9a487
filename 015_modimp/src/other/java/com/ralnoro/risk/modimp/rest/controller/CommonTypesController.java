/*
 * Serves three read-only REST lists of named entities (rollup types, computation types and date
 * intervals) and registers each list on the root resource when the class loads. Rollup and
 * computation types come from MipModelService, selected by a class literal. Intervals come from
 * RunInstanceService. Each handler wraps its list in a ResourceCollection, adds a self link and
 * returns 200 with a fixed ETag. The handlers share no mutable state beyond the two services that
 * Spring injects.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.rest.RestURIConstants;
import com.ralnoro.risk.modimp.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.ComputationType;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.util.RestUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ResponseHeader;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Api(description = "Common Types", tags = "Types")
@Controller
@RequestMapping
public class CommonTypesController
{
	  
	/**
	 * Injected by Spring. It supplies both the rollup types and the computation types through
	 * getNamedEntities.
	 */
	@Autowired
	private MipModelService mipModelService;
	
	/**
	 * Injected by Spring. It is used only for the date interval list.
	 */
	@Autowired
	private RunInstanceService runInstanceService;
	
	/**
	 * Each name serves twice: as the link relation registered on the root and as the collection
	 * name inside the response body. Both places read these constants, so the two stay matched.
	 */
	private static final String ROLLUP_TYPE_COLLECTION_NAME = "rollupTypes";
    private static final String COMP_TYPE_COLLECTION_NAME = "computationTypes";
    private static final String INTERVALS_COLLECTION_NAME = "dateIntervals";
	
	static {
        // Runs once at class load and registers a GET collection link per list with
        // RootController. Each path string here must match the RequestMapping value of its handler
        // below, or the root advertises a path that nothing serves.
        RootController.addCollectionLink(HttpMethod.GET, ROLLUP_TYPE_COLLECTION_NAME, "/rollupTypes",
            "application/vnd.sas.modimp.named.entity+json");
        RootController.addCollectionLink(HttpMethod.GET, COMP_TYPE_COLLECTION_NAME, "/computationTypes",
                "application/vnd.sas.modimp.named.entity+json");
        RootController.addCollectionLink(HttpMethod.GET, INTERVALS_COLLECTION_NAME, "/dateIntervals",
                "application/vnd.sas.modimp.named.entity+json");
	}

	/**
	 * Mapped to both GET and HEAD. For HEAD, Spring runs the same method and drops the body.
	 */
	@ApiOperation(value = "List rollup types", notes = "Returns available rollup types", httpMethod = "GET")
    @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "\"constant\"", response = String.class))
    @RequestMapping(value = "/rollupTypes", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/vnd.sas.collection+json", "application/json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<NamedEntityRep>> getRollupTypes() {

        // The class literal decides which set of named entities the service returns.
        List<NamedEntityRep> rollupTypes = mipModelService.getNamedEntities(OutVarRollUpType.class); 
        // The list's own size is passed as the count, with 0L, -1 and null as fixed arguments. All
        // three handlers use this same argument pattern.
        ResourceCollection<NamedEntityRep> rollupTypeCollection = new ResourceCollection<>(
        		rollupTypes, 0L, -1, rollupTypes.size(), null, RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, ROLLUP_TYPE_COLLECTION_NAME);
        // The self link uses the relative REST path of this endpoint.
        RestUtils.addSelfLink(rollupTypeCollection, RestUtils.getRelativeRestPath("/rollupTypes"), "application/vnd.sas.modimp.named.entity");
        HttpHeaders httpHeaders = new HttpHeaders();
        // The ETag is the fixed quoted string "constant". It does not depend on the list content,
        // so it is the same on every response from this handler.
        httpHeaders.setETag("\"constant\"");
        return new ResponseEntity<>(rollupTypeCollection, httpHeaders, HttpStatus.OK);

    }
    
	/**
	 * Same shape as the rollup list, but it serves computation types.
	 */
	@ApiOperation(value = "List computation types", notes = "Returns available computation types", httpMethod = "GET")
    @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "\"constant\"", response = String.class))
    @RequestMapping(value = "/computationTypes", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/vnd.sas.collection+json", "application/json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<NamedEntityRep>> getCompTypes() {

        // Only the class literal differs from the rollup handler.
        List<NamedEntityRep> compTypes = mipModelService.getNamedEntities(ComputationType.class); 
        ResourceCollection<NamedEntityRep> compTypeCollection = new ResourceCollection<>(
        		compTypes, 0L, -1, compTypes.size(), null, RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, COMP_TYPE_COLLECTION_NAME);
        RestUtils.addSelfLink(compTypeCollection, RestUtils.getRelativeRestPath("/computationTypes"), "application/vnd.sas.modimp.named.entity");
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setETag("\"constant\"");
        return new ResponseEntity<>(compTypeCollection, httpHeaders, HttpStatus.OK);

    }
    
	/**
	 * Same shape as the other two lists, but the data comes from the run instance service.
	 */
	@ApiOperation(value = "List available intervals", notes = "Returns available run intervals", httpMethod = "GET")
    @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "\"constant\"", response = String.class))
    @RequestMapping(value = "/dateIntervals", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/vnd.sas.collection+json", "application/json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<NamedEntityRep>> getIntervals() {

        // Intervals come from RunInstanceService rather than from the model service.
        List<NamedEntityRep> intervals = runInstanceService.getIntervals(); 
        ResourceCollection<NamedEntityRep> intervalCollection = new ResourceCollection<>(
        		intervals, 0L, -1, intervals.size(), null, RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, INTERVALS_COLLECTION_NAME);
        // The self-link path must stay equal to the mapping value and to the path registered in
        // the static block.
        RestUtils.addSelfLink(intervalCollection, RestUtils.getRelativeRestPath("/dateIntervals"), "application/vnd.sas.modimp.named.entity");
        HttpHeaders httpHeaders = new HttpHeaders();
        // This handler reuses the same constant ETag as the other lists.
        httpHeaders.setETag("\"constant\"");
        return new ResponseEntity<>(intervalCollection, httpHeaders, HttpStatus.OK);

    }
}
