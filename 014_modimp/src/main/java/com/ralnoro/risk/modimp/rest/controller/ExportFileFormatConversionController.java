/*
 * Exposes two POST endpoints that convert exported model files, handing the work to the injected
 * conversion service and adding a self link to the result it returns. A static block registers
 * both endpoints with RootController when the class is loaded. The workgroup endpoint takes no
 * body and converts whatever the service selects. The selective endpoint first has the service
 * validate the request body, then converts only what that body specifies. Both return the
 * service's response object with status 200.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.risk.modimp.rest.reps.ExportFileConversionResponseRep;
import com.ralnoro.risk.modimp.services.exportimport.conversion.ExportFileFormatConversionService;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportFileConversionRequestRep;
import com.ralnoro.risk.modimp.util.RestUtils;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * ExportFileFormatConversionController class acts as a Web Controller for the
 * REST APIs related to exported model file version conversions.
 *
 */
@Controller
@RequestMapping
public class ExportFileFormatConversionController {

    /**
     * Used only by convertExportFiles, which logs one info line per call.
     */
    private static final Log logger = LogFactory.getLog(ExportFileFormatConversionController.class);


    /**
     * Field injection by Spring; both endpoints depend on this service for validation and
     * conversion, so the controller holds no conversion logic of its own.
     */
    @Autowired
    private ExportFileFormatConversionService exportFileConversionService;

    static {
        // Runs once, when the class is loaded. Each path and media type passed here mirrors a
        // @RequestMapping below, so if a mapping path is changed, the matching string here must
        // change too or the registered link will no longer match the endpoint.
        RootController.addLink(HttpMethod.POST, "convertFiles", "/systemBase/exportsBase/migrations", "application/vnd.sas.risk.modimp.exportfile.conversion.response+json");
        // Registers the selectiveMigrations path, which is the endpoint that reads a request body.
        RootController.addLink(HttpMethod.POST, "convertSelectedFiles", "/systemBase/exportsBase/selectiveMigrations", "application/vnd.sas.risk.modimp.exportfile.conversion.response+json");

    }

    /**
     * Takes no parameters: the choice of files is left wholly to convertExportFiles on the
     * service.
     */
    @ApiOperation(value = "Migrate/convert export files", notes = "Converts back-version export files in current workgroup to 2.4 format")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Conversion request could not be completed due to invalid values in the request", response = Error.class)})
    @RequestMapping(value = "/systemBase/exportsBase/migrations", method = { RequestMethod.POST },
            produces = {"application/vnd.sas.risk.modimp.exportfile.conversion.response+json", MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public @ResponseBody ResponseEntity<ExportFileConversionResponseRep> convertExportFiles(){
        logger.info("converting export files");
        // The service's result object is returned to the client as is, after its links are set
        // below.
        ExportFileConversionResponseRep fileConversionResults = exportFileConversionService.convertExportFiles();
        // A new list is built on each call, so links from one request are never shared with
        // another response.
        List<Link> links = new ArrayList<Link>();
        links.add(createSelfLink("/systemBase/exportsBase/migrations"));
        fileConversionResults.setLinks(links);
        return new ResponseEntity<ExportFileConversionResponseRep>(fileConversionResults, HttpStatus.OK);

    }

    /**
     * Resolves the relative API path to a full REST URL through RestUtils and wraps it as a POST
     * "self" link. The type set here has no "+json" suffix, unlike the produces value of both
     * endpoints.
     */
    private static Link createSelfLink(String api) {
        String url = RestUtils.getRestPath(api);
        Link selfLink = new Link(HttpMethod.POST.name(), "self",url);
        selfLink.setType("application/vnd.sas.risk.modimp.exportfile.conversion.response");
        return selfLink;
    }


    /**
     * Selective conversion: the JSON request body names what to convert, and the servlet request
     * is accepted alongside it.
     */
    @ApiOperation(value = "Migrate/convert specified export files", notes = "Converts specified back-version export files to 2.4 format")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Conversion request could not be completed due to invalid values in the request", response = Error.class)})
    @RequestMapping(value = "/systemBase/exportsBase/selectiveMigrations", method = { RequestMethod.POST },
            consumes =  {"application/vnd.sas.modimp.export.conversion.request+json",MediaType.APPLICATION_JSON_VALUE},
            produces = {"application/vnd.sas.risk.modimp.exportfile.conversion.response+json",MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public @ResponseBody ResponseEntity<ExportFileConversionResponseRep> convertSelectedExportFiles(
            @ApiParam(value = "Conversion parameters", required = true) @RequestBody ExportFileConversionRequestRep conversionRequest,
            HttpServletRequest request){

        // Validation runs before conversion. If it throws, convertFilesTo24 is never reached, and
        // the exception is turned into an error response by the @ControllerAdvice handlers.
        exportFileConversionService.validateConversionSpec(conversionRequest);
        ExportFileConversionResponseRep fileConversionResults = exportFileConversionService.convertFilesTo24(conversionRequest);
        List<Link> links = new ArrayList<Link>();
        // The self link repeats this endpoint's own mapping path.
        links.add(createSelfLink("/systemBase/exportsBase/selectiveMigrations"));
        fileConversionResults.setLinks(links);
        return new ResponseEntity<ExportFileConversionResponseRep>(fileConversionResults, HttpStatus.OK);
    }

}
