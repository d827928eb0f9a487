/*
 * Serves GET /session, returning the current risk session user's name and display name as JSON.
 */
package com.ralnoro.risk.modinv.rest.controller;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modinv.rest.reps.SessionProperties;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for session information
 */
@Controller
@RequestMapping("/")
public class SessionController {

    @RequestMapping(value = "/session", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<?> getSessionProperties() {

        SessionProperties properties = new SessionProperties();
        // Each setter looks up the session and its user through the static holder; the request
        // supplies no parameters.
        properties.setUserName(RiskSessionHolder.getSession().getUser().getName());
        properties.setUserDisplayName(RiskSessionHolder.getSession().getUser().getDisplayName());

        // This always answers 200 OK, with the body holding only the two fields this method sets.
        return new ResponseEntity<>(properties, HttpStatus.OK);
    }
}
