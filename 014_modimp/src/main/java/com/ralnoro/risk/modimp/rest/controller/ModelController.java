/*
 * Serves the REST endpoints for risk models: listing and reading models, trimming hazard curves,
 * deleting one or many, fetching generated code, loading models from a directory path, saving
 * abstract models, listing load candidates and building transition states. Each handler turns the
 * request into arguments for one of the four injected services, then wraps the result in a
 * representation or resource collection with hypermedia links and cache or ETag headers. Links for
 * single models come from getModelLinks, which both the list and detail handlers call with
 * different scopes. A static block registers the entry points with RootController once, when the
 * class is first initialized.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.expr.SortBy;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.SaveModelsRequestRep;
import com.ralnoro.risk.codegen.beans.models.SaveModelsResultRep;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.selection.ResourceSelection;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionHelper;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionResponse;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.codegen.services.CodeType;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.rest.RepFilterBaseVisitor;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.model.BeanService;
import com.ralnoro.risk.modimp.services.model.DataLoaderService;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.ModelFilter;
import com.ralnoro.risk.modimp.services.model.ModelTransitionHelper;
import com.ralnoro.risk.modimp.services.model.reps.BatchLoadResultRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardAgeBasedValuesRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardCurvesRep;
import com.ralnoro.risk.modimp.services.model.reps.LoadModelRequestRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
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

/**
 * Rest API control class for model services.
 * 
 */
@Api(description = "Model services", tags = "Model")
@Controller
@RequestMapping
public class ModelController
{
	private static final Logger logger = Logger.getLogger( ModelController.class );

	/**
	 * Link relation name for the POST link to /modelsBase/loads that getModels adds to the models
	 * collection.
	 */
	private static final String LOAD_MODELS_REL = "loadModels";
	private static final String MODELS_COLLECTION_NAME = "models";
	/**
	 * Media types the models collection accepts, built once from the model JSON type and plain
	 * JSON and passed to each models ResourceCollection.
	 */
	private static final String MODELS_MEDIA_TYPES = ResourceCollection.accepts( "application/vnd.sas.risk.modimp.model+json",
			"application/json" );
	private static final String MODEL_IMPORT_CANDIDATES_COLLECTION_NAME = "modelLoadCandidates";
	private static final String GENERATE_TRANSITION_STATES_REL = "generateTransitionStates";
	private static final String TRANSITION_STATES_COLLECTION_NAME = "transitionStates";
	private static final String SAVE_ABSTRACT_MODELS_REL = "saveAbstractModels";
	/**
	 * Shared by both abstract-model collections (basic and detail), which differ only in
	 * collection name.
	 */
	private static final String ABSTRACT_MODELS_MEDIA_TYPES = ResourceCollection.accepts( "application/vnd.sas.risk.codegen.beans.models.abstractmodel+json",
			"application/json" );
	private static final String ABSTRACT_MODELS_COLLECTION_NAME = "transportModels";
	private static final String ABSTRACT_MODELS_DETAIL_COLLECTION_NAME = "transportModelsDetail";

	@Autowired
	private MipModelService modelService;

	@Autowired
	private DataLoaderService modelDataLoaderService;

	@Autowired
	private DirectoryService directoryService;

	@Autowired
	private BeanService beanService;

	// register links to resource collections for models
	static
	{
		// Runs once at class initialization, before any handler is called, so the root resource
		// can advertise these paths; each path here must match a @RequestMapping below, or the
		// root will advertise a URL that is not served.
		RootController.addCollectionLink( HttpMethod.GET, MODELS_COLLECTION_NAME, "/models", "application/vnd.sas.risk.modimp.model+json" );
		RootController.addCollectionLink( HttpMethod.GET, MODEL_IMPORT_CANDIDATES_COLLECTION_NAME,
				"/modelsBase/loadsBase/candidates", "application/json" );

		RootController.addLink( HttpMethod.POST, GENERATE_TRANSITION_STATES_REL, "/modelsBase/transitionStates",
				"application/vnd.sas.risk.modimp.model.transition.matrix+json" );
		// POST on /models is the save endpoint; its media type matches what saveModels consumes.
		RootController.addLink( HttpMethod.POST, SAVE_ABSTRACT_MODELS_REL, "/models", "application/vnd.sas.risk.codegen.save.models.request+json" );
		RootController.addCollectionLink( HttpMethod.GET, ABSTRACT_MODELS_COLLECTION_NAME, "/modelsBase/models",
				"application/vnd.sas.risk.codegen.beans.models.abstractmodel+json" );
		// Registered with POST because the detail list takes its model identifiers in a request
		// body, not in query parameters.
		RootController.addCollectionLink( HttpMethod.POST, ABSTRACT_MODELS_DETAIL_COLLECTION_NAME,
				"/modelsBase/modelDetails", "application/vnd.sas.risk.codegen.beans.models.abstractmodel+json" );
	}

