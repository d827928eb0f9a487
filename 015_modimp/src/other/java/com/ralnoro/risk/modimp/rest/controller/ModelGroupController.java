/*
 * Spring MVC controller for the REST resources under /modelGroups: model groups, the rollup-type,
 * comp-type and kind lookup lists, UDL templates, override imports and a reset-overrides action.
 * Each handler passes its work to MipModelService, or to DirectoryService for the import list. It
 * then adds hypermedia links to the returned reps using the private static link builders at the
 * end of the file, and wraps lists in a ResourceCollection with a self link. The builders always
 * add a self link and add update, replace or delete links only when SecurityUtils.canModify allows
 * it. A static initializer registers the entry-point links with RootController when the class
 * loads. Apart from the two injected services and constants, the controller keeps no state between
 * requests.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.expr.SortBy;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.rest.RestURIConstants;
import com.ralnoro.risk.modimp.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.ModelGroupFilter;
import com.ralnoro.risk.modimp.services.model.reps.CompType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelOverridesRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.UdlTemplateRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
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

import static com.ralnoro.commons.rest.util.ResourceCollection.accepts;
import static com.ralnoro.risk.modimp.services.RequestParams.validateSortKeys;
import static com.ralnoro.risk.modimp.util.RestUtils.addHeaders;
import static com.ralnoro.risk.modimp.util.RestUtils.addSelfLink;
import static com.ralnoro.risk.modimp.util.RestUtils.assertNoNullIds;
import static com.ralnoro.risk.modimp.util.RestUtils.getRelativeRestPath;
import static com.ralnoro.risk.modimp.util.RestUtils.getRestPath;
import static com.ralnoro.risk.modimp.util.RestUtils.getUrlWithParams;
import static com.ralnoro.risk.modimp.util.RestUtils.hashCodeToWeakETag;
import static com.ralnoro.risk.modimp.util.RestUtils.toETag;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.HEAD;
import static org.springframework.web.bind.annotation.RequestMethod.POST;
import static org.springframework.web.bind.annotation.RequestMethod.PUT;

/**
 * Handler methods are stateless apart from the two autowired services. The class-level mapping
 * prefixes every method path with /modelGroups, so "/kinds" below is served at /modelGroups/kinds.
 */
@Controller
@RequestMapping(value = "/modelGroups")
public class ModelGroupController {
    private static final Log logger = LogFactory.getLog(ModelGroupController.class);

    /**
     * Serves both as the collection name of the model group listing and as the link relation
     * registered with RootController.
     */
    private static final String         MODEL_GROUPS_NAME        = "modelGroups";
    /**
     * The two media types are combined by ResourceCollection.accepts and passed as the item media
     * type when getModelGroups builds its collection.
     */
    private static final String         MODEL_GROUPS_MEDIA_TYPES = accepts(new String[]{"application/vnd.sas.modimp.rest.model.group+json", "application/json"});

    private static final String         ROLLUP_TYPE_COLLECTION_NAME             = "rollupTypes";
    private static final String         COMP_TYPE_COLLECTION_NAME               = "compTypes";
    private static final String         MODEL_GROUP_KIND_COLLECTION_NAME        = "modelGroupKinds";
    private static final String         UDL_COLLECTION_NAME                     = "udlTemplates";
    private static final String         CREATE_MODEL_GROUP                      = "createModelGroup";
    private static final String         CREATE_UDL_TEMPLATE                     = "createUdlTemplate";
    /**
     * Only getOverrideImports uses this name; getModelOverrides builds its collection with
     * UDL_COLLECTION_NAME.
     */
    private static final String         MODEL_OVERRIDE_IMPORTS_COLLECTION_NAME  = "modelOverrideImports";

