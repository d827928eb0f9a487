/*
 * Exposes one POST endpoint that takes an MSA configuration as JSON, hands it to MSAService and
 * reports the outcome. A zero return code sends the service's message back as plain text with
 * status 200. Any other code is logged and raised as a RestException whose Error carries status
 * 500 and a message naming the code.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.scenariorepo.beans.MSAConfiguration;
import com.ralnoro.risk.scenariorepo.services.MSAService;

import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/msa")
public class MSAController extends BaseController {

	private static final Log log = LogFactory.getLog(MSAController.class);
	
	/**
	 * The object form and the string form describe the same media type; the string form exists
	 * because annotation attributes such as consumes accept only compile-time constants.
	 */
	public final static MediaType MSA_CONFIGURATION_MEDIA_TYPE =
		    new MediaType("application", "vnd.sas.risk.msa.configuration+json",
			  		      Charset.forName("utf-8"));
	
	public final static String MSA_CONFIGURATION_MEDIA_TYPE_VALUE =
			 "application/vnd.sas.risk.msa.configuration+json;charset=utf-8";
	
	private MSAService msaService;
	
	@Autowired
	public void setMSAService(MSAService instance) {
		log.debug( String.format("Setting MSAService object to %s", instance) );
		this.msaService = instance; 
	}
	
	/**
	 * handleSubmit
	 * 
	 * Submits the MSA configuration provided in the request body, in the form
	 * of a JSON document, to the MSA service.
	 * 
	 * @param msaConfiguration json document describing the configuration to submit
	 * @return the return message of the service, as plain text
	 */
	@RequestMapping( value = "/configurations", method = RequestMethod.POST, 
				  produces = { "text/plain", MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8" }, 
				  consumes = MSA_CONFIGURATION_MEDIA_TYPE_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody ResponseEntity<String> handleSubmit(@RequestBody MSAConfiguration msaConfiguration) throws Exception {
		log.info("Entering handleSubmit");
		final MSAService.MSAServiceReturnObject returnObject;
		returnObject = msaService.handleSubmit(msaConfiguration);
		Integer returnCode = returnObject.getReturnCode();
		String returnMessage = returnObject.getReturnMessage();
		// Process result from submitted executables
		if (returnCode != 0) {
			// For return code 4 and message "x" this yields "Return code 4 from macro: x"; the
			// same text is logged as a warning and becomes the error message.
			String errmsg = String.format("Return code %d from macro: %s", returnCode, returnMessage);
			log.warn(errmsg);
			throw new RestException(new com.ralnoro.commons.rest.util.Error
					(HttpStatus.INTERNAL_SERVER_ERROR.value(), 0, errmsg));
		}
		final HttpHeaders headers = new HttpHeaders();
		// Fixes the response's content type as text/plain instead of leaving the choice between
		// the two produced types to negotiation.
		headers.setContentType(MediaType.TEXT_PLAIN);
		log.info("Leaving handleSubmit, HttpStatus.OK");
		return new ResponseEntity<String>(returnMessage, headers, HttpStatus.OK);
	}
}