	/** API to get all models. */
	@ApiOperation( value = "List models", notes = "Returns available models", httpMethod = "GET" )
	@ApiImplicitParams(
	{
		@ApiImplicitParam( name = "name", value = "Model group map name",
				required = false, dataType = "string", paramType = "query" ),
		@ApiImplicitParam( name = "formCd", value = "Model group map name",
		required = false, dataType = "string", paramType = "query" ),
		@ApiImplicitParam( name = "developer", value = "Model group map name",
		required = false, dataType = "string", paramType = "query" ),
		@ApiImplicitParam( name = "description", value = "Model group map name",
		required = false, dataType = "string", paramType = "query" ),
		@ApiImplicitParam( name = "modelId", value = "Model group map name",
		required = false, dataType = "string", paramType = "query" ),
		@ApiImplicitParam( name = "filter", value = "Model group map filter expression",
				required = false, dataType = "string", paramType = "query" )
	} )
	@ApiResponses( value =
	{
		@ApiResponse( code = 200, message = "OK", responseHeaders =
		@ResponseHeader( name=HttpHeaders.CACHE_CONTROL, description = "no-cache", response = String.class ) )
	} )
	@RequestMapping( value = "/models", method =
		{RequestMethod.GET, RequestMethod.HEAD}, produces =
		{"application/vnd.sas.collection+json", "application/json"} )
	@ResponseBody
	public ResponseEntity<ResourceCollection<ModelRep>> getModels( HttpServletRequest request )
	{
		// build filter map
        Set<String> fieldNameSet = ModelFilter.FILTER_FIELDS_MAP.keySet();
        // The request and the filter field names from ModelFilter are handed to the visitor, so
        // only those field names feed the filter; the same name set also bounds the sort keys
        // below.
        Map<String, String> fieldValues = RepFilterBaseVisitor.buildFilterMap( request, fieldNameSet );
		ModelFilter modelFilter = new ModelFilter( fieldValues );

		// build and validate sort parameters
		String sortBy = "name";
        // Sorting is fixed to the name field rather than read from the request, so any sortBy
        // query parameter has no effect here.
        List<SortKey> sortKeys = SortBy.parseSortKeys( sortBy );
        // Validates the fixed key against the filter field names; if "name" were not among them,
        // every list request would fail at this step.
        RequestParams.validateSortKeys( sortKeys, fieldNameSet );
        // No second parameter is given, so start and limit in the collection come from
        // RequestParams' own handling of that argument.
        RequestParams requestParams = new RequestParams( sortKeys, null );

        // query models
		List<ModelRep> models = modelService.getModelReps( modelFilter, requestParams );
		// LIST scope gives each model its self link and, when allowed, a delete link, but never
		// the code link that only DETAILS scope adds.
		for ( ModelRep model : models )
		{
			List<Link> links = getModelLinks( model, LinkScope.LIST );
			model.setLinks( links );
		}

		// build collection representation
		Links collectionLinks = new Links();
		// The total passed is the size of the returned list, so the reported count equals the
		// number of items in this response.
		ResourceCollection<ModelRep> modelsCollection = new ResourceCollection<ModelRep>
				( models, requestParams.getStart(), requestParams.getLimit(), models.size(), collectionLinks,
						MODELS_MEDIA_TYPES, MODELS_COLLECTION_NAME );

		// add links [self, delete, load]
		String modelsUrl = RestUtils.getRelativeRestPath( "/models" );
		// The self link keeps the caller's query string, so following it repeats the same filter.
		String uri = RestUtils.getUrlWithParams( request, modelsUrl );
		LinkUtils.addSelfLink( modelsCollection, uri, "application/vnd.sas.risk.modimp.model" );
		// The batch delete link points at /modelsBase; the deletions endpoint itself is mapped to
		// /modelsBase/deletions.
		LinkUtils.addBatchDeleteLink( modelsCollection, RestUtils.getRestPath( "/modelsBase" ) );

		Link loadLink = new Link( HttpMethod.POST.name(), LOAD_MODELS_REL, RestUtils.getRelativeRestPath( "/modelsBase/loads" ) );
		loadLink.setType( "application/vnd.sas.risk.modimp.model.load.request" );
		loadLink.setResponseType( "application/vnd.sas.risk.modimp.load.result" );
		// The load link goes into the same Links object that was given to the collection
		// constructor above.
		collectionLinks.add( loadLink );

		final HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl( "no-cache" );
		return new ResponseEntity<ResourceCollection<ModelRep>>( modelsCollection,
				httpHeaders, HttpStatus.OK );
	}

