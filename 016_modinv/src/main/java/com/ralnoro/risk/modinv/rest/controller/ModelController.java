package com.ralnoro.risk.modinv.rest.controller;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.expr.SortBy;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modinv.codegen.services.CodeType;
import com.ralnoro.risk.modinv.rest.InventoryRestURIConstants;
import com.ralnoro.risk.modinv.rest.RestURIConstants;
import com.ralnoro.risk.modinv.rest.reps.BatchLoadResultRep;
import com.ralnoro.risk.modinv.rest.reps.ModelCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modinv.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.services.DataLoaderService;
import com.ralnoro.risk.modinv.services.DirectoryService;
import com.ralnoro.risk.modinv.services.InventoryService;
import com.ralnoro.risk.modinv.services.MimBadRequestException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.MimNotFoundException;
import com.ralnoro.risk.modinv.services.ModelFilter;
import com.ralnoro.risk.modinv.services.ModelTransitionHelper;
import com.ralnoro.risk.modinv.services.RequestParams;
import com.ralnoro.risk.modinv.util.Messages;
import com.ralnoro.risk.modinv.util.RestUtils;
import com.ralnoro.risk.modinv.util.SecurityUtils;

import java.util.Arrays;
import java.util.List;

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
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST endpoints for models under /models. Any MimException thrown by a handler here is turned
 * into an error response by handleMimPermissionException at the bottom of the class.
 */
@Controller
@RequestMapping(value = "/models")
public class ModelController
{
      private static final Logger logger = Logger.getLogger(ModelController.class);
      private static final String MODELS_COLLECTION_NAME = "models";
      private static final String MODEL_FORMS_COLLECTION_NAME = "modelForms";
      private static final String MODELS_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.modinv.rest.model+json", "application/json");
      private static final String LOAD_MODELS = "loadModels";
      private static final String MODEL_IMPORTS_COLLECTION_NAME = "modelImports";

      // generate temporal transition states matrices
      private static final String GENERATE_TRANSITION_STATES_REL = "generateTransitionStates";
      private static final String TRANSITION_STATES_COLLECTION_NAME = "transitionStates";

      static 
      { 
          // add entry points to the root controller
          RootController.addLink(HttpMethod.GET, MODELS_COLLECTION_NAME, "/models", "application/vnd.sas.collection");
          RootController.addLink(HttpMethod.GET, MODEL_FORMS_COLLECTION_NAME, "/models/modelForms", "application/vnd.sas.collection");
          RootController.addLink(HttpMethod.GET, MODEL_IMPORTS_COLLECTION_NAME, "/models/imports", "application/vnd.sas.collection");
          RootController.addLink(HttpMethod.POST, GENERATE_TRANSITION_STATES_REL, "/models/transitionStates", "application/vnd.sas.modinv.model.transitionMatrix");
      }

      private InventoryService inventoryService;
      private DataLoaderService modelDataLoaderService;
      private DirectoryService directoryService;

      @Autowired
      public ModelController(InventoryService inventoryService, DataLoaderService modelDataLoaderService, DirectoryService directoryService)
      {
            this.inventoryService = inventoryService;
            this.modelDataLoaderService = modelDataLoaderService;
            this.directoryService = directoryService;
      }

