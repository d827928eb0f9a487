/*
 * Serves read-only listings of portfolio, economic-data and cube names, plus a lookup of one
 * portfolio by id, as Spring MVC endpoints. Portfolios and economic-data names come from
 * DirectoryService, while cube names come from ImplementationService. Each list is wrapped in a
 * ResourceCollection that gets a self link pointing back at its own path. A static initializer
 * registers the three collection paths with RootController when the class is initialized, so the
 * root resource advertises them. A MimException thrown by any handler here goes to the one
 * exception handler, which logs it and converts it into an error response.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.rest.ImplementationRestURIConstants;
import com.ralnoro.risk.modimp.rest.reps.PortfolioRep;
import com.ralnoro.risk.modimp.services.DirectoryService;
import com.ralnoro.risk.modimp.services.ImplementationService;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.util.RestUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for integration with portfolio data source
 */
@Controller
@RequestMapping("/")
public class DirectoryController {
    private static final Logger logger = Logger.getLogger(DirectoryController.class);

    /**
     * These collection names are used twice: as the link name registered with RootController and
     * as the collection name in the response body, so a rename must keep both uses in step.
     */
    private static final String PORTFOLIO_DATA_NAMES_COLLECTION_NAME = "portfolioData";
    private static final String ECONOMIC_DATA_NAMES_COLLECTION_NAME = "economicData";
    private static final String CUBE_NAMES_COLLECTION_NAME = "cubes";
    /**
     * ResourceCollection.accepts folds the vendor portfolio type and plain JSON into the single
     * media-type string that describes the items of the portfolio collection.
     */
    private static final String PORFOLIO_MEDIA_TYPES = ResourceCollection.accepts(new String[] {
            "application/vnd.sas.modimp.rest.portfolio+json", MediaType.APPLICATION_JSON_VALUE });

    static {
        // add the link to this controller in the root resource
        RootController.addLink(HttpMethod.GET, PORTFOLIO_DATA_NAMES_COLLECTION_NAME, ImplementationRestURIConstants.PORTFOLIO_DATA, 
                "application/vnd.sas.collection");
        // add the link to this controller in the root resource
        RootController.addLink(HttpMethod.GET, ECONOMIC_DATA_NAMES_COLLECTION_NAME, ImplementationRestURIConstants.ECONOMIC_DATA, 
                "application/vnd.sas.collection");
        // add the link to this controller in the root resource
        RootController.addLink(HttpMethod.GET, CUBE_NAMES_COLLECTION_NAME, ImplementationRestURIConstants.CUBES, 
                "application/vnd.sas.collection");
    }

    /**
     * Supplies the portfolio list, single portfolios and the economic-data file names.
     */
    private final DirectoryService directoryService;

    /**
     * Used here only for the list of cube file names.
     */
    private final ImplementationService implementationService;

    /**
     * Both services arrive through the constructor and are held in final fields, so they are set
     * once per controller instance.
     */
    @Autowired
    public DirectoryController(final DirectoryService directoryService, final ImplementationService implementationService) {
        this.directoryService = directoryService;
        this.implementationService = implementationService;
    }