	/** API to get model. */
	@ApiOperation( value = "Get model", notes = "Returns the model for given ID", httpMethod = "GET" )
	@ApiResponses( value =
	{
		@ApiResponse( code = 200, message = "OK", responseHeaders =
		@ResponseHeader( name=HttpHeaders.ETAG, description = "ETag for the model", response = String.class ) ),
		@ApiResponse( code = 404, message = "Model group ID not found", response = Error.class )
	} )
	@RequestMapping( value = "/models/{modelId}", method =
	{RequestMethod.GET, RequestMethod.HEAD}, produces =
	{"application/vnd.sas.risk.modimp.model+json", "application/json"} )
	@ResponseBody
	public ResponseEntity<ModelRep> getModel
	(
			@ApiParam( value = "Model ID", required = true ) @PathVariable( "modelId" ) String modelId,
			@ApiParam( value = "Limit on how many hazard curves to return, 0 - no limit" )
				@RequestParam( value = "hazardCurveLimit", required = false, defaultValue = "0" ) int hazardCurveLimit
	)
	{
		// parse modelId/sk integer
		int modelSk = IdUtils.idToSk( modelId );

		// query model
		ModelRep model = modelService.getModelRep( modelSk, null );

		// A limit of 0 (the default) or any negative value leaves all curves untouched, and a
		// model without hazard curves skips trimming.
		if ( hazardCurveLimit > 0 && model.getHazardCurves() != null )
		{
			// Trimming changes the model in place, before the links and the ETag are set.
			cutHazardCurves( model.getHazardCurves(), hazardCurveLimit );
		}

		// get model links
		model.setLinks( getModelLinks( model, LinkScope.DETAILS ) );

		final HttpHeaders httpHeaders = new HttpHeaders();
		// The ETag is computed only after trimming and link setting, so it is taken from the model
		// in the form actually returned.
		httpHeaders.setETag( RestUtils.buildETag( model ) );
		return new ResponseEntity<ModelRep>( model, httpHeaders, HttpStatus.OK );
	}

	
	/**
	 * Trims hazard curves in place to the first hazardCurveLimit values; the caller only calls it
	 * with a positive limit and non-null curves.
	 */
	private static void cutHazardCurves( HazardCurvesRep hazardCurves, int hazardCurveLimit )
	{
		List<String> header = hazardCurves.getHeader();
		// The full header length is stored before any cut, so clients can tell how many curves
		// existed even when none are removed.
		hazardCurves.setOriginalLength( header.size() );
		// Only trims when the header is longer than the limit; with 5 headers and limit 5 nothing
		// changes, but originalLength is still set to 5.
		if ( header.size() > hazardCurveLimit )
		{
			// The header keeps one entry more than the limit while each value list keeps exactly
			// the limit: with a header of 10 and limit 3, the header keeps 4 entries and each
			// value list keeps 3.
			header = hazardCurves.getHeader().subList( 0, hazardCurveLimit+1 );
			hazardCurves.setHeader( header );
			// Each value list is cut to hazardCurveLimit entries, so each must hold at least that
			// many values or subList throws IndexOutOfBoundsException.
			for ( HazardAgeBasedValuesRep value : hazardCurves.getAllAgeBasedHazardValues() )
			{
				List<BigDecimal> valueList = value.getHazardValues();
				// subList returns a view of the original list, and that view is stored back on the
				// value.
				valueList = valueList.subList( 0, hazardCurveLimit );
				value.setHazardValues( valueList );
			}
		}
	}

