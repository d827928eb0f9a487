/*
 * Exposes the content package REST endpoints: exporting a package to a file, importing one from a
 * file, listing and previewing import candidates, streaming export and import logs, and listing or
 * deleting imported packages. Each handler first validates its input through
 * ContentPackageExportImportService or ContentPackageService, delegates the work to them, then
 * decorates the returned representation with hypermedia links built by the private helpers. Links
 * that depend on the caller's rights (import, delete) are added only when SecurityUtils grants
 * them, so one resource can carry different links for different users. A static initializer
 * registers the entry-point links with RootController when the class loads.
 */
package com.ralnoro.risk.modimp.rest.controller;

import static org.springframework.http.HttpStatus.NO_CONTENT;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.HEAD;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.utils.CacheControlUtils;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageExportImportService;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageService;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageExportRequestRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportResponseRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportResponseRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST service to handle Content Package resource
 */
@Api(description = "Content package services", tags = { "Content Package" })
@Controller
@RequestMapping
public class ContentPackageController {
    // Link name registered with RootController; it is also the collection name given to the
    // candidates list in getImportDataFiles.
    private static final String CONTENT_PACKAGE_CANDIDATES_COLLECTION_NAME = "contentPackageCandidates";
    // Link names under which the export and import endpoints are registered with RootController.
    private static final String EXPORT_CONTENT_PACKAGE = "exportPackage";
    private static final String IMPORT_CONTENT_PACKAGE = "importPackage";

    // Injected by Spring; contentPackageService handles spec validation, file lookup, publishing,
    // listing and deletion, while contentPackageExportImportService handles name and import spec
    // checks, import, preview and log file lookup.
    @Autowired
    private ContentPackageService contentPackageService;
    @Autowired
    private ContentPackageExportImportService contentPackageExportImportService;

    static {
        // Runs once when the class loads, so these root entries exist before any request is
        // served; only the import entry is registered through addSecureLink, together with the
        // list containing ImportDataForModelImplementation, while the candidates collection and
        // export entries are plain.
        RootController.addCollectionLink(HttpMethod.GET, CONTENT_PACKAGE_CANDIDATES_COLLECTION_NAME,
            "/contentPackagesBase/importsBase/candidates",
            "application/vnd.sas.risk.modimp.content.package.summary+json");
        RootController.addLink(HttpMethod.POST, EXPORT_CONTENT_PACKAGE,
       		 "/contentPackagesBase/exports", "application/vnd.sas.risk.modimp.export.response+json");
        RootController.addSecureLink(HttpMethod.POST, IMPORT_CONTENT_PACKAGE,
            "/contentPackagesBase/imports", "application/vnd.sas.risk.modimp.import.request+json",
            "application/vnd.sas.risk.modimp.export.import.response+json",
            Arrays.asList("ImportDataForModelImplementation")); 
    };
    // Accept list for the contentPackages collection, covering the package media type and plain
    // JSON; it is initialized after the static block, which does not read it.
    private static final String CONTENT_PACKAGE_MEDIA_TYPES =
            ResourceCollection.accepts("application/vnd.sas.risk.modimp.content.package+json",
                    "application/json");

