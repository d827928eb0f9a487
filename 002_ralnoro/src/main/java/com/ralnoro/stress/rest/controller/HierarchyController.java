/*
 * Exposes REST endpoints under /config/hierarchies for hierarchy categories, hierarchies, their
 * line items, target mappings, hierarchy mappings and access controls. Each handler passes path
 * values and request bodies to IHierarchyService or IAccessControlService and wraps the result in
 * a ResponseEntity. List results are wrapped in a ResourceCollection built with the shared
 * MEDIA_TYPES and a collection name. Caught service failures are logged, turned into a localized
 * Error built from I18NResolver texts and the caller's locale, and thrown as RestException; any
 * other exception propagates unchanged. The controller keeps no per-request state: its fields are
 * the logger, two constants and the two services set by the injecting constructor.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.HierarchyItemMap;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.HierarchyMapping;
import com.ralnoro.stress.config.bean.HierarchyMaps;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpHeaders;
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
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring registers this as a controller rooted at /config/hierarchies, so every relative path in
 * the mappings below is appended to that prefix. For example, "/categories" resolves to
 * /config/hierarchies/categories.
 */
@Controller
@RequestMapping("/config/hierarchies")
public class HierarchyController extends BaseController
{
    /**
     * Shared by all handlers; each error branch passes the caught exception as both the message
     * and the throwable before converting it into a RestException.
     */
    private static final Log log = LogFactory.getLog(HierarchyController.class);

    /**
     * Computed once from a single JSON media type and passed unchanged into every
     * ResourceCollection this controller builds, so all list responses advertise the same accepted
     * types.
     */
    private static final String MEDIA_TYPES = ResourceCollection.accepts(new String[]{"application/json;charset=utf-8"});

    /**
     * Public so other code can refer to it; here it is an extra produces type on the hierarchy
     * list, detail and single-hierarchy GET endpoints alongside plain JSON.
     */
    public static final String HIERARCHY_MEDIA_TYPE = "application/vnd.sas.risk.stress.hierarchy+json;charset=utf-8";

    /**
     * Receives every hierarchy, category, line item and mapping call; no handler here touches
     * storage directly.
     */
    private IHierarchyService hierarchyService;

    /**
     * Used only by the two access-control GET handlers, after hierarchyService has confirmed the
     * target exists.
     */
    private IAccessControlService accessControlService;


    /**
     * Leaves both service fields null, and the handlers dereference them without checks, so
     * requests can only be served once the services are present.
     */
    public HierarchyController(){}

    /**
     * Spring uses this constructor to inject both services, so they are set before any request
     * arrives.
     */
    @Autowired
    public HierarchyController(IHierarchyService hierarchyService, IAccessControlService accessControlService)
    {
        this.hierarchyService = hierarchyService;
        this.accessControlService = accessControlService;
    }


    //*************************************************************************************************
    // Hierarchy Categories
    //*************************************************************************************************


    /**
     * GET    /config/hierarchies/categories 		- list all categories
     */
    @RequestMapping(value = "/categories", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = "application/json;charset=utf-8" )
    public
    @ResponseBody
    ResponseEntity<ResourceCollection<HierarchyCategory>> listHierarchyCategories() throws Exception
    {
        // The full category list comes straight from the service; nothing here filters, sorts or
        // pages it.
        List<HierarchyCategory> list = hierarchyService.listHierarchyCategories();

        // The whole list is passed together with 0 and its own size, so the numbers always match
        // the list. For example, with three categories the collection receives 0 and 3.
        // "hierarchyCategories" names the collection.
        ResourceCollection<HierarchyCategory> rc = new ResourceCollection<HierarchyCategory>(list, 0l, null,
                                                                        (long) list.size(), null, MEDIA_TYPES,
                                                                        "hierarchyCategories");
        // Returns 200 even when the list is empty; an empty result is not treated as an error.
        return new ResponseEntity<ResourceCollection<HierarchyCategory>>(rc, HttpStatus.OK);
    }