	/** API to delete model.   */
	@ApiOperation( value = "Delete model", notes = "Deletes model" )
	@ApiResponses( value =
	{
		@ApiResponse( code = 204, message = "No Content" ),
		@ApiResponse( code = 409, message = "Model is used and cannot be deleted", response = Error.class )
	} )
	@RequestMapping( value = "/models/{modelId}", method = RequestMethod.DELETE )
	@ResponseStatus( HttpStatus.NO_CONTENT )
	public void deleteModel
	(
		@ApiParam( value = "Model IDs to delete", required = true ) @PathVariable( "modelId" ) String modelId
	)
	{
		// Logs the raw path value before parsing, so a malformed id still appears in the log.
		logger.info( "deleteModels ids=" + modelId );
		// The public id is converted to the integer surrogate key the service works with.
		int modelSk = IdUtils.idToSk( modelId );
		// The single key is wrapped in a list so the batch delete path handles one model too; the
		// same false flag is passed as in the batch endpoint.
		modelService.deleteModels( Arrays.asList( modelSk ), false );
	}
	
	/** API to delete models.   */
	@ApiOperation( value = "Delete models", notes = "Deletes models" )
	@ApiResponses( value =
	{
		@ApiResponse( code = 400, message = "Invalid selection type", response = Error.class ),
		@ApiResponse( code = 409, message = "Model is used and cannot be deleted", response = Error.class )
	} )
	@RequestMapping( value = "/modelsBase/deletions", method = RequestMethod.POST,
		consumes =
		{"application/vnd.sas.selection+json", "application/json"}, produces =
		{"application/json"} )
	@ResponseStatus( HttpStatus.OK )
	public ResponseEntity<ResourceSelectionResponse> deleteModels
	(
		@ApiParam( value = "Delete request" ) @RequestBody ResourceSelection resourceSelection
	)
	{
		// get ids from selection
		List<Integer> ids = ResourceSelectionHelper.getIds( resourceSelection );
		// Ids are logged before the null check, so a rejected selection still shows in the log.
		logger.info( "deleteModels ids=" + ids );
		// Checked before any deletion, so a selection with a null id deletes nothing.
		IdUtils.assertNoNullIds( ids );

		// delete models
		modelService.deleteModels( ids, false );

		// build selection response
		return new ResponseEntity<ResourceSelectionResponse>(
				ResourceSelectionHelper.buildResponseSelection( ids ), HttpStatus.OK );
	}

	/** API to get model code. */
	@ApiOperation( value = "Get model code", notes = "Returns the model code for given model ID", httpMethod = "GET" )
	@ApiResponses( value =
	{
		@ApiResponse( code = 200, message = "OK", responseHeaders =
		@ResponseHeader( name=HttpHeaders.CACHE_CONTROL, description = "no-cache", response = String.class ) ),
		@ApiResponse( code = 404, message = "Model ID not found", response = Error.class )
	} )
	@RequestMapping( value = "/models/{modelId}/code", method =
	{RequestMethod.GET, RequestMethod.HEAD}, produces =
	{"application/vnd.sas.risk.modimp.model.code+json", "application/json"} )
	@ResponseBody
	public ResponseEntity<ModelCodeRep> getModelCode
	(
		@ApiParam( value = "Model ID", required = true ) @PathVariable( "modelId" ) String modelId,
		@ApiParam( value = "Generated model code type" )
			@RequestParam( value = "codeType", defaultValue = "procModel" ) CodeType codeType
	)
	{
		// parse modelId/sk integer
		int modelSk = IdUtils.idToSk( modelId );

		// query model code
		ModelCodeRep modelCode = modelService.getModelCodeRep( modelSk, codeType );
		// Links are built from the code representation's own id, giving a self link to the code
		// and an "up" link to the model.
		modelCode.setLinks( getModelCodeLinks( modelCode ) );

		final HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl( "no-cache" );
		return new ResponseEntity<ModelCodeRep>( modelCode, httpHeaders, HttpStatus.OK );
	}

