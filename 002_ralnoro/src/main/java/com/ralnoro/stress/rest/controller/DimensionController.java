package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.DimensionCategory;
import com.ralnoro.stress.config.bean.DimensionCrossingMemberSet;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IDimensionCrossingService;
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
 * Provides REST services for reading, creating, and updating dimensions and dimension categories.
 * 
 */
@Controller
@RequestMapping( "/config/dimensions" )
public class DimensionController extends BaseController
{
    private static final Log log                               = LogFactory.getLog( DimensionController.class );


    /**
     * Accept value advertised on each returned collection; the collections below are always sent
     * as plain JSON.
     */
    private static final String MEDIA_TYPES = ResourceCollection.accepts( new String[] { "application/json;charset=utf-8" } );

    /**
     * Content type for Dimension without its members.
     */
    public static final String DIMENSION_MEDIA_TYPE = "application/vnd.sas.risk.stress.dimension+json;charset=utf-8";
    /**
     * Content type for Dimension with its members.
     */
    public static final String DIMENSION_DETAILS_MEDIA_TYPE = "application/vnd.sas.risk.stress.dimensionDetails+json;charset=utf-8";

    private IHierarchyService hierarchyService;
    private IConfigService configService;

    private IDimensionCrossingService dimensionCrossingService;
    
    /**
     * Default constructor.
     */
    public DimensionController()
    {}

    /**
     * Complete constructor.
     * 
     * @param hierarchyService
     *            the service necessary to get Dimension data
     * @param configService
     *            the service necessary to check configuration data exist
     * @param dimensionCrossingService
     *            the service necessary to get DimensionCrossing data
     */
    @Autowired
    public DimensionController( IHierarchyService hierarchyService, IConfigService configService, IDimensionCrossingService dimensionCrossingService)
    {
        super();
        this.hierarchyService = hierarchyService;
        this.configService = configService;
        this.dimensionCrossingService = dimensionCrossingService;
    }