    /**
     * GET    /config/hierarchies/categories/{categoryKey} - get one category that matches this key
     */
    @RequestMapping(value = "/categories/{categoryKey}", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = "application/json;charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<HierarchyCategory> getHierarchyCategory(@PathVariable("categoryKey") int categoryKey)
                                                    throws Exception
    {
        // The int path variable is converted by Spring before this method runs, so a non-numeric
        // key fails conversion and never reaches the service.
        try
        {
            // The service signals a missing key by throwing EmptyResultDataAccessException, which
            // the catch below turns into a 404.
            HierarchyCategory cat = hierarchyService.getHierarchyCategory(categoryKey);
            return new ResponseEntity<HierarchyCategory>(cat, HttpStatus.OK);
        }
        catch (EmptyResultDataAccessException e)
        {
            log.error(e, e);
            // getLocale is inherited and selects the language of both the message and the
            // remediation text.
            Locale locale  = getLocale();
            // The Error carries the 404 status, code 0, a formatted not-found message naming the
            // key and the HierarchyCategory object type, and a generic remediation text. Other
            // service exceptions bypass this branch.
            com.ralnoro.commons.rest.util.Error err = new  com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
            0, I18NResolver.getText("services.general.object.not.found.fmt.txt", locale,
                                                    categoryKey, ObjectType.HierarchyCategory.toString()), null,
                                                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
            // Throwing RestException hands the localized Error to whatever exception handling the
            // REST layer provides, instead of returning a body from this method.
            throw new RestException(err);
        }
    }

    /**
     * POST    /config/hierarchies/categories  - add new category
     */
    @RequestMapping(value = "/categories", method = RequestMethod.POST,
            produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.CREATED)
    public
    @ResponseBody
    ResponseEntity<HierarchyCategory> addHierarchyCategory(@RequestBody HierarchyCategory category)
                                                    throws Exception
    {
        // protect for update..
        category.setId(0);
        // Because the id was zeroed just before this call, any id a client puts in the body is
        // discarded. The response body is the object the service returns, not the submitted one.
        HierarchyCategory createdCategory = hierarchyService.createHierarchyCategory(category);

        // Answers 201 with the created category but sets no Location header, unlike addHierarchy.
        return new ResponseEntity<HierarchyCategory>(createdCategory, HttpStatus.CREATED);
    }



    /**
     * DELETE  /config/hierarchies/categories/{categoryKey} - delete the category with the specified key
     *
     */
    @RequestMapping(value = "/categories/{categoryKey}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
    @ResponseStatus( HttpStatus.NO_CONTENT )
    public
    @ResponseBody
    void deleteHierarchyCategory(@PathVariable("categoryKey") int categoryKey) throws Exception
    {
        // Only SecurityException is translated below; any other failure from the service,
        // including a missing key, propagates as thrown.
        try
        {
            // The literal true is forwarded as the service's second argument; its effect is
            // defined by the service.
            hierarchyService.deleteHierarchyCategory(categoryKey, true);
        }
        catch (SecurityException se)
        {
            // A security failure on delete is reported as 403, with a message built from the
            // requested key.
            log.error(se, se);
            Locale locale = getLocale();
            // The message text is formatted with categoryKey, so the response echoes the key the
            // client asked to delete.
            com.ralnoro.commons.rest.util.Error error = new  com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),
                    0, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt",
                    locale, categoryKey), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
            throw new RestException(error);
        }
    }