    static {
        // Runs once at class initialization. The root resource can then advertise these entry
        // points without calling into this controller. Each path here repeats a @RequestMapping
        // path below, so renaming an endpoint means changing both places.
        RootController.addLink(HttpMethod.GET, MODEL_GROUPS_NAME, "/modelGroups", "application/vnd.sas.collection");
        RootController.addLink(HttpMethod.GET, MODEL_GROUP_KIND_COLLECTION_NAME, "/modelGroups/kinds", "application/vnd.sas.collection");
        RootController.addLink(HttpMethod.GET, ROLLUP_TYPE_COLLECTION_NAME, "/modelGroups/rollupTypes", "application/vnd.sas.collection");
        RootController.addLink(HttpMethod.GET, COMP_TYPE_COLLECTION_NAME, "/modelGroups/compTypes", "application/vnd.sas.collection");
        RootController.addLink(HttpMethod.GET, UDL_COLLECTION_NAME, "/modelGroups/udlTemplates", "application/vnd.sas.collection");
        RootController.addLink(HttpMethod.POST, CREATE_MODEL_GROUP, "/modelGroups", "application/vnd.sas.modimp.rest.model.group");
        RootController.addLink(HttpMethod.POST, CREATE_UDL_TEMPLATE, "/modelGroups/udlTemplates", "application/vnd.sas.modimp.rest.udl.template");
    }

    /**
     * Handles model groups, named-entity lookups, UDL templates and model overrides.
     */
    @Autowired
    private MipModelService inventoryService;
    /**
     * Used only by getOverrideImports.
     */
    @Autowired
    private DirectoryService directoryService;

