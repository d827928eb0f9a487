/*
 * Serves model operations over HTTP under /models: listing model definitions, reading one model or
 * its code, listing import locations, batch-importing models from a directory, deleting models in
 * bulk, and reading a model's access controls. Each handler hands its path or body values to the
 * injected model management service, or to the access control service for access controls, and
 * wraps the result in a ResponseEntity. List results go into a ResourceCollection built from the
 * whole list and its size. Service failures become a RestException carrying an Error. A
 * StressObjectNotFoundException, caught first, gives 404, a StressException gives 403, and message
 * text is resolved for the locale that getLocale supplies.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.BatchLoadResult;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IModelMgmtService;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/models")
public class ModelController extends BaseController
{
   /**
    * Each handler logs a caught service exception here before rethrowing it as a RestException, so
    * the log keeps the original exception while the client sees only the Error body.
    */
   private static final Log log = LogFactory.getLog(ModelController.class);

   /**
    * Public media type name for a single model resource; it is not referenced by the handlers in
    * this class.
    */
   public final static String MODEL_MEDIA_TYPE     = "application/vnd.sas.stress.rest.model";
   /**
    * Joined by ResourceCollection.accepts from two media types; both import-location listings pass
    * it as the accept value of their collection.
    */
   public final static String MODELS_MEDIA_TYPES   = ResourceCollection.accepts(new String[]{
                                                        "application/vnd.sas.stress.rest.model+json",
                                                        "application/json;charset=utf-8"});

   /**
    * Passed as the accept value of the collection that listModels returns.
    */
   private static final String PROJECTS_MEDIA_TYPES= ResourceCollection.accepts(new String[]{
                                                        "application/vnd.sas.stress.rest.project+json",
                                                        "application/json;charset=utf-8"});
   /**
    * Assigned only by the autowired constructor; every handler except getModelAccessControls uses
    * only this service.
    */
   private IModelMgmtService modelMgmtService;

   private IAccessControlService accessControlService;

   /**
    * Leaves both service fields null.
    */
   public ModelController()
   {
   }

   /**
    * Spring picks this constructor and injects both services.
    */
   @Autowired
   public ModelController(IModelMgmtService modelMgmtService, IAccessControlService accessControlService)
   {
      this.modelMgmtService = modelMgmtService;
      this.accessControlService = accessControlService;
   }

   // list/search models
   @RequestMapping(method = {RequestMethod.GET,RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8",
                        "application/vnd.sas.collection+json"})
   @ResponseBody
   public ResponseEntity<ResourceCollection<ModelDefinition>> listModels() throws Exception
   {
      // Returns every model definition the service lists; this handler takes no paging or filter
      // parameters.
      List<ModelDefinition> models = this.modelMgmtService.listMdefs();
      // The list is passed along with start 0 and its own size, so 12 definitions give 0 and 12
      // and the collection covers the whole list in one response under the name "models".
      ResourceCollection<ModelDefinition> mc = new ResourceCollection<ModelDefinition>(
                                                      models, 0, null, models.size(),
                                                      null, PROJECTS_MEDIA_TYPES, "models");
      return new ResponseEntity<ResourceCollection<ModelDefinition>>(mc,HttpStatus.OK);
   }

   // get a model
   @RequestMapping(value = "/{projectKey}/model/{modelKey}",
            method = RequestMethod.GET,
            produces = "application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<Model> getModel(@PathVariable("projectKey") int projectKey,
                                         @PathVariable("modelKey") int modelKey)
                                                                  throws Exception
   {
      // Only modelKey reaches the service; projectKey is bound from the path so the URL matches,
      // but the lookup does not use it.
      try
      {
         Model model = modelMgmtService.getModel(modelKey);
         return new ResponseEntity<Model>(model, HttpStatus.OK);
      }
      catch(StressObjectNotFoundException e)
      {
         // StressObjectNotFoundException is caught before StressException, so a missing model maps
         // to 404 and not to the 403 branch below.
         log.error(e);

         Locale locale = getLocale();
         // The Error carries the numeric status, the exception's message id and its message in the
         // request locale, with the other three fields null; a missing model key 42 thus yields a
         // 404 body.
         Error error = new Error(HttpStatus.NOT_FOUND.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
      catch(StressException e)
      {
         log.error(e);

         Locale locale = getLocale();
         // Any other StressException, for example a refusal from the service, becomes 403 with the
         // same message id and localized text layout.
         Error error = new Error(HttpStatus.FORBIDDEN.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
   }

   // get a model's code
   @RequestMapping(value = "/{modelKey}/code",
            method = RequestMethod.GET,
            produces = "application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<ModelCode> getModelCode(@PathVariable("modelKey") int modelKey) throws Exception
   {
      try
      {
         // Unlike getModel, this path has no project segment and the code is looked up by model
         // key alone; errors map the same way, 404 for not found and 403 otherwise.
         ModelCode code = modelMgmtService.getModelCode(modelKey);
         return new ResponseEntity<ModelCode>(code, HttpStatus.OK);
      }
      catch(StressObjectNotFoundException e)
      {
         log.error(e);

         Locale locale = getLocale();
         Error error = new Error(HttpStatus.NOT_FOUND.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
      catch(StressException e)
      {
         log.error(e);

         Locale locale = getLocale();
         Error error = new Error(HttpStatus.FORBIDDEN.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
   }

   /**
    * Retrieves a list containing paths to the locations containing models.
    *
    * @return a list containing paths to the locations containing models.
    * @throws Exception An unexpected exception happened.
    * @deprecated use {@link #listImportLocations()}
    */
   @Deprecated
   @RequestMapping(value = "/imports",   //path is deprecated
            method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8",
                        "application/vnd.sas.collection+json"})
   @ResponseBody
   public ResponseEntity<ResourceCollection<String>> getImportLocations() throws Exception
   {
      // Deprecated path that returns the import locations as plain strings; listImportLocations
      // returns ServerDir objects for the same purpose.
      List<String> importLocations = this.modelMgmtService.getImportLocations();
      // Both import-location endpoints name their collection "importLocations" and cover the whole
      // list, starting at 0 with the list size as count.
      ResourceCollection<String> locations = new ResourceCollection<String>(
                                                      importLocations, 0, null, importLocations.size(),
                                                      null, MODELS_MEDIA_TYPES, "importLocations");
      return new ResponseEntity<ResourceCollection<String>>(locations,HttpStatus.OK);
   }

   /**
    * Retrieves a list of objects representing allowed import locations containing models.
    *
    * @return a list of objects containing paths to allowed model import locations.
    * @throws Exception An unexpected exception happened.
    */
   @RequestMapping(value = "/importLocations",
            method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8",
                        "application/vnd.sas.collection+json"})
   @ResponseBody
   public ResponseEntity<ResourceCollection<ServerDir>> listImportLocations() throws Exception
   {
      // Returns ServerDir objects from the service instead of bare path strings, so clients get
      // richer entries than from the deprecated /imports path.
      List<ServerDir> importLocations = this.modelMgmtService.listImportLocations();
      ResourceCollection<ServerDir> locations = new ResourceCollection<ServerDir>(
                                                      importLocations, 0, null, importLocations.size(),
                                                      null, MODELS_MEDIA_TYPES, "importLocations");
      return new ResponseEntity<ResourceCollection<ServerDir>>(locations,HttpStatus.OK);
   }

   //batch-import a collection of models relative to the baseDir
   @RequestMapping(value = "/load",
            method = RequestMethod.POST,
            produces = "application/json;charset=utf-8")
   @ResponseStatus(HttpStatus.CREATED)
   @ResponseBody
   public ResponseEntity<BatchLoadResult> importModels(@RequestParam(value = "baseDir", required = true) String modelInputRootDir,
                                                       @RequestParam(value = "scriptRelativeDir", required = false) String scriptRelativeDir)
         throws Exception
   {
      try
      {
         // baseDir is required and scriptRelativeDir is optional, so the second argument is null
         // when the request omits it.
         BatchLoadResult resp = this.modelMgmtService.importModels(modelInputRootDir, scriptRelativeDir);

         // The headers that the import result supplies are sent with its body; the raw cast to
         // MultiValueMap fits the ResponseEntity constructor. The status given here is OK.
         return new ResponseEntity<BatchLoadResult>(resp, (MultiValueMap) resp.getHeaders(),HttpStatus.OK);
      }
      catch(StressObjectNotFoundException e)
      {
         log.error(e);

         Locale locale = getLocale();
         Error error = new Error(HttpStatus.NOT_FOUND.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
      catch(StressException e)
      {
         log.error(e);

         Locale locale = getLocale();
         Error error = new Error(HttpStatus.FORBIDDEN.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
   }

   // delete models, to delete a single model, the array may have only one id element
   @RequestMapping(method = RequestMethod.DELETE,
            produces = "application/json;charset=utf-8")
   @ResponseStatus(HttpStatus.NO_CONTENT)
   @ResponseBody
   public void deleteModel(@RequestBody List<Integer> modelKeys)
                                        throws Exception
   {
      try
      {
         // All keys go to the service in one call; deleting a single model means sending a
         // one-element JSON array.
         modelMgmtService.deleteModels(modelKeys);
      }
      catch(StressException e)
      {
         // There is no separate not-found branch here, so any StressException from the delete, a
         // missing key included, yields 403.
         log.error(e);

         Locale locale = getLocale();
         Error error = new Error(HttpStatus.FORBIDDEN.value(),
                             e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
   }




   /**
    * Get the access controls list for the model identified by modelKey
    * If the current user does not have permissions, then the response is 404.
    * @param modelKey The model key to access
    * @return a list of permissions for the user,groups from the model's access controls list
    * @throws RestException If the model does not exist or the current user
    * does not have permission to see the model. This response is 404 because we should not
    * even reveal that a model exists.
    */
   @RequestMapping(value = "/{modelKey}/accessControls",
                   method = {RequestMethod.GET, RequestMethod.HEAD},
                   produces = "application/json;charset=utf-8")
   @ResponseBody
   public ResponseEntity<AccessControls> getModelAccessControls(@PathVariable("modelKey") int modelKey)
         throws Exception
   {
      // The locale is resolved before the try so that all three catch blocks can build localized
      // messages.
      Locale locale = getLocale();

      try
      {
         // perform a read on the model to check if the current user can see it
         // do this first, before anything else gets hit
         modelMgmtService.getMdef(modelKey);
         // Reached only if the read above did not throw, so a caller who may not read the model
         // never reaches the access control service.
         AccessControls controls = this.accessControlService.getAccessControls(ObjectType.Model, modelKey);
         return new ResponseEntity<>(controls, HttpStatus.OK);
      }
      catch (SecurityException se)
      {
         // Built with message id 0 and a locale text formatted from modelKey and the current user
         // name, plus a remediation text as the fifth argument; the EmptyResultDataAccessException
         // branch builds the same body.
         Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
               I18NResolver.getText("services.model.model.with.key.does.not.exist.fmt.txt", locale, modelKey, getUserName()),
               null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
         throw new RestException(err);
      }
      catch (EmptyResultDataAccessException e)
      {
         // A data query that found no row for modelKey is reported exactly like a permission
         // failure, so the response does not tell the two cases apart.
         Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
               I18NResolver.getText("services.model.model.with.key.does.not.exist.fmt.txt", locale, modelKey, getUserName()),
               null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
         throw new RestException(err);
      }
      catch(StressObjectNotFoundException e)
      {
         // Model not found case -- it could have been deleted
         log.error(e);
         // Here the service's own message id and localized text are used, not the generic
         // key-not-found text of the two branches above.
         Error error = new Error(HttpStatus.NOT_FOUND.value(),
               e.getMessageId(), e.getMessage(locale), null, null, null);
         throw new RestException(error);
      }
   }

}
