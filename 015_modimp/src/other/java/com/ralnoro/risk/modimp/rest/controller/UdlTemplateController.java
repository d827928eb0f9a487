/*
 * Serves the REST endpoints for listing, reading, creating and deleting UDL templates, and hands
 * storage work to MipModelService. A static block registers the collection link and the action
 * links with RootController when the class loads. Each list, read or create response passes
 * through getUdlTemplateLinks, which adds a self link and may add a delete link. Path ids are
 * strings that RestUtils.idToSk turns into integer keys. Both the single delete and the bulk
 * delete end in the same list-based service call.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.rest.ResourceSelectionResponse;
import com.ralnoro.risk.modimp.rest.reps.ResourceSelection;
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

@Api(description = "UDL templates", tags = "UDL Template")
@Controller
@RequestMapping
public class UdlTemplateController {

	private static final Log logger = LogFactory.getLog(UdlTemplateController.class);

	/**
	 * Builds the media-type value that the list endpoint passes into its ResourceCollection, from
	 * the template type and plain JSON.
	 */
	private static final String UDL_TEMPLATES_MEDIA_TYPES = ResourceCollection
			.accepts(new String[] { "application/vnd.sas.modimp.udl.template+json", "application/json" });
	private static final String UDL_COLLECTION_NAME = "udlTemplates";
	private static final String CREATE_UDL_TEMPLATE = "createUdlTemplate";

	@Autowired
	private MipModelService mipModelService;

	static {
		// Runs once when the class loads, before any request is handled, so the root resource can
		// advertise these links without creating a controller instance.
		RootController.addCollectionLink(HttpMethod.GET, UDL_COLLECTION_NAME, "/udlTemplates", "application/vnd.sas.modimp.udl.template+json");
		RootController.addLink(HttpMethod.POST, CREATE_UDL_TEMPLATE, "/udlTemplates", "application/vnd.sas.modimp.udl.template+json");
		// The bulk-delete link points at /udlTemplatesBase/deletions rather than under
		// /udlTemplates, to match the POST mapping on deleteUdlTemplates below.
		RootController.addLink(HttpMethod.POST, "deleteUdlTemplates", "/udlTemplatesBase/deletions",
				"application/vnd.sas.selection+json", "application/json");
	}

	@ApiOperation(value = "List UDL templates", notes = "Returns available UDL templates", httpMethod = "GET")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)) })
	@RequestMapping(value = "/udlTemplates", method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = { "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<UdlTemplateRep>> getUdlTemplates(
			@ApiParam(value = "The kind of UDL templates to return") @RequestParam(value = "kind", required = false) String kind) {
		// The kind parameter is optional, so when a client omits it this passes null straight to
		// the service.
		List<UdlTemplateRep> udlTemplates = mipModelService.getUdlTemplates(kind);
		for (UdlTemplateRep udlTemplate : udlTemplates) {
			// Uses LIST scope, which is not EMBEDDED, so each item still gets a delete link
			// whenever SecurityUtils.canModify allows it.
			List<Link> links = getUdlTemplateLinks(udlTemplate, LinkScope.LIST);
			udlTemplate.setLinks(links);
		}

		// The whole list goes out as one page, with a start of 0 and a count equal to its size.
		// For example, three templates give a count of 3.
		ResourceCollection<UdlTemplateRep> udlTemplateCollection = new ResourceCollection<>(udlTemplates, 0L, -1,
				(long) udlTemplates.size(), null, UDL_TEMPLATES_MEDIA_TYPES, UDL_COLLECTION_NAME);
		// Uses the relative path helper here, while item and Location links use getRestPath.
		String uri = RestUtils.getRelativeRestPath("/udlTemplates");
		RestUtils.addSelfLink(udlTemplateCollection, uri, "application/vnd.sas.modimp.udl.template");

		HttpHeaders httpHeaders = new HttpHeaders();
		// Sets the no-cache header that the ApiResponses annotation documents for this endpoint.
		httpHeaders.setCacheControl("no-cache");

		return new ResponseEntity<>(udlTemplateCollection, httpHeaders, HttpStatus.OK);
	}

	@ApiOperation(value = "Get UDL templates", notes = "Returns UDL template for given ID", httpMethod = "GET")
	@ApiResponses({
			@ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the UDL template", response = String.class)),
			@ApiResponse(code = 404, message = "UDL template ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/udlTemplates/{udlTemplateId}", method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = { "application/vnd.sas.modimp.udl.template+json", "application/json" })
	@ResponseBody
	public ResponseEntity<UdlTemplateRep> getUdlTemplate(
			@ApiParam(value = "IDs of UDL template to return", required = true) @PathVariable("udlTemplateId") String udlTemplateId) {
		// Turns the string path id into the integer key the service expects. Any failure to
		// convert happens before the service is called.
		int udlTemplateSk = RestUtils.idToSk(udlTemplateId);
		UdlTemplateRep udlTemplate = mipModelService.getUdlTemplate(udlTemplateSk);
		// Uses DETAILS scope, so the delete link depends only on canModify.
		udlTemplate.setLinks(getUdlTemplateLinks(udlTemplate, LinkScope.DETAILS));

		HttpHeaders httpHeaders = new HttpHeaders();
		// The ETag is computed after the links are attached to the representation.
		httpHeaders.setETag(RestUtils.buildETag(udlTemplate));
		return new ResponseEntity<>(udlTemplate, httpHeaders, HttpStatus.OK);
	}

	/**
	 * POST /udlTemplates.
	 *
	 * @param udlTemplate
	 *            udlTemplate
	 * @return 201 if created
	 */
	@ApiOperation(value = "Create UDL template", notes = "Creates UDL template. If UDL template with this name already exists it will be deleted and new one will be created.")
	@ApiResponses({
			@ApiResponse(code = 201, message = "Created", responseHeaders = {
					@ResponseHeader(name = "Location", description = "Location for the new UDL template", response = String.class),
					@ResponseHeader(name = "ETag", description = "ETag for the UDL template", response = String.class) }),
			@ApiResponse(code = 400, message = "Invalid values in the request", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/udlTemplates", method = RequestMethod.POST, consumes = { "application/vnd.sas.modimp.udl.template+json", "application/json" }, produces = {
			"application/vnd.sas.modimp.udl.template+json", "application/json" })
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<UdlTemplateRep> createUdlTemplate(
			@ApiParam(value = "UDL template", required = true) @RequestBody UdlTemplateRep udlTemplate) {

		logger.info("createUdlTemplate name=" + udlTemplate.getName());

		// The key on the returned representation, not on the request body, drives the links and
		// the Location header below.
		UdlTemplateRep createdUdlTemplate = mipModelService.createUdlTemplate(udlTemplate);
		List<Link> links = getUdlTemplateLinks(createdUdlTemplate, LinkScope.DETAILS);
		createdUdlTemplate.setLinks(links);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setETag(RestUtils.buildETag(createdUdlTemplate));
		// Builds the Location header from the new template's key, so clients can GET
		// /udlTemplates/{id} next.
		String location = RestUtils.getRestPath("/udlTemplates", createdUdlTemplate.getSk());
		httpHeaders.setLocation(URI.create(location));

		// Returns 201 directly, which matches the @ResponseStatus annotation on this method.
		return new ResponseEntity<>(createdUdlTemplate, httpHeaders, HttpStatus.CREATED);
	}

	/**
	 * Delete UDL template
	 *
	 * @param udlTemplateId
	 *            udlTemplate id
	 */
	@ApiOperation(value = "Delete UDL template", notes = "Deletes UDL template")
	@RequestMapping(value = "/udlTemplates/{udlTemplateId}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteUdlTempate(
			@ApiParam(value = "IDs of the UDL templates to delete", required = true) @PathVariable("udlTemplateId") String udlTemplateId) {
		// Logs the raw id before conversion, so even an id that fails idToSk appears in the log.
		logger.info("Deleting UDL template with id: " + udlTemplateId);
		int udlTemplateSk = RestUtils.idToSk(udlTemplateId);
		// Wraps the single key in a one-element list so it can reuse the bulk service delete. On
		// success the method returns 204 No Content with no body.
		mipModelService.deleteUdlTemplates(Arrays.asList(udlTemplateSk));
	}

	/**
	 * Delete UDL templates
	 *
	 * @param resourceSelection
	 *            list of udl template ids
	 */
	@ApiOperation(value = "Delete UDL templates", notes = "Deletes UDL templates")
	@ApiResponses({ @ApiResponse(code = 400, message = "Invalid selection type", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/udlTemplatesBase/deletions", method = RequestMethod.POST, consumes = { "application/vnd.sas.selection+json", "application/json" }, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<ResourceSelectionResponse> deleteUdlTemplates(
			@ApiParam("Delete request") @RequestBody ResourceSelection resourceSelection) {
		// Checks the selection before any ids are taken from it. The ApiResponses annotation
		// documents 400 for an invalid selection type.
		RestUtils.validateResourceSelection(resourceSelection);
		List<Integer> ids = RestUtils.getIds(resourceSelection);
		// Logs the extracted ids before the null check, so a list holding nulls is still recorded
		// before the call rejects it.
		logger.info("Deleting UDL templates: " + ids);
		RestUtils.assertNoNullIds(ids);
		// Only runs once every id is non-null, so the service never receives a null key from this
		// path.
		mipModelService.deleteUdlTemplates(ids);
		// The response echoes the same ids that were passed to the service.
		return new ResponseEntity<>(ResourceSelectionResponse.buildFromIds(ids), HttpStatus.OK);
	}

	/**
	 * Always adds a GET self link built from the template's key. A DELETE link on the same URL is
	 * added only when the scope is not EMBEDDED and SecurityUtils.canModify returns true. So LIST
	 * and DETAILS scopes may both include delete, and EMBEDDED never does.
	 */
	private static List<Link> getUdlTemplateLinks(UdlTemplateRep udlTemplate, LinkScope linkScope) {
		List<Link> links = new ArrayList<>();

		String udlTemplateUrl = RestUtils.getRestPath("/udlTemplates", udlTemplate.getSk());
		Link selfLink = new Link(HttpMethod.GET.name(), "self", udlTemplateUrl);
		selfLink.setType("application/vnd.sas.modimp.udl.template");
		links.add(selfLink);

		// The scope is checked first, so canModify is not evaluated for EMBEDDED representations.
		if (linkScope != LinkScope.EMBEDDED && SecurityUtils.canModify(udlTemplate)) {
			Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", udlTemplateUrl);
			links.add(deleteLink);
		}

		return links;
	}
}
