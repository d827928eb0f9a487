/*
 * Serves a scenario's tags over REST at the same "/scenarios/{id}/tags" paths that the scenario
 * links advertise. Listing, adding and deleting each go straight to the injected ITagService with
 * the scenario id taken from the path.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.risk.scenariorepo.services.ITagService;

import java.util.List;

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
 * TagController provides tag management
 *
 */
@Controller
@RequestMapping(value = "/scenarios/{scenarioId}/tags")
public class TagController extends BaseController {

    /**
     * Used only to log entry into getTags.
     */
    private static final Log log = LogFactory.getLog(TagController.class);
    private ITagService tagService;

    /**
     * Setter injection; the service must be set before any request is handled, since each handler
     * calls it directly.
     */
    @Autowired
    public void setTagService(final ITagService iTagService) {
        this.tagService = iTagService;
    }

    /**
     * HEAD shares this handler, and the content type is set explicitly to match the "tags" link.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<List<String>> getTags(@PathVariable("scenarioId") final int scenarioId) throws Exception {
        log.info("getTags");
        List<String> tags = tagService.getTags(scenarioId);

        HttpHeaders respHeaders = new HttpHeaders();
        respHeaders.set("Content-Type", "application/json;charset=utf-8");

        return new ResponseEntity<>(tags, respHeaders, HttpStatus.OK);
    }

    /**
     * The whole plain-text body is taken as a single tag, and success returns 204 with no body.
     */
    @RequestMapping(method = RequestMethod.POST, consumes = {"text/plain"})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void addTag(@PathVariable("scenarioId") final int scenarioId, @RequestBody final String tagText) {
        tagService.addTag(scenarioId, tagText);
    }

    /**
     * The tag to remove comes from the last path segment, matching the "{tag}" template in the
     * "deleteTag" link.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/{tag}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteTags(@PathVariable("scenarioId") final int scenarioId, @PathVariable("tag") String tagText) {
        tagService.deleteTag(scenarioId, tagText);
    }

}