	/** API to load models.   */
	@ApiOperation( value = "Load models", notes = "Loads the models from the datasets" )
	@ApiResponses( value =
	{
		@ApiResponse( code = 200, message = "OK" ),
		@ApiResponse( code = 400, message = "Invalid model path", response = Error.class )
	} )
	@RequestMapping( value = "/modelsBase/loads", method = RequestMethod.POST,
		consumes =
		{"application/vnd.sas.risk.modimp.model.load.request+json", "application/json"},
		produces =
		{"application/vnd.sas.risk.modimp.load.result+json", "application/json"} )
	@ResponseBody
	public ResponseEntity<BatchLoadResultRep> loadModels
	(
		@ApiParam( value = "Load parameters", required = true ) @RequestBody LoadModelRequestRep modelRequestRep
	)
	{
		// The path is logged before validation, so an empty path is also recorded.
		String path = modelRequestRep.getPath();
		logger.info( "loadModels baseDir=" + path );
		// An empty path is rejected with the INVALID_PATH error type before the loader service is
		// called.
		ValidationHelper.validateNotEmpty( MimErrorType.INVALID_PATH,
				Messages.getString( "ModelController.Error.PathCannotBeEmpty.txt" ), path );

		// The loader returns a batch result object that is sent back with status 200.
		BatchLoadResultRep result = modelDataLoaderService.loadModels( path );
		return new ResponseEntity<BatchLoadResultRep>( result, HttpStatus.OK );
	}

	/** API to save models.   */
	@ApiOperation( value = "Save models", notes = "Save models" )
	@ApiResponses( value =
	{
		@ApiResponse( code = 200, message = "OK" )
	} )
	@RequestMapping( value = "/models", method = RequestMethod.POST, 
		consumes =
		{
			"application/vnd.sas.risk.codegen.save.models.request+json",
			"application/json"
		},
		produces =
		{
			"application/vnd.sas.risk.codegen.save.models.result+json",
			"application/json"
		} )
	@ResponseBody
	public ResponseEntity<SaveModelsResultRep> saveModels
	(
		@ApiParam( value = "Load parameters", required = true ) @RequestBody SaveModelsRequestRep modelRequestRep
	)
	{        
		// The request's model list and its force-update flag go to the loader service unchanged;
		// this handler does no validation of its own.
		SaveModelsResultRep result = modelDataLoaderService.saveModels( 
			modelRequestRep.getModels(), modelRequestRep.isForceUpdate() );
		
		return new ResponseEntity<>( result, HttpStatus.OK );
	}

	/** API to list model load candidates. */
	@ApiOperation( value = "Lists model directories", notes = "Returns available models directories for loading", httpMethod = "GET" )
	@ApiResponses( value =
	{
		@ApiResponse( code = 200, message = "OK", responseHeaders =
		@ResponseHeader( name=HttpHeaders.CACHE_CONTROL, description = "no-cache", response = String.class ) )
	} )
	@RequestMapping( value = "/modelsBase/loadsBase/candidates", method =
	{RequestMethod.GET, RequestMethod.HEAD}, produces =
	{"application/vnd.sas.collection+json", "application/json"} )
	@ResponseBody
	public ResponseEntity<ResourceCollection<String>> getModelImportCandidates()
	{
		// The candidate names come from the directory service and are returned as plain strings,
		// with no per-item links.
		List<String> overrideFilenames = directoryService.getModelImportFilenames();
		// Start 0 and limit -1 describe the full list as one page; the total is the list size, and
		// the collection has no links of its own until the self link is added.
		ResourceCollection<String> overridesCollection = new ResourceCollection<String>
				( overrideFilenames, 0, -1, overrideFilenames.size(), null, "application/json",
						MODEL_IMPORT_CANDIDATES_COLLECTION_NAME );

		String uri = RestUtils.getRelativeRestPath( "/modelsBase/loadsBase/candidates" );
		LinkUtils.addSelfLink( overridesCollection, uri, "application/json" );

		final HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl( "no-cache" );
		return new ResponseEntity<ResourceCollection<String>>( overridesCollection,
				httpHeaders, HttpStatus.OK );
	}
	
