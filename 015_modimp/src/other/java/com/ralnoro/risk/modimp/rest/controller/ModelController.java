package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.expr.SortBy;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.codegen.types.ModelFormType;
import com.ralnoro.risk.modimp.codegen.services.CodeType;
import com.ralnoro.risk.modimp.rest.RestURIConstants;
import com.ralnoro.risk.modimp.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.model.DataLoaderService;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.ModelFilter;
import com.ralnoro.risk.modimp.services.model.ModelTransitionHelper;
import com.ralnoro.risk.modimp.services.model.reps.BatchLoadResultRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardAgeBasedValuesRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardCurvesRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller for all models.  the api is defined as follows following are available via this controller: <br>
 * 
 * models related : <br>
 * - GET /models : get all models. <br>
 * - GET /models/{id} : get a particular model. <br>
 * - DELETE /models/{modelId} : delete models by id. <br>
 * - DELETE /models?modelId=... : delete models by model id list. <br>
 * - GET /models/modelForms : get all available model forms. <br>
 * - GET /models/{id}/code : retrieve code of a specified model. <br>
 * - POST /models/load?baseDir=... : load models from a source directory. <br>
 * - GET /models/imports : retrieve a list of model import files. <br>
 * - POST /models/transitionStates : generate transitional states. <br>
 *
 */
@Controller
@RequestMapping("/models")
public class ModelController {

	private static final Logger logger = Logger.getLogger(ModelController.class);

	private static final String MODELS_COLLECTION_NAME = "models";
	private static final String MODEL_FORMS_COLLECTION_NAME = "modelForms";

	private static final String MODELS_MEDIA_TYPES = ResourceCollection.accepts(new String[] {"application/vnd.sas.modimp.rest.model+json", "application/json"});

	private static final String LOAD_MODELS = "loadModels";

	private static final String MODEL_IMPORTS_COLLECTION_NAME = "modelImports";

	private static final String GENERATE_TRANSITION_STATES_REL = "generateTransitionStates";
	private static final String TRANSITION_STATES_COLLECTION_NAME = "transitionStates";

	static {
		// These root links are registered once, when the class is loaded. Their paths must match
		// the @RequestMapping paths below, which are "/models" plus the sub-path.
		RootController.addLink(HttpMethod.GET, MODELS_COLLECTION_NAME, "/models", "application/vnd.sas.collection");
		RootController.addLink(HttpMethod.GET, MODEL_FORMS_COLLECTION_NAME, "/models/modelForms", "application/vnd.sas.collection");
		RootController.addLink(HttpMethod.GET, MODEL_IMPORTS_COLLECTION_NAME, "/models/imports", "application/vnd.sas.collection");
		RootController.addLink(HttpMethod.POST, GENERATE_TRANSITION_STATES_REL, "/models/" + TRANSITION_STATES_COLLECTION_NAME, 
				"application/vnd.sas.modimp.model.transitionMatrix");
	}
	

	private MipModelService inventoryService;
	private DataLoaderService modelDataLoaderService;
	private DirectoryService directoryService;

	/**
	 * All three services are set only here and are never reassigned.
	 */
	@Autowired
	public ModelController(final MipModelService inventoryService, final DataLoaderService modelDataLoaderService, final DirectoryService directoryService) {
		this.inventoryService = inventoryService;
		this.modelDataLoaderService = modelDataLoaderService;
		this.directoryService = directoryService;
	}