    /**
     * PUT  /config/hierarchies/categories/{categoryKey} - update the category with the specified key
     * Body should contain updated category
     */
    @RequestMapping(value = "/categories/{categoryKey}", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
    @ResponseStatus( HttpStatus.NO_CONTENT )
    public
    @ResponseBody
    ResponseEntity<HierarchyCategory> updateHierarchyCategory(@PathVariable("categoryKey") int categoryKey,
                                          @RequestBody HierarchyCategory category)
                                           throws Exception
    {
        // The path key overrides any categoryKey in the body. For example, PUT /categories/7 with
        // a body holding categoryKey 3 updates category 7.
        category.setCategoryKey(categoryKey);

        // The input reference is replaced by the service's result, so the response shows the
        // stored state rather than the submitted body.
        category = hierarchyService.updateHierarchyCategory(category);

        // The entity is built with status 200 and carries the updated category.
        return new ResponseEntity<HierarchyCategory>(category, HttpStatus.OK);
    }

    // *******************************************************************************************************
    // Hierarchy
    // *******************************************************************************************************


    /**
     * GET     /config/hierarchies - list all hierarchies
     */
    @RequestMapping( method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", HIERARCHY_MEDIA_TYPE })
    public
    @ResponseBody
    ResponseEntity<ResourceCollection<Hierarchy>> listHierarchies(@RequestHeader(value="Accept", required = false)
                                                    String accept) throws Exception
    {
        // Returns every hierarchy from the service as one collection, whichever of the two
        // produces types the client negotiated.
        List<Hierarchy> hierarchies = hierarchyService.listHierarchies();

        // Same wrapping as the category list: the full list with 0 and its size, named
        // "hierarchies".
        ResourceCollection<Hierarchy> rc = new ResourceCollection<Hierarchy>(hierarchies, 0l, null,
                                                        (long) hierarchies.size(), null, MEDIA_TYPES,
                                                        "hierarchies");


        return new ResponseEntity<ResourceCollection<Hierarchy>>(rc, HttpStatus.OK);
    }

    /**
     * GET     /config/hierarchies/details - list all hierarchy details
     */
    @RequestMapping(value = "/details", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", HIERARCHY_MEDIA_TYPE })
    public
    @ResponseBody
    ResponseEntity<ResourceCollection<HierarchyDetail>> listHierarchyDetails(@RequestHeader(value="Accept", required = false)
                                                              String accept) throws Exception
    {
        // Details are listed in one call for all hierarchies; each element is a HierarchyDetail
        // rather than a plain Hierarchy.
        List<HierarchyDetail> hierarchies = hierarchyService.listHierarchyDetails();

        // Built like the other collections, under the name "hierarchyDetails".
        ResourceCollection<HierarchyDetail> rc = new ResourceCollection<HierarchyDetail>(hierarchies, 0l, null,
                (long) hierarchies.size(), null, MEDIA_TYPES,
                "hierarchyDetails");

        return new ResponseEntity<ResourceCollection<HierarchyDetail>>(rc, HttpStatus.OK);
    }


    /**
     * GET     /config/hierarchies/{hierarchyKey}/details - get hierarchy details with the specified key
     */
    @RequestMapping(value = "/{hierarchyKey}/details", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", HIERARCHY_MEDIA_TYPE})
    public
    @ResponseBody
    ResponseEntity<HierarchyDetail> getHierarchyDetails(@PathVariable("hierarchyKey") int hierarchyKey,
                                      @RequestHeader(value="Accept", required = false)
                                      String accept) throws Exception
    {
        // The detail lookup and the not-found mapping follow the same pattern as
        // getHierarchyCategory, but use the Hierarchy object type in the message.
        try
        {
            // EmptyResultDataAccessException from this call is the only failure converted to 404;
            // other exceptions pass through.
            HierarchyDetail hd = hierarchyService.getHierarchyDetail(hierarchyKey);

            return new ResponseEntity<HierarchyDetail>(hd, HttpStatus.OK);
        }
        catch (EmptyResultDataAccessException e)
        {
            log.error(e,e);
            Locale locale = getLocale();
            // Builds a 404 Error naming the hierarchy key and the Hierarchy object type, with the
            // generic read remediation text.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
                    0, I18NResolver.getText("services.general.object.not.found.fmt.txt", locale,
                                                     hierarchyKey, ObjectType.Hierarchy.toString()), null,
                                                     I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
            throw new RestException(err);
        }
    }


    /**
     * GET     /config/hierarchies/{hierarchyKey} - get the hierarchy with the specified key
     */
    @RequestMapping(value = "/{hierarchyKey}", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/json;charset=utf-8", HIERARCHY_MEDIA_TYPE})
    public
    @ResponseBody
    ResponseEntity<Hierarchy> getHierarchy(@PathVariable("hierarchyKey") int hierarchyKey,
                                   @RequestHeader(value="Accept", required = false)
                                   String accept) throws Exception
    {
        // Mirrors getHierarchyDetails but returns the plain Hierarchy rather than its detail.
        try
        {
            // A missing key surfaces as EmptyResultDataAccessException from the service and
            // becomes the 404 below.
            Hierarchy hierarchy = hierarchyService.getHierarchy(hierarchyKey);

            return new ResponseEntity<Hierarchy>(hierarchy, HttpStatus.OK);
        }
        catch (EmptyResultDataAccessException e)
        {
            log.error(e,e);
            Locale locale = getLocale();
            // Uses the same message and remediation keys as the detail lookup, so clients cannot
            // tell from the error which of the two endpoints they called.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
                    0, I18NResolver.getText("services.general.object.not.found.fmt.txt", locale,
                                                    hierarchyKey, ObjectType.Hierarchy.toString()), null,
                                                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
            throw new RestException(err);
        }
    }


    /**
     * Returns the time period type names for one hierarchy as a collection of strings named
     * "periodTypes". There is no catch here, so a lookup failure for a missing key propagates as
     * the service throws it.
     */
    @RequestMapping(value = "/{hierarchyKey}/timePeriods", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = "application/json;charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<ResourceCollection<String>> getHierarchyTimePeriodTypes(@PathVariable("hierarchyKey") int hierarchyKey)
                                                            throws Exception
    {
        // The list comes from the service as is; its size becomes the collection count.
        List<String> periodTypes = hierarchyService.getTimePeriodTypes(hierarchyKey);

        ResourceCollection<String> rc = new ResourceCollection<String>(periodTypes, 0l, null,
                                                        (long) periodTypes.size(), null, MEDIA_TYPES,
                                                        "periodTypes");
        return new ResponseEntity<ResourceCollection<String>>(rc, HttpStatus.OK);
    }

    /**
     * POST    /config/hierarchies  - add new hierarchy
     */
    @RequestMapping( method = RequestMethod.POST,
            produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.CREATED)
    public
    @ResponseBody
    ResponseEntity<Hierarchy> addHierarchy(@RequestBody Hierarchy hierarchy)
                                          throws Exception
        {
            // protect for update..
            hierarchy.setId(0);
            // The id was zeroed just before this call, so creation never reuses an id sent by the
            // client.
            Hierarchy createdHierarchy = hierarchyService.createHierarchy(hierarchy);

            // A weak ETag is derived from the created hierarchy's hashCode, so two results with
            // equal hash codes get the same tag.
            String etag = Utils.hashCodeToWeakETag(createdHierarchy.hashCode());
            // The headers are built from the current time and that ETag in a fresh HttpHeaders,
            // which the Location header is then added to.
            HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);

            // The self link points at the new hierarchy's key; for example, key 42 gives the href
            // /config/hierarchies/42, which matches the GET /{hierarchyKey} mapping above.
            Link l = new Link( RequestMethod.GET.toString(), "self", "/config/hierarchies/"+
                                        createdHierarchy.getHierarchyKey() );

            // The Location header holds the relative href from the link, not an absolute URL.
            rh.add( "Location", l.getHref() );

            // Unlike the other create handlers, this response carries the built headers along with
            // the 201 status.
            return new ResponseEntity<Hierarchy>(createdHierarchy, rh, HttpStatus.CREATED);
        }



        /**
         * DELETE  /config/hierarchies/{hierarchyKey} - delete the hierarchy with the specified key
         *
         */
        @RequestMapping(value = "/{hierarchyKey}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
        @ResponseStatus( HttpStatus.NO_CONTENT )
        public
        @ResponseBody
        void deleteHierarchy(@PathVariable("hierarchyKey") int hierarchyKey) throws Exception
        {
            // Only SecurityException is mapped here; a missing key or any other failure propagates
            // from the service unchanged.
            try
            {
                hierarchyService.deleteHierarchy(hierarchyKey);
            }
            catch (SecurityException se)
            {
                log.error(se, se);
                Locale locale = getLocale();
                // Both the message and the remediation texts are formatted with hierarchyKey, so
                // the 403 response names the key the client tried to delete.
                com.ralnoro.commons.rest.util.Error error = new  com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),
                        0, I18NResolver.getText("services.hierarchy.delete.id.not.exist.fmt.txt",
                        locale, hierarchyKey), null,
                        I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale,
                                                          hierarchyKey), null);
                throw new RestException(error);
            }
        }


        /**
         * PUT  /config/hierarchies/{hierarchyKey} - update the hierarchy with the specified key
         * Body should contain updated hierarchy
         */
        @RequestMapping(value = "/{hierarchyKey}", method = RequestMethod.PUT,
                produces = "application/json;charset=utf-8")
        public
        @ResponseBody
        ResponseEntity<Hierarchy> updateHierarchy(@PathVariable("hierarchyKey") int hierarchyKey,
                                               @RequestBody Hierarchy hierarchy) throws Exception
        {
            // The path key wins over any key in the body; for example, PUT /config/hierarchies/5
            // always updates hierarchy 5.
            hierarchy.setHierarchyKey(hierarchyKey);

            // The returned object replaces the input, so the 200 response shows what the service
            // stored.
            hierarchy = hierarchyService.updateHierarchy(hierarchy);

            return new ResponseEntity<Hierarchy>(hierarchy, HttpStatus.OK);
        }


        /**
         * Lists the line items of one hierarchy. The key is passed straight to the service, with
         * no existence check here and no error translation.
         */
        @RequestMapping(value="/{hierarchyKey}/items", method = {RequestMethod.GET, RequestMethod.HEAD},
                                    produces = "application/json;charset=utf-8")
        public
        @ResponseBody
        ResponseEntity<ResourceCollection<HierarchyLineItem>> listHierarchyItems(@PathVariable("hierarchyKey")
                                                                                 int hierarchyKey) throws Exception
        {
            List<HierarchyLineItem> items = hierarchyService.listHierarchyLineItems(hierarchyKey);
            // The full item list is wrapped with its size under the name "hierarchyItems".
            ResourceCollection<HierarchyLineItem> rc = new ResourceCollection<HierarchyLineItem>(items, 0l, null,
                                                                          (long) items.size(), null, MEDIA_TYPES,
                                                                          "hierarchyItems");

            return new ResponseEntity<ResourceCollection<HierarchyLineItem>>(rc, HttpStatus.OK);

        }


        /**
         * POST    /config/hierarchies/{hierarchyKey}/items - import line items from the uploaded file
         */
        @RequestMapping(value="/{hierarchyKey}/items", method = RequestMethod.POST,
                                    produces = "application/json;charset=utf-8")
        public
        @ResponseBody
        ResponseEntity<HierarchyDetail> uploadHierarchyLineItems(@PathVariable("hierarchyKey") int hierarchyKey,
                                                @RequestParam(value = "file") MultipartFile file) throws Exception
        {
            // An upload with no content skips the whole import and falls through to the 403
            // empty-file error at the end of the method.
            if (!file.isEmpty() )
            {

                // Verify the hierarchy key -> will throw exception if can't find hierarchy..
                Hierarchy hier = null;
                // Any exception from this lookup, not only a missing key, is reported as 404 with
                // import-specific message and remediation texts.
                try
                {
                    hier = hierarchyService.getHierarchy(hierarchyKey);
                }
                catch (Exception e)
                {
                    log.error(e, e);
                    Locale locale = getLocale();
                    com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
                                                         0, I18NResolver.getText("rest.hierarchy.import.hierarchy.key.not.exist.fmt.txt", locale,
                                                         hierarchyKey), null,
                                          I18NResolver.getText("rest.hierarchy.import.hierarchy.key.remediation.txt", locale), null);
                    throw new RestException(error);

                }

                try
                {
                    // The hierarchy fetched above is passed together with the upload's input
                    // stream, so the import works against the verified hierarchy rather than just
                    // the raw key.
                    hierarchyService.handleHierarchyLineItemsAsInputStream(hier, file.getInputStream() );

                    // Reloads the detail after the import so the response reflects the line items
                    // just written.
                    HierarchyDetail hierarchyDetail = hierarchyService.getHierarchyDetail(hierarchyKey);

                    return new ResponseEntity<HierarchyDetail>(hierarchyDetail, HttpStatus.OK);
                }
                catch( IOException ioe)
                {
                    // Only IOException, from reading the upload or from the service, becomes a 403
                    // with corrupt-file texts; other failures propagate.
                    log.error(ioe, ioe);
                    Locale locale = getLocale();
                    com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),
                                                   0, I18NResolver.getText("rest.corrupt.file.post.generic.problem.txt",
                                                   locale), null,
                                                   I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
                    throw new  RestException(error);
                }
            }

            // Reached only when the uploaded file is empty, because both non-empty paths either
            // return or throw.
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),
                                           0, I18NResolver.getText("rest.empty.file.post.txt", locale), null,
                                           I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
            throw new RestException(error);
        }