    /**
     * Lists all dimension categories.
     * 
     * @return a response entity representing the dimension category collection with HTTP 200 or an error response if
     *         problems occur
     * @throws Exception
     *             if there is a problem communicating with the hierarchy service
     */
    @RequestMapping( value = "/categories", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8" )
    @ResponseBody
    public ResponseEntity<ResourceCollection<DimensionCategory>> listDimensionCategories() throws Exception

    {
        // The whole list is returned in one page: start 0 and the limit and count both equal to
        // the list size.
        List<DimensionCategory> list = hierarchyService.listDimensionCategories();

        ResourceCollection<DimensionCategory> rc = new ResourceCollection<DimensionCategory>( list, 0, null, list.size(), null,
            MEDIA_TYPES, "dimensionCategories" );

        return new ResponseEntity( rc, HttpStatus.OK );
    }

    /**
     * Get a specific dimension category.
     * 
     * @param categoryKey
     *            the dimension category key
     * @return a response entity representing the dimension category and HTTP status of HTTP 200
     * @throws Exception
     *             if there are problems retrieving the data
     */
    @RequestMapping( value = "/categories/{categoryKey}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8" )
    @ResponseBody
    public ResponseEntity<DimensionCategory> getDimensionCategory( @PathVariable( "categoryKey" ) int categoryKey ) throws Exception

    {
        try
        {
            // A missing key reaches here as EmptyResultDataAccessException and is turned into a
            // 404 carrying the key and object type in the message.
            DimensionCategory cat = hierarchyService.getDimensionCategory( categoryKey );
            return new ResponseEntity<DimensionCategory>( cat, HttpStatus.OK );
        }
        catch ( EmptyResultDataAccessException e )
        {
            log.error( e, e );
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error( HttpStatus.NOT_FOUND.value(), 0,
                I18NResolver.getText( "services.general.object.not.found.fmt.txt", locale, categoryKey,
                    ObjectType.DimensionCategory.toString() ), null,
                I18NResolver.getText( "rest.remediation.generic.read.key.not.exist.txt", locale ), null );
            // Thrown rather than returned so ControllerExceptionHandler turns it into the error
            // response with the 404 status.
            throw new RestException( err );
        }
    }

    /**
     * Create a dimension category.
     * 
     * @param category
     *            the dimension category representation provided by the client
     * @return a response entity representing the dimension category created on the server and HTTP status of
     *         {@link HttpStatus#CREATED}
     * @throws Exception
     *             if there are problems creating the category
     */
    @RequestMapping( value = "/categories", method = RequestMethod.POST, produces = "application/json;charset=utf-8" )
    @ResponseStatus( HttpStatus.CREATED )
    @ResponseBody
    public ResponseEntity<DimensionCategory> addDimensionCategory( @RequestBody DimensionCategory category ) throws Exception

    {
        // No validation is done here; whatever the hierarchy service rejects surfaces through the
        // global exception handler.
        DimensionCategory createdCategory = hierarchyService.createDimensionCategory( category );
        return new ResponseEntity<DimensionCategory>( createdCategory, HttpStatus.CREATED );

    }

    /**
     * Delete a dimension category.
     * 
     * @param categoryKey
     *            the key of the dimension category to delete
     * @throws Exception
     *             if there are problems deleting the dimension category
     */
    @RequestMapping( value = "/categories/{categoryKey}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8" )
    @ResponseStatus( HttpStatus.NO_CONTENT )
    @ResponseBody
    public void deleteDimensionCategory( @PathVariable( "categoryKey" ) int categoryKey ) throws Exception
    {
        // Existence is checked first so an unknown key gets a localized error instead of an error
        // from the delete itself.
        validateExists( configService, ObjectType.DimensionCategory, categoryKey,
            "services.dimension.unrecognized.dim.category.txt" );
        
        // The second argument is passed as true for every delete made through this endpoint.
        hierarchyService.deleteDimensionCategory( categoryKey, true );
    }

    /**
     * Update a dimension category.
     * 
     * @param categoryKey the dimension category key of the object to update
     * @param cat - the dimension category representation provided by the client
     * @return a response entity representing the updated dimension category created on the server and HTTP status of
     *         {@link HttpStatus#OK}
     * @throws Exception
     *             if there are problems updating the category
     */
    @RequestMapping( value = "/categories/{categoryKey}", method = RequestMethod.PUT, produces = "application/json;charset=utf-8" )
    @ResponseStatus( HttpStatus.NO_CONTENT )
    @ResponseBody
    public ResponseEntity<DimensionCategory> updateDimensionCategory( @PathVariable( "categoryKey" ) int categoryKey , @RequestBody DimensionCategory cat) throws Exception

    {
        // The check is made against the URI key before that key is copied into the payload, so the
        // payload key never selects the target.
        validateExists( configService, ObjectType.DimensionCategory, categoryKey,
            "services.dimension.unrecognized.dim.category.txt" );

        // the key in the URI overrides the key in the payload
        cat.setKey(categoryKey);
        
        // The method declares NO_CONTENT, but the returned entity's OK status and body are what
        // the client receives.
        cat = hierarchyService.updateDimensionCategory( cat);
        return new ResponseEntity<DimensionCategory>( cat, HttpStatus.OK );
    }

    /**
     * Get a list of all dimensions.
     * 
     * @param accept
     *            the Accept header; the dimension media type lists dimensions without their members
     * @return a list of the dimensions
     * @throws Exception
     *             if there are problems retrieving dimensions
     */
    @RequestMapping( method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json;charset=utf-8",
        DIMENSION_MEDIA_TYPE, DIMENSION_DETAILS_MEDIA_TYPE } )
    @ResponseBody
    public ResponseEntity<ResourceCollection<Dimension>> listDimensions(
        @RequestHeader( value = "Accept", required = false ) String accept ) throws Exception

    {
        List<Dimension> dims;
        // Only an exact match of the dimension media type, including charset, lists dimensions
        // without members; a missing header, plain JSON or any other value gets the detailed list.
        if ( DIMENSION_MEDIA_TYPE.equals( accept ) )
            dims = hierarchyService.listDimensions();
        else
            dims = hierarchyService.listDimensionsWithDetails();

        ResourceCollection<Dimension> rc = new ResourceCollection<Dimension>( dims, 0, null, dims.size(), null, MEDIA_TYPES,
            "dimensions" );

        return new ResponseEntity( rc, HttpStatus.OK );
    }

