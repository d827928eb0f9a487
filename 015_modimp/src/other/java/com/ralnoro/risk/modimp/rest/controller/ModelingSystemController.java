/*
 * Exposes modeling systems over REST: listing and fetching them, deleting one or more by id,
 * exporting a run instance to a named file, previewing, listing and importing such files,
 * comparing an import file with a stored system, and downloading export and import logs. Each
 * handler hands the work to ModelingSystemService or ModelingSystemExportImportService. It then
 * decorates the returned reps with hypermedia links built by the static helpers at the bottom,
 * which also call ModelGroupMappingController and MipProgramController for nested entities. Import
 * and export handlers keep a fixed order: check the name and request, check the file, then run the
 * service call. The static initializer registers this controller's entry links with RootController
 * when the class loads.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.ExportImportDataStatusRep;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemExportImportService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemState;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemEntitiesRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemImportResponseRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.InputStream;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FileInfo;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST interface for modeling system related actions.
 */
@Controller
@RequestMapping(value = "/modelingSystems")
public class ModelingSystemController {

    /**
     * Shared logger, used for the delete message and for errors raised while streaming a log file.
     */
    private static final Log logger = LogFactory.getLog(ModelingSystemController.class);

    /**
     * Collection name given to the ResourceCollection returned by getModelingSystems.
     */
    private static final String MODELING_SYSTEM_COLLECTION_NAME = "modelingSystems";
    /**
     * Media type string built once by ResourceCollection.accepts from the modeling system type and
     * plain JSON, and attached to the list collection.
     */
    private static final String MODELING_SYSTEM_MEDIA_TYPES = ResourceCollection.accepts(
            "application/vnd.sas.modimp.rest.modeling.system+json", "application/json");

    /**
     * Name of the collection of import files returned by getImportDataFiles; it also becomes the
     * title of that collection's self link.
     */
    private static final String MODELING_SYSTEM_IMPORT_FILES_COLLECTION_NAME = "modelingSystemImportFiles";

    /**
     * Collection name for the comparison results returned by compareModelingSystems.
     */
    private static final String MODELING_SYSTEM_COMPARISON_COLLECTION_NAME = "modelingSystemComparisons";

    // Defines a link relationship for the workspace.
    private static final String EXPORT_MODELING_SYSTEM = "exportSystem";

    // Defines a link relationship for the workspace.
    private static final String IMPORT_MODELING_SYSTEM = "importSystem";

    /**
     * Handles reading, listing and deleting stored modeling systems.
     */
    @Autowired
    private ModelingSystemService modelingSystemService;

    /**
     * Handles the file-based side: validation of export, import and compare requests, the export
     * and import runs, previews, import file listing and opening log files.
     */
    @Autowired
    private ModelingSystemExportImportService modelingSystemExportImportService;

    static {
        // Runs once when the class is loaded, so these entry links are on RootController before
        // any request reaches this controller. Only the list link carries a media type. The import
        // link goes through addSecureLink together with the ImportDataForModelImplementation
        // capability name, unlike the two plain links.
        RootController.addLink(HttpMethod.GET, MODELING_SYSTEM_COLLECTION_NAME, "/modelingSystems", "application/vnd.sas.collection");
        RootController.addLink(HttpMethod.POST, EXPORT_MODELING_SYSTEM, "/modelingSystems/export", null);
        RootController.addSecureLink(HttpMethod.POST, IMPORT_MODELING_SYSTEM, "/modelingSystems/import", null, Arrays
                .asList(new String[] { "ImportDataForModelImplementation" }));
    }

