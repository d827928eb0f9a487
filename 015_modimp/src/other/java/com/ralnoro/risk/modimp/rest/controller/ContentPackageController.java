/*
 * Exposes REST endpoints that export an entity into a content package file, list and preview
 * import candidate files, import a package, download export and import logs, and, as hidden
 * endpoints, list and delete imported packages. Each handler validates its input and checks the
 * file through ContentPackageService or ContentPackageExportImportService before the main call. It
 * then attaches links to the representation that comes back. Log links built after an export or
 * import point at the two log download endpoints in this class, so those paths must stay in step
 * with their mappings. SecurityUtils checks on the caller decide whether import and delete links
 * appear.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Api(description = "Content package services", tags = "Content Package")
@Controller
@RequestMapping
public class ContentPackageController 
{
  /**
   * These are link relation names registered on the root. The candidates name is also used as the
   * collection name in getImportDataFiles.
   */
  private static final String CONTENT_PACKAGE_CANDIDATES_COLLECTION_NAME = "contentPackageCandidates";
  private static final String EXPORT_CONTENT_PACKAGE = "exportPackage";
  private static final String IMPORT_CONTENT_PACKAGE = "importPackage";
  
  /**
   * Handles spec validation, file existence checks, publishing, and the listing and deletion of
   * imported packages.
   */
  @Autowired
  private ContentPackageService contentPackageService;
  
  /**
   * Handles name and import-spec validation, the import itself, candidate listing and preview, and
   * lookup of log files.
   */
  @Autowired
  private ContentPackageExportImportService contentPackageExportImportService;
  
  static {
      // Runs once at class load. The candidates list is registered as a collection link and export
      // as a plain link. Import goes through addSecureLink with a list that names one required
      // capability.
      RootController.addCollectionLink(HttpMethod.GET, CONTENT_PACKAGE_CANDIDATES_COLLECTION_NAME,
              "/contentPackagesBase/importsBase/candidates", "application/vnd.sas.modimp.content.package.summary+json");
      
      RootController.addLink(HttpMethod.POST, EXPORT_CONTENT_PACKAGE,
              "/contentPackagesBase/exports", "application/vnd.sas.modimp.export.response+json");
      
      RootController.addSecureLink(HttpMethod.POST, IMPORT_CONTENT_PACKAGE,
          "/contentPackagesBase/imports", "application/vnd.sas.modimp.import.request+json", "application/vnd.sas.modimp.export.import.response+json" ,Arrays.asList("ImportDataForModelImplementation"));
  }
  
  /**
   * Initialised after the static block in textual order. This does no harm, because the block
   * never reads it. Only the hidden package list uses it; the candidates list passes plain
   * application/json instead.
   */
  private static final String CONTENT_PACKAGE_MEDIA_TYPES = ResourceCollection.accepts(new String[]{"application/vnd.sas.modimp.content.package+json", "application/json"});
  
  /**
   * Export validates the spec, checks the target file name and then publishes. It always returns
   * 200 with a link to the export log.
   */
  @ApiOperation(value = "Export content", notes = "Exports package content into a file")
  @ApiResponses({ @ApiResponse(code = 200, message = "Content package exported"),
      @ApiResponse(code = 400, message = "Invalid export request", response = com.ralnoro.commons.rest.util.Error.class) })
  @RequestMapping(value = "/contentPackagesBase/exports", method = RequestMethod.POST, consumes = {
      "application/vnd.sas.modimp.content.package.export.request+json", "application/json" }, produces = {
          "application/vnd.sas.modimp.export.response+json", "application/json" })
  @ResponseStatus(HttpStatus.OK)
  @ResponseBody
  public ResponseEntity<ExportResponseRep> publishContentPackage(
      @ApiParam(value = "Export parameters", required = true) @RequestBody ContentPackageExportRequestRep exportData,
      @ApiParam(value = "If true and output file exists it'll be overwritten") @RequestParam(value = "overwriteFile", defaultValue = "false", required = false) boolean overwriteFile,
      HttpServletRequest request)
  {
    // Validation runs first and returns the source entity's name, which becomes the prefix of the
    // package name.
    String sourceEntityName = contentPackageService.validateContentPackageSpec(exportData);
    int sourceEntityId = exportData.getSourceEntityId();
    // The version is stripped of surrounding whitespace for publishing. The organization is
    // stripped only when present, so a missing organization stays null.
    String packageVersion = StringUtils.strip(exportData.getPackageVersion());
    String developedByOrganization = exportData.getDevelopedByOrganization();
    if (null != developedByOrganization)
       developedByOrganization = StringUtils.strip(developedByOrganization);
    ContentPackageType packageType = exportData.getPackageType();
    // Concatenates the entity name with the version exactly as it appears in the request, not the
    // stripped value. For example, entity "Loans" and version "2" give "Loans2".
    String packageName =  sourceEntityName + exportData.getPackageVersion();
    
    // Both checks run before publishContentPackage, so an exception from either stops the export
    // before publishing starts. overwriteFile is forwarded so the caller's choice reaches the
    // existence check.
    contentPackageService.checkIfExportImportFileExists(packageName, true, true, overwriteFile);
    contentPackageExportImportService.validateExportImportName(packageName, true);
      
    ExportResponseRep responseRep = contentPackageService.publishContentPackage(packageType, sourceEntityId, packageVersion, developedByOrganization);
    
    // Every export gets a log link: the log name from the response is appended to the export log
    // path, which getExportLog serves.
    List<Link> links = new ArrayList<>();
    String exportFileRepUrl = RestUtils.getRestPath("/contentPackagesBase/exportsBase/logs", responseRep.getLogName());
    Link logFileLink = createExportImportLogfileLink(responseRep.getLogName(), exportFileRepUrl, true);
    links.add(logFileLink);
    responseRep.setLinks(links);
    
    return new ResponseEntity<>(responseRep, HttpStatus.OK);
  }
  
  /**
   * Import returns 201 rather than the 200 that export returns. It adds a log link only when a log
   * exists.
   */
  @ApiOperation(value = "Import content", notes = "Imports the package content from file")
  @ApiResponses({ @ApiResponse(code = 200, message = "OK"),
      @ApiResponse(code = 400, message = "Invalid import request", response = com.ralnoro.commons.rest.util.Error.class),
      @ApiResponse(code = 409, message = "Model group with this name and version already loaded", response = com.ralnoro.commons.rest.util.Error.class) })
  @RequestMapping(value = "/contentPackagesBase/imports", method = RequestMethod.POST, consumes = {
      "application/vnd.sas.modimp.import.request+json", "application/json" }, produces = {
          "application/vnd.sas.modimp.export.import.response+json", "application/json" })
  @ResponseBody
  public ResponseEntity<ImportResponseRep>
      loadContentPackage(@ApiParam(value = "Import request", required = true) @RequestBody ImportRequestRep importData)
  {
    String importName = importData.getImportFilename();
    // The spec is validated before the file lookup, so a malformed request fails before any file
    // work.
    contentPackageExportImportService.validateImportSpec(importData);

    // Returns the resolved file name. That name is passed to importContentPackage together with
    // the original import name.
    String filename = contentPackageService.checkIfExportImportFileExists(importName, false, true, false);
    
    ImportResponseRep statusRep = contentPackageExportImportService.importContentPackage(importName, filename);
    // The log link is added only when the import reports a non-empty log name. Otherwise the
    // response keeps whatever links the service set.
    if (StringUtils.isNotEmpty(statusRep.getLogName()))
    {
      List<Link> links = new ArrayList<>();
      String exportFileRepUrl = RestUtils.getRestPath("/contentPackagesBase/importsBase/logs", statusRep.getLogName());
      Link logFileLink = createExportImportLogfileLink(statusRep.getLogName(), exportFileRepUrl, false);
      links.add(logFileLink);
      statusRep.setLinks(links);

    }
    HttpHeaders httpHeaders = new HttpHeaders();
    // The status is 201 Created, sent with an empty header set.
    HttpStatus status = HttpStatus.CREATED;
    return new ResponseEntity<>(statusRep, httpHeaders, status);
  }

  /**
   * GET and HEAD both return every candidate that the service finds, in one collection, with
   * per-item links.
   */
  @ApiOperation(value = "List import candidates", notes = "Returns the summaries for the import candidates", httpMethod = "GET")
  @ApiResponses({ @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)) })
  @RequestMapping(value = "/contentPackagesBase/importsBase/candidates", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
      "application/vnd.sas.collection+json", "application/json" })
  @ResponseBody
  public ResponseEntity<ResourceCollection<ContentPackageSummaryRep>> getImportDataFiles() 
  {
      List<ContentPackageSummaryRep> contentPackageSummaries = new ArrayList<>();
      contentPackageSummaries = contentPackageExportImportService.getContentPackageImportFiles();    
      // The collection is built with plain application/json as its accepted type and the list's
      // own size as the count.
      ResourceCollection<ContentPackageSummaryRep> summaryCollection = new ResourceCollection<ContentPackageSummaryRep>(contentPackageSummaries, 0L, -1, (long) contentPackageSummaries.size(), null,
        "application/json", CONTENT_PACKAGE_CANDIDATES_COLLECTION_NAME);
      
      // A new list holding only the self link is set on the collection.
      String importUri = RestUtils.getRestPath("/contentPackagesBase/importsBase/candidates");
      Link selfLink = RestUtils.createSelfLink(summaryCollection, importUri, "application/vnd.sas.modimp.content.package.summary");
      ArrayList<Link> links = new ArrayList<Link>();
      links.add(selfLink);
      summaryCollection.setLinks(links);
      
      // Each summary gets a self link to its preview endpoint and, for data importers, an import
      // link.
      for (ContentPackageSummaryRep contentPackageSummary : contentPackageSummaries)
      {
          List<Link> cpLinks = createContentPackageImportFileLinks(contentPackageSummary,
              LinkScope.LIST);
          contentPackageSummary.setLinks(cpLinks);
      }
      HttpHeaders httpHeaders = new HttpHeaders();
      // no-cache matches the documented response header, so clients revalidate on every request.
      httpHeaders.setCacheControl("no-cache");
      return new ResponseEntity<ResourceCollection<ContentPackageSummaryRep>>(summaryCollection, httpHeaders, HttpStatus.OK);
  }
 
  /**
   * The .+ pattern keeps the whole last path segment, dots included, in candidateName. A name such
   * as pkg.v1 is therefore not cut at the dot by Spring's suffix handling.
   */
  @ApiOperation(value = "Get import candidate summary", notes = "Returns the summary for the content package import candidate", httpMethod = "GET")
  @ApiResponses({ @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the import candidate", response = String.class)),
                  @ApiResponse(code = 404, message = "Not found", response = com.ralnoro.commons.rest.util.Error.class)
  })
  @RequestMapping(value = "/contentPackagesBase/importsBase/candidates/{candidateName:.+}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
      "application/vnd.sas.modimp.content.package.summary+json", "application/json" })
  @ResponseBody
  public ResponseEntity<ContentPackageSummaryRep> previewContentPackage(
      @ApiParam(value = "Import candidate filename", required = true) @PathVariable("candidateName") String importName)
  {
    // The name is validated and the file located before the preview. The preview then reads the
    // package through the file-based import data provider.
    contentPackageExportImportService.validateExportImportName(importName, false);
    String filename = contentPackageService.checkIfExportImportFileExists(importName, false, false, false);
    ContentPackageSummaryRep contentPackageSummary = contentPackageExportImportService
        .importContentPackageForPreview(importName, filename, contentPackageExportImportService.getFileBasedImportDataProvider());
    List<Link> links = createContentPackageImportFileLinks(contentPackageSummary, LinkScope.DETAILS);
    contentPackageSummary.setLinks(links);

    HttpHeaders httpHeaders = new HttpHeaders();
    // The ETag comes from the export time stamp inside the package, so re-exporting a package
    // under the same name gives a new tag.
    httpHeaders.setETag(RestUtils.buildETag(contentPackageSummary.getExportTimeStamp()));
    return new ResponseEntity<ContentPackageSummaryRep>(contentPackageSummary, httpHeaders, HttpStatus.OK);
  }
  
  /**
   * Writes the log file straight to the servlet response instead of returning a body.
   */
  @ApiOperation(value = "Get export log", notes = "Returns the log from exporting a content package", httpMethod = "GET")
  @ApiResponses({ @ApiResponse(code = 200, message = "OK", 
                    responseHeaders = {@ResponseHeader(name = "Content-Disposition", description = "attachment"),
      @ResponseHeader(name = "ETag", description = "ETag for the file") }),
      @ApiResponse(code = 404, message = "Name not found", response = com.ralnoro.commons.rest.util.Error.class) })
  @RequestMapping(value = "/contentPackagesBase/exportsBase/logs/{logName:.+}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
      "application/json", "text/plain" })
  public void getExportLog(@ApiParam(value = "Export log name", required = true) @PathVariable("logName") String logName, HttpServletRequest request,
      HttpServletResponse response)
  {
    // Looks the log up in the export data directory. It is streamed as UTF-8 plain text under the
    // download name logName plus ".log".
    FilerefServiceInterface resultsFile = contentPackageExportImportService.getLogFile(logName, DirectoryType.DATA_EXPORT);
    RestUtils.streamFile(resultsFile, logName + ".log", request, response, "text/plain;charset=utf-8"); 
  }
  
  @ApiOperation(value = "Get import log", notes = "Returns the log from importing a content package", httpMethod = "GET")
  @ApiResponses({ @ApiResponse(code = 200, message = "OK",
                                  responseHeaders = {@ResponseHeader(name = "Content-Disposition", description = "attachment"),
      @ResponseHeader(name = "ETag", description = "ETag for the file") }),
      @ApiResponse(code = 404, message = "Name not found", response = com.ralnoro.commons.rest.util.Error.class) })
  @RequestMapping(value = "/contentPackagesBase/importsBase/logs/{logName:.+}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
      "application/json", "text/plain" })
  @ResponseBody
  public void getImportLog(@ApiParam(value = "Import log name", required = true) @PathVariable("logName") String name, HttpServletRequest request,
      HttpServletResponse response)
  {
    // Works the same way as the export log, but reads from the import data directory.
    FilerefServiceInterface resultsFile = contentPackageExportImportService.getLogFile(name, DirectoryType.DATA_IMPORT);
    RestUtils.streamFile(resultsFile, name + ".log", request, response, "text/plain;charset=utf-8");
  }

  /**
   * Builds the links for one candidate. It always adds a GET self link to the preview endpoint,
   * keyed by the package's export name. A POST import link is added only when SecurityUtils
   * reports the caller as a data importer.
   */
  private static List<Link> createContentPackageImportFileLinks(ContentPackageSummaryRep contentPackageSummary, LinkScope linkScope)
  {
      Links links = new Links();
      String packageName = contentPackageSummary.getExportName();
      String importFileRepUrl = RestUtils.getRestPath("/contentPackagesBase/importsBase/candidates", packageName);
      Link previewLink = new Link(HttpMethod.GET.name(), "self", importFileRepUrl);
      previewLink.setType("application/vnd.sas.modimp.content.package.summary");
      links.add(previewLink);
      if (SecurityUtils.isDataImporter())
      {

        Link importLink = new Link(HttpMethod.POST.name(), "import", RestUtils.getRestPath("/contentPackagesBase/imports"));
        links.add(importLink);
      }
      
      return links.getLinks();
  }
  
  /**
   * Static and package-private, so other classes in this package can call it. It builds a GET link
   * with rel "file" and type text/plain. isExport picks the item type and the message key for the
   * title: true gives item type exportLog with the export log title text, and false gives
   * importLog.
   */
  static Link createExportImportLogfileLink(String logFileName, String logFilePath, boolean isExport)
  {
    Link resultLink = new Link(HttpMethod.GET.name(), "file", logFilePath);
    resultLink.setType("text/plain");
    String msgId;
    if (isExport)
    {
      resultLink.setItemType("exportLog");
      msgId = "ContentPackageController.ExportLogTitle.txt";
    }
    else
    {
      resultLink.setItemType("importLog");
      msgId = "ContentPackageController.ImportLogTitle.txt";
    }
    resultLink.setTitle(Messages.getString(msgId));
    return resultLink;
  }
  
  /**
   * Delete Content Package by ID.
   *
   * @param contentPackageIds  List of IDs of given content packages to delete
   * @param force              currently ignored
   *
   */
  @ApiOperation(value = "Delete content package (for internal use only)", notes = "Deletes the content package with given ID", hidden = true)
  @RequestMapping(value = "/contentPackages/{contentPackageId}", method = RequestMethod.DELETE)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void deleteContentPackages(@ApiParam(required = true) @PathVariable("contentPackageId") List<Integer> contentPackageIds,
                            @RequestParam(value = "force", defaultValue = "false", required = false) boolean force,
                            HttpServletRequest request) {
      // Spring binds a comma-separated path segment such as 3,7 to the list [3, 7]. The ids are
      // checked for nulls before deleteContentPackages is called, and success returns 204 with no
      // body.
      RestUtils.assertNoNullIds(contentPackageIds);
        contentPackageService.deleteContentPackages(contentPackageIds);
  }
  
  // List Content Packages
  @ApiOperation(value = "List content packages", notes = "Returns content packages imported in the system (for internal use only)", httpMethod = "GET", hidden = true)
  @RequestMapping(value = "/contentPackages", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/vnd.sas.collection+json", "application/json"})
  @ResponseBody
  public ResponseEntity<ResourceCollection<ContentPackageRep>> getContentPackages(HttpServletRequest request) {

      List<ContentPackageRep> contentPackages = contentPackageService.getContentPackages();
      for (ContentPackageRep contentPackage : contentPackages) {
          List<Link> links = getContentPackageLinks(contentPackage, LinkScope.LIST);
          contentPackage.setLinks(links);
      }
      ResourceCollection<ContentPackageRep> contentPackageCollection = new ResourceCollection<>(
              contentPackages, 0L, -1, contentPackages.size(), null, CONTENT_PACKAGE_MEDIA_TYPES, "contentPackages");
      // The self link keeps the request's query parameters by building the URI through
      // getUrlWithParams.
      String contentPackageUrl = RestUtils.getRelativeRestPath("/contentPackages");
      String uri = RestUtils.getUrlWithParams(request, contentPackageUrl);
      RestUtils.addSelfLink(contentPackageCollection, uri, "application/vnd.sas.modimp.content.package");
      HttpHeaders httpHeaders = new HttpHeaders();
      // no-cache, so clients revalidate the list of imported packages on each request.
      httpHeaders.setCacheControl("no-cache");
      return new ResponseEntity<>(contentPackageCollection, httpHeaders, HttpStatus.OK);

  }
  
  /**
   * Always adds a GET self link keyed by the package's sk. A DELETE link on the same URL is added
   * only when SecurityUtils.canModify allows it for this package.
   */
  private static List<Link> getContentPackageLinks(ContentPackageRep contentPackage, LinkScope linkScope) {
      Links links = new Links();

      String contentPackageUrl = RestUtils.getRestPath("/contentPackages", contentPackage.getSk());
      Link selfLink = new Link(HttpMethod.GET.name(), "self", contentPackageUrl);
      selfLink.setType("application/vnd.sas.modimp.content.package");
      links.add(selfLink);

      if (SecurityUtils.canModify(contentPackage)) {
          Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", contentPackageUrl);
          links.add(deleteLink);
      }
      
      // Embedded model groups go to ModelGroupController with EMBEDDED scope only when entities
      // exist and the model group list is non-empty. The returned list holds only this package's
      // own links.
      if (contentPackage.getEntities() != null && CollectionUtils.isNotEmpty(contentPackage.getEntities().getModelGroups())) {
          ModelGroupController.populateModelGroupLinks(contentPackage.getEntities().getModelGroups(), LinkScope.EMBEDDED);
      }

      return links.getLinks();
  }
}