      /**
       * Returns a collection of ModelRep objects
       * @param sortBy sort keys of the result
       * @param modelId id of models to query
       * @param name name of models to query
       * @param formCd '|'-separated model form codes to query
       * @param description description of models to query
       * @param developer name of the model developer
       * @param fields list of model fields to return
       * @param request The HTTP request
       * @return problem if there was an error, otherwise a collection of ModelRep objects if models are found or an empty collection if no models are found
       * @throws MimException if an error occurs while fetching the models
       */
      @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
      @ResponseBody
      public ResponseEntity<ResourceCollection<ModelRep>> getModels(@RequestParam(value = "sortBy", required = false) String sortBy,
                                                                    @RequestParam(value = "modelId", required = false) String modelId,
                                                                    @RequestParam(value = "name", required = false) String name, 
                                                                    @RequestParam(value = "formCd", required = false) String formCd, 
                                                                    @RequestParam(value = "description", required = false) String description, 
                                                                    @RequestParam(value = "developer", required = false) String developer, 
                                                                    @RequestParam(value = "fields", required = false) String fields,  
                                                                    HttpServletRequest request) throws MimException
      {
          // A missing formCd leaves formCds null, which means no form filter. StringUtils.split
          // treats adjacent separators as one and drops empty tokens: "A||B" gives [A, B], and "|"
          // gives an empty list, not null.
          List<String> formCds = null;
          if (formCd != null)
              formCds = Arrays.asList(StringUtils.split(formCd, '|'));
          
          // More than 20 form codes is rejected as a bad filter before any query runs. Exactly 20
          // is accepted.
          if (formCds != null && formCds.size() > 20)
              throw new MimBadRequestException(MimErrorType.BAD_FILTER, Messages.getString("ModelController.Error.FormCdTooLong.txt"));
  
          ModelFilter modelFilter = new ModelFilter(modelId, name, formCds, description, developer);
    
          // Sort keys are checked against the filter field names, so only filterable fields can be
          // used for sorting.
          List<SortKey> sortKeys = SortBy.parseSortKeys(sortBy);
          RequestParams.validateSortKeys(sortKeys, ModelFilter.FILTER_FIELDS_MAP.keySet());
          RequestParams requestParams = new RequestParams(sortKeys, fields);
          List<ModelRep> models = inventoryService.getModelReps(modelFilter, requestParams);

          // Links are built for each model after the fetch because the delete link depends on a
          // per-model permission check.
          for (ModelRep model : models)
          {
              List<Link> links = getModelLinks(model);
              model.setLinks(links);
          }
        
          Links collectionLinks = new Links();
          // The count passed is the number of models in this result.
          ResourceCollection<ModelRep> modelsCollection = new ResourceCollection<ModelRep>(models, requestParams.getStart(), requestParams.getLimit(), models.size(), collectionLinks, MODELS_MEDIA_TYPES, MODELS_COLLECTION_NAME);
        
          String modelsUrl = RestUtils.getRelativeRestPath("/models");
          // The self link keeps the request's query parameters, so following it repeats the same
          // filtered and sorted query.
          String uri = RestUtils.getUrlWithParams(request, modelsUrl);
          RestUtils.addSelfLink(modelsCollection, uri);
          
          // This link's target is modelsUrl + "/load", which is the path of the loadModels
          // handler.
          Link loadLink = new Link(HttpMethod.POST.name(), RestURIConstants.REL_CREATE, modelsUrl + "/load", null, LOAD_MODELS);
          collectionLinks.add(loadLink);

          return new ResponseEntity<ResourceCollection<ModelRep>>(modelsCollection, HttpStatus.OK);
      }

