package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.risk.scenariorepo.beans.StressContext;
import com.ralnoro.risk.scenariorepo.services.IVariableService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring controller for information about stress variables.
 */
@Controller
public class VariableController extends BaseController {

	/**
	 * Log.
	 */
	private static final Log log = LogFactory.getLog(VariableController.class);

	/**
	 * Service used to get information about variables.
	 */
	private IVariableService variableService;

	/**
	 * Default constructor for spring.
	 */
	public VariableController() {
	}

	/**
	 * Creates a new variable controller with a given service for fetching information
	 * about variables.
	 * @param variableService the variable service.
	 */
	@Autowired
	public VariableController(IVariableService variableService) {
		// Constructor injection is used; with the no-arg constructor the service stays null and
		// getStressContext throws a NullPointerException.
		this.variableService = variableService;
	}

	/**
	 * Get the stress context information for stressing curves.
	 * 
	 * @return a JSON-formatted description of the stress context.
	 * @throws Exception if the stress context cannot be read.
	 */
	@RequestMapping(value = "/stressContext", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8",
			"application/vnd.sas.risk.stress.context+json;charset=utf-8" })
	@ResponseBody
	public ResponseEntity<StressContext> getStressContext() throws Exception {
		// This returns the repository-wide stress context from the variable service, separate from
		// the per-cube context in CubeController.
		log.info("getStressContext");
		StressContext context = variableService.getStressContext();
        HttpHeaders headers = new HttpHeaders();
        // The specific stress context media type is set so the response matches the vendor type
        // that clients request.
        headers.setContentType(StressContext.MEDIA_TYPE);
		return new ResponseEntity<StressContext>(context, headers, HttpStatus.OK);
	}

}