    // Exports one source entity as a content package file: validates the request, checks the
    // derived package name, has the service write the file (replacing an existing one only when
    // overwriteFile is true) and answers 200 with the export result plus a link to its log.
    @ApiOperation(value = "Export content",
            notes = "Exports package content into a file")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Content package exported"),
            @ApiResponse(code = 400, message = "Invalid export request",
                    response = com.ralnoro.commons.rest.util.Error.class)
    })
    @RequestMapping(value = "/contentPackagesBase/exports", method = POST,
            produces = { "application/vnd.sas.risk.modimp.export.response+json", APPLICATION_JSON_VALUE },
            consumes = { "application/vnd.sas.risk.modimp.content.package.export.request+json",
                    APPLICATION_JSON_VALUE })
    @ResponseStatus(OK)
    @ResponseBody
    public ResponseEntity<ExportResponseRep> publishContentPackage(
            @ApiParam(value = "Export parameters", required = true)
            @RequestBody ContentPackageExportRequestRep exportData,
            @ApiParam(value = "If true and output file exists it'll be overwritten")
            @RequestParam(value = "overwriteFile", defaultValue = "false", required = false) boolean overwriteFile,
            HttpServletRequest request) {

        // Runs before anything else and returns the source entity name that the package name below
        // is built from.
        String sourceEntityName = contentPackageService.validateContentPackageSpec(exportData);
        int sourceEntityId = exportData.getSourceEntityId();
        // Version and organization are trimmed of surrounding whitespace before reaching the
        // export; the organization is optional, so it is stripped only when present.
        String packageVersion = StringUtils.strip(exportData.getPackageVersion());
        String developedByOrganization = exportData.getDevelopedByOrganization();
		if (developedByOrganization != null) {
			developedByOrganization = StringUtils.strip(developedByOrganization);
		}

        ContentPackageType packageType = exportData.getPackageType();
        
        // The name is the entity name followed directly by the version with no separator, e.g.
        // entity Loans and version 2.0 give Loans2.0; this combined string is what must pass the
        // forbidden-character check.
        String packageName = sourceEntityName  + exportData.getPackageVersion();  
        // Name of export can't contain forbidden characters
        contentPackageExportImportService.validateExportImportName(packageName, true);
        
        // Export the package
        ExportResponseRep responseRep = contentPackageService.publishContentPackage(packageType,
                sourceEntityId, packageVersion, developedByOrganization, overwriteFile);
        
        // Return a link to the export log
        List<Link> links = new ArrayList<>();        
        // The export log link always points under exportsBase/logs, which getExportLog serves from
        // the DATA_EXPORT directory.
        String exportFileRepUrl = RestUtils.getRestPath("/contentPackagesBase/exportsBase/logs" ,
        		responseRep.getLogName());
	    // Passing true selects the exportLog item type and the export log title.
	    Link logFileLink = createExportImportLogfileLink(responseRep.getLogName(),
	    		exportFileRepUrl, true);
	    links.add(logFileLink);
	    responseRep.setLinks(links); 
   
        // Replies 200 with the export result carrying exactly one log link.
        return new ResponseEntity<>(responseRep, OK);
    }
    
    // Imports a package file named in the request: validates the spec, resolves the name to an
    // existing file, runs the import and returns the status with 201 Created.
    @ApiOperation(value = "Import content",
            notes = "Imports the package content from file")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Invalid import request",
                    response = com.ralnoro.commons.rest.util.Error.class),
            @ApiResponse(code = 409, message = "Model group with this name and version already loaded",
                    response = com.ralnoro.commons.rest.util.Error.class)
    })
    @RequestMapping(value = "/contentPackagesBase/imports", method = POST,
            produces = { "application/vnd.sas.risk.modimp.export.import.response+json", APPLICATION_JSON_VALUE },
            consumes = { "application/vnd.sas.risk.modimp.import.request+json", APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ImportResponseRep> loadContentPackage(
            @ApiParam(value = "Import request", required = true)
            @RequestBody ImportRequestRep importData){

       	String importName = importData.getImportFilename();
       	// Check if specification is valid
    	contentPackageExportImportService.validateImportSpec(importData);
    	
    	// Resolves the import name to the file the import reads; this call passes true as the
    	// third argument where the preview endpoint passes false for all three flags.
    	String filename = contentPackageService.checkIfExportImportFileExists(importName, false, true, false);

      	// Import the package
    	ImportResponseRep statusRep = contentPackageExportImportService.importContentPackage(importName, filename);

        // If a log was created, return a link to it
      	if (StringUtils.isNotEmpty(statusRep.getLogName())) {
	        // Unlike export, the log link is added only when the service reports a non-empty log
	        // name; otherwise the links are left as the service returned them.
	        List<Link> links = new ArrayList<>();
	        // Import logs live under importsBase/logs, which getImportLog serves from the
	        // DATA_IMPORT directory.
	        String exportFileRepUrl = RestUtils.getRestPath("/contentPackagesBase/importsBase/logs",
	        		statusRep.getLogName());
		    Link logFileLink = createExportImportLogfileLink(statusRep.getLogName(),
		    		exportFileRepUrl, false);
		    links.add(logFileLink);
		    statusRep.setLinks(links);    
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        // Import answers 201 Created rather than 200, with an empty set of headers.
        HttpStatus status = HttpStatus.CREATED;
        
        return new ResponseEntity<ImportResponseRep>(statusRep, httpHeaders, status);
    }
        
    // Lists the import files the service finds as summaries, wrapped in one collection with a self
    // link, each item carrying a preview link and, for data importers, an import link; GET and
    // HEAD share this handler.
    @ApiOperation(value = "List import candidates",
            notes = "Returns the summaries for the import candidates",
            httpMethod = "GET")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK",
                    responseHeaders = {
                            @ResponseHeader(name="Cache-Control",
                                description="no-cache", response = String.class)
                    })
    })
    @RequestMapping(value = "/contentPackagesBase/importsBase/candidates",
            method = { GET, HEAD },
            produces = { "application/vnd.sas.collection+json", APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ContentPackageSummaryRep>> getImportDataFiles() {
   
         // Get list of possible import files 
        List<ContentPackageSummaryRep> contentPackageSummaries = new ArrayList<>();
        // The empty list created above is discarded for the service result, which must not be null
        // since size() and the loop below dereference it.
        contentPackageSummaries = contentPackageExportImportService.getContentPackageImportFiles();
        
        // The whole list goes into a single collection with its size passed as the count; the
        // media type argument here is plain application/json, whereas getContentPackages passes
        // CONTENT_PACKAGE_MEDIA_TYPES.
        ResourceCollection<ContentPackageSummaryRep> summaryCollection =
            new ResourceCollection<>(contentPackageSummaries, 0, -1,
        		contentPackageSummaries.size(), null, APPLICATION_JSON_VALUE,
                CONTENT_PACKAGE_CANDIDATES_COLLECTION_NAME);
        String importUri = RestUtils.getRestPath(
                "/contentPackagesBase/importsBase/candidates");
		// The candidates list builds an absolute path and sets its link list itself, unlike
		// getContentPackages, which uses a relative path and addSelfLink.
		Link selfLink = LinkUtils.createSelfLink(summaryCollection, importUri,
            "application/vnd.sas.risk.modimp.content.package.summary");
        ArrayList<Link> links = new ArrayList<>();
        links.add(selfLink);
        summaryCollection.setLinks(links);     

        // Each summary gets its own link set from its export name, so one candidate named Loans2.0
        // gets a self link ending in candidates/Loans2.0.
        for (ContentPackageSummaryRep contentPackageSummary : contentPackageSummaries) {
        	List<Link> cpLinks = createContentPackageImportFileLinks(contentPackageSummary, LinkScope.LIST);
            contentPackageSummary.setLinks(cpLinks);
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        // Marked no-cache so clients revalidate before reusing a cached list of files.
        httpHeaders.setCacheControl("no-cache");

        return new ResponseEntity<>(summaryCollection, httpHeaders, OK);
    }
    
    
    // Previews one import candidate without importing it: checks the name, resolves it to a file,
    // reads the package through the file-based import data provider and returns its summary with
    // links and an ETag. The :.+ pattern in the path keeps dotted names such as Loans2.0 whole
    // instead of letting Spring treat the part after the last dot as a file extension.
    @ApiOperation(value = "Get import candidate summary",
            notes = "Returns the summary for the content package import candidate",
            httpMethod = "GET")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK",
                    responseHeaders = {
                            @ResponseHeader(name="ETag",
                                description="ETag for the import candidate", response = String.class)
                    }),
    		 @ApiResponse(code = 404, message = "Not found",
	            response = com.ralnoro.commons.rest.util.Error.class)
    })
    @RequestMapping(value = "/contentPackagesBase/importsBase/candidates/{candidateName:.+}",
            method = { GET, HEAD },
            produces = { "application/vnd.sas.risk.modimp.content.package.summary+json", APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ContentPackageSummaryRep> previewContentPackage(
            @ApiParam(value = "Import candidate filename", required = true)
            @PathVariable("candidateName") String importName) {
        // Check if name is valid
        contentPackageExportImportService.validateExportImportName(importName, false);
        
        // Check if possible file exists
        String filename = contentPackageService.checkIfExportImportFileExists(importName, false, false, false);
      	// Preview the content package
        ContentPackageSummaryRep contentPackageSummary =
        		contentPackageExportImportService.importContentPackageForPreview(importName, filename,
                contentPackageExportImportService.getFileBasedImportDataProvider());
        // Uses the same helper as the list, so a preview offers the same self link and, for data
        // importers, the import link.
        List<Link> links = createContentPackageImportFileLinks(contentPackageSummary, LinkScope.DETAILS);
        contentPackageSummary.setLinks(links);     

        HttpHeaders httpHeaders = new HttpHeaders();
        // The ETag is built from the export timestamp stored in the package, not from the file
        // bytes.
        httpHeaders.setETag(CacheControlUtils.buildETag(contentPackageSummary.getExportTimeStamp()));

        return new ResponseEntity<>(contentPackageSummary, httpHeaders, OK);
    }

    // Streams an export log straight to the servlet response instead of returning a body; the name
    // is looked up in the DATA_EXPORT directory and offered as name plus .log, e.g. log exp42 is
    // downloaded as exp42.log with a UTF-8 plain text type.
    @ApiOperation(value = "Get export log",
            notes = "Returns the log from exporting a content package",
            httpMethod = "GET")
    @ApiResponses(value = {
    		@ApiResponse(code = 200, message = "OK",
    		        responseHeaders = {
    		                @ResponseHeader(name="Content-Disposition", description="attachment"),
    		                @ResponseHeader(name="ETag",
		                description="ETag for the file")
    		        }),
	        @ApiResponse(code = 404, message = "Name not found",
            response = com.ralnoro.commons.rest.util.Error.class)
    })
    @RequestMapping(value = "/contentPackagesBase/exportsBase/logs/{logName:.+}",
            method = { GET, HEAD },
            produces = {  APPLICATION_JSON_VALUE, "text/plain"})
    public void getExportLog(
    		@ApiParam(value = "Export log name", required = true)
            @PathVariable("logName") String logName, HttpServletRequest request,
            HttpServletResponse response) {
    	
        // The directory type is what separates export logs from import logs that share a name.
        FilerefServiceInterface resultsFile = contentPackageExportImportService.getLogFile(logName, DirectoryType.DATA_EXPORT);
        // Download the selected log (with .log suffix)
        RestUtils.streamFile(resultsFile, logName + ".log", request, response, "text/plain;charset=utf-8");    
    }
    
    // Same as getExportLog but reads from the DATA_IMPORT directory, so it serves the log links
    // built by loadContentPackage.
    @ApiOperation(value = "Get import log",
            notes = "Returns the log from importing a content package",
            httpMethod = "GET")
    @ApiResponses(value = {
     		@ApiResponse(code = 200, message = "OK",
    		        responseHeaders = {
    		                @ResponseHeader(name="Content-Disposition", description="attachment"),
    		                @ResponseHeader(name="ETag",
		                description="ETag for the file")
    		        }),
	        @ApiResponse(code = 404, message = "Name not found",
           response = com.ralnoro.commons.rest.util.Error.class)
    })
    @RequestMapping(value = "/contentPackagesBase/importsBase/logs/{logName:.+}",
            method = { GET, HEAD },
            produces = {  APPLICATION_JSON_VALUE, "text/plain"})
    @ResponseBody
    public void getImportLog(
    		@ApiParam(value = "Import log name", required = true)
            @PathVariable("logName") String name, HttpServletRequest request,
            HttpServletResponse response) {
    	
        FilerefServiceInterface resultsFile = contentPackageExportImportService.getLogFile(name, DirectoryType.DATA_IMPORT);
        // Download the selected log (with .log suffix)
        RestUtils.streamFile(resultsFile, name + ".log", request, response, "text/plain;charset=utf-8");    
    }
    
    // Create links for content package export or import file
    private static List<Link> createContentPackageImportFileLinks(
            ContentPackageSummaryRep contentPackageSummary, LinkScope linkScope) {
        // Links are added in order: first a GET self link to the candidate, built from the
        // summary's export name, then an optional POST import link.
        Links links = new Links();
        String packageName = contentPackageSummary.getExportName();
        String importFileRepUrl = RestUtils.getRestPath(
                "/contentPackagesBase/importsBase/candidates", packageName);
        Link previewLink = new Link(HttpMethod.GET.name(), "self", importFileRepUrl);
        previewLink.setType("application/vnd.sas.risk.modimp.content.package.summary");
        links.add(previewLink);       
        
        // If current user has "data importer" role, add link to import
        if (SecurityUtils.isDataImporter()) {
	        // The import link targets the shared imports endpoint, not the candidate, so a client
	        // still has to send the candidate file name in the import request body.
	        Link importLink = new Link(HttpMethod.POST.name(), "import",
	                   RestUtils.getRestPath("/contentPackagesBase/imports"));
	        links.add(importLink);
        }
        
        return links.getLinks();
    }
  
    
    /**
     * Construct a link for accessing export/import log
     */
    static Link createExportImportLogfileLink(String logFileName, String logFilePath, boolean isExport) {
    	// Every log link is a GET with rel file and type text/plain; isExport chooses only the
    	// item type and the message key for the title, e.g. false gives importLog with the
    	// ImportLogTitle message.
    	Link resultLink =  new Link(HttpMethod.GET.name(), "file", logFilePath);
        resultLink.setType("text/plain");
        String msgId = null;
        if (isExport) {
        	resultLink.setItemType("exportLog");
        	msgId = "ContentPackageController.ExportLogTitle.txt";
        } else {
        	resultLink.setItemType("importLog");
        	msgId = "ContentPackageController.ImportLogTitle.txt";
        }
        // The title text comes from the Messages bundle, looked up by the key chosen above.
        resultLink.setTitle(Messages.getString(msgId));
        return resultLink;
    }
    
    // Deletes one or more imported packages by id and replies 204 No Content; the path segment
    // binds to a list, so Spring's comma-separated conversion lets /contentPackages/3,7 delete ids
    // 3 and 7 in one call.
    @ApiOperation(value = "Delete content package (for internal use only)",
            notes = "Deletes the content package with given ID", hidden = true)
    @RequestMapping(value = "/contentPackages/{contentPackageId}", method = DELETE)
    @ResponseStatus(NO_CONTENT)
    public void deleteContentPackages(@ApiParam(required = true)
            @PathVariable("contentPackageId") List<Integer> contentPackageIds,
            @RequestParam(value = "force", defaultValue = "false", required = false)
            boolean force, HttpServletRequest request) {
    	
        // Null ids are rejected before the service is asked to delete anything.
        IdUtils.assertNoNullIds(contentPackageIds);
        contentPackageService.deleteContentPackages(contentPackageIds);
    }
    
    // Lists every imported package, each with its own links, inside a collection that carries a
    // self link and is marked no-cache.
    @ApiOperation(value = "List content packages",
            notes = "Returns content packages imported in the system (for internal use only)",
            httpMethod = "GET", hidden = true)
    @RequestMapping(value = "/contentPackages",
            method = { GET, HEAD },
            produces = { "application/vnd.sas.collection+json", APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ContentPackageRep>> getContentPackages(
            HttpServletRequest request) {

        List<ContentPackageRep> contentPackages =
                contentPackageService.getContentPackages();
            
        // Links are set on each package before the list is wrapped in the collection below.
        for (ContentPackageRep contentPackage : contentPackages) {
            List<Link> links = getContentPackageLinks(contentPackage, LinkScope.LIST);
            contentPackage.setLinks(links);
        }
        
        // This collection advertises CONTENT_PACKAGE_MEDIA_TYPES, so its accept list covers both
        // the package media type and application/json.
        ResourceCollection<ContentPackageRep> contentPackageCollection =
            new ResourceCollection<>(contentPackages, 0, -1,
            contentPackages.size(), null, CONTENT_PACKAGE_MEDIA_TYPES,
            "contentPackages");

        // The self link is built from the relative path together with the incoming request, then
        // attached through LinkUtils.addSelfLink.
        String contentPackageUrl = RestUtils.getRelativeRestPath("/contentPackages");
        String uri = RestUtils.getUrlWithParams(request, contentPackageUrl);
        LinkUtils.addSelfLink(contentPackageCollection, uri,
            "application/vnd.sas.risk.modimp.content.package");

        HttpHeaders httpHeaders = new HttpHeaders();
        // No-cache here as well, so a client sees deletions and new imports on its next request.
        httpHeaders.setCacheControl("no-cache");

        return new ResponseEntity<>(contentPackageCollection, httpHeaders, OK);
    }
    
    // Builds a GET self link at /contentPackages/ followed by the package sk, plus a DELETE link
    // on that same URL (served by deleteContentPackages) when the caller may modify the package.
    private static List<Link> getContentPackageLinks(ContentPackageRep contentPackage, LinkScope linkScope) {
        Links links = new Links();
        String contentPackageUrl = RestUtils.getRestPath("/contentPackages", contentPackage.getSk());
        Link selfLink = new Link(HttpMethod.GET.name(), "self", contentPackageUrl);
        selfLink.setType("application/vnd.sas.risk.modimp.content.package");
        links.add(selfLink);

        if (SecurityUtils.canModify(contentPackage)) {
	        // Shares the self link's URL, so a client deletes by following the link with the
	        // DELETE method.
	        Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", contentPackageUrl);
	        links.add(deleteLink);
        }
        // The entities null check keeps packages without embedded entities from failing; model
        // groups embedded in the package get their links from ModelGroupController in EMBEDDED
        // scope, and those links stay on the model groups rather than joining the list returned
        // here.
        if (contentPackage.getEntities() !=  null  && CollectionUtils.isNotEmpty(contentPackage.getEntities().getModelGroups()) ) { 
        	ModelGroupController.populateModelGroupLinks(contentPackage.getEntities().getModelGroups(), LinkScope.EMBEDDED);
    	}
        return links.getLinks();
    }
}
