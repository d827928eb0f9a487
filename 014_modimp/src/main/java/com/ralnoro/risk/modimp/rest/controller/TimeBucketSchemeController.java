/*
 * Serves the REST endpoints for time bucket schemes: list, read, create, update, delete one, batch
 * delete, and a preview of the objects that reference a selection of schemes. Each handler hands
 * the data work to TimeBucketSchemeService, or to SystemCleanupService for recursive deletion and
 * reference previews. It then decorates the returned reps with links from
 * getTimeBucketSchemeLinks, which depend on the LinkScope and on the caller's modify permission.
 * Read paths also fill each time point's unit name through Messages. Item responses carry an ETag
 * built from the rep, and an update must send that ETag back in If-Match.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.selection.ResourceSelection;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionHelper;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionResponse;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.services.system.EntitiesCleanupRequestRep;
import com.ralnoro.risk.modimp.services.system.SystemCleanupService;
import com.ralnoro.risk.modimp.services.system.SystemReferencesRep;
import com.ralnoro.risk.modimp.services.timebucket.TimeBucketSchemeService;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimePointsRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

//@formatter:off
@Api(
  description = "Time bucket scheme services\n" +
    "\n" +
    "Links:\n" +
    "\n" +
    "  * timeBucketSchemes\n",
  tags = "Time Bucket Scheme")
//@formatter:on
@Controller
@RequestMapping
@SuppressWarnings({"rawtypes", "unchecked"})
public class TimeBucketSchemeController
{
  // Shared by all instances; only the write handlers log, at info level, before doing any
  // validation.
  private static final Log logger = LogFactory.getLog(TimeBucketSchemeController.class);

  // Accepted item media types built once by ResourceCollection.accepts and passed to every list
  // response as the collection's item type.
  private static final String TIME_BUCKET_SCHEMA_MEDIA_TYPES = ResourceCollection.accepts(
    "application/vnd.sas.risk.modimp.time.bucket.scheme+json", "application/json");

  // Serves both as the rel of the root collection link and as the collection name in the list
  // response.
  private static final String TIME_BUCKET_SCHEMAS_COLLECTION_NAME = "timeBucketSchemes";

  private static final String TIME_BUCKET_SCHEME_REFERENCES = "timeBucketSchemeReferences";

  // Runs once when the class is loaded, so the root document lists these links before any request
  // reaches this controller.
  static
  {
    RootController.addCollectionLink(HttpMethod.GET, TIME_BUCKET_SCHEMAS_COLLECTION_NAME, "/timeBucketSchemes",
      "application/vnd.sas.risk.modimp.time.bucket.scheme+json");
    // The references preview sits under the /timeBucketSchemesBase path, not the item path,
    // because it acts on a selection and not on one scheme.
    RootController.addLink(HttpMethod.POST, TIME_BUCKET_SCHEME_REFERENCES, "/timeBucketSchemesBase/references",
      "application/vnd.sas.risk.modimp.system.references+json");
  }

  // Spring field injection; the field stays null if the controller is built outside the container,
  // and every handler would then fail.
  @Autowired
  private TimeBucketSchemeService timeBucketSchemeService;

  // Used only by recursive batch deletion and by the references preview.
  @Autowired
  private SystemCleanupService cleanupService;

  /**
   * Returns list of time bucket schemes.
   * @param request HTTP servlet request
   * @return Response entity with list of time bucket schemes
   */
  //@formatter:off
  @ApiOperation(
    value = "List time bucket schemes",
    notes = "Returns available time bucket schemes\n" +
      "\n" +
      "Links:\n" +
      " \n" +
      "  * self \n" +
      "  * create \n" +
      "  * batchDelete",
    httpMethod = "GET")
  //@formatter:on
  @ApiResponses(
    value = { @ApiResponse(code = 200, message = "OK",
      responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)) })
  @RequestMapping(value = "/timeBucketSchemes", method = {RequestMethod.GET, RequestMethod.HEAD},
    produces = {"application/vnd.sas.collection+json", "application/json"})
  @ResponseBody
  public ResponseEntity<ResourceCollection<TimeBucketSchemeRep>> getTimeBucketSchemes(HttpServletRequest request)
  {
    // get time bucket schemes reps
    List<TimeBucketSchemeRep> timeBucketSchemes = this.timeBucketSchemeService.getTimeBucketSchemeReps();

    // LIST scope gives each item a self link and, when the caller may modify it, a delete link,
    // but no update link.
    LinkScope linkScope = LinkScope.LIST;
    // Changes the reps in place: it replaces their link lists and fills their time point unit
    // names.
    populateTimeBucketSchemeLinks(timeBucketSchemes, linkScope);

    // build up the response
    ResourceCollection<TimeBucketSchemeRep> collection = new ResourceCollection(timeBucketSchemes, 0, -1,
      timeBucketSchemes.size(), null, TIME_BUCKET_SCHEMA_MEDIA_TYPES, TIME_BUCKET_SCHEMAS_COLLECTION_NAME);

    // The relative path without query parameters is used for the create link, while the self link
    // keeps the request's query parameters through getUrlWithParams.
    String timeBucketSchemeUrl = RestUtils.getRelativeRestPath("/timeBucketSchemes");
    String uri = RestUtils.getUrlWithParams(request, timeBucketSchemeUrl);

    LinkUtils.addSelfLink(collection, uri, "application/vnd.sas.risk.modimp.time.bucket.scheme");
    LinkUtils.addCreateLink(collection, timeBucketSchemeUrl, "application/vnd.sas.risk.modimp.time.bucket.scheme");
    // The batch delete link points at the base path that owns the /deletions endpoint, not at the
    // /timeBucketSchemes collection.
    LinkUtils.addBatchDeleteLink(collection, RestUtils.getRestPath("/timeBucketSchemesBase"));

    // Repeats the root-level references link on the collection, so a client can preview the
    // objects that depend on the schemes before it batch deletes them.
    Link refsLink = new Link(HttpMethod.POST.name(), "references",
      RestUtils.getRestPath("/timeBucketSchemesBase/references"), null);
    refsLink.setType("application/vnd.sas.selection");
    refsLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
    collection.getLinks().add(refsLink);

    HttpHeaders httpHeaders = new HttpHeaders();
    // The list has no ETag, unlike the single-item GET, so caching is turned off so that clients
    // refetch it.
    httpHeaders.setCacheControl("no-cache");

    return new ResponseEntity<ResourceCollection<TimeBucketSchemeRep>>(collection, httpHeaders, HttpStatus.OK);
  }

  /**
   * Returns time bucket scheme for given ID
   * @param timeBucketSchemeId ID of the time bucket scheme
   * @return Response entity with time bucket scheme for given ID
   */
  //@formatter:off
  @ApiOperation(
    value = "Get time bucket scheme",
    notes = "Returns the time bucket scheme for given ID",
    httpMethod = "GET")
  //@formatter:on
  @ApiResponses(value = { @ApiResponse(code = 200, message = "OK",
    responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the time bucket scheme",
      response = String.class)),
    @ApiResponse(code = 404, message = "Time bucket scheme ID not found", response = Error.class) })
  @RequestMapping(value = "/timeBucketSchemes/{timeBucketSchemeId}", method = {RequestMethod.GET, RequestMethod.HEAD},
    produces = {"application/vnd.sas.risk.modimp.time.bucket.scheme+json", "application/json"})
  @ResponseBody
  public ResponseEntity<TimeBucketSchemeRep> getTimeBucketScheme(
    @ApiParam(value = "Time bucket scheme ID", required = true) @PathVariable("timeBucketSchemeId")
    String timeBucketSchemeId)
  {
    // get time bucket scheme from path variable
    int timeBucketSchemeSk = IdUtils.idToSk(timeBucketSchemeId);
    // The string path ID is first turned into the integer key (sk) that the service looks up.
    TimeBucketSchemeRep timeBucketScheme = this.timeBucketSchemeService.getTimeBucketSchemeRep(timeBucketSchemeSk);

    LinkScope linkScope = LinkScope.DETAILS;
    populateTimeBucketSchemeLinks(timeBucketScheme, linkScope);
    updateTimePointLinks(timeBucketScheme);

    HttpHeaders httpHeaders = new HttpHeaders();
    // Built after the links are set. This is the value a client must echo in If-Match when it
    // calls PUT on this scheme.
    httpHeaders.setETag(RestUtils.buildETag(timeBucketScheme));

    return new ResponseEntity<TimeBucketSchemeRep>(timeBucketScheme, httpHeaders, HttpStatus.OK);
  }

  // Replaces any links already on the rep, then resolves the unit names. Both the list and the
  // detail paths reach the rep through here.
  static void populateTimeBucketSchemeLinks(TimeBucketSchemeRep timeBucketScheme, LinkScope linkScope)
  {
    List<Link> links = getTimeBucketSchemeLinks(timeBucketScheme, linkScope);
    timeBucketScheme.setLinks(links);

    updateTimePointLinks(timeBucketScheme);
  }

  // Applies the single-rep overload to each element; an empty list leaves nothing to do.
  static void populateTimeBucketSchemeLinks(List<TimeBucketSchemeRep> timeBucketSchemes, LinkScope linkScope)
  {
    for (TimeBucketSchemeRep timeBucketScheme : timeBucketSchemes)
    {
      populateTimeBucketSchemeLinks(timeBucketScheme, linkScope);
    }
  }

  // Despite the method name, no links are touched: each time point's unit code is turned into a
  // display name. A null time point list returns at once, and an empty list changes nothing.
  private static void updateTimePointLinks(TimeBucketSchemeRep timeBucketScheme)
  {
    if (timeBucketScheme.getTimePoints() == null)
      return;

    for (TimePointsRep timePoint : timeBucketScheme.getTimePoints())
    {
      // Looks up the display string for the stored unit value and stores it on the time point's
      // unitName.
      String name = Messages.getDbString(timePoint.getUnit());
      timePoint.setUnitName(name);
    }
  }

  /**
   * Creates a time bucket scheme.
   * @param timeBucketScheme Time bucket scheme
   * @return Newly created time bucket scheme rep
   */
  //@formatter:off
  @ApiOperation(
    value = "Create time bucket scheme",
    notes = "Creates a time bucket scheme")
  //@formatter:on
  @ApiResponses(value = { @ApiResponse(code = 201, message = "Created",
    responseHeaders = {@ResponseHeader(name = "Location", description = "Location for the new time bucket scheme",
      response = String.class),
      @ResponseHeader(name = "ETag", description = "ETag for the time bucket scheme", response = String.class) }),
    @ApiResponse(code = 400, message = "Invalid values in the request", response = Error.class),
    @ApiResponse(code = 409, message = "Time bucket scheme with this name already exists", response = Error.class) })
  @RequestMapping(value = "/timeBucketSchemes", method = RequestMethod.POST,
    consumes = {"application/vnd.sas.risk.modimp.time.bucket.scheme+json", "application/json"},
    produces = {"application/vnd.sas.risk.modimp.time.bucket.scheme+json", "application/json"})
  @ResponseStatus(HttpStatus.CREATED)
  @ResponseBody
  public ResponseEntity<TimeBucketSchemeRep> createTimeBucketScheme(
    @ApiParam(value = "Time bucket scheme", required = true) @RequestBody TimeBucketSchemeRep timeBucketScheme)
  {
    logger.info("createTimeBucketScheme name=" + timeBucketScheme.getName());

    // validate request
    RestUtils.validateExternalSave(timeBucketScheme);

    // The rep the service returns, not the request body, is used from here on, so the Location
    // header and the ETag come from the stored scheme's sk and state.
    TimeBucketSchemeRep createdTimeBucketScheme = this.timeBucketSchemeService.createTimeBucketScheme(timeBucketScheme,
      null);

    // DETAILS scope, so a permitted caller gets update and delete links at once. Unlike the GET
    // handler, this path does not call updateTimePointLinks.
    LinkScope linkScope = LinkScope.DETAILS;
    List<Link> links = getTimeBucketSchemeLinks(createdTimeBucketScheme, linkScope);
    createdTimeBucketScheme.setLinks(links);

    HttpHeaders httpHeaders = new HttpHeaders();
    // Builds the item path from the new sk under /timeBucketSchemes. URI.create throws
    // IllegalArgumentException if the result is not valid URI syntax.
    String location = RestUtils.getRestPath("/timeBucketSchemes", createdTimeBucketScheme.getSk());
    httpHeaders.setLocation(URI.create(location));
    httpHeaders.setETag(RestUtils.buildETag(createdTimeBucketScheme));

    return new ResponseEntity<TimeBucketSchemeRep>(createdTimeBucketScheme, httpHeaders, HttpStatus.CREATED);
  }

  /**
   * Updates a time bucket scheme. Requires that the time bucket scheme id in the rep matches the supplied URI param.
   * @param timeBucketSchemeId ID of the time bucket scheme
   * @param timeBucketScheme Time bucket scheme
   * @param ifMatch ETag previously returned by a GET
   * @return Updated time bucket scheme rep
   */
  //@formatter:off
  @ApiOperation(
    value = "Update time bucket scheme",
    notes = "Updates a time bucket scheme")
  //@formatter:on
  @ApiResponses(value = {
    @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag",
      description = "ETag for the time bucket scheme", response = String.class)),
    @ApiResponse(code = 400, message = "Invalid values in the request", response = Error.class),
    @ApiResponse(code = 409, message = "Time bucket scheme with this name already exists", response = Error.class),
    @ApiResponse(code = 412, message = "Precondition failed", response = Error.class),
    @ApiResponse(code = 428, message = "Precondition required", response = Error.class) })
  @RequestMapping(value = "/timeBucketSchemes/{timeBucketSchemeId}", method = RequestMethod.PUT,
    consumes = {"application/vnd.sas.risk.modimp.time.bucket.scheme+json", "application/json"},
    produces = {"application/vnd.sas.risk.modimp.time.bucket.scheme+json", "application/json"})
  @ResponseStatus(HttpStatus.OK)
  @ResponseBody
  public ResponseEntity<TimeBucketSchemeRep> updateTimeBucketScheme(
    @ApiParam(value = "Time bucket scheme ID", required = true) @PathVariable("timeBucketSchemeId")
    String timeBucketSchemeId,
    @ApiParam(value = "Time bucket scheme", required = true) @RequestBody TimeBucketSchemeRep timeBucketScheme,
    @RequestHeader(value = "If-Match", required = false) String ifMatch)
  {

    logger.info("updateTimeBucketScheme timeBucketSchemeId=" + timeBucketSchemeId);

    // get time bucket scheme from path variable
    int timeBucketSchemeSk = IdUtils.idToSk(timeBucketSchemeId);

    // validate request
    RestUtils.validateIdsMatch(timeBucketSchemeSk, timeBucketScheme.getSk());
    // Checks run in order: first the path ID must match the body sk, then the body must pass
    // external-save validation, and only then is If-Match checked. A mismatched ID is therefore
    // reported before a missing precondition.
    RestUtils.validateExternalSave(timeBucketScheme);

    // If-Match is optional when Spring binds the request, so a request without it reaches this
    // check instead of failing at binding.
    RestUtils.validatePreconditionNotNull(ifMatch);

    // The client's ETag goes to the service together with the rep; the response carries the stored
    // result, not the request body.
    TimeBucketSchemeRep updatedTimeBucketScheme = this.timeBucketSchemeService.updateTimeBucketScheme(timeBucketScheme,
      ifMatch);

    // As with create, DETAILS links are rebuilt for the returned rep, and unit names are not
    // resolved here.
    LinkScope linkScope = LinkScope.DETAILS;
    List<Link> links = getTimeBucketSchemeLinks(updatedTimeBucketScheme, linkScope);
    updatedTimeBucketScheme.setLinks(links);

    HttpHeaders httpHeaders = new HttpHeaders();
    // The new ETag reflects the updated state, and the client needs it for its next PUT.
    httpHeaders.setETag(RestUtils.buildETag(updatedTimeBucketScheme));

    return new ResponseEntity<TimeBucketSchemeRep>(updatedTimeBucketScheme, httpHeaders, HttpStatus.OK);
  }

  /**
   * Deletes one time bucket scheme with the given timeBucketSchemeId.
   * @param timeBucketSchemeId Time bucket scheme id to delete
   */
  //@formatter:off
  @ApiOperation(
    value = "Delete time bucket scheme",
    notes = "Deletes time bucket scheme")
  //@formatter:on
  @ApiResponses(value = { @ApiResponse(code = 204, message = "No Content"),
    @ApiResponse(code = 409, message = "Time bucket scheme is used and cannot be deleted",
      response = Error.class) })
  @RequestMapping(value = "/timeBucketSchemes/{timeBucketSchemeId}", method = RequestMethod.DELETE)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void deleteTimeBucketScheme(
    @ApiParam(value = "IDs of time bucket schemes to delete", required = true) @PathVariable("timeBucketSchemeId")
    String timeBucketSchemeId)
  {

    logger.info("deleteTimeBucketScheme timeBucketSchemeId=" + timeBucketSchemeId);

    // get time bucket scheme from path variable
    int timeBucketSchemeSk = IdUtils.idToSk(timeBucketSchemeId);

    // Wraps the one key in a single-element list and reuses the batch delete with false, so this
    // endpoint never goes through the recursive cleanup path.
    this.timeBucketSchemeService.deleteTimeBucketSchemes(Arrays.asList(Integer.valueOf(timeBucketSchemeSk)), false);
  }

  /**
   * Deletes one or more time bucket schemes with the given IDs.
   * @param resourceSelection Selection of time bucket schemes to delete
   * @param recursive If true, also deletes dependent entities
   * @param includeRuns If true, also deletes runs associated with model group mappings
   */
  //@formatter:off
  @ApiOperation(
    value = "Delete time bucket schemes",
    notes = "Deletes time bucket schemes")
  //@formatter:on
  @ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
    @ApiResponse(code = 400, message = "Invalid selection type", response = Error.class),
    @ApiResponse(code = 409, message = "Time bucket scheme is used and cannot be deleted",
      response = Error.class) })
  @RequestMapping(value = "/timeBucketSchemesBase/deletions", method = RequestMethod.POST,
    consumes = {"application/vnd.sas.selection+json", "application/json"}, produces = "application/json")
  @ResponseStatus(HttpStatus.OK)
  public ResponseEntity<ResourceSelectionResponse> deleteTimeBucketSchemes(@ApiParam("Delete request")
  @RequestBody ResourceSelection resourceSelection,
    @ApiParam("true = also delete entities associated with the model group maps")
    @RequestParam(value = "recursive", defaultValue = "false", required = false)
    boolean recursive,
    @ApiParam("true = also delete runs associated with the model group maps")
    @RequestParam(value = "includeRuns", defaultValue = "false", required = false)
    boolean includeRuns)
  {

    // Turns the posted selection into integer keys; the same list drives both branches below and
    // the response.
    List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);

    logger.info("deleteTimeBucketScheme timeBucketSchemeIds=" + ids);

    // ids should not contain nulls
    IdUtils.assertNoNullIds(ids);

    // With recursive=true, deletion goes through the cleanup service, with only the time bucket
    // IDs set on the request. includeRuns is read only in this branch and is ignored otherwise.
    if (recursive)
    {
      EntitiesCleanupRequestRep requestRep = new EntitiesCleanupRequestRep();
      requestRep.setTimeBucketIds(ids);

      this.cleanupService.cleanEntities(requestRep, includeRuns);
    }
    else
    {
      // The plain path deletes only the schemes themselves, passing false exactly as the
      // single-item DELETE does.
      this.timeBucketSchemeService.deleteTimeBucketSchemes(ids, false);
    }

    // The response selection is built from the requested IDs, not from anything the services
    // return.
    return new ResponseEntity<ResourceSelectionResponse>(ResourceSelectionHelper.buildResponseSelection(ids),
      HttpStatus.OK);
  }

  /**
   * Gets time bucket scheme references for deletion list.
   * @param resourceSelection Resource selection for time bucket schemes for which references need to be returned
   * @return Time bucket scheme references
   */
  //@formatter:off
  @ApiOperation(
    value = "Get time bucket scheme references for deletion",
    notes = "Returns all objects which reference the time bucket schemes",
    httpMethod = "POST")
  //@formatter:on
  @ApiResponses(value = {
    @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag",
      description = "ETag for the references", response = String.class)),
    @ApiResponse(code = 404, message = "Time bucket scheme ID not found", response = Error.class) })
  @RequestMapping(value = "/timeBucketSchemesBase/references", method = RequestMethod.POST,
    produces = {"application/vnd.sas.risk.modimp.system.references+json", "application/json"})
  @ResponseBody
  public ResponseEntity<SystemReferencesRep> getTimeBucketSchemeReferences(@ApiParam("References request")
  @RequestBody ResourceSelection resourceSelection)
  {
    // Unlike the deletion endpoint, this list is not checked for null IDs before it is passed on.
    List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);

    // The same request shape as recursive deletion, with only the time bucket IDs set, so the
    // preview covers the same IDs that a recursive delete would clean.
    EntitiesCleanupRequestRep requestRep = new EntitiesCleanupRequestRep();
    requestRep.setTimeBucketIds(ids);

    // get preview
    SystemReferencesRep references = this.cleanupService.getEntityReferences(requestRep);

    ArrayList<Link> links = new ArrayList<Link>();

    // The self link repeats the POST to this endpoint and expects a selection body, matching the
    // references link on the collection.
    Link selfLink = new Link(HttpMethod.POST.name(), "references",
      RestUtils.getRestPath("/timeBucketSchemesBase/references"));
    selfLink.setType("application/vnd.sas.selection");
    selfLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
    links.add(selfLink);

    // Points the client from the preview to the batch deletions endpoint, with the references
    // media type as the link type.
    Link refDeleteLink = new Link(HttpMethod.POST.name(), "deleteReferences",
      RestUtils.getRestPath("/timeBucketSchemesBase/deletions"));
    refDeleteLink.setType("application/vnd.sas.risk.modimp.system.references");
    links.add(refDeleteLink);
    references.setLinks(links);

    // No headers are set on this response.
    HttpHeaders httpHeaders = new HttpHeaders();

    return new ResponseEntity<SystemReferencesRep>(references, httpHeaders, HttpStatus.OK);
  }

  // Builds the links for one scheme from its sk. Self is always present; update only in DETAILS;
  // delete in any scope except EMBEDDED. Update and delete also need SecurityUtils.canModify. For
  // example, a modifiable scheme gets self and delete under LIST, self, update and delete under
  // DETAILS, and self alone under EMBEDDED.
  private static List<Link> getTimeBucketSchemeLinks(TimeBucketSchemeRep timeBucketScheme, LinkScope linkScope)
  {

    ArrayList<Link> links = new ArrayList<Link>();

    // self link
    String timeBucketSchemeUrl = RestUtils.getRestPath("/timeBucketSchemes", timeBucketScheme.getSk());

    // The self link is added in every scope, whatever the caller's permission.
    Link selfLink = new Link(HttpMethod.GET.name(), "self", timeBucketSchemeUrl);
    selfLink.setType("application/vnd.sas.risk.modimp.time.bucket.scheme");
    links.add(selfLink);

    // update/delete links
    // include these links only if user has permission to modify and the
    // reason for the links is not being embedded in another object
    if (linkScope != LinkScope.EMBEDDED && SecurityUtils.canModify(timeBucketScheme))
    {
      // LIST and DETAILS both pass the outer check, and only DETAILS adds update, so list items
      // never show an update link.
      if (linkScope == LinkScope.DETAILS)
      {
        // add update link only for the details view
        Link updateLink = new Link(HttpMethod.PUT.name(), "update", timeBucketSchemeUrl);
        updateLink.setType("application/vnd.sas.risk.modimp.time.bucket.scheme");
        links.add(updateLink);
      }

      // The delete link has no media type because the DELETE request carries no body.
      Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", timeBucketSchemeUrl);
      links.add(deleteLink);
    }

    return links;
  }
}