	/** API to generate transition states based on supplied models. */
    @ApiOperation( value = "Generate transition states", 
            notes = "Generates transition states for given list of models" )
    @ApiResponses( value =
    { 
        @ApiResponse( code = 404, message = "Model ID not found", response = Error.class ),
        @ApiResponse( code = 400, message = "Invalid request", response = Error.class )
    } )
    @RequestMapping( value = "/modelsBase/transitionStates", method = RequestMethod.POST, 
            consumes =  { "application/json" },
            produces = 
            { 
                "application/vnd.sas.collection+json",
                "application/json"
            } )
    @ResponseStatus( HttpStatus.OK )
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelTransitionMatrixRep>> 
        generateTransitionStates(
                    @ApiParam( value = "Models to generate transition states for", required = true ) @RequestBody List<ModelRep> models )
    {
        // A null or empty body is rejected with NO_MODELS before any database access.
        if ( models == null || models.isEmpty() )
            throw new MimBadRequestException( MimErrorType.NO_MODELS,
                    Messages.getString( "ModelController.Error.NoModelsProvided.txt" ) );
        
        logger.debug( String.format( "Generating transition matrices for %d models", models.size() ) );

        // Only each model's key is used; the models are re-read from the database by key, so any
        // other fields sent by the client are ignored and duplicate keys yield one model.
        models = refreshModelsFromDb( models );
        
        // The transition states are built from the refreshed models, not from the request body.
        final List<ModelTransitionMatrixRep> tms = ModelTransitionHelper.generateTransitionalStates( models );
        
        // Returned as a single page (start 0, limit -1) with no collection links.
        final ResourceCollection<ModelTransitionMatrixRep> tmsCollection = new ResourceCollection<ModelTransitionMatrixRep>
            ( tms, 0, -1, tms.size(), null, "application/json",
                    TRANSITION_STATES_COLLECTION_NAME );
        
        return new ResponseEntity<>( tmsCollection, HttpStatus.OK );
    }

	/**
	 * Retrieve the links for a model code.
	 *
	 * @param model
	 *            The model code.
	 * @return The list of links for this model code.
	 */
	private static List<Link> getModelCodeLinks( ModelCodeRep model )
	{
		// Both links use the code representation's id, which is the same value the code was
		// requested with.
		Links links = new Links();

		// self
		String selfUrl = RestUtils.getRestPath( "/models", model.getId(), "/code" );
		Link selfLink = new Link( HttpMethod.GET.name(), "self", selfUrl );
		selfLink.setType( "application/vnd.sas.risk.modimp.model.code" );
		links.add( selfLink );

		// model links
		String modelName = "up";
		// The "up" relation points back to the model resource that owns this code.
		String modelUrl = RestUtils.getRestPath( "/models", model.getId() );
		Link modelLink = new Link( HttpMethod.GET.name(), modelName, modelUrl );
		modelLink.setType( "application/vnd.sas.risk.modimp.model" );
		links.add( modelLink );

		return links.getLinks();
	}

	/** API to list abstract models. */
    @ApiOperation( value = "List abstract models", 
            notes = "Returns available abstract models that are not part of any modeling systems or black-box model groups", 
            httpMethod = "GET" )
    @ApiResponses( 
        value =
        {
        @ApiResponse( code = 200, message = "OK", responseHeaders =
            @ResponseHeader( name = HttpHeaders.CACHE_CONTROL, description = "no-cache", response = String.class ) )
        } )
    @RequestMapping( value = "/modelsBase/models", method =
            { RequestMethod.GET, RequestMethod.HEAD },
            produces =
            { "application/vnd.sas.collection+json", "application/json" } )
    @ResponseBody
    public ResponseEntity<ResourceCollection<AbstractModel>> getAbstractModels( HttpServletRequest request )
    {
        // get translated AbstractModel beans
        final List<AbstractModel> models = beanService.getAllModelsBasicOnly( false, false );
        
        // build collection representation
        final Links collectionLinks = new Links();
        // Like the other full-list collections, it uses start 0, limit -1 and the list size as
        // total.
        final ResourceCollection<AbstractModel> abstractModelsCollection = 
                new ResourceCollection<AbstractModel>( models, 0, -1, models.size(), collectionLinks,
                ABSTRACT_MODELS_MEDIA_TYPES, ABSTRACT_MODELS_COLLECTION_NAME );
        
        // add links [self]
        final String abstractModelsUrl = RestUtils.getRelativeRestPath( "/modelsBase/models" );
        // The self link keeps the request's query string.
        final String uri = RestUtils.getUrlWithParams( request, abstractModelsUrl );
        LinkUtils.addSelfLink( abstractModelsCollection, uri, "application/vnd.sas.risk.codegen.beans.models.abstractmodel" );
        final HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setCacheControl( "no-cache" );
        return new ResponseEntity<ResourceCollection<AbstractModel>>( abstractModelsCollection,
                httpHeaders, HttpStatus.OK );
    }