    /**
     * Gets all portfolio names.
     * <p/>
     * <h4>Sample Request:</h4>
     * 
     * <pre>
     *  GET /portfolioData
     *  Host: myhost.example:8111
     * </pre>
     * <h4>Response:</h4>
     * 
     * <pre>
     *  HTTP/1.1 200 OK
     *  Status: 200 OK
     *  Content-Type: application/json
     * </pre>
     * 
     * 
     */
    @RequestMapping(value = ImplementationRestURIConstants.PORTFOLIO_DATA, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
            MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public
    @ResponseBody
    ResponseEntity<ResourceCollection<PortfolioRep>> getPortfolioDataNames()
            throws MimException {
        // The whole portfolio list is fetched in one call; the endpoint takes no paging or sorting
        // parameters.
        List<PortfolioRep> portfolios = this.directoryService.getPortfolios();
        // The values 0 and -1, with the list size as the count, put every portfolio into one
        // unpaged collection; for example, 12 portfolios give a count of 12. The links argument is
        // null because the self link is added on the next line.
        ResourceCollection<PortfolioRep> portfolioNamesCollection = new ResourceCollection<PortfolioRep>(portfolios, 0, -1, portfolios.size(), null,
                PORFOLIO_MEDIA_TYPES, PORTFOLIO_DATA_NAMES_COLLECTION_NAME);
        // The self link is the relative REST path of /portfolioData, so it is the same no matter
        // which query string the request carried.
        RestUtils.addSelfLink(portfolioNamesCollection, RestUtils.getRelativeRestPath(ImplementationRestURIConstants.PORTFOLIO_DATA));
        return new ResponseEntity<ResourceCollection<PortfolioRep>>(portfolioNamesCollection, HttpStatus.OK);
    }

    /**
     * Gets a portfolio by its id.
     * <p/>
     * <h4>Sample Request:</h4>
     * 
     * <pre>
     *  GET /portfolioData/{portfolioId}
     *  Host: myhost.example:8111
     * </pre>
     * <h4>Response:</h4>
     * 
     * <pre>
     *  HTTP/1.1 200 OK
     *  Status: 200 OK
     *  Content-Type: application/json
     * </pre>
     * 
     * 
     */
    @RequestMapping(value = ImplementationRestURIConstants.PORTFOLIO_DATA + "/{portfolioId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
            MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public
    @ResponseBody
    ResponseEntity<PortfolioRep> getPortfolioData(@PathVariable("portfolioId") String portfolioId)
            throws MimException {
        // The path segment is passed to the service unchanged as a string; a MimException from the
        // lookup is not caught here and goes to the handler at the end of the class.
        PortfolioRep portfolio = this.directoryService.getPortfolio(portfolioId);
        // Unlike the list endpoints, the single portfolio is returned as-is, with no self link or
        // extra headers.
        return new ResponseEntity<PortfolioRep>(portfolio, HttpStatus.OK);
    }

    /**
     * Gets all economic data names.
     * <p/>
     * <h4>Sample Request:</h4>
     * 
     * <pre>
     *  GET /economicData
     *  Host: myhost.example:8111
     * </pre>
     * <h4>Response:</h4>
     * 
     * <pre>
     *  HTTP/1.1 200 OK
     *  Status: 200 OK
     *  Content-Type: application/json
     * </pre>
     * 
     * 
     */
    @RequestMapping(value = ImplementationRestURIConstants.ECONOMIC_DATA, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
            MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public
    @ResponseBody
    ResponseEntity<ResourceCollection<String>> getEconomicDataNames() throws MimException {
        // The economic-data names are file names taken from the directory service.
        List<String> economicDataNames = this.directoryService.getEconomicDataFilenames();
        // The items are bare strings, so the item media type is text/plain rather than a JSON
        // type.
        ResourceCollection<String> economicDataNamesCollection = new ResourceCollection<String>(economicDataNames, 0, -1,
                economicDataNames.size(), null, MediaType.TEXT_PLAIN_VALUE, ECONOMIC_DATA_NAMES_COLLECTION_NAME);
        RestUtils.addSelfLink(economicDataNamesCollection, RestUtils.getRelativeRestPath(ImplementationRestURIConstants.ECONOMIC_DATA));
        return new ResponseEntity<ResourceCollection<String>>(economicDataNamesCollection, HttpStatus.OK);
    }

    /**
     * Gets all cube names.
     * <p/>
     * <h4>Sample Request:</h4>
     * 
     * <pre>
     *  GET /cubes
     *  Host: myhost.example:8111
     * </pre>
     * <h4>Response:</h4>
     * 
     * <pre>
     *  HTTP/1.1 200 OK
     *  Status: 200 OK
     *  Content-Type: application/json
     * </pre>
     * 
     * 
     */
    @RequestMapping(value = ImplementationRestURIConstants.CUBES, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
            MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json" })
    public
    @ResponseBody
    ResponseEntity<ResourceCollection<String>> getCubeNames() throws MimException {
        // The cube names come from the implementation service rather than the directory service,
        // which is why the controller needs both.
        List<String> cubeNames = this.implementationService.getCubeFileNames();
        // This uses the same single-page layout as the other lists: start 0, -1, and the full list
        // size as the count.
        ResourceCollection<String> cubeNamesCollection = new ResourceCollection<String>(cubeNames, 0, -1,
                cubeNames.size(), null, MediaType.TEXT_PLAIN_VALUE, CUBE_NAMES_COLLECTION_NAME);
        RestUtils.addSelfLink(cubeNamesCollection, RestUtils.getRelativeRestPath(ImplementationRestURIConstants.CUBES));
        return new ResponseEntity<ResourceCollection<String>>(cubeNamesCollection, HttpStatus.OK);
    }

    @ExceptionHandler(MimException.class)
    public
    @ResponseBody
    ResponseEntity<com.ralnoro.commons.rest.util.Error> handleMimPermissionException(MimException e, HttpServletRequest request) {
        // The stack trace is logged here because the error response built next goes to the client.
        logger.error("Caught mim exception", e);
        // RestUtils builds both the error body and the response from the exception and the current
        // request.
        return RestUtils.createErrorResponseEntity(e, request);
    }
}