    /**
     * Lists modeling systems in one state; without a state parameter the value "loaded" is used.
     * Every rep gets its self and delete links plus links on its nested entities before the list
     * is wrapped. The collection self link is built from the relative collection path together
     * with the incoming request.
     */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json",
            "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelingSystemRep>> getModelingSystems(
            @RequestParam(value = "source", required = false) String source,
            @RequestParam(value = "state", defaultValue = "loaded", required = false) String state, HttpServletRequest request) {

        List<ModelingSystemRep> modelingSystems = this.modelingSystemService.getModelingSystems(ModelingSystemState
                .valueOf(state));
        // Links are set on the reps in place, so these same decorated objects are what go into the
        // collection.
        for (ModelingSystemRep modelingSystem : modelingSystems) {
            List<Link> links = getModelingSystemLinks(modelingSystem);
            modelingSystem.setLinks(links);
            setModelingSystemEntityLinks(modelingSystem);
        }
        // The list size is passed as a long, so a list of three systems reports a count of 3; the
        // whole list is wrapped at once.
        ResourceCollection<ModelingSystemRep> modelingSystemCollection = new ResourceCollection<>(modelingSystems, 0L, -1,
                (long) modelingSystems.size(), null, MODELING_SYSTEM_MEDIA_TYPES, MODELING_SYSTEM_COLLECTION_NAME);

        String modelingSystemUrl = RestUtils.getRelativeRestPath("/modelingSystems");
        String uri = RestUtils.getUrlWithParams(request, modelingSystemUrl);

        RestUtils.addSelfLink(modelingSystemCollection, uri);
        return new ResponseEntity<>(modelingSystemCollection, HttpStatus.OK);
    }

    /**
     * Fetches one system by numeric id and adds the same links as the list view, so a single
     * system and a list entry look alike.
     */
    @RequestMapping(value = "/{modelingSystemId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json", })
    @ResponseBody
    public ResponseEntity<ModelingSystemRep> getModelingSystem(@PathVariable("modelingSystemId") int modelingSystemId) {
        ModelingSystemRep modelingSystem = this.modelingSystemService.getModelingSystem(modelingSystemId);
        modelingSystem.setLinks(getModelingSystemLinks(modelingSystem));
        setModelingSystemEntityLinks(modelingSystem);
        // getUpdatedTime is dereferenced, so the rep must carry an update time. The millisecond
        // value feeds both the header time and the ETag, so both change together when the system
        // is updated.
        long updatedTime = (modelingSystem.getUpdatedTime().getTime());
        HttpHeaders repHeaders = RestUtils.addHeaders(new HttpHeaders(), updatedTime, RestUtils.toETag(updatedTime));
        return new ResponseEntity<>(modelingSystem, repHeaders, HttpStatus.OK);
    }

    /**
     * The path segment binds to a list, so Spring's conversion splits a comma-separated segment
     * such as /modelingSystems/3,7 into ids 3 and 7 and removes both in one service call. The
     * force flag defaults to false and is passed straight through; success answers 204 with no
     * body.
     */
    @RequestMapping(value = "/{modelingSystemId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteModelingSystem(@PathVariable("modelingSystemId") List<Integer> modelingSystemIds,
            @RequestParam(value = "force", defaultValue = "false", required = false) boolean force,
            HttpServletRequest request) {
        logger.info("deleteModelingSystem ids=" + modelingSystemIds);
        // Guards against null entries in the converted id list before anything is handed to the
        // service for deletion.
        RestUtils.assertNoNullIds(modelingSystemIds);
        this.modelingSystemService.deleteModelingSystems(modelingSystemIds, force);
    }

    /**
     * Exports a run instance as a modeling system file. It answers 201 with a map holding
     * logFilename and a links list that points at this controller's log download endpoints.
     */
    @RequestMapping(value = "/export", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> exportModelingSystem(@RequestBody Map<String, Object> exportData,
            HttpServletRequest request) {

        // The spec is validated before any field is cast. sourceRunInstanceId is then cast to
        // Integer and unboxed, so a missing value throws NullPointerException and a non-integer
        // value throws ClassCastException.
        this.modelingSystemExportImportService.validateExportSpec(exportData);
        int runInstanceId = (Integer) exportData.get("sourceRunInstanceId");

        // Make sure export file name is trimmed
        String exportFilename = (String) exportData.get("exportFilename");
        // Each text field is stripped of leading and trailing whitespace only when present, so "
        // Q1 system " becomes "Q1 system", while a missing field stays null when it reaches
        // validateExportModelingSystem.
        if (exportFilename != null) {
            exportFilename = StringUtils.strip(exportFilename);
        }

        // Make sure system name is trimmed
        String modelingSystemName = (String) exportData.get("systemName");
        if (modelingSystemName != null) {
            modelingSystemName = StringUtils.strip(modelingSystemName);
        }

        // Make sure version is trimmed
        String modelingSystemVersion = (String) exportData.get("systemVersion");
        if (modelingSystemVersion != null) {
            modelingSystemVersion = StringUtils.strip(modelingSystemVersion);
        }

        // Trim description if present
        String modelingSystemDescription = (String) exportData.get("systemDescription");
        if (modelingSystemDescription != null) {
            modelingSystemDescription = StringUtils.strip(modelingSystemDescription);
        }

        // Validate the export request but don't check if file or name already exists!
        String exportFilenameToUse = this.modelingSystemExportImportService.validateExportModelingSystem(exportFilename,
                modelingSystemName, modelingSystemVersion, modelingSystemDescription);

        // Now keep running the export
        // Set the user provided version and name into the system
        ModelingSystemRep modelingSystemRep = new ModelingSystemRep();
        // The rep carries only the stripped name and version and the description as read from the
        // request map.
        modelingSystemRep.setName(modelingSystemName);
        modelingSystemRep.setVersion(modelingSystemVersion);
        modelingSystemRep.setDescription((String) exportData.get("systemDescription"));
        // loadImmediate defaults to false; when present it is cast to Boolean, so the request must
        // send a JSON true or false.
        boolean loadImmediate = false;
        if (exportData.get("loadImmediate") != null) {
            loadImmediate = (Boolean) exportData.get("loadImmediate");
        }
        // Now check if the export file exists already or if the export name already exists
        this.modelingSystemExportImportService.checkIfExportImportFileExists(exportFilenameToUse, true);
        // The export runs under the filename returned by validateExportModelingSystem rather than
        // the raw request value, with the loadImmediate choice passed along.
        ExportImportDataStatusRep statusRep = this.modelingSystemExportImportService.exportModelingSystem(runInstanceId,
                modelingSystemRep, exportFilenameToUse, loadImmediate);
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("logFilename", statusRep.getLogFilename());
        List<Link> links = new ArrayList<>();
        Link logFileLink;
        // With loadImmediate the response gets two log links plus secondaryLogFilename: an export
        // log link whose URL uses getSecondaryLogName and an import log link whose URL uses
        // getLogName. Otherwise it gets one export log link built from getLogName. Both URLs
        // resolve to getExportLog or getImportLog below.
        if (loadImmediate) {
            String exportFileRepUrl = RestUtils.getRestPath("/modelingSystems/export/log", new Object[] { statusRep
                    .getSecondaryLogName() });
            logFileLink = createExportImportLogfileLink(statusRep.getSecondaryLogName(), exportFileRepUrl, true);
            links.add(logFileLink);
            exportFileRepUrl = RestUtils.getRestPath("/modelingSystems/import/log", new Object[] { statusRep
                    .getLogName() });
            logFileLink = createExportImportLogfileLink(statusRep.getSecondaryLogName(), exportFileRepUrl, false);
            links.add(logFileLink);
            responseMap.put("secondaryLogFilename", statusRep.getSecondaryLogFilename());
        } else {
            String exportFileRepUrl = RestUtils.getRestPath("/modelingSystems/export/log", new Object[] { statusRep
                    .getLogName() });
            logFileLink = createExportImportLogfileLink(statusRep.getLogName(), exportFileRepUrl, true);
            links.add(logFileLink);
        }
        // links is stored as a plain list inside the map, so it is serialized as an array next to
        // the file name fields.
        responseMap.put("links", links);
        return new ResponseEntity<>(responseMap, HttpStatus.CREATED);
    }

    /**
     * The :.+ pattern keeps everything after the last dot in the variable, so
     * /modelingSystems/import/sys1.zip binds "sys1.zip" instead of Spring treating ".zip" as a
     * format suffix. The name and the file are checked before the preview is built from the
     * file-based data provider. The summary then gets the same preview and import links as entries
     * in the import file list.
     */
    @RequestMapping(value = "/import/{importFilename:.+}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })
    @ResponseBody
    public ResponseEntity<ModelingSystemSummaryRep> previewModelingSystem(@PathVariable("importFilename") String importName) {
        // check filename for illegal characters
        this.modelingSystemExportImportService.validateExportImportName(importName, false);
        // Check if the import file exists and the import/export name already exists
        this.modelingSystemExportImportService.checkIfExportImportFileExists(importName, false);
        // If we get here, we're ready to import - tell the workspace to preview the import file
        ModelingSystemSummaryRep modelingSystemSummary = this.modelingSystemExportImportService.importModelingSystemForPreview(
                importName, this.modelingSystemExportImportService.getFileBasedImportDataProvider());

        List<Link> links = createDataImportFileLinks(modelingSystemSummary);
        modelingSystemSummary.setLinks(links);
        return new ResponseEntity<>(modelingSystemSummary, HttpStatus.OK);
    }

    /**
     * Imports the file named by importFilename in the body. The steps run in order: name check,
     * request check, file check, then the import with the file-based data provider. The 201
     * response carries the log file name and a single import log link.
     */
    @RequestMapping(value = "/import", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ModelingSystemImportResponseRep> importModelingSystem(@RequestBody Map<String, Object> importData,
            HttpServletRequest request) {

        // Cast to String with no null check; a missing key yields null, which is then passed to
        // validateExportImportName.
        String importName = (String) importData.get("importFilename");
        // Make sure file name contains no illegal characters
        this.modelingSystemExportImportService.validateExportImportName(importName, false);

        // Do basic validation of the request (not services run required)
        this.modelingSystemExportImportService.validateImportSpec(importData);

        // Check if the import file exists and the import/export name already does not exist
        this.modelingSystemExportImportService.checkIfExportImportFileExists(importName, false);
        ExportImportDataStatusRep statusRep = this.modelingSystemExportImportService.importModelingSystem(importName,
                this.modelingSystemExportImportService.getFileBasedImportDataProvider());
        ModelingSystemImportResponseRep response = new ModelingSystemImportResponseRep();
        response.setLogFilename(statusRep.getLogFilename());
        // Проставить линк на получение логфайла
        String exportFileRepUrl = RestUtils.getRestPath("/modelingSystems/import/log", new Object[] { statusRep
                .getLogName() });
        // false marks this as an import log link, which gives itemType importLog and the import
        // log title.
        Link logFileLink = createExportImportLogfileLink(statusRep.getLogName(), exportFileRepUrl, false);
        List<Link> links = new ArrayList<>();
        links.add(logFileLink);
        response.setLinks(links);
        return new ResponseEntity<>(response, HttpStatus.CREATED);
    }

    /**
     * Lists the import files known to the export/import service as summaries. Each one gets a
     * preview link, and an import link for data importers.
     */
    @RequestMapping(value = "/import", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json",
            "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelingSystemSummaryRep>> getImportDataFiles() {
        List<ModelingSystemSummaryRep> modelingSystemSummaries = new ArrayList<>();

        modelingSystemSummaries = this.modelingSystemExportImportService.getImportFiles();

        // Wrapped with plain application/json as its media type string and the list size as a long
        // count.
        ResourceCollection<ModelingSystemSummaryRep> fdRepsCollection = new ResourceCollection<>(modelingSystemSummaries, 0L, -1,
                (long) modelingSystemSummaries.size(), null, "application/json", MODELING_SYSTEM_IMPORT_FILES_COLLECTION_NAME);

        // The collection's self link is added by hand, with the import data file media type and
        // the collection name as its title.
        String importPath = RestUtils.getRestPath("/importData");
        Link selfLink = new Link(HttpMethod.GET.name(), "self", importPath);
        selfLink.setType("application/vnd.sas.modimp.rest.import.data.file+json");
        selfLink.setTitle(fdRepsCollection.getName());
        fdRepsCollection.getLinks().add(selfLink);

        // Set up the links for each import data file
        for (ModelingSystemSummaryRep modelingSystemSummary : modelingSystemSummaries) {
            List<Link> links = createDataImportFileLinks(modelingSystemSummary);
            modelingSystemSummary.setLinks(links);
        }

        return new ResponseEntity<>(fdRepsCollection, HttpStatus.OK);
    }

    /**
     * Compares the contents of an import file with the stored system given by modelingSystemKey.
     * It returns the comparison reps as a collection with status 201, like the other POST
     * endpoints.
     */
    @RequestMapping(value = "/contentComparison", method = RequestMethod.POST, produces = { "application/json",
            "application/vnd.sas.collection+json" })
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ResourceCollection<RepComparisonRep>> compareModelingSystems(
            @RequestBody Map<String, Object> compareSpec, HttpServletRequest request) {
        // Validation runs first. Afterwards modelingSystemKey is cast to Integer and unboxed, so a
        // value that is not an Integer throws ClassCastException.
        this.modelingSystemExportImportService.validateCompareModelingSystemSpec(compareSpec);
        String importName = (String) compareSpec.get("importFilename");
        int modelingSystemKey = (Integer) compareSpec.get("modelingSystemKey");
        List<RepComparisonRep> comparisonReps = this.modelingSystemExportImportService.compareModelingSystems(importName,
                modelingSystemKey);
        ResourceCollection<RepComparisonRep> comparisonRepsCollection = new ResourceCollection<>(comparisonReps, 0L, -1,
                (long) comparisonReps.size(), null, "application/json", MODELING_SYSTEM_COMPARISON_COLLECTION_NAME);
        // The self link is built from the comparison path and the request, the same way
        // getModelingSystems builds its own.
        String modelingSystemUrl = RestUtils.getRelativeRestPath("/modelingSystems/contentComparison");
        String uri = RestUtils.getUrlWithParams(request, modelingSystemUrl);
        RestUtils.addSelfLink(comparisonRepsCollection, uri);
        return new ResponseEntity<>(comparisonRepsCollection, HttpStatus.CREATED);
    }

    /**
     * Looks up the log in the export directory and streams it as UTF-8 plain text. The download
     * name is the path name plus ".log", so "run42" is sent as "run42.log"; the :.+ pattern keeps
     * dotted names whole.
     */
    @RequestMapping(value = "/export/log/{filename:.+}", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public void getExportLog(@PathVariable("filename") String filename, HttpServletRequest request, HttpServletResponse response) {
        FilerefServiceInterface resultsFile = this.modelingSystemExportImportService.getLogFile(filename,
                DirectoryType.DATA_EXPORT);
        streamFile(resultsFile, filename + ".log", request, response, "text/plain;charset=utf-8");
    }

    /**
     * Same as getExportLog but reads from the import directory, which is why the import log links
     * built above point here.
     */
    @RequestMapping(value = "/import/log/{filename:.+}", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public void getImportLog(@PathVariable("filename") String filename, HttpServletRequest request, HttpServletResponse response) {
        FilerefServiceInterface resultsFile = this.modelingSystemExportImportService.getLogFile(filename,
                DirectoryType.DATA_IMPORT);
        streamFile(resultsFile, filename + ".log", request, response, "text/plain;charset=utf-8");
    }

    /**
     * Copies a workspace file to the servlet response as an attachment. Content type, length and
     * disposition are set before the output stream is obtained, so the headers are in place before
     * the body is written. On any exception, the streams opened so far are closed and close
     * failures are ignored. The error is then logged and the status set to 500, and no exception
     * reaches the caller.
     */
    private void streamFile(FilerefServiceInterface fileToRead, String transferFileName, HttpServletRequest request,
            HttpServletResponse response, String mediaType) {
        InputStream inputStream = null;
        BinaryStreamServiceInterface binaryStream = null;
        OutputStream outStream = null;

        try {
            StreamOpenModeType mode = StreamOpenModeType.READ;
            // The file is opened in READ mode through the workspace binary stream and wrapped in
            // the client InputStream so FileCopyUtils can read from it.
            binaryStream = fileToRead.openBinaryStream(mode);
            inputStream = new InputStream(binaryStream);

            FileInfo fileInfo = fileToRead.getFileInfo();

            response.setContentType(mediaType);
            // The file size from FileInfo is cast to int for the Content-Length header.
            response.setContentLength((int) fileInfo.getFilesize());

            // The name is sent in the filename* form with a UTF-8 prefix. Any "+" from encodeUrl
            // becomes %20 so a space is not read back as a plus: if the encoder gives my+run.log,
            // the header carries my%20run.log.
            String fname = RestUtils.encodeUrl(transferFileName).replace("+", "%20");
            response.setHeader("Content-Disposition", "attachment; " + "filename*=" + "UTF-8''" + fname);

            outStream = response.getOutputStream();

            // FileCopyUtils.copy reads until end of stream and closes both streams when done, so
            // the success path needs no closing of its own.
            FileCopyUtils.copy(inputStream, outStream);
        } catch (Exception ex) {
            // Closing here covers only the failure path, where copy may not have run or finished.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e) {
                /* ok to ignore */
            }
            logger.error(ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    /***************************************
     * Miscelaneous utility methods
     ***************************************/

    static Link createExportImportLogfileLink(String logFileName, String logFilePath, boolean isExport) {
        // Builds a GET link with rel "file" and type text/plain to a log download path. isExport
        // only chooses the itemType, exportLog or importLog, and which localized title is taken
        // from Messages.
        Link resultLink = new Link(HttpMethod.GET.name(), "file", logFilePath);
        resultLink.setType("text/plain");
        if (isExport) {
            resultLink.setItemType("exportLog");
            resultLink.setTitle(Messages.getString("ModelingSystemController.ExportLogTitle.txt"));
        } else {
            resultLink.setItemType("importLog");
            resultLink.setTitle(Messages.getString("ModelingSystemController.ImportLogTitle.txt"));
        }
        return resultLink;
    }

    /**
     * Gives each system a GET self link to /modelingSystems/{id} titled with the system name. A
     * DELETE link to the same URL is added only when SecurityUtils.canModify returns true for that
     * system, so the list has one or two entries.
     */
    static List<Link> getModelingSystemLinks(ModelingSystemRep modelingSystem) {
        Links links = new Links();
        String modelingSystemUrl = RestUtils.getRestPath("/modelingSystems", modelingSystem.getId());
        Link selfLink = new Link(HttpMethod.GET.name(), "self", modelingSystemUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.modeling.system+json");
        selfLink.setTitle(modelingSystem.getName());
        links.add(selfLink);
        if (SecurityUtils.canModify(modelingSystem)) {
            Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", modelingSystemUrl);
            deleteLink.setTitle(modelingSystem.getName());
            links.add(deleteLink);
        }
        return links.getLinks();
    }

    /**
     * Decorates a system's nested entities in place: both model group mappings through
     * ModelGroupMappingController, and the post-process methods and the pre- and post-execution
     * programs through MipProgramController. getEntities is dereferenced right away, so it must
     * not return null. A null entity, or a null or empty method list, is skipped.
     */
    static void setModelingSystemEntityLinks(ModelingSystemRep modelingSystem) {
        ModelingSystemEntitiesRep entitiesRep = modelingSystem.getEntities();
        // Set model group mapping entity links
        ModelGroupMapRep modelGroupMapRep = entitiesRep.getModelGroupMapping();
        if (modelGroupMapRep != null) {
            List<Link> entityLinks = ModelGroupMappingController.getModelGroupMappingLinks(modelGroupMapRep);
            modelGroupMapRep.setLinks(entityLinks);
        }

        // Set scoring model group mapping entity links
        modelGroupMapRep = entitiesRep.getScoringModelGroupMapping();
        if (modelGroupMapRep != null) {
            List<Link> entityLinks = ModelGroupMappingController.getModelGroupMappingLinks(modelGroupMapRep);
            modelGroupMapRep.setLinks(entityLinks);
        }

        // Set post process method links
        List<MipProgramRep> postProcessMethods = entitiesRep.getPostprocessMethods();
        if (CollectionUtils.isNotEmpty(postProcessMethods)) {
            for (MipProgramRep programRep : postProcessMethods) {
                List<Link> entityLinks = MipProgramController.getProgramLinks(programRep);
                programRep.setLinks(entityLinks);
            }
        }

        // set pre execution program
        MipProgramRep programRep = entitiesRep.getPreExecutionProgram();
        if (programRep != null) {
            List<Link> entityLinks = MipProgramController.getProgramLinks(programRep);
            programRep.setLinks(entityLinks);
        }

        // set post execution program
        programRep = entitiesRep.getPostExecutionProgram();
        if (programRep != null) {
            List<Link> entityLinks = MipProgramController.getProgramLinks(programRep);
            programRep.setLinks(entityLinks);
        }
    }

    /**
     * The preview link targets /modelingSystems/import/{exportName}, which is the
     * previewModelingSystem endpoint. The import link is a POST to the bare import path, matching
     * importModelingSystem, and is added only when SecurityUtils.isDataImporter is true; otherwise
     * the list holds just the preview link.
     */
    private static List<Link> createDataImportFileLinks(ModelingSystemSummaryRep modelingSystemSummary) {
        Links links = new Links();

        String importFileRepUrl = RestUtils.getRestPath("/modelingSystems/import", new Object[] { modelingSystemSummary
                .getExportName() });
        Link previewLink = new Link(HttpMethod.GET.name(), "preview", importFileRepUrl);
        previewLink.setType("application/vnd.sas.modimp.rest.import.modelingsystem+json");
        previewLink.setTitle(modelingSystemSummary.getExportName());
        links.add(previewLink);

        if (SecurityUtils.isDataImporter()) {
            Link importLink = new Link(HttpMethod.POST.name(), "import", RestUtils.getRestPath("/modelingSystems/import"));
            importLink.setTitle(modelingSystemSummary.getExportName());
            links.add(importLink);
        }

        return links.getLinks();
    }

}
