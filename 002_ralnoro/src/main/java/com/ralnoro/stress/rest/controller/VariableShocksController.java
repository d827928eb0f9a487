/*
 * Lists the variable shocks of one project for GET or HEAD on /shocks, with the project chosen by
 * the projectKey query parameter. The handler checks through the config service that the project
 * exists. It then asks the model group execution service for the shocks and wraps them in a single
 * unpaged collection.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.VariableShock;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IModelGroupExecService;
import com.ralnoro.stress.rest.util.StressResourceCollection;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Variable Shock controller
 */
@Controller
@RequestMapping("/shocks")
public class VariableShocksController extends BaseController {

	public static final String SHOCKS_MEDIA_TYPE = "application/vnd.sas.stress.rest.variable_shocks";
	/**
	 * The accepted media types are built once from the vendor type with a +json suffix plus plain
	 * UTF-8 JSON, and are handed to every collection this controller returns.
	 */
	public static final String SHOCKS_MEDIA_TYPES = StressResourceCollection
			.accepts(new String[]{SHOCKS_MEDIA_TYPE + "+json", "application/json;charset=utf-8"});

	private IModelGroupExecService modelGroupExecService;

	private IConfigService configService;

	/**
	 * Construct controller
	 */
	public VariableShocksController() {
	}

	/**
	 * Spring injects both services through this constructor; the no-argument constructor leaves
	 * them null, so a handler called on such an instance would throw a NullPointerException.
	 */
	@Autowired
	public VariableShocksController(IModelGroupExecService modelGroupExecService, IConfigService configService) {
		this.modelGroupExecService = modelGroupExecService;
		this.configService = configService;
	}

	@RequestMapping(method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<StressResourceCollection<VariableShock>> listProjectVariableShocks(
			@RequestParam(value = "projectKey") int projectId) throws Exception {

		// The existence check runs before any shock lookup, so an unknown projectKey is reported
		// with the project-not-found message and the execution service is never called.
		validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");

		configService.getProject(projectId);

		List<VariableShock> shocks = modelGroupExecService.listProjectVariableShocks(projectId);

		// The collection starts at 0 and its count is the list size, so all shocks come back in
		// one page; for 12 shocks the start is 0 and the count is 12.
		StressResourceCollection<VariableShock> col = new StressResourceCollection<>(shocks, 0L, null,
				(long) shocks.size(), null, SHOCKS_MEDIA_TYPES, "shocks for project");

		return new ResponseEntity<>(col, HttpStatus.OK);
	}
}