      /**
       * Returns a ModelRep object
       * @param id Risk Model Id
       * @param fields list of model fields to return
       * @return problem if there was an error, otherwise a ModelRep if the model was found
       * @throws MimNotFoundException if the model was not found
       */
      @RequestMapping(value = "/{id}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = MediaType.APPLICATION_JSON_VALUE)
      @ResponseBody
      public ResponseEntity<ModelRep> getModel(@PathVariable(value = "id") int id, @RequestParam(value = "fields", required = false) List<String> fields) throws MimNotFoundException
      {
          ModelRep model = inventoryService.getModelRep(id, fields);
          
          model.setLinks(getModelLinks(model));

          // Last-Modified and the ETag are both derived from the creation time, so the ETag
          // changes only when that timestamp changes.
          long updatedTime = model.getCreatedTime().getTime();
          HttpHeaders repHeaders = RestUtils.addHeaders(new HttpHeaders(), updatedTime, RestUtils.toETag(updatedTime));

          return new ResponseEntity<ModelRep>(model, repHeaders, HttpStatus.OK);
      }
      
    /**
     * Deletes the specified models
     *
     * @param modelIds ids of the models to delete
     * @throws MimException if the models could not be deleted
     */
    @RequestMapping(value = "/{modelId}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteModel(@PathVariable(value = "modelId") List<Integer> modelIds) throws MimException
    {
        // Spring converts a comma-separated path segment into the list. For example, DELETE
        // /models/4,7 passes [4, 7]. A segment that is not an integer fails conversion before this
        // method runs.
        logger.info("deleteModel modelId=" + modelIds);
        inventoryService.deleteModels(modelIds);
    }

      /**
       * Returns a collection of named entity object pairs (i.e., names and ids) representing the model forms
       * @return a collection of model forms
       */
      @RequestMapping(value = "/modelForms", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
      @ResponseBody
      public ResponseEntity<ResourceCollection<NamedEntityRep>> getModelForms()
      {
          // Called with the ModelFormType class token. This endpoint takes no filter, sort or
          // paging parameters.
          List<NamedEntityRep> modelForms = inventoryService.getNamedEntities(ModelFormType.class);  

          // Create collection and return it
          ResourceCollection<NamedEntityRep> modelFormsCollection = new ResourceCollection<NamedEntityRep>(modelForms, 0, -1, modelForms.size(), null, RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, MODEL_FORMS_COLLECTION_NAME);
          String uri = RestUtils.getRelativeRestPath("/models/modelForms");
          RestUtils.addSelfLink(modelFormsCollection, uri);
          return new ResponseEntity<ResourceCollection<NamedEntityRep>>(modelFormsCollection, HttpStatus.OK);
      }
      
      /**
       * Returns a ModelCodeRep object
       * @param id Risk Model Id
       * @param codeType never null defaults to procModel
       * @return problem if there was an error, otherwise a ModelCodeRep if the model was found
       * @throws MimException if an error occurs while fetching the model
       */
      @RequestMapping(value = "/{id}/code", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = MediaType.APPLICATION_JSON_VALUE)
      @ResponseBody
      public ResponseEntity<ModelCodeRep> getModelCode(@PathVariable(value = "id") int id, @RequestParam(value = "codeType", defaultValue = "procModel") CodeType codeType, HttpServletRequest request) throws MimException
      {
          ModelCodeRep modelCode = inventoryService.getModelCodeRep(id, codeType);
              
          // add reference link to the corresponding model
          modelCode.setLinks(getModelCodeLinks(modelCode));

          return new ResponseEntity<ModelCodeRep>(modelCode, HttpStatus.OK);
      }
      
    /**
     * Takes a model path as input and loads models from the specified directory
     *
     * @param modelInputRootDir base directory of the models to load
     * @return the result of the batch load
     * @throws MimException if the path is empty or the models could not be loaded
     */
    @RequestMapping(value = "/load", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<BatchLoadResultRep> loadModels(@RequestParam(value = "baseDir", required = true) String modelInputRootDir) throws MimException
    {
        logger.info("loadModels baseDir=" + modelInputRootDir);
        // required=true already rejects a missing baseDir. This check also rejects an empty or
        // whitespace-only value with INVALID_PATH.
        if (modelInputRootDir != null && !modelInputRootDir.trim().isEmpty())    
        {
            BatchLoadResultRep result = modelDataLoaderService.loadModels(modelInputRootDir);

            // The weak ETag is hashed from the load result, and Last-Modified is the current time
            // rather than a stored timestamp.
            String etag = RestUtils.hashCodeToWeakETag(result.hashCode());
            HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);

            Link link = new Link(RequestMethod.POST.toString(), RestURIConstants.REL_SELF);
            headers.add("Location", link.getHref());
            return new ResponseEntity<BatchLoadResultRep>(result, headers, HttpStatus.OK);       
        }
        else 
            throw new MimBadRequestException(MimErrorType.INVALID_PATH, Messages.getString("ModelController.Error.PathCannotBeEmpty.txt"));  
    }      
    
      
      /**
       * Returns a collection of available model imports
       * @return a collection of model import file names
       * @throws MimException if there was an error enumerating the model import files
       */
      @RequestMapping(value = "/imports", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
      @ResponseBody
      public ResponseEntity<ResourceCollection<String>> getModelImports() throws MimException
      {
          // The filenames are returned as-is, as a plain JSON collection with start 0, limit -1
          // and no collection links.
          List<String> overrideFilenames = directoryService.getModelImportFilenames();
          
          // Create collection and return it
          ResourceCollection<String> overridesCollection = new ResourceCollection<String>(overrideFilenames, 0, -1, overrideFilenames.size(), null, MediaType.APPLICATION_JSON_VALUE, MODEL_IMPORTS_COLLECTION_NAME);
          String uri = RestUtils.getRelativeRestPath("/models/imports");
          RestUtils.addSelfLink(overridesCollection, uri);
          return new ResponseEntity<ResourceCollection<String>>(overridesCollection, HttpStatus.OK);
      }  
      
    /**
     * Generates transition state matrices for the given models
     */
    @RequestMapping(value = "/transitionStates", method = RequestMethod.POST, produces = { MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelTransitionMatrixRep>> generateTransitionStates(@RequestBody List<ModelRep> models) throws MimException
    {
        // A missing or empty body is rejected with NO_MODELS before the helper is called.
        if (models == null || models.isEmpty())
            throw new MimBadRequestException(MimErrorType.NO_MODELS, Messages.getString("ModelController.Error.NoModelsProvided.txt"));

        // do the work      
        logger.debug(String.format("Generating transition matrices for %d models", models.size()));
        List<ModelTransitionMatrixRep> tms = ModelTransitionHelper.generateTransitionalStates(models);

        // create resource collection of the results    
        ResourceCollection<ModelTransitionMatrixRep> tmsCollection = new ResourceCollection<ModelTransitionMatrixRep>(tms, 0, -1, tms.size(), null, MediaType.APPLICATION_JSON_VALUE, TRANSITION_STATES_COLLECTION_NAME);

        return new ResponseEntity<ResourceCollection<ModelTransitionMatrixRep>>(tmsCollection, HttpStatus.OK);
    }          
      
      /**
       * Returns a list of model code links based on given model code
       * @param model model code
       * @return list of model code links based on given model code
       */
      private static List<Link> getModelCodeLinks(ModelCodeRep model)
      {
          Links links = new Links();

          // Self link for the code resource, /models/{id}/code, titled with the model name.
          String selfUrl = RestUtils.getRestPath("/models", model.getId(), InventoryRestURIConstants.MODEL_CODE);
          Link selfLink = new Link(HttpMethod.GET.name(), RestURIConstants.REL_SELF, selfUrl);
          selfLink.setType("application/vnd.sas.modinv.rest.model+json");
          selfLink.setTitle(model.getName());
          links.add(selfLink);

          // Back-reference from the code resource to its owning model.
          String modelUrl = RestUtils.getRestPath("/models", model.getId());
          Link modelLink = new Link(HttpMethod.GET.name(), InventoryRestURIConstants.REL_MODEL, modelUrl);
          modelLink.setType("application/vnd.sas.modinv.rest.model+json");
          links.add(modelLink);
                
          return links.getLinks();
      }
      
      /**
       * Returns a list of model links based on given model
       * @param model model
       * @return list of model links based on given model
       */
      static List<Link> getModelLinks(ModelRep model)
      {
          Links links = new Links();

          String modelUrl = RestUtils.getRestPath("/models", model.getId());
          Link selfLink = new Link(HttpMethod.GET.name(), RestURIConstants.REL_SELF, modelUrl);
          selfLink.setType("application/vnd.sas.modinv.rest.model+json");
          selfLink.setTitle(model.getName());
          links.add(selfLink);

          // Only non-external forms get a code link. A null form type is not equal to external, so
          // it also gets one.
          if (model.getFormType() != ModelFormType.external)
          {
            String modelCodeUrl = RestUtils.getRestPath("/models", model.getId(), InventoryRestURIConstants.MODEL_CODE);
            Link codeLink = new Link(HttpMethod.GET.name(), RestURIConstants.REL_CODE, modelCodeUrl);
            codeLink.setType("application/vnd.sas.modinv.rest.model.code+json");
            codeLink.setTitle(model.getName());
            links.add(codeLink);
          }

          // The delete link appears only when SecurityUtils allows modifying this model, so the
          // links returned vary by caller.
          if (SecurityUtils.canModifyInventory(model)) {
            Link deleteLink = new Link(HttpMethod.DELETE.name(), RestURIConstants.REL_DELETE, modelUrl);
            deleteLink.setTitle(model.getName());
            links.add(deleteLink);
          }

          return links.getLinks();
      }      

      /**
       * Returns a problem representation for a MIM exception
       * @param e The MIM exception
       * @param request The HTTP request
       * @return an error object
       */
      @ExceptionHandler(MimException.class)
      @ResponseBody
      @SuppressWarnings("unchecked")
      public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleMimPermissionException(MimException e, HttpServletRequest request)
      {
          // Every MimException, including bad-request ones, is logged at error level with its
          // stack trace before being converted.
          logger.error("Caught mim exception", e);
          return RestUtils.createErrorResponseEntity(e, request);
      }

}
