package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.UserPreference;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IUserPreferenceService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller for the current user's preferences. Every operation is scoped by getUserName(), so no
 * user name is ever taken from the request.
 */
@Controller
@RequestMapping("/prefs")
public class UserPreferencesController extends BaseController {

	/**
	 * This static logger is distinct from the log field BaseController provides to
	 * TaxonomyPackageController.
	 */
	private final static Log log = LogFactory
			.getLog(UserPreferencesController.class);
	
	/**
	 * Not final, so the value can be reassigned; USER_PREFS_MEDIA_TYPES is built from it only
	 * once, during class initialization.
	 */
	private static String USER_PREFS_MEDIA_TYPE = "application/vnd.sas.stress.rest.userprefs";
	
	private static final String USER_PREFS_MEDIA_TYPES = ResourceCollection
			.accepts(new String[]{USER_PREFS_MEDIA_TYPE + "+json",
					"application/json;charset=utf-8"});


	/**
	 * Null when the no-arg constructor is used; only the autowired constructor sets it.
	 */
	private IUserPreferenceService userPreferenceService;

	public UserPreferencesController() {
		// Used for configuration
	}

	/**
	 * Constructs a <tt>UserPreferencesController</tt> from the specified
	 * <tt>IUserPreferenceService</tt>.
	 * 
	 * @param userPreferenceService
	 *            The user preference service.
	 */
	@Autowired
	public UserPreferencesController(
			IUserPreferenceService userPreferenceService) {
		this.userPreferenceService = userPreferenceService;
	}

	/**
	 * <b>Retrieves the User Preferences</b> <br>
	 * This RESTful web service returns all of the current user preferences. The
	 * retrieval of the user name for the HTTP request is implementation
	 * specific and may be provided in any number of ways by the server. <br>
	 * <b>Features</b>:
	 * <ul>
	 * <li>Retrieves the user preferences for the current user.</li>
	 * <li>Produces <tt>application/json;charset=utf-8</tt> 
	 * <br>or <tt>application/vnd.sas.collection+json</tt></li>
	 * </ul>
	 * 
	 * @return a ResourceCollection containing the user preferences
	 * @throws Exception
	 */
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8",
			"application/vnd.sas.collection+json" })
	public @ResponseBody ResponseEntity<ResourceCollection<UserPreference>> getUserPreferences()
			throws Exception {

		// The service must return a non-null list, since its size is read below.
		List<UserPreference> userPreferences = userPreferenceService
				.getUserPreferences(getUserName());

		ResourceCollection<UserPreference> upc = new ResourceCollection<UserPreference>(userPreferences,
				0, null, userPreferences.size(), null, USER_PREFS_MEDIA_TYPES, "prefs");

		ResponseEntity<ResourceCollection<UserPreference>> responseEntity = new ResponseEntity<ResourceCollection<UserPreference>>(
				upc, HttpStatus.OK);
		return responseEntity;
	}
	
	/**
     * <b>Patches and existing user preference</b> <br>
     * This RESTful web service patches (updates atomically) one or more
     * existing user preferences. 
     * <br>
     * <b>Features</b>:
     * <ul>
     * <li>Updates the user preferences for the current user. 
     * <li>Consumes <tt>application/json</tt></li>
     * </ul>
     *
     * <pre>
     * The request body will resemble:
     * PATCH /praBatch/prefs HTTP/1.1
     * Accept: text/html,application/xhtml+xml,application/xml
     * Content-Type: application/json; charset=UTF-8
     * Content-Length: 106
     *
	 * [
	 * 	{ 
	 * 		"name" : "locale",
	 * 		"value" : "en_US"
	 *	},
	 *	{
	 *		"name" : "runToday",
	 *		"value" : "true"
	 *	}
	 * ]
     *
     * </pre>
     * 
     * @param userPreferencesArray An array of <tt>UserPreference</tt> which will be used to update preferences
     * @return a ResourceCollection containing the patched User Preferences
     * @throws Exception Thrown if the lookup of the locale fails
     * @throws RestException Thrown if the patch fails. 
     */

	@RequestMapping(method = RequestMethod.PATCH, consumes="application/json")
	public @ResponseBody ResponseEntity<ResourceCollection<UserPreference>> patchUserPreferences(
        @RequestBody UserPreference[] userPreferencesArray) 
        throws Exception {

    	// The locale is fetched before the try block so the catch block can localize its messages;
    	// if this lookup fails, the exception is not converted to a 422 response.
    	Locale locale = getLocale();
    	try {
            // Arrays.asList wraps the request array in a fixed-size list, so the service cannot
            // add to it or remove from it.
            List<UserPreference> userPreferences = userPreferenceService
                    .patchUserPreferences(getUserName(), 
                    		Arrays.asList(userPreferencesArray));

            ResourceCollection<UserPreference> upc = new ResourceCollection<UserPreference>(userPreferences,
				0, null, userPreferences.size(), null, USER_PREFS_MEDIA_TYPES, "prefs");
			
			ResponseEntity<ResourceCollection<UserPreference>> responseEntity =
					new ResponseEntity<ResourceCollection<UserPreference>>(upc, HttpStatus.OK);
			return responseEntity;
    	}  catch (Exception e) {
    		// Every exception from the patch, including runtime ones, becomes 422 with generic
    		// text; the cause appears only in this log entry.
    		log.error(e,e);
    		Error error = new Error(
    				HttpStatus.UNPROCESSABLE_ENTITY.value(),
    				0,
    				I18NResolver.getText("rest.message.user.pref.patch.fail.txt", locale),
    				null,
    				I18NResolver.getText("rest.remediation.generic.exception.txt", locale),
    				null);
    		throw new RestException(error);
    	}
    }
	
	/**
     * Deletes all <tt>UserPreference</tt>s of the current user. The request
     * body is empty and on success a 204 (No Content) response is sent.
     *
     * <pre>
     * The request will resemble:
     * DELETE /praBatch/prefs HTTP/1.1
     * Accept: application/json charset=utf-8
     * </pre>
     * 
     * @throws Exception Some Exception to be handled.
     */
    @RequestMapping(method = RequestMethod.DELETE)
    public @ResponseStatus(HttpStatus.NO_CONTENT) void deleteUserPreferences()
        throws Exception {
    	
    	// On success the response is 204 with no body; there are no checks here, and any failure
    	// from the service propagates unchanged.
    	userPreferenceService.deleteUserPreferences(getUserName());

    }


}
