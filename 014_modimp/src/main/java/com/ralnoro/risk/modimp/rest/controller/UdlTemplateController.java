/*
 * Serves REST endpoints that list, fetch, create and delete UDL templates, handing each operation
 * to MipModelService and adding links to the returned reps. List, get and create all pass their
 * reps through getUdlTemplateLinks, which always adds a GET self link and adds a DELETE link only
 * outside the EMBEDDED scope and only when SecurityUtils.canModify allows it. The static
 * initializer registers the collection with RootController when the class is loaded. Single and
 * batch deletes both end in the same service call, taking a list of integer keys converted from
 * the request IDs.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.selection.ResourceSelection;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionHelper;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionResponse;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.UdlTemplateRep;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Api(description = "UDL templates\n\n" + "Links:\n\n" + "  * udlTemplates\n", tags = "UDL Template")
@Controller
@RequestMapping
public class UdlTemplateController
{
	/**
	 * Used only at info level, to record create and delete requests.
	 */
	private static final Log logger = LogFactory.getLog(UdlTemplateController.class);

	/**
	 * Media types the collection declares for its items, built once from the vendor type and plain
	 * JSON and passed to every ResourceCollection built in getUdlTemplates.
	 */
	private static final String UDL_TEMPLATES_MEDIA_TYPES = ResourceCollection.accepts(
			"application/vnd.sas.risk.modimp.udl.template+json", "application/json");

	/**
	 * Used as the collection name and as the path segment in built links and Location headers,
	 * while the request mappings spell "/udlTemplates" literally, so the two must be changed
	 * together.
	 */
	private static final String UDL_COLLECTION_NAME = "udlTemplates";

	/**
	 * Runs once when the class is loaded and registers a GET link to the collection under the same
	 * name and path used below.
	 */
	static
	{
		RootController.addCollectionLink(HttpMethod.GET, UDL_COLLECTION_NAME, "/" + UDL_COLLECTION_NAME,
				"application/vnd.sas.risk.modimp.udl.template+json");
	}

	/**
	 * All reads, creates and deletes go through this service.
	 */
	@Autowired
	private MipModelService mipModelService;

	// ----- LIST -----

	@ApiOperation(value = "List UDL templates", notes = "Returns available UDL templates\n\n" + "Links:\n \n" + "  * self \n"
			+ "  * create \n" + "  * batchDelete", httpMethod = "GET")
	@ApiResponses(
	{ @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control",
			description = "no-cache", response = java.lang.String.class)) })
	@RequestMapping(value = "/udlTemplates", method =
	{ RequestMethod.GET, RequestMethod.HEAD }, produces =
	{ "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<UdlTemplateRep>> getUdlTemplates(
			@ApiParam("The kind of UDL templates to return") @RequestParam(value = "kind", required = false) String kind)
	{
		// The kind is passed on unchanged and is null when the query parameter is absent.
		List<UdlTemplateRep> udlTemplates = mipModelService.getUdlTemplates(kind);
		for (UdlTemplateRep udlTemplate : udlTemplates)
		{
			// LIST is not the EMBEDDED scope, so each item gets a delete link when the user may
			// modify it.
			final List<Link> links = getUdlTemplateLinks(udlTemplate, LinkScope.LIST);
			udlTemplate.setLinks(links);
		}
		// The whole service result is returned as one collection starting at 0, with its count
		// equal to the list size: for example 7 templates give a count of 7.
		ResourceCollection<UdlTemplateRep> collection =
				new ResourceCollection<UdlTemplateRep>(udlTemplates, 0, -1, udlTemplates.size(), null,
						UDL_TEMPLATES_MEDIA_TYPES, UDL_COLLECTION_NAME);
		// The relative path is used for the self and create links, while the batch delete link
		// uses the full REST path of "/udlTemplatesBase", whose "/deletions" POST is handled by
		// deleteUdlTemplates.
		String uri = RestUtils.getRelativeRestPath("/" + UDL_COLLECTION_NAME);
		LinkUtils.addSelfLink(collection, uri, "application/vnd.sas.risk.modimp.udl.template");
		LinkUtils.addCreateLink(collection, uri, "application/vnd.sas.risk.modimp.udl.template");
		LinkUtils.addBatchDeleteLink(collection, RestUtils.getRestPath("/udlTemplatesBase"));

		HttpHeaders httpHeaders = new HttpHeaders();
		// Matches the no-cache header declared in the API responses, so clients refetch the list
		// each time.
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<UdlTemplateRep>>(collection, httpHeaders, HttpStatus.OK);
	}

	// ----- GET -----

	@ApiOperation(value = "Get UDL templates", notes = "Returns UDL template for given ID", httpMethod = "GET")
	@ApiResponses(
	{ @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag",
			description = "ETag for the UDL template", response = java.lang.String.class)),
			@ApiResponse(code = 404, message = "UDL template ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/udlTemplates/{udlTemplateId}", method =
	{ RequestMethod.GET, RequestMethod.HEAD }, produces =
	{ "application/vnd.sas.risk.modimp.udl.template+json", "application/json" })
	@ResponseBody
	public ResponseEntity<UdlTemplateRep> getUdlTemplate(
			@ApiParam(value = "IDs of UDL template to return", required = true) @PathVariable("udlTemplateId") String udlTemplateId)
	{
		// The path ID is converted to the integer key that the service takes.
		int udlTemplateSk = IdUtils.idToSk(udlTemplateId);
		UdlTemplateRep udlTemplate = mipModelService.getUdlTemplate(udlTemplateSk);
		// DETAILS scope gives the same links as LIST: a self link, plus a delete link when the
		// user may modify the template.
		udlTemplate.setLinks(getUdlTemplateLinks(udlTemplate, LinkScope.DETAILS));
		HttpHeaders httpHeaders = new HttpHeaders();
		// The ETag is built after the links are set, from the same object that is returned.
		httpHeaders.setETag(RestUtils.buildETag(udlTemplate));
		return new ResponseEntity<UdlTemplateRep>(udlTemplate, httpHeaders, HttpStatus.OK);
	}

	// ----- CREATE -----

	/**
	 * Creates a new UDL template from UdlTemplateRep.
	 * 
	 * If UDL template with this name already exists then existing UDL template will be DELETED and new one will be created.
	 *
	 * @param udlTemplate UDL template
	 * @return UdlTemplateRep 201 created
	 */
	@ApiOperation(value = "Create UDL template", notes = "Creates UDL template. If UDL template with this name already exists it will be"
			+ " deleted and new one will be created.")
	@ApiResponses(
	{ @ApiResponse(code = 201, message = "Created", responseHeaders =
	{ @ResponseHeader(name = "Location", description = "Location for the new UDL template", response = java.lang.String.class),
			@ResponseHeader(name = "ETag", description = "ETag for the UDL template", response = java.lang.String.class) }),
			@ApiResponse(code = 400, message = "Invalid values in the request", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/udlTemplates", method = RequestMethod.POST, consumes =
	{ "application/vnd.sas.risk.modimp.udl.template+json", "application/json" }, produces =
	{ "application/vnd.sas.risk.modimp.udl.template+json", "application/json" })
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<UdlTemplateRep> createUdlTemplate(
			@ApiParam(value = "UDL template", required = true) @RequestBody UdlTemplateRep udlTemplate)
	{
		logger.info("createUdlTemplate name=" + udlTemplate.getName());
		// Links and Location are built from the rep the service returns, so they use the stored
		// key rather than anything in the request body.
		UdlTemplateRep createdUdlTemplate = mipModelService.createUdlTemplate(udlTemplate);
		List<Link> links = getUdlTemplateLinks(createdUdlTemplate, LinkScope.DETAILS);
		createdUdlTemplate.setLinks(links);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setETag(RestUtils.buildETag(createdUdlTemplate));
		// Built with the same getRestPath call and key as the self link, so Location and the self
		// link name the same URL.
		String location = RestUtils.getRestPath("/" + UDL_COLLECTION_NAME, createdUdlTemplate.getSk());
		httpHeaders.setLocation(URI.create(location));
		// The 201 status is set both here and by @ResponseStatus.
		return new ResponseEntity<UdlTemplateRep>(createdUdlTemplate, httpHeaders, HttpStatus.CREATED);
	}

	// ----- DELETE -----

	@ApiOperation(value = "Delete UDL template", notes = "Deletes UDL template")
	@RequestMapping(value = "/udlTemplates/{udlTemplateId}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteUdlTempate(
			@ApiParam(value = "IDs of the UDL templates to delete", required = true) @PathVariable("udlTemplateId") String udlTemplateId)
	{
		logger.info("Deleting UDL template with id: " + udlTemplateId);
		int udlTemplateSk = IdUtils.idToSk(udlTemplateId);
		// Wrapping the single key in a one-element list lets single and batch delete share one
		// service call; no body is returned, only 204.
		mipModelService.deleteUdlTemplates(Arrays.asList(udlTemplateSk));
	}

	/**
	 * Target of the batchDelete link added to the collection in getUdlTemplates.
	 */
	@ApiOperation(value = "Delete UDL templates", notes = "Deletes UDL templates")
	@ApiResponses(
	{ @ApiResponse(code = 400, message = "Invalid selection type", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/udlTemplatesBase/deletions", method = RequestMethod.POST, consumes =
	{ "application/vnd.sas.selection+json", "application/json" }, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<ResourceSelectionResponse> deleteUdlTemplates(
			@ApiParam("Delete request") @RequestBody ResourceSelection resourceSelection)
	{
		List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);
		logger.info("Deleting UDL templates: " + ids);
		// The null-ID check runs before the list is passed to the service for deletion.
		IdUtils.assertNoNullIds(ids);
		mipModelService.deleteUdlTemplates(ids);
		// The response is built from the same list of requested IDs that was passed to the
		// service.
		return new ResponseEntity<ResourceSelectionResponse>(ResourceSelectionHelper.buildResponseSelection(ids), HttpStatus.OK);
	}

	// ----- Link helper methods -----

	/**
	 * Helper method for building UDL template links.
	 *
	 * @param udlTemplate UDL template representation.
	 * @param linkScope Scope the links are built for.
	 * @return List of UDL template links
	 */
	private static List<Link> getUdlTemplateLinks(UdlTemplateRep udlTemplate, LinkScope linkScope)
	{
		ArrayList<Link> links = new ArrayList<Link>();

		// Self and delete links share this URL: the collection path followed by the template's
		// key.
		String udlTemplateUrl = RestUtils.getRestPath("/" + UDL_COLLECTION_NAME, udlTemplate.getSk());

		// Added for every scope, so even an EMBEDDED rep can be fetched by following its self
		// link.
		Link selfLink = new Link(HttpMethod.GET.name(), "self", udlTemplateUrl);
		selfLink.setType("application/vnd.sas.risk.modimp.udl.template");
		links.add(selfLink);

		// Example: a modifiable template gets [self, delete] in LIST or DETAILS scope but only
		// [self] in EMBEDDED scope.
		if (linkScope != LinkScope.EMBEDDED)
		{
			// Checked per template, so items in one list can carry different links.
			if (SecurityUtils.canModify(udlTemplate))
			{
				Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", udlTemplateUrl);
				links.add(deleteLink);
			}
		}
		return links;
	}
}
