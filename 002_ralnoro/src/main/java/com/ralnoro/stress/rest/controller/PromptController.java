/*
 * Serves read-only script runtime details for parameter sets under /config, with each GET passing
 * its path ids to the prompt service and returning the result with status 200. The two endpoints
 * differ only in whether a project id narrows the lookup, which picks the one- or two-argument
 * service overload.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.stress.rest.services.IModelGroupMgmtService;
import com.ralnoro.stress.rest.services.IPromptService;
import com.ralnoro.stress.util.ScriptRuntimeDetail;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value="/config")
public class PromptController extends BaseController {
    /**
     * Builds an accept string from ResourceCollection.accepts for plain UTF-8 JSON.
     */
    private static final String MEDIA_TYPES = ResourceCollection.accepts("application/json;charset=utf-8");

    /**
     * Public so it can be used in produces lists beside plain JSON, letting clients ask for either
     * type.
     */
    public static final String PARAMETER_MEDIA_TYPE = "application/vnd.sas.risk.stress.parameter+json;charset=utf-8";

    private IPromptService promptService;

    public PromptController() {
    }

    /**
     * Only the prompt service is kept; the handlers below depend on it, so the no-argument
     * constructor yields a controller with a null service.
     */
    @Autowired
    public PromptController(IModelGroupMgmtService modelGroupMgmtService, IPromptService promptService) {
        super();
        this.promptService = promptService;
    }

    /*    parameterSet APIs      */

    @RequestMapping(value="/parameterSet/scriptDetail/{scriptId}",
            method=RequestMethod.GET,
            produces= {"application/json;charset=utf-8", PARAMETER_MEDIA_TYPE})
    public ResponseEntity<ScriptRuntimeDetail> getParameterSetDefinition(@PathVariable("scriptId") final int scriptId) throws Exception {

        // Looks up details by script id alone, with no project context.
        final ScriptRuntimeDetail srd = promptService.getScriptRuntimeDetail(scriptId);
        return new ResponseEntity<>(srd, HttpStatus.OK);
    }

    @RequestMapping(value="/scripts/{scriptId}/scriptDetail/{projectId}",
            method=RequestMethod.GET,
            produces= {"application/json;charset=utf-8", PARAMETER_MEDIA_TYPE})
    public ResponseEntity<ScriptRuntimeDetail> getScriptRuntimeDetail(@PathVariable("scriptId") final int scriptId,
                                                                      @PathVariable("projectId") final int projectId) throws Exception {
        System.out.println(projectId);
        // The project-scoped overload passes both ids to the service.
        final ScriptRuntimeDetail srd = promptService.getScriptRuntimeDetail(scriptId, projectId);
        return new ResponseEntity<>(srd, HttpStatus.OK);
    }

}