	/**
	 * Retrieve all models, filtered by the request's query parameters and sorted by sortBy.
	 *
	 * @return A collection of models
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
	public @ResponseBody
	ResponseEntity<ResourceCollection<ModelRep>> getModels(final @RequestParam(value = "sortBy", required = false) String sortBy,
			final @RequestParam(value = "fields", required = false) String fields, final HttpServletRequest request) {

		// Adding filter support for model resource
		final Set<String> fieldNameSet = ModelFilter.FILTER_FIELDS_MAP.keySet();
		// The same field-name set drives both the filter map and the sort-key check below, so only
		// filterable fields can be sorted on.
		final Map<String, String> fieldValues = RepFilterBaseVisitor.buildFilterMap(request, fieldNameSet);

		// Create a ModelFilter from filter values
		final ModelFilter modelFilter = new ModelFilter(fieldValues);

		// Create request parameters object
		final List<SortKey> sortKeys = SortBy.parseSortKeys(sortBy);
		RequestParams.validateSortKeys(sortKeys, fieldNameSet);

		final RequestParams requestParams = new RequestParams(sortKeys, fields);

		final List<ModelRep> models = inventoryService.getModelReps(modelFilter, requestParams);

		// Add links to the models
		for (final ModelRep model : models) {
			final List<Link> links = getModelLinks(model);
			model.setLinks(links);
		}

		// Wrap models in a Resource Collection
		final Links collectionLinks = new Links();
		// The count is the number of models in this result, not a total across pages.
		final ResourceCollection<ModelRep> modelsCollection = new ResourceCollection<ModelRep>(models, requestParams.getStart(), requestParams.getLimit(), models.size(), collectionLinks, MODELS_MEDIA_TYPES, MODELS_COLLECTION_NAME);
		final String modelsUrl = RestUtils.getRelativeRestPath("/models");
		// The self link keeps the caller's query string, so following it repeats the same filter.
		final String uri = RestUtils.getUrlWithParams(request, modelsUrl); // add filter query string to url
		RestUtils.addSelfLink(modelsCollection, uri);

		// Add "create" link to collection
		final Link loadLink = new Link(HttpMethod.POST.name(), "create", modelsUrl + "/load",
				null, LOAD_MODELS);
		// The create link is added after the collection was built, to the same Links object that
		// was passed into it.
		collectionLinks.add(loadLink);

		return new ResponseEntity<ResourceCollection<ModelRep>>(modelsCollection, HttpStatus.OK);
	}

	/**
	 * Retrieve a model given its ID
	 *
	 * @param id The model ID
	 * @param fields the list of fields to return
	 * @param hazardCurveLimit the maximum number of hazard curve values to return, 0 for all
	 * @return The model.
	 */
	@RequestMapping(value = "/{id}", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody
	ResponseEntity<ModelRep> getModel(@PathVariable("id") final int id,
	        @RequestParam(value = "fields", required = false) final List<String> fields,
	        @RequestParam(value = "hazardCurveLimit", required = false, defaultValue = "0") final int hazardCurveLimit) {
		
		
		final ModelRep model = inventoryService.getModelRep(id, fields);

		// cut Hazard curve values, this will reduce size of the result.
		if (hazardCurveLimit > 0 && model.getHazardCurves() != null) {
			// A limit of 0 or below, or a model without curves, leaves the curves whole.
			cutHazardCurves(model.getHazardCurves(), hazardCurveLimit);
		}
		
		// Add links for the model
		final List<Link> links = getModelLinks(model);
		model.setLinks(links);

		// Add headers: Last-Modified / ETag
		final long updatedTime = model.getCreatedTime().getTime();
		// Last-Modified and the ETag both come from the model's created time, so two responses
		// with the same created time carry the same values.
		final HttpHeaders repHeaders = RestUtils.addHeaders(new HttpHeaders(), updatedTime, RestUtils.toETag(updatedTime));

		return new ResponseEntity<ModelRep>(model, repHeaders, HttpStatus.OK);
	}

	/**
	 * Trims the header and every age-based value list in place. originalLength always keeps the
	 * untrimmed header size. For example, with a header of 11 entries and a limit of 3, the header
	 * keeps 4 entries, each value list keeps 3, and originalLength is 11.
	 */
	private static void cutHazardCurves(final HazardCurvesRep hazardCurves, final int hazardCurveLimit) {
		List<String> header = hazardCurves.getHeader();
		hazardCurves.setOriginalLength(header.size());

		if (header.size() > hazardCurveLimit) {
			// the header keeps one entry more than the value lists
			header = hazardCurves.getHeader().subList(0, hazardCurveLimit + 1);
			hazardCurves.setHeader(header);

			for (final HazardAgeBasedValuesRep value : hazardCurves.getAllAgeBasedHazardValues()) {
				List<BigDecimal> valueList = value.getHazardValues();
				// Every value list must hold at least hazardCurveLimit entries, or subList throws
				// IndexOutOfBoundsException. The list set back on the rep is a view over the
				// original list.
				valueList = valueList.subList(0, hazardCurveLimit);
				value.setHazardValues(valueList);
			}
		}
	}
	
	/**
	 * Delete the models given their ids.
	 *
	 * @param modelIds The ids of the models to be deleted.
	 */
	@RequestMapping(value = "/{modelId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody
	void deleteModel(@PathVariable("modelId") final List<Integer> modelIds) {
		// Spring splits a comma-separated path value into the list, so "/models/3,5" deletes
		// models 3 and 5.
		logger.info("deleteModel model id=" + modelIds);

		RestUtils.assertNoNullIds(modelIds);
		// These ids go straight to deleteModels. The query-parameter variant below maps its ids
		// through getModelSks first.
		inventoryService.deleteModels(modelIds, false);
	}

	/**
	 * Delete models given a modelId list
	 *
	 * @param modelId A collection of model ids, separated by "|", max 40 allowed.
	 */
	@RequestMapping(value = "", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody
	void deleteModels(@RequestParam(value = "modelId", required = false) final String modelId) {

		List<String> modelIds = null;
		if (modelId != null) {
			// StringUtils.split drops empty tokens, so "3||5" gives ["3","5"]. A lone "|" gives an
			// empty list, which is rejected below.
			modelIds = Arrays.asList(StringUtils.split(modelId, '|'));
		}

		// Between 1 and 40 model ids are allowed
		if (modelIds == null || modelIds.isEmpty() || modelIds.size() > 40) {
			// The raw parameter goes into the message, so it reads null when modelId is missing.
			throw new MimBadRequestException(MimErrorType.BAD_FILTER, MessageFormat.format(
					Messages.getString("ModelController.Error.InvalidModelIdList.fmt"), modelId));
		}

		logger.info("deleteModel modelId=" + modelIds);
		// Ids with no matching model are dropped. If none match, nothing is deleted and 204 is
		// still returned.
		final List<Integer> modelSks = inventoryService.getModelSks(modelIds);
		if (modelSks.size() > 0) {
			inventoryService.deleteModels(modelSks, false);
		}
	}

	/**
	 * Retrieve all model Forms
	 *
	 * @return The model forms
	 */
	@RequestMapping(value = "/modelForms", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
	public @ResponseBody
	ResponseEntity<ResourceCollection<NamedEntityRep>> getModelForms() {

		final List<NamedEntityRep> modelForms = inventoryService.getModelForms();

		// Create a Resource Collection of model forms
		ResourceCollection<NamedEntityRep> modelFormsCollection = new ResourceCollection<NamedEntityRep>(
		        modelForms, 0, -1, modelForms.size(), null, RestURIConstants.NAMED_ENTITY_MEDIA_TYPES,
		        MODEL_FORMS_COLLECTION_NAME);

		return new ResponseEntity<ResourceCollection<NamedEntityRep>>(modelFormsCollection, HttpStatus.OK);
	}

	/**
	 * Fetches the code of a model given its id.
	 *
	 * @param id The requested model id.
	 * @param codeType The type of code to return.
	 * @return The code of the model.
	 */
	@RequestMapping(value = "/{id}/code", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody
	ResponseEntity<ModelCodeRep> getModelCode(final @PathVariable("id") int id,
	        final @RequestParam(value = "codeType", defaultValue = "procModel") CodeType codeType,
	        final HttpServletRequest request) {

		// codeType is procModel when the parameter is absent.
		final ModelCodeRep modelCode = inventoryService.getModelCodeRep(id, codeType);

		// Add links for the model code
		final List<Link> links = getModelCodeLinks(modelCode);
		modelCode.setLinks(links);

		return new ResponseEntity<ModelCodeRep>(modelCode, HttpStatus.OK);
	}

	/**
	 * Load models from a base directory.
	 *
	 * @param modelInputRootDir The directory to load the models from
	 * @return The result of the batch load
	 */
	@RequestMapping(value = "/load", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody
	ResponseEntity<BatchLoadResultRep> loadModels(@RequestParam(value = "baseDir", required = true) final String modelInputRootDir) {

		logger.info("loadModels baseDir=" + modelInputRootDir);

		// required=true already rejects a missing parameter. This check also rejects blank and
		// whitespace-only values.
		if (modelInputRootDir == null || modelInputRootDir.trim().isEmpty()) {
			throw new MimBadRequestException(MimErrorType.INVALID_PATH, Messages.getString("ModelController.Error.PathCannotBeEmpty.txt"));
		}

		final BatchLoadResultRep result = modelDataLoaderService.loadModels(modelInputRootDir);
		// The weak ETag comes from the result's hashCode and Last-Modified is the current time, so
		// both describe this response only.
		final String etag = RestUtils.hashCodeToWeakETag(result.hashCode());
		final HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);

		final Link link = new Link(RequestMethod.POST.toString(), "self");
		headers.add("Location", link.getHref());

		return new ResponseEntity<>(result, headers, HttpStatus.OK);
	}

	/**
	 * Retrieve all model import files
	 *
	 * @return The model import file names
	 */
	@RequestMapping(value = "/imports", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
	public @ResponseBody
	ResponseEntity<ResourceCollection<String>> getModelImports() {

		final List<String> overrideFilenames = directoryService.getModelImportFilenames();

		// Create a Resource Collection model import files
		ResourceCollection<String> overridesCollection = new ResourceCollection<String>(
		        overrideFilenames, 0, -1, overrideFilenames.size(), null, MediaType.APPLICATION_JSON_VALUE,
		        MODEL_IMPORTS_COLLECTION_NAME);
		final String uri = RestUtils.getRelativeRestPath("/models/imports");
		RestUtils.addSelfLink(overridesCollection, uri);

		return new ResponseEntity<>(overridesCollection, HttpStatus.OK);
	}

	/**
	 * Generates a new set of transitional states based on the models given as input.
	 *
	 * @param models A set of {@link ModelRep} instances, for which to generate transitional matrices.
	 * @return A set of transitional matrices for the input models.
	 */
	@RequestMapping(value = "/" + TRANSITION_STATES_COLLECTION_NAME, method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE,
			"application/vnd.sas.collection+json" })
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseBody ResponseEntity<ResourceCollection<ModelTransitionMatrixRep>> generateTransitionStates(@RequestBody final List<ModelRep> models) {
		// A missing or empty body is rejected before the helper is called.
		if (models == null || models.isEmpty()) {
			throw new MimBadRequestException(MimErrorType.NO_MODELS, Messages.getString("ModelController.Error.NoModelsProvided.txt"));
		}
		logger.debug(String.format("Generating transition matrices for %d models", models.size()));
		final List<ModelTransitionMatrixRep> tms = ModelTransitionHelper.generateTransitionalStates(models);

		ResourceCollection<ModelTransitionMatrixRep> tmsCollection = new ResourceCollection<ModelTransitionMatrixRep>(tms, 0, -1, tms.size(), null,
				MediaType.APPLICATION_JSON_VALUE, TRANSITION_STATES_COLLECTION_NAME);
		
		return new ResponseEntity<>(tmsCollection, HttpStatus.OK);
	}
	
	/**
	 * Get model code links.
	 * 
	 * @param model the model code
	 * @return the self and model links
	 */
	private static List<Link> getModelCodeLinks(final ModelCodeRep model) {
		final Links links = new Links();
		// Add self link
		final String selfUrl = RestUtils.getRestPath("/models", model.getId(), "/code");
		final Link selfLink = new Link(HttpMethod.GET.name(), "self", selfUrl);
		selfLink.setType("application/vnd.sas.modimp.rest.model+json");
		selfLink.setTitle(model.getName());
		links.add(selfLink);

		// Add model link
		final String modelUrl = RestUtils.getRestPath("/models", model.getId());
		final Link modelLink = new Link(HttpMethod.GET.name(), "model", modelUrl);
		modelLink.setType("application/vnd.sas.modimp.rest.model+json");
		links.add(modelLink);

		return links.getLinks();
	}

	/**
	 * Get model links.
	 * 
	 * @param model the model
	 * @return the self, code and delete links the model has
	 */
	static List<Link> getModelLinks(final ModelRep model) {
		final Links links = new Links();

		// Add self link
		final String modelUrl = RestUtils.getRestPath("/models", model.getId());
		final Link selfLink = new Link(HttpMethod.GET.name(), "self", modelUrl);
		selfLink.setType("application/vnd.sas.modimp.rest.model+json");
		selfLink.setTitle(model.getName());
		links.add(selfLink);

		// Add code link
		if (model.getFormType() != ModelFormType.external) {
			final String modelCodeUrl = RestUtils.getRestPath("/models", model.getId(),
					"/code");
			final Link codeLink = new Link(HttpMethod.GET.name(), "code", modelCodeUrl);
			codeLink.setType("application/vnd.sas.modimp.rest.model.code+json");
			codeLink.setTitle(model.getName());
			links.add(codeLink);

		}

		// Add delete link
		if (SecurityUtils.canModify(model)) {
			// The delete link appears only when SecurityUtils.canModify allows it, and it uses the
			// same URL as the self link. The self link is always present.
			final Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", modelUrl);
			deleteLink.setTitle(model.getName());
			links.add(deleteLink);
		}

		return links.getLinks();
	}
}