        @RequestMapping(value="/{hierarchyKey}/targetMappings",
                method = RequestMethod.PUT,
                produces = "application/json;charset=utf-8")
        @ResponseStatus(HttpStatus.NO_CONTENT)
        public
        @ResponseBody
        void updateHierarchyMaps(@PathVariable("hierarchyKey") int hierarchyKey, @RequestBody HierarchyMaps hierMaps)
                                                                throws Exception
         {
            // A body without a map list is accepted and changes nothing; the response is still
            // 204.
            if ( hierMaps.getHierarchyMapInfos() != null)
            {
                // Entries are applied one by one in list order, so two entries for the same key
                // are both applied, the later one last.
                for ( HierarchyDetail detail : hierMaps.getHierarchyMapInfos() )
                {
                    // Only entries whose key matches the path key are applied; the rest are
                    // silently skipped. For example, PUT /5/targetMappings with entries for 5 and
                    // 9 updates only hierarchy 5.
                    if ( detail.getHierarchyKey() == hierarchyKey)
                    {
                        // The line items of each matching entry are handed to the service under
                        // that entry's key, which at this point equals the path key.
                        hierarchyService.handleUpdateHierarchyLineItems( detail.getHierarchyKey(), detail.getLineItems() );
                    }
                }
            }
        }

