/*
 * Serves REST endpoints under /modelGroupMappings that list, fetch, create, update and delete
 * model group mappings, and that list the model groups of one mapping. Each handler passes its
 * work to the injected ModelGroupMapService and then adds hypermedia links to each returned
 * mapping with getModelGroupMappingLinks. Those links always include self and modelGroups, and
 * include update and delete only when SecurityUtils.canModify allows. Both collection endpoints
 * wrap their lists in a ResourceCollection with start 0, limit -1 and a count equal to the list
 * size. A static block registers the collection with RootController when the class is initialized.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.expr.SortBy;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelDepth;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapFilter;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/modelGroupMappings")
public class ModelGroupMappingController {
	// Commons Logging
	private static final Log logger = LogFactory.getLog(ModelGroupMappingController.class);

	/**
	 * Used both as the rel of the root link and as the name of the collection returned by the list
	 * endpoint.
	 */
	private static final String MODEL_GROUP_MAPPINGS_NAME = "modelGroupMappings";
	/**
	 * Collection name for the nested listing of one mapping's model groups.
	 */
	private static final String MODEL_GROUP_MAPPING_MODEL_GROUPS_NAME = "modelGroupMappingModelGroups";
	/**
	 * Accepted media types attached to every collection built by getModelGroupMappings.
	 */
	private final static String MODEL_GROUP_MAPPINGS_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.modimp.rest.model.group.mapping+json",
			"application/json");

	// Setup root links
	static {
		// Runs once when the class is initialized, so the root document advertises GET
		// /modelGroupMappings independently of any handler call.
		RootController
			.addLink(HttpMethod.GET, MODEL_GROUP_MAPPINGS_NAME, "/modelGroupMappings", "application/vnd.sas.collection");
	}

	
	/**
	 * Field injection leaves this null outside the Spring container, so the handlers only work on
	 * a container-managed instance.
	 */
	@Autowired
	private ModelGroupMapService modelGroupMapService;

	@RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json",
			"application/vnd.sas.collection+json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<ModelGroupMapRep>> getModelGroupMappings(
			@RequestParam(value = "sortBy", required = false) String sortBy, HttpServletRequest request) {
		// Construct filter
		Set<String> fieldNameSet = ModelGroupMapFilter.FILTER_FIELDS_MAP.keySet();
		// The keys of FILTER_FIELDS_MAP serve as the filterable field names here and as the
		// allowed sort fields below.
		Map<String, String> fieldValues = RepFilterBaseVisitor.buildFilterMap(request, fieldNameSet);
		ModelGroupMapFilter modelGroupMappingFilter = new ModelGroupMapFilter(fieldValues);

		// Default sort order
		if (sortBy == null) {
			// With no sortBy parameter the list is ordered by name.
			sortBy = "name";
		}

		// Construct parameters
		List<SortKey> sortKeys = SortBy.parseSortKeys(sortBy);
		// Sort keys are checked against the same field set used for filtering, before the service
		// is called.
		RequestParams.validateSortKeys(sortKeys, fieldNameSet);
		// Start 0 with limit -1; the collection built below reports the same start and limit.
		RequestParams requestParams = new RequestParams(0, -1, sortKeys);

		List<ModelGroupMapRep> modelGroupMappings = modelGroupMapService.getModelGroupMappingReps(modelGroupMappingFilter, requestParams);

		// Add links to model group mappings
		for (ModelGroupMapRep modelGroupMapping : modelGroupMappings) {
			// Links are computed per item because the update and delete links depend on
			// SecurityUtils.canModify for that mapping.
			List<Link> links = getModelGroupMappingLinks(modelGroupMapping);
			modelGroupMapping.setLinks(links);
		}

		// Add collection links
		Links collectionLinks = new Links();
		// The count is simply the size of the returned list, for example 12 mappings give a count
		// of 12.
		ResourceCollection<ModelGroupMapRep> modelGroupMappingCollection = new ResourceCollection<ModelGroupMapRep>(modelGroupMappings, 0L, -1,
				(long) modelGroupMappings.size(), collectionLinks, MODEL_GROUP_MAPPINGS_MEDIA_TYPES, MODEL_GROUP_MAPPINGS_NAME);

		String modelGroupMappingsUrl = RestUtils.getRestPath("/modelGroupMappings");
		// The create link advertises POST to the collection URL, which createModelGroupMapping
		// handles.
		Link createLink = new Link(HttpMethod.POST.name(), "create", modelGroupMappingsUrl);
		createLink.setType("application/vnd.sas.modimp.rest.model.group.mapping+json");
		collectionLinks.add(createLink);

		// The self URI is built from the incoming request, so the filter and sortBy query
		// parameters of the call are reflected in it.
		String uri = RestUtils.getUrlWithParams(request, modelGroupMappingsUrl);
		RestUtils.addSelfLink(modelGroupMappingCollection, uri);

		return new ResponseEntity<>(modelGroupMappingCollection, HttpStatus.OK);
	}

	@RequestMapping(value = "/{modelGroupMappingId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })
	@ResponseBody
	public ResponseEntity<?> getModelGroupMapping(@PathVariable("modelGroupMappingId") int modelGroupMappingId) {
		// Fetched at ModelDepth.withoutModels; the mapping's model groups are served separately by
		// the modelGroups link.
		ModelGroupMapRep modelGroupMapping = modelGroupMapService.getModelGroupMappingRep(modelGroupMappingId, ModelDepth.withoutModels);
		modelGroupMapping.setLinks(getModelGroupMappingLinks(modelGroupMapping));

		// The last-modified value and the ETag both come from the updated time, so getUpdatedTime
		// must not be null here.
		long updatedTime = modelGroupMapping.getUpdatedTime().getTime();
		String eTag = RestUtils.toETag(updatedTime);
		HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(), updatedTime, eTag);

		return new ResponseEntity<>(modelGroupMapping, headers, HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(value = HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<ModelGroupMapRep> createModelGroupMapping(@RequestBody ModelGroupMapRep modelGroupMapping) {
		logger.info("createModelGroupMapping, name=" + modelGroupMapping.getName());

		ModelGroupMapRep createdModelGroupMapping = modelGroupMapService.createModelGroupMapping(modelGroupMapping, null);

		// The weak ETag comes from the created rep's hashCode, which is taken before setLinks
		// runs; the header timestamp is the current time rather than a stored update time.
		String etag = RestUtils.hashCodeToWeakETag(createdModelGroupMapping.hashCode());
		HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
		createdModelGroupMapping.setLinks(getModelGroupMappingLinks(createdModelGroupMapping));

		return new ResponseEntity<>(createdModelGroupMapping, headers, HttpStatus.CREATED);
	}

	@RequestMapping(value = "/{modelGroupMappingId}", method = RequestMethod.PUT, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<ModelGroupMapRep> updateModelGroupMapping(@PathVariable("modelGroupMappingId") int modelGroupMappingId,
			@RequestBody ModelGroupMapRep modelGroupMapping) {
		logger.info("updateModelGroupMapping, name=" + modelGroupMapping.getName());

		// Verify ID
		if (modelGroupMappingId != modelGroupMapping.getId())
			throw new MimBadRequestException(MimErrorType.BAD_ID, Messages.getString("Common.Error.ItemIdAndPathIdDontMatch.txt"));

		// Reached only when the path ID equals the body ID; for example PUT /modelGroupMappings/5
		// with id 7 in the body throws BAD_ID before the service is called.
		ModelGroupMapRep modelGroupMappingRep = modelGroupMapService.updateModelGroupMapping(modelGroupMapping, null);

		List<Link> links = getModelGroupMappingLinks(modelGroupMappingRep);
		modelGroupMappingRep.setLinks(links);

		// Unlike the get and create handlers, this response carries no ETag or timestamp headers.
		return new ResponseEntity<>(modelGroupMappingRep, HttpStatus.OK);
	}
	
	/**
	 * The path segment binds to a list, so one request can name several IDs, for example
	 * /modelGroupMappings/3,4 through Spring's comma-separated conversion.
	 */
	@RequestMapping(value = "/{modelGroupMappingIds}", method = RequestMethod.DELETE, produces = "application/json")
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteModelGroupMapping(@PathVariable("modelGroupMappingIds") List<Integer> modelGroupMappingIds) {
		logger.info("deleteModelGroupMapping, modelGroupMappingIds=" + modelGroupMappingIds);
		
		// Null IDs are checked for before anything is passed to the service.
		RestUtils.assertNoNullIds(modelGroupMappingIds);
		modelGroupMapService.deleteModelGroupMapping(modelGroupMappingIds, false);
	}
	
	/**
	 * Builds the per-mapping links. Self and update share the same URL and differ only in HTTP
	 * method, and the delete link has no media type. This method is also used by the create,
	 * update and list handlers.
	 */
	static List<Link> getModelGroupMappingLinks(ModelGroupMapRep modelGroupMapping) {
		Links links = new Links();

		String modelGroupMappingUrl = RestUtils.getRestPath("/modelGroupMappings", modelGroupMapping.getId());
		Link selfLink = new Link(HttpMethod.GET.name(), "self", modelGroupMappingUrl);
		selfLink.setType("application/vnd.sas.modimp.rest.model.group.mapping+json");
		selfLink.setTitle(modelGroupMapping.getName());
		links.add(selfLink);

		String modelGroupsUrl = RestUtils.getRestPath("/modelGroupMappings", modelGroupMapping.getId(), "/modelGroups");
		Link modelGroupsLink = new Link(HttpMethod.GET.name(), "modelGroups", modelGroupsUrl);
		modelGroupsLink.setType("application/vnd.sas.modimp.rest.model.group+json");
		links.add(modelGroupsLink);

		// Without modify rights the caller gets only the self and modelGroups links.
		if (SecurityUtils.canModify(modelGroupMapping)) {
			Link updateLink = new Link(HttpMethod.PUT.name(), "update", modelGroupMappingUrl);
			updateLink.setType("application/vnd.sas.modimp.rest.model.group.mapping+json");
			updateLink.setTitle(modelGroupMapping.getName());
			links.add(updateLink);

			Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", modelGroupMappingUrl);
			deleteLink.setTitle(modelGroupMapping.getName());
			links.add(deleteLink);
		}

		return links.getLinks();
	}

	/**
	 * Lists the model groups of one mapping; their links are built by ModelGroupController with
	 * EMBEDDED scope.
	 */
	@RequestMapping(value = "/{modelGroupMappingId}/modelGroups", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<ModelGroupRep>> getModelGroupMappingModelGroups(
			@PathVariable("modelGroupMappingId") int modelGroupMappingId) {

		List<ModelGroupRep> modelGroups = modelGroupMapService.getModelGroupMappingModelGroups(modelGroupMappingId);
		ModelGroupController.populateModelGroupLinks(modelGroups, LinkScope.EMBEDDED);

		// Add collection links
		Links collectionLinks = new Links();
		// Uses the same fixed start 0 and limit -1 as the mapping list, with the count taken from
		// the list size.
		ResourceCollection<ModelGroupRep> modelGroupCollection = new ResourceCollection<ModelGroupRep>(modelGroups, 0L, -1,
				(long) modelGroups.size(), collectionLinks, "application/vnd.sas.modimp.rest.model.group", MODEL_GROUP_MAPPING_MODEL_GROUPS_NAME);

		// The self link is rebuilt from the path ID alone, with no query parameters.
		String uri = RestUtils.getRestPath("/modelGroupMappings", modelGroupMappingId, "/modelGroups");
		RestUtils.addSelfLink(modelGroupCollection, uri);

		return new ResponseEntity<>(modelGroupCollection, HttpStatus.OK);
	}
}
