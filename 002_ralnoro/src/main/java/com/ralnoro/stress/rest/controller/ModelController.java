/*
 * Exposes REST endpoints under /models to list model definitions, fetch a model or its code, list
 * server import locations, import models from a server directory, delete models and read a model's
 * access controls. Each handler delegates to IModelMgmtService. The access control lookup also
 * calls IAccessControlService. StressObjectNotFoundException, EmptyResultDataAccessException and,
 * for access controls, SecurityException are logged and rethrown as RestException with a 404 Error
 * whose text comes from the request locale. Other exceptions propagate unchanged. Deleting one
 * model goes through the bulk delete.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.BatchLoadResult;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IModelMgmtService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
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

@Controller
@RequestMapping("/models")
public class ModelController extends BaseController {
	private static final Log log = LogFactory.getLog(ModelController.class);
	/**
	 * Vendor media type for a single model; MODELS_MEDIA_TYPES pairs its +json form with plain
	 * JSON and is public, so other classes can read it.
	 */
	public static final String MODEL_MEDIA_TYPE = "application/vnd.sas.stress.rest.model";
	public static final String MODELS_MEDIA_TYPES = ResourceCollection.accepts(MODEL_MEDIA_TYPE + "+json", "application/json;charset=utf-8");
	/**
	 * Within this class, only listModels uses this value, as the accept types of the model
	 * collection.
	 */
	private static final String PROJECTS_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.stress.rest.project+json", "application/json;charset=utf-8");

	private IModelMgmtService modelMgmtService;
	private IAccessControlService accessControlService;

	public ModelController() {

	}

	@Autowired
	public ModelController(IModelMgmtService modelMgmtService, IAccessControlService accessControlService) {
		this.modelMgmtService = modelMgmtService;
		this.accessControlService = accessControlService;
	}

	@RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<ModelDefinition>> listModels() throws Exception {
		List<ModelDefinition> models = modelMgmtService.listMdefs();
		// The whole definition list is returned with a start of 0 and its size as a long, e.g. 3
		// definitions give 3L.
		ResourceCollection<ModelDefinition> mc =new ResourceCollection<ModelDefinition>(models, 0L, null, 
				(long)models.size(), null,
				ModelController.PROJECTS_MEDIA_TYPES, "models");
		return new ResponseEntity<ResourceCollection<ModelDefinition>>(mc, HttpStatus.OK); 
	}

	@RequestMapping(value = { "/{projectKey}/model/{modelKey}" }, method = RequestMethod.GET, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<Model> getModel(@PathVariable("projectKey") int projectKey,     
			@PathVariable("modelKey") int modelKey)
			throws Exception {
		// A StressObjectNotFoundException becomes 404 carrying the exception's own message id and
		// localized text, with no remediation text.
		try {
			Model model = modelMgmtService.getModel(modelKey);
			return new ResponseEntity<Model>(model, HttpStatus.OK);
		} catch(StressObjectNotFoundException e){
			log.error(e,e);
			Locale locale = this.getLocale();
			Error error = new Error(HttpStatus.NOT_FOUND.value(), 
					e.getMessageId(),
					e.getMessage(locale),
					null,
					null,
					null);
			throw new RestException(error);		
		}
	}


	@RequestMapping(value = { "/{modelKey}/code" }, method = RequestMethod.GET, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<ModelCode> getModelCode(@PathVariable("modelKey") int modelKey)  throws Exception{
		// Same 404 mapping as getModel, applied to the code lookup.
		try {
			ModelCode code = modelMgmtService.getModelCode(modelKey);
			return new ResponseEntity<ModelCode>(code, HttpStatus.OK);
		} catch(StressObjectNotFoundException e){
			log.error(e,e);
			Locale locale = this.getLocale();
			Error error = new Error(HttpStatus.NOT_FOUND.value(), 
					e.getMessageId(),
					e.getMessage(locale),
					null,
					null,
					null);
			throw new RestException(error);		
		}
	}

	/**
	 * Deprecated endpoint returning import locations as plain strings. listImportLocations below
	 * uses the same collection name but returns ServerDir entries.
	 */
	@RequestMapping(value = { "/imports" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	@ResponseBody
	@Deprecated
	public ResponseEntity<ResourceCollection<String>> getImportLocations() throws Exception {
		List<String> importLocations = modelMgmtService.getImportLocations();
		ResourceCollection<String> locations = new ResourceCollection<String>(importLocations, 0L, null, 
				(long)importLocations.size(), null,
				ModelController.MODELS_MEDIA_TYPES, "importLocations");
		return new ResponseEntity<ResourceCollection<String>>(locations, HttpStatus.OK);
	} 	
	@RequestMapping(value = { "/importLocations" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<ServerDir>> listImportLocations() throws Exception {
		List<ServerDir> importLocations = modelMgmtService.listImportLocations();
		ResourceCollection<ServerDir> locations = new ResourceCollection<ServerDir>(importLocations, 0L, null, 
				(long)importLocations.size(), null,
				ModelController.MODELS_MEDIA_TYPES, "importLocations");
		return new ResponseEntity<ResourceCollection<ServerDir>>(locations, HttpStatus.OK); 
	} 	

	/**
	 * baseDir is required, so Spring rejects a request without it before this method runs.
	 * scriptRelativeDir may be absent, and then reaches the service as null.
	 */
	@RequestMapping(value = { "/load" }, method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<BatchLoadResult> importModels( @RequestParam(value = "baseDir", required = true) String modelInputRootDir
			, @RequestParam(value = "scriptRelativeDir", required = false) String scriptRelativeDir

			) throws Exception {
		try {
			BatchLoadResult resp = modelMgmtService.importModels(modelInputRootDir, scriptRelativeDir);
			// The response headers come from the BatchLoadResult itself, not from this controller.
			return new ResponseEntity<BatchLoadResult>(resp, resp.getHeaders(), HttpStatus.OK);
		} catch(StressObjectNotFoundException e){
			log.error(e,e);
			Locale locale = this.getLocale();
			Error error = new Error(HttpStatus.NOT_FOUND.value(), 
					e.getMessageId(),
					e.getMessage(locale),
					null,
					null,
					null);
			throw new RestException(error);		
		}
	}


	@RequestMapping(method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteModels( @RequestBody List<Integer> modelKeys) throws Exception {
		// The key list goes to the service as received, including an empty one; this controller
		// makes no existence check before deleting.
		modelMgmtService.deleteModels(modelKeys);
	}

	@RequestMapping(value = {"/{id}"}, method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteModel( @PathVariable("id") int id) throws Exception {
		// Wraps the single id in a one-element list, so DELETE /models/5 runs the bulk path with
		// [5].
		deleteModels(Arrays.asList(id));
	}



	@RequestMapping(value = { "/{modelKey}/accessControls" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<AccessControls> getModelAccessControls(@PathVariable("modelKey") int modelKey)  throws Exception{
		// The locale is read before the try so every catch branch can use it.
		Locale locale = this.getLocale();
		try {
			//verify we have the authorization to perform this
			modelMgmtService.getMdef(modelKey);
			AccessControls controls = this.accessControlService.getAccessControls(ObjectType.Model, modelKey);
			return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
		}catch(SecurityException se){
			log.error(se,se);
			// The message is formatted with the model key and the name from getUserName.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.model.model.with.key.does.not.exist.fmt.txt", locale, modelKey, getUserName()),
					null, 
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
					null);
			throw new RestException(err);		
		} catch(EmptyResultDataAccessException e){
			log.error(e,e);
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.model.model.with.key.does.not.exist.fmt.txt", locale, modelKey, getUserName()),
					null, 
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
					null);
			throw new RestException(err);		
		} catch(StressObjectNotFoundException e){
			log.error(e,e);
			Error error = new Error(HttpStatus.NOT_FOUND.value(), 
					e.getMessageId(),
					e.getMessage(locale),
					null,
					null,
					null);
			throw new RestException(error);		
		}
	}


}