    /**
     * Get a specific Dimension.
     * 
     * @param dimKey
     *            the dimension key
     * @return a response entity representing the dimension and HTTP status of HTTP 200
     * @throws Exception
     *             if there are problems retrieving the data
     */
    @RequestMapping( value = "/{dimKey}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8" )
    @ResponseBody
    public ResponseEntity<Dimension> getDimension( @PathVariable( "dimKey" ) int dimKey ) throws Exception

    {
        try
        {
            // Missing dimensions become a 404 in the same way as missing categories.
            Dimension dim = hierarchyService.getDimension( dimKey);
            return new ResponseEntity<Dimension>( dim, HttpStatus.OK );
        }
        catch ( EmptyResultDataAccessException e )
        {
            log.error( e, e );
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error( HttpStatus.NOT_FOUND.value(), 0,
                I18NResolver.getText( "services.general.object.not.found.fmt.txt", locale, dimKey,
                    ObjectType.Dimension.toString() ), null,
                I18NResolver.getText( "rest.remediation.generic.read.key.not.exist.txt", locale ), null );
            throw new RestException( err );
        }
    }

    /**
     * Create a dimension.
     * 
     * @param dim
     *            the dimension representation provided by the client
     * @return a response entity representing the dimension created on the server and HTTP status of
     *         {@link HttpStatus#CREATED}
     * @throws Exception
     *             if there are problems creating the dimension
     */
    @RequestMapping( method = RequestMethod.POST, produces = "application/json;charset=utf-8" )
    @ResponseStatus( HttpStatus.CREATED )
    @ResponseBody
    public ResponseEntity<Dimension> createDimension( @RequestBody Dimension dim ) throws Exception

    {
        // The created object, not the request body, is used for the ETag and Location, since the
        // service assigns the key.
        Dimension createdDim = hierarchyService.createDimension( dim );
        
        // Generate an ETAG and add it to response headers
        String etag = Utils.hashCodeToWeakETag( createdDim.hashCode() );
        // The weak ETag comes from the created dimension's hashCode, so it changes whenever fields
        // in that hash change; the current time is passed alongside it.
        HttpHeaders rh = Utils.addHeaders( new HttpHeaders(), System.currentTimeMillis(), etag );
        // Location is a path relative to the service root, "/config/dimensions/" plus the new key,
        // e.g. "/config/dimensions/42".
        Link l = new Link( RequestMethod.GET.toString(), "self", "/config" + "/dimensions/" + createdDim.getKey() );
        rh.add( "Location", l.getHref() );

        return new ResponseEntity<Dimension>( createdDim, rh, HttpStatus.CREATED );
    }

    /**
     * Delete a Dimension.
     * 
     * @param dimKey the key of the Dimension to delete
     * @throws Exception
     *             if there are problems deleting the Dimension
     */
    @RequestMapping( value = "/{dimKey}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8" )
    @ResponseStatus( HttpStatus.NO_CONTENT )
    @ResponseBody
    public void deleteDimension( @PathVariable( "dimKey" ) int dimKey ) throws Exception
    {
        // Unknown keys are reported with the dimension-specific message before any delete is
        // attempted.
        validateExists( configService, ObjectType.Dimension, dimKey, "services.dimension.unrecognized.dim.txt" );
        
        hierarchyService.deleteDimension( dimKey );
    }

    /**
     * Update a dimension.
     * 
     * @param dimKey the dimension key of the object to update
     * @param dim - the dimension representation provided by the client
     * @return a response entity representing the updated dimension on the server and HTTP status of
     *         {@link HttpStatus#OK}
     * @throws Exception
     *             if there are problems updating the dimension
     */
    @RequestMapping( value = "/{dimKey}", method = RequestMethod.PUT, produces = "application/json;charset=utf-8" )
    @ResponseBody
    public ResponseEntity<Dimension> updateDimension( @PathVariable( "dimKey" ) int dimKey , @RequestBody Dimension dim) throws Exception

