/*
 * Serves the /scripts resource with create, update, list, get and delete, plus retrieval of a
 * script run's log. Each request is passed to IScriptService and the result is wrapped in a
 * ResponseEntity. Create and update turn the service's StressObjectNotFoundException into a
 * RestException carrying a 404 Error with the exception's message id and localized text. The other
 * handlers let service exceptions propagate, and a single delete goes through the bulk delete so
 * both use one service call.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.rest.reps.SASLog;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.services.IModelGroupMgmtService;
import com.ralnoro.stress.rest.services.IScriptService;
import com.ralnoro.stress.util.Utils;

import java.util.Arrays;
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

/**
 * Methods related to CRUD operations on scripts
 *
 */
@Controller
@RequestMapping("/scripts")
public class ScriptController extends BaseController {    
    
    private static final Log log = LogFactory.getLog(ScriptController.class);
    
    public static final String SCRIPT_MEDIA_TYPE = "application/vnd.sas.stress.rest.script";
    /**
     * Accepted collection type built by ResourceCollection.accepts from the two listed types;
     * listScripts stores it as the media type of its collection.
     */
    public static final String SCRIPTS_MEDIA_TYPES = ResourceCollection.accepts(new String[] { 
        "application/vnd.sas.stress.rest.script+json", 
        "application/json;charset=utf-8", 
    });
    
    private IScriptService scriptService;
    private IModelGroupMgmtService modelGroupMgmtService;

    public ScriptController() {
    }

    /**
     * Spring injects both services through this constructor, and it is the only place the fields
     * are assigned.
     */
    @Autowired
    public ScriptController(
    				final IModelGroupMgmtService modelGroupMgmtService,
                    final IScriptService scriptService) {
        this.modelGroupMgmtService = modelGroupMgmtService;
        this.scriptService = scriptService;
    }
    
    /**
     * Create a script.
     * @param scr Script
     * @return the newly created script
     */
    @RequestMapping(method = RequestMethod.POST, produces = { "application/json;charset=utf-8" })
    @ResponseBody
    public ResponseEntity<Script> createScript(@RequestBody Script scr) throws Exception {
    	final ResponseEntity<Script> response;
    	final Script out;
    	try {
    		out = scriptService.createScript(scr);
    		// The weak ETag comes from the returned script's hashCode, so it changes only when
    		// Script's hashCode does. Last-Modified is the server's current time, not a stored
    		// timestamp.
    		final String etag = Utils.hashCodeToWeakETag(out.hashCode());
    		final long lastModified = System.currentTimeMillis();
    		final HttpHeaders headers = Utils.addHeaders(new HttpHeaders(), lastModified, etag);
    		// A successful create answers 201 with the ETag and Last-Modified headers attached.
    		response = new ResponseEntity<Script>(out, headers, HttpStatus.CREATED);
    	} catch (StressObjectNotFoundException e) {
    		log.error(e, e);
    		final Locale locale = getLocale();
    		// The error keeps the exception's message id and localized message but carries no
    		// remediation text or links.
    		final Error error = new Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
    		throw new RestException(error);
    	}
        return response;
    }
    
    /**
     * Update an existing script.
     * @param scriptKey
     * @param scr Script
     * @return the newly updated script
     */
    @RequestMapping(value = "/{scriptId}", method = RequestMethod.PUT, produces = { "application/json;charset=utf-8" })
    @ResponseBody
    public ResponseEntity<Script> updateScript(@PathVariable("scriptId") int scriptKey, @RequestBody Script scr) throws Exception {
    	final ResponseEntity<Script> response;
    	try {
    		// The key from the path overwrites any key in the body, so PUT /scripts/7 updates key
    		// 7 whatever the body holds.
    		scr.setKey(scriptKey);
    		final Script out = scriptService.updateScript(scr);
    		response = new ResponseEntity<Script>(out, HttpStatus.OK);
    	} catch (StressObjectNotFoundException e) {
    		log.error(e, e);
    		final Locale locale = getLocale();
    		final Error error = new Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
    		throw new RestException(error);
    	}
        return response;
    }

    /**
     * List the scripts from the database
     * 
     * @return the scripts as a collection
     */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
        "application/json;charset=utf-8",  
        "application/vnd.sas.collection+json",  
    })
    @ResponseBody
    public ResponseEntity<ResourceCollection<Script> > listScripts() throws Exception {
        // Every script is returned in one collection with start 0 and a count equal to the list
        // size, so an empty store gives count 0.
        final List<Script> scrs = scriptService.listScripts();
        final ResourceCollection<Script> col = new ResourceCollection<Script>(scrs, 0, null, (long) scrs.size(), null, SCRIPTS_MEDIA_TYPES, "scripts");
        final ResponseEntity<ResourceCollection<Script>> response = new ResponseEntity<ResourceCollection<Script>>(col, HttpStatus.OK);
        return response;
    }

    /**
     * Get details for a script.
     * @param scriptId the script key
     * @return the script
     */
    @RequestMapping(value = "/{scriptId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
        "application/json;charset=utf-8",  
        "application/vnd.sas.collection+json",  
        } )
    @ResponseBody
    public ResponseEntity<Script> getScript(@PathVariable("scriptId") int scriptId) throws Exception {
        // No catch here, so a failed lookup propagates unchanged from the service.
        Script script = scriptService.getRequiredScript(scriptId);
        final ResponseEntity<Script> response = new ResponseEntity<Script>(script, HttpStatus.OK);
        return response;
    }

    /**
     * 
     * @param scriptKeys the script keys to delete
     * @throws Exception
     */
    @RequestMapping(method = RequestMethod.DELETE, produces = { "application/json;charset=utf-8" })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteScripts(@RequestBody List<Integer> scriptKeys) throws Exception {
        // All keys in the body are handed to the service in a single call.
        scriptService.deleteScripts(scriptKeys);
    }

    /**
     * 
     * @param scriptId the key of the script to delete
     * @throws Exception
     */
    @RequestMapping(value = "/{scriptId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteScript(@PathVariable("scriptId") int scriptId) throws Exception {
        // Wraps the single key in a one-element list, so DELETE /scripts/4 behaves like a bulk
        // delete of [4].
        deleteScripts(Arrays.asList(scriptId));
    }


    @RequestMapping(value = "/{scriptId}/run/{scriptRunId}/log", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
        "application/json;charset=utf-8",  
        "application/vnd.sas.collection+json",  
    } )
    @ResponseBody
    public ResponseEntity<SASLog> getSasLog(@PathVariable("scriptId") int scriptId, @PathVariable("scriptRunId") int scriptRunId) throws Exception {
    	// The log is looked up by run id and rendered with the request locale.
    	final SASLog log = scriptService.getSasLog(scriptRunId, getLocale());
        final ResponseEntity<SASLog> response = new ResponseEntity<SASLog>(log, HttpStatus.OK);
        return response;
    }
}