	/** API to list abstract models with details. */
    @ApiOperation( value = "List abstract models with detail", 
            notes = "Returns specified abstract models with details like variables, transitions and pd curves", 
            httpMethod = "GET" )
    @ApiResponses( 
        value =
        {
        @ApiResponse( code = 200, message = "OK", responseHeaders =
            @ResponseHeader( name = HttpHeaders.CACHE_CONTROL, description = "no-cache", response = String.class ) )
        } )
    @RequestMapping( value = "/modelsBase/modelDetails", method =
        { RequestMethod.POST, RequestMethod.HEAD },
        consumes = 
        { "application/vnd.sas.selection+json", "application/json" },
        produces = 
        { "application/vnd.sas.collection+json", "application/json" } )
    @ResponseBody
    public ResponseEntity<ResourceCollection<AbstractModel>> getAbstractModelsDetail( 
            @ApiParam( value = "Identifiers of models" ) @RequestBody ResourceSelection resourceSelection,
            HttpServletRequest request )
    {
        // get ids from selection
        final List<Integer> ids = ResourceSelectionHelper.getIds( resourceSelection );
        // Ids are logged before the null check, so rejected selections still appear in the log.
        logger.info( "Models ids=" + ids );
        // Rejects a selection with null ids before any detail lookup.
        IdUtils.assertNoNullIds( ids );

        // get translated AbstractModel beans
        final List<AbstractModel> models = beanService.getAllModelsWithDetail( ids ); 
        
        // build collection representation
        final Links collectionLinks = new Links();
        // Same shape as the basic abstract-model list; only the collection name differs, so
        // clients can tell the two lists apart.
        final ResourceCollection<AbstractModel> abstractModelsDetailCollection = 
                new ResourceCollection<AbstractModel>( models, 0, -1, models.size(), collectionLinks,
                ABSTRACT_MODELS_MEDIA_TYPES, ABSTRACT_MODELS_DETAIL_COLLECTION_NAME );
        
        // add links [self]
        final String abstractModelsDetailUrl = RestUtils.getRelativeRestPath( "/modelsBase/modelDetails" );
        // The self link points at the POST endpoint; the selection body is not part of that URL.
        final String uri = RestUtils.getUrlWithParams( request, abstractModelsDetailUrl );
        LinkUtils.addSelfLink( abstractModelsDetailCollection, uri, "application/vnd.sas.risk.codegen.beans.models.abstractmodel" );
        final HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setCacheControl( "no-cache" );
        return new ResponseEntity<ResourceCollection<AbstractModel>>( abstractModelsDetailCollection,
                httpHeaders, HttpStatus.OK );
    }

	/**
	 * Retrieve the links for a model.
	 *
	 * @param model
	 *            The model.
	 * @param linkScope
	 *            The scope the links are built for.
	 * @return The list of links for this model.
	 */
	/*package*/
	static List<Link> getModelLinks( ModelRep model, LinkScope linkScope )
	{
		// Package-private and static so other code in this package can build the same model links
		// without a controller instance.
		Links links = new Links();

		// model self
		String modelUrl = RestUtils.getRestPath( "/models", model.getSk() );
		Link selfLink = new Link( HttpMethod.GET.name(), "self", modelUrl );
		selfLink.setType( "application/vnd.sas.risk.modimp.model" );
		links.add( selfLink );

		// A hidden model gets only its self link, whatever the scope and the user's rights.
		if (model.isHidden())
			return links.getLinks();

		// add code link if model has it
		if ( linkScope == LinkScope.DETAILS && model.hasCode() )
		{
			String modelCodeUrl = RestUtils.getRestPath( "/models", model.getSk(), "/code" );
			Link codeLink = new Link( HttpMethod.GET.name(), "code", modelCodeUrl );
			codeLink.setType( "application/vnd.sas.risk.modimp.model.code" );
			links.add( codeLink );
		}

		// add delete link if user can modify
		if ( ( linkScope == LinkScope.DETAILS || linkScope == LinkScope.LIST ) && SecurityUtils.canModify( model ) )
		{
			Link deleteLink = new Link( HttpMethod.DELETE.name(), "delete", modelUrl );
			links.add( deleteLink );
		}

		return links.getLinks();
	}

    /**
     * Collects each model's key into a set, so duplicates collapse: models with keys 5, 5 and 7
     * give the set {5, 7}, and the service is asked for two models.
     */
    private ArrayList<ModelRep> refreshModelsFromDb( List<ModelRep> models )
    {
        final Set<Integer> ids = new HashSet<>();
        for ( ModelRep model : models )
            ids.add( model.getSk() );
        // The service result is copied into a new ArrayList to match the return type.
        return new ArrayList<>( modelService.getModelReps( ids ) );
    }
}
