/*
 * Serves HTTP endpoints that list and fetch modeling systems offered by the MRM source, and that
 * import one of them into this service. When the class loads, its static block registers two root
 * links with RootController: the candidate listing, and the import endpoint, which is shown only
 * to users holding the named action. The listing and single-fetch endpoints ask the MRM service
 * for summaries, attach links to each one and mark the response no-cache. The import endpoint
 * validates the request, runs the shared export/import service with an inner data provider that
 * fetches attachment bytes by numeric ID, and answers 201 with Location, ETag and an optional
 * log-file link.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.services.exportimport.DataProvider;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportResponseRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemExportImportService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.mrm.MrmModelgingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.SystemImportResponseRep;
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
import javax.servlet.http.HttpServletResponse;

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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST endpoints for importing modeling systems from Model Risk Management.
 */
@Api(
        description = "Modeling system services",
        tags = {"Modeling System"}
)
@Controller
@RequestMapping
public class MrmModelingSystemController {

    // Used both as the rel of the root collection link and as the name of the collection the
    // listing endpoint returns, so the two stay in step.
    private static final String MODELING_SYSTEM_COLLECTION_NAME = "modelRiskModelingSystemImportCandidates";
    // Rel of the root link for the import endpoint; that link is registered as secure.
    private static final String IMPORT_MODELING_SYSTEM = "importModelRiskModelingSystem";

    // Built by ResourceCollection.accepts from the summary media type and plain JSON, and passed
    // to the collection the listing endpoint returns.
    private static final String MODELING_SYSTEM_MEDIA_TYPES = ResourceCollection.accepts(
        "application/vnd.sas.risk.modimp.modeling.system.summary+json",
        "application/json"
    );

    static {
        // Runs once, when this class is loaded, and goes into RootController's plain list, so
        // every caller of the root entry points sees this link.
        RootController.addCollectionLink(HttpMethod.GET, MODELING_SYSTEM_COLLECTION_NAME,
            "/modelingSystemsBase/modelRiskBase/importsBase/candidates",
            "application/vnd.sas.risk.modimp.modeling.system.summary+json");

        // Goes into RootController's secure map instead, so populateEntryPoints adds it only for
        // users whose granted actions include ImportDataForModelImplementation.
        RootController.addSecureLink(HttpMethod.POST, IMPORT_MODELING_SYSTEM,
            "/modelingSystemsBase/modelRiskBase/imports",
            "application/vnd.sas.risk.modimp.import.request+json",
            "application/vnd.sas.risk.modimp.modeling.system.import.request+json",
            Arrays.asList("ImportDataForModelImplementation"));
    }

    // Serves the candidate lookups and also backs the inner data provider, which reads attachment
    // bytes through it.
    @Autowired
    MrmModelgingSystemService mrmModelingSystemService;

    // Runs validation and the import itself for the import endpoint.
    @Autowired
    ModelingSystemExportImportService modelingSystemExportImportService;

    // Used only after an import, to load the created system so an ETag can be built from it.
    @Autowired
    ModelingSystemService modelingSystemService;