    @RequestMapping(value="/{hierarchyKey}/targetMappings",
            method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = "application/json;charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<HierarchyMaps> getHierarchyMaps(@PathVariable("hierarchyKey") int hierarchyKey)
                throws Exception
    {
        // Returns the service's maps for the key as is; there is no not-found handling, so any
        // lookup failure propagates.
        HierarchyMaps hierMaps = hierarchyService.getHierarchyMaps(hierarchyKey);

        return new ResponseEntity<HierarchyMaps>(hierMaps, HttpStatus.OK);
    }


    //*********************************************************************************
    // Hierarchy Maps
    //*********************************************************************************

    @RequestMapping(value="/maps", method = {RequestMethod.GET, RequestMethod.HEAD},
                            produces = {"application/json;charset=utf-8", "application/vnd.sas.stress.rest.config.hierarchy.mapping"})
    public
    @ResponseBody
    ResponseEntity<ResourceCollection<HierarchyMapping>> listHierarchyMappings() throws Exception
    {
        // Lists every hierarchy mapping as one collection named "hierarchyMap".
        List<HierarchyMapping> mapPairs = hierarchyService.listHierarchyMappings();

        ResourceCollection<HierarchyMapping> rc = new ResourceCollection<HierarchyMapping>(mapPairs, 0l, null,
                                                              (long) mapPairs.size(), null, MEDIA_TYPES, "hierarchyMap");
        return new ResponseEntity<ResourceCollection<HierarchyMapping>>(rc, HttpStatus.OK);
    }



    /**
     * Handles single-mapping creation. The body goes to the service unchanged: unlike the category
     * and hierarchy create handlers, no id is reset first.
     */
    @RequestMapping(value="/maps", method = RequestMethod.POST,
                    produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.CREATED)
    public
    @ResponseBody
    ResponseEntity<HierarchyMapping> addHierarchyMapping(@RequestBody HierarchyMapping mapping)
                    throws Exception
    {
        // The returned mapping replaces the input reference and is the 201 body.
        mapping = hierarchyService.createHierarchyMapping(mapping);

        return new ResponseEntity<HierarchyMapping>(mapping, HttpStatus.CREATED);

    }




    /**
     * Shares the path and method of addHierarchyMapping; Spring chooses between them by the
     * consumes types alone, so a JSON array must come as one of these. This variant answers 200 in the entity even though the
     * annotation says 201, because the returned ResponseEntity status takes precedence.
     */
    @RequestMapping(value = "/maps", method = RequestMethod.POST,
            produces = {"application/json;charset=utf-8", "application/vnd.sas.stress.rest.config.hierarchy.mapping"},
            consumes = {"application/json;charset=utf-8", "application/vnd.sas.stress.rest.config.hierarchy.mapping"})
    @ResponseStatus(HttpStatus.CREATED)
    public
    @ResponseBody
    ResponseEntity<ResourceCollection<HierarchyMapping>> addHierarchyMappings(@RequestBody List<HierarchyMapping> mappings)
                                              throws Exception
    {
        // The service returns the created list, which replaces the input, so the collection count
        // reflects what the service returned.
        mappings = hierarchyService.createHierarchyMappings(mappings);

        // The created mappings are wrapped as "hierarchyMappings", a different name from the one
        // the list endpoint uses.
        ResourceCollection<HierarchyMapping> rc = new ResourceCollection<HierarchyMapping>(mappings, 0l, null,
                                                                    (long) mappings.size(), null, MEDIA_TYPES, "hierarchyMappings");
        return new ResponseEntity<ResourceCollection<HierarchyMapping>>(rc, HttpStatus.OK);
    }




    /**
     * Deletes one mapping by key. Only a StressException from the service is translated into the
     * 403 below.
     */
    @RequestMapping( value = "/maps/{mapspecKey}", method = RequestMethod.DELETE,
                     produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT )
    public
    @ResponseBody
    void deleteHierarchyMapping(@PathVariable("mapspecKey") int mapspecKey)
                    throws Exception
    {
        try
        {
            hierarchyService.deleteHierarchyMapping(mapspecKey);
        }
        catch(StressException ve)
        {
            log.error(ve, ve);
            Locale locale = getLocale();

            // Unlike the other error branches, the code and message come from the StressException
            // itself, localized by getMessage(locale); the remediation text names the key.
            com.ralnoro.commons.rest.util.Error error = new  com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),
                                                               ve.getMessageId(), ve.getMessage(locale), null,
                                                               I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale,
                                                                mapspecKey), null);
            throw new RestException(error);
        }
    }



    /**
     * Takes a JSON array of mapping keys in the body, for example [3, 8], and passes the list to
     * the service as is, empty lists included.
     */
    @RequestMapping( value = "/maps", method = RequestMethod.DELETE,
            produces = "application/json;charset=utf-8",
            consumes = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT )
    public
    @ResponseBody
    void deleteHierarchyMappings(@RequestBody List<Integer> hierarchyMappingKeys)
                                                        throws Exception
    {
       try
       {
            hierarchyService.deleteHierarchyMappings(hierarchyMappingKeys);
       }
       catch(StressException ve)
       {
           log.error(ve, ve);
           Locale locale = getLocale();

           // Uses the exception's own code and localized message, with a remediation text meant
           // for multiple keys.
           com.ralnoro.commons.rest.util.Error error = new  com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),
                                                               ve.getMessageId(), ve.getMessage(locale), null,
                                                               I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt",
                                                                                     locale), null);
           throw new RestException(error);
       }

    }



    /**
     * Returns the line-item mapping for one mapping key, passed straight to the service without
     * error translation.
     */
    @RequestMapping(value="/maps/{mapspecKey}/itemMap", method = {RequestMethod.GET, RequestMethod.HEAD},
                    produces = "application/json;charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<HierarchyItemMap> getHierarchyItemMap(@PathVariable("mapspecKey") int mapspecKey)
                                                                             throws Exception
    {
        HierarchyItemMap itemMap = hierarchyService.getHierarchyLineItemMappings(mapspecKey);
        return new ResponseEntity<HierarchyItemMap>(itemMap, HttpStatus.OK);
    }


    //*********************************************************************************
    // Access Controls for Hierarchies
    //*********************************************************************************

    @RequestMapping(value="/{hierarchyKey}/accessControls", method = {RequestMethod.GET, RequestMethod.HEAD},
                                    produces = "application/json;charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<AccessControls> getHierarchyAccessControls(@PathVariable("hierarchyKey") int hierarchyKey)
                                                              throws Exception
    {
        // The hierarchy lookup runs first so that a missing hierarchy or a SecurityException ends
        // the request before any access controls are read.
        try
        {
            //verify access.. then
            hierarchyService.getHierarchy(hierarchyKey);
            // Runs only after the lookup above returned normally; the controls are fetched by the
            // Hierarchy object type and the path key.
            AccessControls controls = accessControlService.getAccessControls(ObjectType.Hierarchy, hierarchyKey);

            return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
        }
        catch (SecurityException se)
        {
            log.error(se, se);
            Locale locale  = getLocale();
            // A SecurityException gets the same 404 and the same texts as a missing hierarchy, so
            // a denied caller sees the same response as for a key that does not exist.
            com.ralnoro.commons.rest.util.Error err = new  com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
                    0, I18NResolver.getText("services.general.object.not.found.fmt.txt", locale,
                    hierarchyKey, ObjectType.Hierarchy.toString()), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt",
                                                          locale), null);
            throw new RestException(err);
        }
        catch (EmptyResultDataAccessException e)
        {
            log.error(e, e);
            Locale locale  = getLocale();
            // The EmptyResultDataAccessException branch builds an Error identical to the security
            // branch above.
            com.ralnoro.commons.rest.util.Error err = new  com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
                    0, I18NResolver.getText("services.general.object.not.found.fmt.txt", locale,
                    hierarchyKey, ObjectType.Hierarchy.toString()), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
            throw new RestException(err);
        }
    }


    /**
     * liKey arrives as a String, and the lookup is scoped to the given hierarchy.
     */
    @RequestMapping(value = "/{hierarchyKey}/items/{liKey}/accessControls", method = {RequestMethod.GET, RequestMethod.HEAD},
                    produces = "application/json;charset=utf-8")
    public
    @ResponseBody
    ResponseEntity<AccessControls> getHierarchyLineItemAccessControls(@PathVariable("hierarchyKey") int hierarchyKey,
                                                                      @PathVariable("liKey") String liKey)
                                                                      throws Exception
     {
         try
         {
             // The line item is looked up within the hierarchy; the key read from the returned
             // item, not the path string, is what the access-control lookup uses.
             HierarchyLineItem lineItem = hierarchyService.getHierarchyLineItemForHierarchy(hierarchyKey, liKey);

             // Access controls are fetched under the HierarchyLineItem object type, unlike the
             // hierarchy endpoint, which uses the Hierarchy type.
             AccessControls controls = accessControlService.getAccessControls(ObjectType.HierarchyLineItem, lineItem.getKey());

             return new ResponseEntity<AccessControls>( controls, HttpStatus.OK );
         }
         catch (SecurityException se)
         {
             log.error(se, se);
             Locale locale  = getLocale();
             // Both failure branches report the hierarchy key and the Hierarchy object type, even
             // when it is the line item that could not be read.
             com.ralnoro.commons.rest.util.Error err = new  com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
                                   0, I18NResolver.getText("services.general.object.not.found.fmt.txt", locale,
                                   hierarchyKey, ObjectType.Hierarchy.toString()), null,
                                   I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt",locale), null);
             throw new RestException(err);
         }
         catch (EmptyResultDataAccessException e)
         {
             log.error(e, e);
             Locale locale  = getLocale();
             // The EmptyResultDataAccessException branch builds the same Error as the security
             // branch, so both failures give clients the same 404.
             com.ralnoro.commons.rest.util.Error err = new  com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
                                    0, I18NResolver.getText("services.general.object.not.found.fmt.txt", locale,
                                    hierarchyKey, ObjectType.Hierarchy.toString()), null,
                                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
             throw new RestException(err);
         }

     }

}
