/*
 * Manages the calling user's preferences under /prefs: GET lists them, PATCH applies a JSON array
 * of preferences and returns the resulting list, and DELETE removes them. Each handler passes
 * getUserName() to the preference service as the owner, so the user is never taken from the
 * request path or body. Results are returned as unpaged collections, and PATCH failures of any
 * kind are reported as 422.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.UserPreference;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IUserPreferenceService;
import com.ralnoro.stress.rest.util.StressError;
import com.ralnoro.stress.rest.util.StressResourceCollection;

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

@SuppressWarnings("deprecation")
@Controller
@RequestMapping("/prefs")
public class UserPreferencesController extends BaseController {

    /**
     * This class logs through its own logger named after the class, which the PATCH failure branch
     * uses.
     */
    private static final Log log = LogFactory.getLog(UserPreferencesController.class);

    private static String USER_PREFS_MEDIA_TYPE = "application/vnd.sas.stress.rest.userprefs";

    /**
     * Accepted media types for both preference collections, combining the vendor preference type
     * with a +json suffix and plain UTF-8 JSON.
     */
    private static final String USER_PREFS_MEDIA_TYPES = StressResourceCollection.accepts(new String[]{USER_PREFS_MEDIA_TYPE + "+json",
            "application/json;charset=utf-8"});

    private IUserPreferenceService userPreferenceService;

    /**
     * Construct controller
     */
    public UserPreferencesController() {}

    /**
     * Construct controller
     * @param userPreferenceService service that stores the user preferences
     */
    @Autowired
    public UserPreferencesController(IUserPreferenceService userPreferenceService) {
        this.userPreferenceService = userPreferenceService;
    }

    @RequestMapping(
            method = {RequestMethod.GET,
                    RequestMethod.HEAD},
            produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<StressResourceCollection<UserPreference>> getUserPreferences() throws Exception {

        // All preferences of the user come back in one page, with start 0 and count equal to the
        // list size.
        List<UserPreference> userPreferences = userPreferenceService.getUserPreferences(getUserName());
        StressResourceCollection<UserPreference> upc = new StressResourceCollection<>(
                userPreferences, 0L, null, (long) userPreferences.size(), null, USER_PREFS_MEDIA_TYPES,
                "prefs");

        return new ResponseEntity<>(upc, HttpStatus.OK);
    }

    @RequestMapping(
            method = RequestMethod.PATCH,
            consumes = "application/json")
    @ResponseBody
    public ResponseEntity<StressResourceCollection<UserPreference>> patchUserPreferences(@RequestBody UserPreference[] userPreferencesArray) throws Exception {

        // The locale is read outside the try block so the failure message built in the catch can
        // be localized.
        Locale locale = getLocale();
        try {
            // Arrays.asList wraps the request array as a fixed-size list backed by it; an empty
            // JSON array reaches the service as an empty list.
            List<UserPreference> userPreferences = userPreferenceService.patchUserPreferences(getUserName(), Arrays.asList(userPreferencesArray));
            StressResourceCollection<UserPreference> upc = new StressResourceCollection<>(
                    userPreferences, 0L, null, (long) userPreferences.size(), null, USER_PREFS_MEDIA_TYPES,
                    "prefs");
            return new ResponseEntity<>(upc, HttpStatus.OK);
        } catch (Exception e) {
            log.error(e, e);
            StressError error = new StressError(HttpStatus.UNPROCESSABLE_ENTITY.value(),
                    0, I18NResolver.getText("rest.message.user.pref.patch.fail.txt", locale), null, I18NResolver.getText("rest.remediation.generic.exception.txt", locale), null);
            throw new RestException(error);
        }
    }

    @RequestMapping(
            method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteUserPreferences() throws Exception {
        // Removes the user's preferences in one call; on success the response is 204 with no body.
        userPreferenceService.deleteUserPreferences(getUserName());
    }
}