    /**
     * Flow: request parameters become a filter, sortBy becomes validated sort keys, the service
     * runs the query, and the reps are linked and wrapped in a collection with create and self
     * links.
     */
    @RequestMapping(method = {GET,HEAD}, produces = {APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupRep>> getModelGroups(
            @RequestParam(value = "sortBy", required = false) String                            sortBy,
            HttpServletRequest                                                                  request) {

        // Extract the filter values from the request parameters
        Set<String> fieldNameSet = ModelGroupFilter.FILTER_FIELDS_MAP.keySet();
        Map<String,String> fieldValues = RepFilterBaseVisitor.buildFilterMap(request, fieldNameSet);
        ModelGroupFilter modelFilter = new ModelGroupFilter(fieldValues);

        // parse sort keys, verify that members exist in rep if present
        List<SortKey> sortKeys = SortBy.parseSortKeys(sortBy);
        // Checks each parsed key against the filter field names before the service is queried, so
        // an unknown sort field is dealt with before any data is fetched.
        validateSortKeys(sortKeys, fieldNameSet);
        RequestParams requestParams = new RequestParams(sortKeys);

        List<ModelGroupRep> modelGroups = inventoryService.getModelGroupReps(modelFilter, requestParams);
        // Links must be added after the fetch because they are built from each rep's id and name
        // and from the models nested in it.
        populateModelGroupLinks(modelGroups);

        // The total is passed as the size of the returned list, so the collection reports exactly
        // as many items as it holds, and no paging happens here.
        ResourceCollection<ModelGroupRep> modelGroupCollection = new ResourceCollection<>(modelGroups, requestParams.getStart(),
                requestParams.getLimit(), (long) modelGroups.size(), null, ModelGroupController.MODEL_GROUPS_MEDIA_TYPES, MODEL_GROUPS_NAME);
        List<Link> collectionLinks = modelGroupCollection.getLinks();
        // The create link points at the same /modelGroups path that createModelGroup is mapped to
        // with POST.
        String modelGroupUrl = getRelativeRestPath("/modelGroups");
        Link createLink = new Link(HttpMethod.POST.name(), "create", modelGroupUrl);
        createLink.setType("application/vnd.sas.modimp.rest.model.group+json");
        collectionLinks.add(createLink);
        // add self URL back to this collection
        String uri = getUrlWithParams(request, modelGroupUrl);
        addSelfLink(modelGroupCollection, uri);

        return new ResponseEntity<>(modelGroupCollection, HttpStatus.OK);
    }

    /**
     * The optional fields list goes to the service unchanged; this method does not inspect it.
     */
    @RequestMapping(value = "/{modelGroupId}", method = {GET,HEAD}, produces = APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ModelGroupRep> getModelGroup(@PathVariable("modelGroupId") int modelGroupId,
                                                       @RequestParam(value = "fields", required = false)List<String> fields) {

        ModelGroupRep modelGroup = inventoryService.getModelGroupRep(modelGroupId, fields);
        // Group links and the links of nested models are set separately. updateModelLinks only
        // touches the ModelRep objects inside the group.
        modelGroup.setLinks(getModelGroupLinks(modelGroup));
        updateModelLinks(modelGroup);
        // The rep must carry an updated time, or getTime throws NullPointerException. One
        // millisecond value feeds both the timestamp header and the ETag, so the ETag changes only
        // when the stored updated time changes.
        long updatedTime = modelGroup.getUpdatedTime().getTime();
        HttpHeaders repHeaders = addHeaders(new HttpHeaders(), updatedTime, toETag(updatedTime));
        return new ResponseEntity<>(modelGroup, repHeaders,HttpStatus.OK);
    }

    /**
     *  Populates the links of each model group rep in the collection and of the models it contains.
     *
     * @param modelGroups
     */
    static void populateModelGroupLinks(Collection<ModelGroupRep> modelGroups) {
        // Any links already on a rep are replaced. For example, a list of two groups, each holding
        // three models, ends with new links on all two groups and all six models.
        for (ModelGroupRep modelGroup : modelGroups) {
            List<Link> links = getModelGroupLinks(modelGroup);
            modelGroup.setLinks(links);
            updateModelLinks(modelGroup);
        }
    }

    /**
     * Returns at once when the group has no model list. Entries whose model is null are skipped,
     * so partially loaded groups do not fail.
     */
    private static void updateModelLinks(ModelGroupRep modelGroup) {
        if (modelGroup.getModelGroupModels() == null) {
            return;
        }
        for (ModelGroupModelRep modelGroupModel : modelGroup.getModelGroupModels()) {
            ModelRep model = modelGroupModel.getModel();
            if (model != null) {
                // Model links come from ModelController, so models nested in a group get the same
                // links as models fetched directly.
                model.setLinks(ModelController.getModelLinks(model));
            }
        }

    }

    @RequestMapping(method = POST, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ModelGroupRep> createModelGroup(@RequestBody ModelGroupRep modelGroup) {
        logger.info("createModelGroup name=" + modelGroup.getName());
        ModelGroupRep createdModelGroup = inventoryService.createModelGroup(modelGroup);
        // Links are built from the rep the service returns, so they use the id assigned on
        // creation. Nested model links are not added here, unlike in getModelGroup.
        List<Link> links = getModelGroupLinks(createdModelGroup);
        createdModelGroup.setLinks(links);
        // Here the weak ETag comes from the rep's hashCode and the timestamp from the current
        // clock. It is therefore derived differently from the ETag that getModelGroup computes
        // from the stored updated time.
        String etag = hashCodeToWeakETag(createdModelGroup.hashCode());
        HttpHeaders headers = addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
        return new ResponseEntity<>(createdModelGroup, headers, HttpStatus.CREATED);
    }

    /**
     * Updates a model group; the id in the path must match the id of the rep.
     * @param modelGroupId
     * @param modelGroup
     * @return the updated model group
     */
    @RequestMapping(value = "/{modelGroupId}", method = PUT, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<ModelGroupRep> updateModelGroup(@PathVariable("modelGroupId") int    modelGroupId,
                                                          @RequestBody ModelGroupRep modelGroup) {
        logger.info("updateModelGroup modelGroupId=" + modelGroupId);
        // The path id must equal the body id. For example, PUT /modelGroups/5 with a body whose id
        // is 7 throws BAD_ID before the service is called.
        if (modelGroupId != modelGroup.getId()) {
            throw new MimBadRequestException(MimErrorType.BAD_ID, Messages.getString("Common.Error.ItemIdAndPathIdDontMatch.txt"));
        }
        ModelGroupRep modelGroupRep = inventoryService.updateModelGroup(modelGroup);
        List<Link> links = getModelGroupLinks(modelGroupRep);
        modelGroupRep.setLinks(links);
        // Unlike the GET handlers, the update response sends no timestamp or ETag headers.
        return new ResponseEntity<>(modelGroupRep, HttpStatus.OK);
    }

    /**
     * Spring converts a comma-separated path segment into the id list, so DELETE /modelGroups/3,4
     * receives [3, 4].
     */
    @RequestMapping(value = "/{modelGroupIds}", method = DELETE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteModelGroups(@PathVariable("modelGroupIds") List<Integer> modelGroupIds) {
        logger.info("deleteModelGroup modelGroupIds=" + modelGroupIds);
        // Stops the request if any id in the list is null, before the service sees it.
        assertNoNullIds(modelGroupIds);
        inventoryService.deleteModelGroups(modelGroupIds, false);
    }

    // Rollup type APIs
    @RequestMapping(value = "/rollupTypes", method = {GET,HEAD}, produces = {APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<NamedEntityRep>> getRollupTypes() {
        // Lookup lists are returned whole: start 0, limit -1 and a total equal to the list size.
        List<NamedEntityRep> rollupTypes  = inventoryService.getNamedEntities(OutVarRollUpType.class);
        ResourceCollection<NamedEntityRep> rollupTypeCollection = new ResourceCollection<>(rollupTypes, 0L, -1, (long) rollupTypes.size(), null,
                RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, ROLLUP_TYPE_COLLECTION_NAME);
        addSelfLink(rollupTypeCollection, getRelativeRestPath("/modelGroups/rollupTypes"));
        return new ResponseEntity<>(rollupTypeCollection, HttpStatus.OK);
    }

    // Comp type APIs
    @RequestMapping(value = "/compTypes", method = {GET,HEAD}, produces = {APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<NamedEntityRep>> getCompTypes() {
        // Same unpaged collection pattern as the rollup types, filled with CompType entities.
        List<NamedEntityRep> compTypes  = inventoryService.getNamedEntities(CompType.class);
        ResourceCollection<NamedEntityRep> compTypeCollection = new ResourceCollection<>(compTypes, 0L, -1, (long) compTypes.size(), null,
                RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, COMP_TYPE_COLLECTION_NAME);
        addSelfLink(compTypeCollection, getRelativeRestPath("/modelGroups/compTypes"));
        return new ResponseEntity<>(compTypeCollection, HttpStatus.OK);
    }

    @RequestMapping(value = "/kinds", method = {GET, HEAD}, produces = {APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<NamedEntityRep>> getKinds() {
        // Same unpaged collection pattern, filled with ModelGroupKind entities and served at
        // /modelGroups/kinds.
        List<NamedEntityRep> kinds = inventoryService.getNamedEntities(ModelGroupKind.class);
        ResourceCollection<NamedEntityRep> modelGroupKindCollection = new ResourceCollection<>(kinds, 0L, -1, (long) kinds.size(), null,
                RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, MODEL_GROUP_KIND_COLLECTION_NAME);
        addSelfLink(modelGroupKindCollection, getRelativeRestPath("/modelGroups/kinds"));
        return new ResponseEntity<>(modelGroupKindCollection, HttpStatus.OK);
    }

    @RequestMapping(value = "/udlTemplates", method = {GET,HEAD}, produces = {APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<UdlTemplateRep>> getUdlTemplates(
            @RequestParam(value = "kind", required = false) String kind) {
        // When no kind parameter is sent, kind is null and is passed to the service unchanged.
        List<UdlTemplateRep> udlTemplates = inventoryService.getUdlTemplates(kind);
        // Each template gets its own self link, plus replace and delete links when the caller may
        // modify it.
        for (UdlTemplateRep udlTemplate : udlTemplates) {
            List<Link> links = getUdlTemplateLinks(udlTemplate);
            udlTemplate.setLinks(links);
        }

        ResourceCollection<UdlTemplateRep> udlTemplateCollection = new ResourceCollection<>(udlTemplates, 0L, -1, (long) udlTemplates.size(), null,
                "application/vnd.sas.modimp.rest.udl.template", UDL_COLLECTION_NAME);
        String uri = RestUtils.getRelativeRestPath("/modelGroups/udlTemplates");
        addSelfLink(udlTemplateCollection, uri);
        return new ResponseEntity<>(udlTemplateCollection, HttpStatus.OK);
    }

    /**
     * Returns a single UDL Template with its links.
     *
     * @param udlTemplateId
     * @return the UDL Template
     */
    @RequestMapping(value = "/udlTemplates/{udlTemplateId}", method = {GET,HEAD}, produces = {APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<UdlTemplateRep> getUdlTemplate(@PathVariable("udlTemplateId") int udlTemplateId) {
        // The path id is an int, so a segment that is not numeric does not reach this method.
        UdlTemplateRep udlTemplate = inventoryService.getUdlTemplate(udlTemplateId);
        udlTemplate.setLinks(getUdlTemplateLinks(udlTemplate));
        // The created time is used as the last-modified value. Because of that, the timestamp
        // header and ETag of a template depend only on when it was created.
        long updatedTime = udlTemplate.getCreatedTime().getTime();
        HttpHeaders repHeaders = addHeaders(new HttpHeaders(), updatedTime, toETag(updatedTime));
        return new ResponseEntity<>(udlTemplate, repHeaders, HttpStatus.OK);
    }

    /**
     * Same POST path that the replace link in getUdlTemplateLinks points to.
     */
    @RequestMapping(value = "/udlTemplates", method = POST, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<UdlTemplateRep> createUdlTemplate(@RequestBody UdlTemplateRep udlTemplate) {
        logger.info("createUdlTemplate name=" + udlTemplate.getName());
        UdlTemplateRep createdUdlTemplate = inventoryService.createUdlTemplate(udlTemplate);
        List<Link> links = getUdlTemplateLinks(createdUdlTemplate);
        createdUdlTemplate.setLinks(links);
        // As in createModelGroup, the ETag is hash-based and the timestamp is the current clock.
        String etag = hashCodeToWeakETag(createdUdlTemplate.hashCode());
        HttpHeaders headers = addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
        return new ResponseEntity<>(createdUdlTemplate, headers, HttpStatus.CREATED);
    }

    @RequestMapping(value = "/udlTemplates/{udlTemplateIds}",  method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteUdlTempates(@PathVariable("udlTemplateIds") List<Integer> udlTemplateIds) {
        logger.info("Deleting run instances: " + udlTemplateIds);
        // Same comma-separated id list handling as deleteModelGroups. Any null id is rejected
        // before the service is called.
        assertNoNullIds(udlTemplateIds);
        inventoryService.deleteUdlTemplates(udlTemplateIds);
    }
    @RequestMapping(value = "/overrides/imports", method = {GET,HEAD}, produces = {APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelOverridesRep>> getOverrideImports() {
        // Fetched from DirectoryService rather than MipModelService; no links are added to these
        // reps.
        List<ModelOverridesRep> overrides  = directoryService.getOverrideImports();
        ResourceCollection<ModelOverridesRep> overridesCollection = new ResourceCollection<>(overrides, 0L, -1, (long) overrides.size(),
                null, RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, MODEL_OVERRIDE_IMPORTS_COLLECTION_NAME);
        String uri = getRelativeRestPath("/modelGroups/overrides/imports");
        addSelfLink(overridesCollection, uri);
        return new ResponseEntity<>(overridesCollection, HttpStatus.OK);
    }

    @RequestMapping(value = "/overrides/imports/{importId}", method = {GET,HEAD}, produces = {APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupModelRep>> getModelOverrides(@PathVariable("importId") String modelOverrideImportTableName) {
        // The path segment is used as an import table name, not a numeric id. Every entry must
        // hold a model, or the getId call below throws NullPointerException.
        List<ModelGroupModelRep> modelOverrides  = inventoryService.getModelOverrides(modelOverrideImportTableName);
        for (ModelGroupModelRep modelGroupModelRep : modelOverrides) {
            ModelRep model = modelGroupModelRep.getModel();
            // Only models with a non-zero id get links. For example, an override row whose model
            // id is 0 is returned without any links.
            if (model.getId() != 0) {
                model.setLinks(ModelController.getModelLinks(model));
            }
        }

        ResourceCollection<ModelGroupModelRep> overridesCollection = new ResourceCollection<>(modelOverrides, 0L, -1, (long) modelOverrides.size(),
                null, RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, UDL_COLLECTION_NAME);
        String uri = getRelativeRestPath("/modelGroups/overrides/imports");
        addSelfLink(overridesCollection, uri);
        return new ResponseEntity<>(overridesCollection, HttpStatus.OK);
    }

    /**
     * Shares the /{modelGroupId} path with GET and PUT but uses POST. The action request parameter
     * chooses what to do.
     */
    @RequestMapping(value = "/{modelGroupId}", method = POST, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void performAction(@PathVariable int                             modelGroupId,
                              @RequestParam(value="action", required = true)        @Nonnull String action) {
        // The literal comes first in the comparison, so this check itself cannot throw on the
        // action value. Only the exact, case-sensitive string "resetOverrides" is accepted; for
        // example "ResetOverrides" reaches the INVALID_ACTION exception, which includes the
        // rejected value in its message.
        if ("resetOverrides".equals(action)) {
            resetOverrides(modelGroupId);
            return;
        }
        // bad state - invalid action
        throw new MimBadRequestException(MimErrorType.INVALID_ACTION, MessageFormat.format(Messages.getString("ModelGroupController.Error.InvalidAction.fmt"), action));
    }

    /**
     * Declared protected rather than private; it only logs and passes the group id to the service.
     */
    protected void resetOverrides(int modelGroupId) {
        logger.info("resetOverrides for " + modelGroupId);
        inventoryService.resetModelGroupOverrides(modelGroupId);
    }

    /**
     * Builds one self link for every group, and adds update and delete links when canModify is
     * true. A caller without modify rights therefore gets one link, and one with modify rights
     * gets three, all on the same item URL.
     */
    private static List<Link> getModelGroupLinks(ModelGroupRep modelGroup) {
        Links links = new Links();

        // All three links share this item URL and differ only in HTTP method and relation.
        String modelGroupUrl = getRestPath("/modelGroups", modelGroup.getId());

        Link selfLink = new Link(HttpMethod.GET.name(), "self", modelGroupUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.model.group+json");
        selfLink.setTitle(modelGroup.getName());
        links.add(selfLink);

        if (SecurityUtils.canModify(modelGroup)) {     // update and delete links only for users allowed to modify
            Link updateLink = new Link(HttpMethod.PUT.name(), "update", modelGroupUrl);
            updateLink.setType("application/vnd.sas.modimp.rest.model.group+json");
            updateLink.setTitle(modelGroup.getName());
            links.add(updateLink);

            Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", modelGroupUrl);
            deleteLink.setTitle(modelGroup.getName());
            links.add(deleteLink);
        }

        return links.getLinks();
    }

    private static List<Link> getUdlTemplateLinks(UdlTemplateRep udlTemplate) {
        Links links = new Links();

        String udlTemplateUrl = getRestPath("/modelGroups/udlTemplates", udlTemplate.getId());

        Link selfLink = new Link(HttpMethod.GET.name(), "self", udlTemplateUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.udl.template+json");
        selfLink.setTitle(udlTemplate.getName());
        links.add(selfLink);

        // Same rule as for model groups: one self link, or three links for a caller with modify
        // rights.
        if (SecurityUtils.canModify(udlTemplate)) {     // replace and delete links only for users allowed to modify
            // The replace link targets the template collection with POST, the same endpoint as
            // createUdlTemplate, rather than the item URL used by the self and delete links.
            Link replaceLink = new Link(HttpMethod.POST.name(), "replace", getRestPath("/modelGroups/udlTemplates"));
            replaceLink.setType("application/vnd.sas.modimp.rest.udl.template+json");
            replaceLink.setTitle(udlTemplate.getName());
            links.add(replaceLink);

            Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", udlTemplateUrl);
            deleteLink.setTitle(udlTemplate.getName());
            links.add(deleteLink);
        }

        return links.getLinks();
    }
}