    /**
     * Returns the modeling system import candidates from Model Risk Management.
     *
     * @return The import candidates.
     */
    @ApiOperation(
            value = "List import candidates from Model Risk Management",
            notes = "Returns summaries for available modeling systems from SAS Model Risk Management",
            httpMethod = "GET"
    )
    @ApiResponses({
        @ApiResponse(
                code = HttpServletResponse.SC_OK,
                message = "OK",
                responseHeaders = @ResponseHeader(name = HttpHeaders.CACHE_CONTROL, description = "no-cache", response = String.class)
            )
    })
    @RequestMapping(value = "/modelingSystemsBase/modelRiskBase/importsBase/candidates", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/vnd.sas.collection+json", "application/json"})
    @ResponseStatus(HttpStatus.OK)
    public @ResponseBody ResponseEntity<ResourceCollection<ModelingSystemSummaryRep>> getModelingSystemImportCandidates() {
        // Each summary gets its links before the list is wrapped, so the collection carries items
        // that are already linked.
        List<ModelingSystemSummaryRep> modelingSystems = mrmModelingSystemService.getImportCandidates();

        for (ModelingSystemSummaryRep modelingSystem : modelingSystems) {
            List<Link> links = getModelingSystemSummaryLinks(modelingSystem, LinkScope.LIST);
            modelingSystem.setLinks(links);
        }

        // Wraps the whole list as one result with start 0 and a count equal to its size, so three
        // candidates give a count of 3; the collection name matches the root link's rel.
        ResourceCollection<ModelingSystemSummaryRep> modelingSystemCollection = new ResourceCollection<ModelingSystemSummaryRep>(
                modelingSystems, 0L, -1, (long) modelingSystems.size(), null, MODELING_SYSTEM_MEDIA_TYPES,
                MODELING_SYSTEM_COLLECTION_NAME);

        // A relative path is used for the collection's own self link, while the per-item links use
        // RestUtils.getRestPath.
        String modelingSystemUrl = RestUtils
                .getRelativeRestPath("/modelingSystemsBase/modelRiskBase/importsBase/candidates");
        LinkUtils.addSelfLink(modelingSystemCollection, modelingSystemUrl,
                "application/vnd.sas.risk.modimp.modeling.system.summary");

        HttpHeaders httpHeaders = new HttpHeaders();
        // Candidates are read live from the MRM service on every call, and no-cache makes clients
        // ask again instead of reusing an old list.
        httpHeaders.setCacheControl("no-cache");

        return new ResponseEntity<ResourceCollection<ModelingSystemSummaryRep>>(modelingSystemCollection, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(
            value = "Get import candidates from Model Risk Management",
            notes = "Returns summary for given modeling system ID from SAS Model Risk Management",
            httpMethod = "GET"
    )
    @ApiResponses({
        @ApiResponse(
            code = HttpServletResponse.SC_OK,
            message = "OK",
            responseHeaders = @ResponseHeader(name = HttpHeaders.CACHE_CONTROL, description = "no-cache", response = String.class)
            ),
        @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "Modeling system ID not found", response = com.ralnoro.commons.rest.util.Error.class)
    })
    @RequestMapping(value = "/modelingSystemsBase/modelRiskBase/importsBase/candidates/{importId}", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/vnd.sas.risk.modimp.modeling.system.summary+json", "application/json"})
    public @ResponseBody ResponseEntity<ModelingSystemSummaryRep> getModelingSystemImportCandidate(
            @ApiParam(
                    value = "Modeling system ID from Model Risk Management (attachment ID)",
                    required = true) @PathVariable(
                    "importId") String importId) {
        // The path segment is turned into an integer key by IdUtils before the MRM service is
        // asked for that single candidate.
        int importSk = IdUtils.idToSk(importId);
        ModelingSystemSummaryRep modelingSystem = mrmModelingSystemService.getImportCandidate(importSk);

        // Gets the same self link, plus the import link for importers, as items in the listing.
        modelingSystem.setLinks(getModelingSystemSummaryLinks(modelingSystem, LinkScope.DETAILS));

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setCacheControl("no-cache");

        return new ResponseEntity<ModelingSystemSummaryRep>(modelingSystem, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(
            value = "Import modeling system from Model Risk Management",
            notes = "Imports modeling system with given ID from SAS Model Risk Management"
    )
    @ApiResponses({
        @ApiResponse(
                code = HttpServletResponse.SC_CREATED,
                message = "Modeling system imported",
                responseHeaders = {
                        @ResponseHeader(name = HttpHeaders.LOCATION, description = "Location of the imported modeling system", response = String.class),
                        @ResponseHeader(name = HttpHeaders.ETAG, description = "ETag for the imported modeling system", response = String.class)
                }
            ),
        @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid load request", response = com.ralnoro.commons.rest.util.Error.class)
    })
    @RequestMapping(value = "/modelingSystemsBase/modelRiskBase/imports", method = RequestMethod.POST, consumes = {"application/vnd.sas.risk.modimp.import.request+json", "application/json"}, produces = {"application/vnd.sas.risk.modimp.modeling.system.import.request+json", "application/json"})
    @ResponseStatus(HttpStatus.CREATED)
    public @ResponseBody ResponseEntity<SystemImportResponseRep> importModelingSystem(
            @ApiParam(value = "Import parameters", required = true)
            @RequestBody ImportRequestRep importData,
            final HttpServletRequest request) {

        // The filename from the request body is the name handed to the export/import service as
        // the thing to import.
        String importName = importData.getImportFilename();

        // Validation is called before the data provider is created or any import work starts.
        modelingSystemExportImportService.validateImportSpec(importData);

        // Instead of reading an uploaded file, this provider pulls the bytes from the MRM service,
        // so the shared import path also serves this source.
        final DataProvider dataProvider = new MrmImportDataProvider();
        ImportResponseRep statusRep = modelingSystemExportImportService.importModelingSystem(importName, null, dataProvider);

        SystemImportResponseRep responseMap = new SystemImportResponseRep();
        // The log filename is always copied into the response, but a log link is added only when
        // the service reports a log name.
        responseMap.setLogFilename(statusRep.getLogFilename());
        // Create the log files link
        if (statusRep.getLogName() != null) {
            List<Link> links = new ArrayList<Link>();
            // The log link points at the general import-logs resource and is keyed by the log
            // name, not by this controller's paths.
            String exportFileRepUrl = RestUtils
                    .getRestPath("/modelingSystemsBase/importsBase/logs", statusRep.getLogName());
            // ModelingSystemController builds the link, so log links here match those produced by
            // the other import endpoints.
            Link logFileLink = ModelingSystemController.createExportImportLogfileLink(statusRep.getLogName(), exportFileRepUrl, false);
            links.add(logFileLink);
            responseMap.setLinks(links);
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        HttpStatus httpStatus = HttpStatus.CREATED;
        // Location is built from the ID of the system the import created; for example, created ID
        // 42 gives the /modelingSystems rest path with 42 appended.
        String location = RestUtils.getRestPath(
                "/modelingSystems", statusRep.getCreatedId().intValue());
        httpHeaders.setLocation(URI.create(location));

        // A shallow fetch of the newly created system is enough to compute the ETag that is
        // returned with the 201.
        ModelingSystemRep modelingSystem = modelingSystemService
                .getModelingSystemShallow(statusRep.getCreatedId());
        String eTag = RestUtils.buildETag(modelingSystem);
        httpHeaders.setETag(eTag);

        return new ResponseEntity<SystemImportResponseRep>(responseMap, httpHeaders, httpStatus);
    }

    /**
     * Returns the MRM modeling system summary links.
     *
     * @param modelingSystemSummary
     *            Modeling system summary resource.
     * @param linkScope
     *            The scope of the links.
     * @return The modeling system links.
     */
    private static List<Link> getModelingSystemSummaryLinks(
            ModelingSystemSummaryRep modelingSystemSummary, LinkScope linkScope) {

        // Self link always; import link only for data importers.
        Links links = new Links();

        // Item URLs are keyed by the summary's export name, placed under the candidates path.
        String modelingSystemUrl = RestUtils.getRestPath(
                "/modelingSystemsBase/modelRiskBase/importsBase/candidates",
                modelingSystemSummary.getExportName());

        Link selfLink = new Link(HttpMethod.GET.name(),
                "self", modelingSystemUrl);
        selfLink.setType("application/vnd.sas.risk.modimp.modeling.system");
        links.add(selfLink);

        // The import link is offered only when the current user passes
        // SecurityUtils.isDataImporter; the self link is added for every user.
        if (SecurityUtils.isDataImporter()) {
            Link importLink = new Link(HttpMethod.POST.name(),
                    "import",
                    RestUtils.getRestPath("/modelingSystemsBase/modelRiskBase/imports"));
            links.add(importLink);
        }

        return links.getLinks();
    }

    // Non-static inner class so it can reach the injected MRM service field of its controller
    // instance.
    private final class MrmImportDataProvider implements DataProvider {

        @Override
        public byte[] getData(String name, Long fileSize) {
            // Strip everything from the first dot; the rest is the modeling system ID.
            name = name.replaceFirst("\\..*", "");
            int modelingSystemId = Integer.parseInt(name);
            return mrmModelingSystemService.getMrmModelingSystemAttachment(modelingSystemId);
        }

        @Override
        public String getSourceSystem() {
            // Tags the import's source system as "mrm" for the export/import service.
            return "mrm";
        }

    }
}