    {
        // Existence is checked against the URI key, which then replaces whatever key the payload
        // holds.
        validateExists( configService, ObjectType.Dimension, dimKey, "services.dimension.unrecognized.dim.txt" );
        
        // the key in the URI overrides the key in the payload
        dim.setKey(dimKey);
        
        dim = hierarchyService.updateDimension( dim);
        return new ResponseEntity<Dimension>( dim, HttpStatus.OK );
    }


    /**
     * Import the dimension members.
     * @param dimKey the unique identification of the dimension whose members should be imported.
     * @param file the import file
     * @return a response entity representing the dimension with the added members
     * 
     * @throws Exception
     *             if there are problems in the import
     */
    @RequestMapping( value = "/{dimKey}/members", method = RequestMethod.POST, produces = "application/json;charset=utf-8" )

    @ResponseBody
    public ResponseEntity<Dimension> importDimensionMembers( @PathVariable( "dimKey" ) int dimKey,
        @RequestParam( "file" ) MultipartFile file ) throws Exception

    {
        // An empty upload is refused with 403 before any lookup, so the dimension key is not
        // checked for empty files.
        if ( !file.isEmpty() )
        {
            Dimension dim = null;
            // verify the key provided is for a valid dimension
            try
            {
                // Any lookup failure, not only a missing row, is reported as 404 with the
                // import-specific message.
                dim = hierarchyService.getDimension( dimKey );
            }
            catch ( Exception e )
            {
                log.error( e, e );
                Locale locale = getLocale();
                com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error( HttpStatus.NOT_FOUND.value(), 0,
                    I18NResolver.getText( "rest.dimension.import.dimension.key.not.exist.fmt.txt", locale, dimKey ), null,
                    I18NResolver.getText( "rest.dimension.import.dimension.key.remediation.txt", locale ), null );
                throw new RestException( error );
            }
            try
            {
                // Only IOException from reading the upload is mapped to the corrupt-file error;
                // other import failures go to the global handler.
                dim = hierarchyService.importDimensionMembers( dim, file.getInputStream() );
                return new ResponseEntity<Dimension>( dim, HttpStatus.OK );
            }
            catch ( IOException ioe )
            {
                log.error( ioe, ioe );
                Locale locale = getLocale();
                com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error( HttpStatus.FORBIDDEN.value(), 0,
                    I18NResolver.getText( "rest.corrupt.file.post.generic.problem.txt", locale ), null,
                    I18NResolver.getText( "rest.bad.file.post.remediation.txt", locale ), null );
                throw new RestException( error );
            }
        }
        else
        {
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error( HttpStatus.FORBIDDEN.value(), 0,
                I18NResolver.getText( "rest.empty.file.post.txt", locale ), null,
                I18NResolver.getText( "rest.bad.file.post.remediation.txt", locale ), null );
            throw new RestException( error );
        }
    }

    /**
     * Lists the named dimension crossing member sets of a dimension.
     * 
     * @param dimId
     *            the dimension key
     * @return a response entity representing the member set collection with HTTP 200
     * @throws Exception
     *             if there are problems retrieving the member sets
     */
    @RequestMapping( value = "/{dimId}/memberSets", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8" )
    @ResponseBody
    public ResponseEntity<ResourceCollection<DimensionCrossingMemberSet>> listNamedDimensionCrossingMemberSets(
        @PathVariable( "dimId" ) int dimId ) throws Exception

    {
        // The dimension key is passed on unchecked; an unknown key yields whatever the crossing
        // service returns, possibly an empty collection.
        List<DimensionCrossingMemberSet> dimCrossingMemberSets = dimensionCrossingService.listNamedDimensionCrossingMemberSets( dimId );
        ResourceCollection<DimensionCrossingMemberSet> rc = new ResourceCollection<DimensionCrossingMemberSet>( dimCrossingMemberSets, 0, null,
            dimCrossingMemberSets.size(), null, MEDIA_TYPES, "dimensionCrossingMemberSets" );
    
        return new ResponseEntity( rc, HttpStatus.OK );
    }

}
