/*
 * Spring MVC controller for scripts under /scripts. Creating and updating a script goes through
 * the model-group management service, while listing, reading, deleting and fetching run logs go
 * through the script service. Update writes through one service and then reads the result back
 * through the other. In create and update, a StressObjectNotFoundException becomes a 404
 * RestException and any other StressException becomes a 403. Both errors carry the exception's
 * message id and its text in the request locale, and the cause is logged first.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.SASLog;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.services.IModelGroupMgmtService;
import com.ralnoro.stress.rest.services.IScriptService;
import com.ralnoro.stress.util.Utils;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/scripts")
public class ScriptController extends BaseController {

	private static final Log log = LogFactory.getLog(ScriptController.class);

	public static final String SCRIPT_MEDIA_TYPE = "application/vnd.sas.stress.rest.script";
	/**
	 * Passed as the item media type of the collection built in listScripts.
	 */
	public static final String SCRIPTS_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.stress.rest.script+json", "application/json;charset=utf-8");

	private IScriptService scriptService;
	private IModelGroupMgmtService modelGroupMgmtService;

	/**
	 * Handlers use the two service fields, which only the autowired constructor sets.
	 */
	public ScriptController() { }

	@Autowired
	public ScriptController(IModelGroupMgmtService modelGroupMgmtService, IScriptService scriptService) {
		this.modelGroupMgmtService = modelGroupMgmtService;
		this.scriptService = scriptService;
	}

	/**
	 * Create a ModelGroup that corresponds to the given script.
	 * 
	 * @param scr	the script to create
	 * @return		the newly created ModelGroup
	 */
	@RequestMapping(method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<ModelGroup> createScript(@RequestBody Script scr) throws Exception {
		// Every catch below rethrows, so once the try block completes, out holds the service's
		// returned group.
		ModelGroup out = null;
		try {
			out = modelGroupMgmtService.createModelGroup(scr);
		} catch (StressObjectNotFoundException e) {
			log.error(e);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
			throw new RestException(error);
		} catch (StressException e) {
			log.error(e);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
			throw new RestException(error);
		}
		// The ETag comes from the hashCode of the returned ModelGroup, so groups with equal hash
		// codes get the same tag; the headers also carry the current time in milliseconds.
		String etag = Utils.hashCodeToWeakETag(out.hashCode());
		HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
		return new ResponseEntity<ModelGroup>(out, rh, HttpStatus.CREATED);
	}

	@RequestMapping(value = "/{scriptId}", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<Script> updateScript(@PathVariable("scriptId")int scriptKey, @RequestBody Script scr) throws Exception {
		Script out = null;
		try {
			// The key from the URL path replaces any key sent in the body, so the body's key has
			// no effect on which script is updated.
			scr.setKey(scriptKey);
			modelGroupMgmtService.updateModelGroup(scr, ObjectType.Script);
			// The script is re-read after the update, so the response shows what the script
			// service returns for that key rather than echoing the request body.
			out = scriptService.getRequiredScript(scriptKey);
		} catch (StressObjectNotFoundException e) {
			log.error(e);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
			throw new RestException(error);
		} catch (StressException e) {
			log.error(e);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
			throw new RestException(error);
		}
		return new ResponseEntity<Script>(out, HttpStatus.OK);
	}

	/**
	 * Return the list of scripts.
	 *
	 * @return	the list of scripts
	 */
	@RequestMapping(method = {RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	public @ResponseBody ResponseEntity<ResourceCollection<Script>> listScripts() throws Exception {
		List<Script> scrs = scriptService.listScripts();
		// The collection always starts at offset 0 and its count is the list size, so every script
		// arrives in one page; for 3 scripts the count is 3.
		ResourceCollection<Script> col = new ResourceCollection<Script>(scrs, 0, null, scrs.size(), null, SCRIPTS_MEDIA_TYPES, "scripts");
		return new ResponseEntity<ResourceCollection<Script>>(col, HttpStatus.OK);
	}

	/**
	 * Return a script of specified ID.
	 * 
	 * @param scriptId	the script key
	 * @return			the script
	 */
	@RequestMapping(value="/{scriptId}", method = {RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	public @ResponseBody ResponseEntity<Script> getScript(@PathVariable("scriptId") int scriptId) throws Exception {
		// Unlike create and update, service exceptions are not turned into Error responses here
		// and leave the method as thrown.
		Script script = scriptService.getRequiredScript(scriptId);
		return new ResponseEntity<Script>(script, HttpStatus.OK);
	}

	/**
	 * This DELETE is mapped on the collection path and takes the keys of the scripts to remove
	 * from the request body, not from the URL.
	 */
	@RequestMapping(method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody void deleteScripts(@RequestBody List<Integer> scriptKeys) throws Exception {
		// deletes several scripts in one request
		scriptService.deleteScripts(scriptKeys);
	}

	@RequestMapping(value="/{scriptId}/run/{scriptRunId}/log", method = {RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	public @ResponseBody ResponseEntity<SASLog> getSasLog(@PathVariable("scriptId") int scriptId, @PathVariable("scriptRunId") int scriptRunId) throws Exception {
		// The log is looked up by the run id from the path.
		SASLog log = scriptService.getSasLog(scriptRunId);
		return new ResponseEntity<SASLog>(log, HttpStatus.OK);
	}

}
