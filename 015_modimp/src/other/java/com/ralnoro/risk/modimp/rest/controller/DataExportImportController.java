package com.ralnoro.risk.modimp.rest.controller;

import static com.ralnoro.risk.modimp.rest.RestURIConstants.EXPORT_DATA_ACTION;
import static com.ralnoro.risk.modimp.rest.RestURIConstants.EXPORT_LOG_ACTION;
import static com.ralnoro.risk.modimp.rest.RestURIConstants.IMPORT_DATA_ACTION;
import static com.ralnoro.risk.modimp.rest.RestURIConstants.IMPORT_LOG_ACTION;
import static com.ralnoro.risk.modimp.rest.RestURIConstants.REL_FILE;
import static com.ralnoro.risk.modimp.rest.RestURIConstants.REL_SELF;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.DataExportImportService;
import com.ralnoro.risk.modimp.services.exportimport.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.ExportImportDataStatusRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataFileRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataValidationType;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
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
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
 * This is responsible for exporting all MIM related data into a file.  
 * The exported object includes within itself all associated objects.
 * Associations between components are maintained internaly by using the original ID as reference, and can be recreated upon import
 */
@Controller
@RequestMapping("/")
public class DataExportImportController {

    /**
     * Handle to logging.
     */
    private static final Log logger = LogFactory.getLog(DataExportImportController.class);

    /**
     * This indicates export data.
     */
    private static final String EXPORT_DATA = "exportData";

    /**
     * This indicates import data.
     */
    private static final String IMPORT_DATA = "importData";

    /**
     * The name for the data import files resource collection.
     */
    private static final String DATA_IMPORT_FILES_COLLECTION_NAME = "dataImportFiles";

    /**
     * Data export import service.
     */
    private DataExportImportService dataExportImportService;

    /*
     * Routes is the place where we add all the possible links from the root object in the REST resources.
     */
    static {
        // Data Export Action on POST
        RootController.addLink(HttpMethod.POST, EXPORT_DATA, EXPORT_DATA_ACTION, null);

        // Data Import Action on POST
        List<String> permitValue = Arrays.asList("ImportDataForModelImplementation");
        // The import link is registered as secure, so it carries the
        // "ImportDataForModelImplementation" permission. The export link above is registered with
        // no permission list.
        RootController.addSecureLink(HttpMethod.POST, IMPORT_DATA, IMPORT_DATA_ACTION, null,
                permitValue);

    }

    /**
     * Constructor. Autowires in the data export import service.
     * @param dataExportImportService the data export import service.
     */
    @Autowired
    public DataExportImportController(final DataExportImportService dataExportImportService) {
        // This is the only dependency. It is injected through the constructor, so it is set before
        // any request is handled.
        this.dataExportImportService = dataExportImportService;
    }

    /**
     * This exports all or some of the data with complete definition from the system.
     * @param exportData exported data.
     * @param overwriteFile whether an existing export file may be overwritten.
     * @param request request
     * @return return the log filename and a link to the log in the response.
     */
    @RequestMapping(value = EXPORT_DATA_ACTION, method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<Map<String, Object>> exportData(
            @RequestBody final Map<String, Object> exportData,
            @RequestParam(value = "overwriteFile", defaultValue = "false", required = false) boolean overwriteFile,
            final HttpServletRequest request) {
        // The order of call is important here
        dataExportImportService.validateExportSpec(exportData);

        // Validate filename
        String exportFilename = (String) exportData.get("exportFilename");
        // Surrounding whitespace is stripped before validation, so " a.json " is checked and
        // written as "a.json". A missing name stays null.
        exportFilename = StringUtils.strip(exportFilename);
        dataExportImportService.validateExportImportName(exportFilename, true);

        // Then check if file already exists
        dataExportImportService.checkIfExportImportFileExists(exportFilename, true, overwriteFile);

        // 3. format exportData as a map of lists of IDs for each object type:
        Map<ExportDataType, List<Integer>> idMap = new HashMap<ExportDataType, List<Integer>>();
        // for each property of exportData, add the prop values into a map
        // (which has key as data type and list of ids as value).
        // But first, check if each child object type is present at all!
        if (exportData.get("modelGroupMapIds") != null) {
            // The unchecked cast trusts the JSON shape. A value that is not a list fails with
            // ClassCastException, and element types are not checked here.
            List<Integer> modelGroupMapIds = (List<Integer>) exportData.get("modelGroupMapIds");
            // Both null and empty lists are left out of the map, so the service sees only the
            // object types that have at least one ID.
            if (CollectionUtils.isNotEmpty(modelGroupMapIds)) {
                idMap.put(ExportDataType.modelGroupMap, modelGroupMapIds);
            }
        }

        // Same rule as above: a type is added only when its ID list is present and non-empty.
        if (exportData.get("modelGroupIds") != null) {
            List<Integer> modelGroupIds = (List<Integer>) exportData.get("modelGroupIds");
            if (CollectionUtils.isNotEmpty(modelGroupIds)) {
                idMap.put(ExportDataType.modelGroup, modelGroupIds);
            }
        }

        // Note the key mismatch: the JSON key is "postprocessMethodIds" but the enum constant is
        // postProcessMethod.
        if (exportData.get("postprocessMethodIds") != null) {
            List<Integer> postprocessMethodIds = (List<Integer>) exportData.get("postprocessMethodIds");
            if (CollectionUtils.isNotEmpty(postprocessMethodIds)) {
                idMap.put(ExportDataType.postProcessMethod, postprocessMethodIds);
            }
        }

        // Pre-execution programs get their own map entry, separate from post-execution programs.
        if (exportData.get("preExecutionProgramIds") != null) {
            List<Integer> preExecutionProgramIds = (List<Integer>) exportData.get("preExecutionProgramIds");
            if (CollectionUtils.isNotEmpty(preExecutionProgramIds)) {
                idMap.put(ExportDataType.preExecutionProgram, preExecutionProgramIds);
            }
        }

        // Post-execution programs get their own map entry, separate from pre-execution programs.
        if (exportData.get("postExecutionProgramIds") != null) {
            List<Integer> postExecutionProgramIds = (List<Integer>) exportData.get("postExecutionProgramIds");
            if (CollectionUtils.isNotEmpty(postExecutionProgramIds)) {
                idMap.put(ExportDataType.postExecutionProgram, postExecutionProgramIds);
            }
        }

        // Mitigation maps and mitigation methods use separate keys and separate entries.
        if (exportData.get("mitigationMapIds") != null) {
            List<Integer> mitigationMapIds = (List<Integer>) exportData.get("mitigationMapIds");
            if (CollectionUtils.isNotEmpty(mitigationMapIds)) {
                idMap.put(ExportDataType.mitigationMap, mitigationMapIds);
            }
        }

        // This is the last optional type. If none of the lists were supplied, idMap is passed to
        // the service empty.
        if (exportData.get("mitigationMethodIds") != null) {
            List<Integer> mitigationMethodIds = (List<Integer>) exportData.get("mitigationMethodIds");
            if (CollectionUtils.isNotEmpty(mitigationMethodIds)) {
                idMap.put(ExportDataType.mitigationMethod, mitigationMethodIds);
            }
        }

        // The export is always requested as alaCarte content. The result list is read by position:
        // index 0 names the log used in the link path, and index 1 is returned as "logFilename".
        List<String> logFileData = dataExportImportService.exportDataByIds(idMap, exportFilename, ImportDataContentType.alaCarte);

        Map<String, Object> responseMap = new HashMap<String, Object>();

        // Returning the logFilename.
        responseMap.put("logFilename", logFileData.get(1));

        // Add links to the details of the structure

        // Get the full path to the MIMRest service, and send in a list of pathVars to append to the path besides the
        // MIMRest URL part.
        String exportFileRepUrl = RestUtils.getRestPath(EXPORT_LOG_ACTION, new Object[] { logFileData.get(0) });

        // The true flag marks this as an export log, which selects the export title and item type.
        Link logFileLink = createExportImportLogfileLink(logFileData.get(0), exportFileRepUrl, true);

        List<Link> links = new ArrayList<Link>();
        links.add(logFileLink);

        responseMap.put("links", links);

        // The CREATED status is set here explicitly as well as in the annotation.
        return new ResponseEntity<Map<String, Object>>(responseMap, HttpStatus.CREATED);
    }

    /**
     * Get all data import files from the data import directory.
     *
     * @return Returns JSON object containing a collection of datatImportFileRep objects.
     */
    @RequestMapping(value = IMPORT_DATA_ACTION, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE,
            "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ImportDataFileRep>> getImportDataFiles() {

        // get the list of all import files
        List<ImportDataFileRep> fdReps = new ArrayList<ImportDataFileRep>();
        // The empty list created above is replaced by the service result, which is then used for
        // the items, the count and the link loop.
        fdReps = dataExportImportService.getImportFiles();

        // create the resource collection

        ResourceCollection<ImportDataFileRep> fdRepsCollection = new ResourceCollection<ImportDataFileRep>(fdReps,
                0L, -1, fdReps.size(), null, MediaType.APPLICATION_JSON_VALUE,
                DATA_IMPORT_FILES_COLLECTION_NAME);

        // Get the self link at this point in the hierarchy
        String importPath = RestUtils.getRestPath(IMPORT_DATA_ACTION);

        // The self link points at the same path as this collection's GET.
        Link selfLink = new Link(HttpMethod.GET.name(), REL_SELF, importPath); //$NON-NLS-1$
        selfLink.setType("application/vnd.sas.modimp.rest.import.data.file+json");
        selfLink.setTitle(fdRepsCollection.getName());
        // The collection's links list is changed in place.
        fdRepsCollection.getLinks().add(selfLink);

        // Add the links to each import file
        for (ImportDataFileRep difRep : fdReps) {
            // The links are set on each rep after the collection has been built. The collection
            // refers to the same list, so it carries these links too.
            List<Link> links = getDataImportFileLinks(difRep);
            difRep.setLinks(links);
        }

        return new ResponseEntity<ResourceCollection<ImportDataFileRep>>(fdRepsCollection, HttpStatus.OK);
    }

    /**
     * Get a particular ImportDataRep.
     * 
     * @param importName The import name for the file to preview.
     * @return Returns JSON object containing the ImportDataRep for the preview.
     */
    @RequestMapping(value = IMPORT_DATA_ACTION + "/{importFilename:.+}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json" })
    @ResponseBody
    public ResponseEntity<ImportDataRep> previewImportData(@PathVariable("importFilename") final String importName) {
        // The order of call is important here
        dataExportImportService.validateExportImportName(importName, false);

        // Then check if file exists or not
        dataExportImportService.checkIfExportImportFileExists(importName, false, false);
        // The preview is built only after the name check and the existence check, in that order.
        ImportDataRep iDataRep = dataExportImportService.importDataForPreview(importName);

        // The file name becomes a path variable in the self link, so following the link reaches
        // this same preview handler.
        String importPath = RestUtils.getRestPath(IMPORT_DATA_ACTION, new Object[] { importName });

        // The link type matches the preview media type used in getDataImportFileLinks.
        Link selfLink = new Link(HttpMethod.GET.name(), REL_SELF, importPath); //$NON-NLS-1$
        selfLink.setType("application/vnd.sas.modimp.rest.import.data+json");
        selfLink.setTitle(importName);
        iDataRep.getLinks().add(selfLink);

        return new ResponseEntity<ImportDataRep>(iDataRep, HttpStatus.OK);
    }

    /**
     * Get the log file.
     * exportData/log/{filename:.+}
     *
     * @param filename the filename of the log to be returned.
     * @param request The HTTP request.
     * @param response The HTTP response, can't be null.
     */
    @RequestMapping(value = EXPORT_LOG_ACTION + "/{filename:.+}", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public void getExportLog(@PathVariable("filename") final String filename, final HttpServletRequest request, final HttpServletResponse response) {

        // Get the export log file.
        FilerefServiceInterface resultsFile = dataExportImportService.getLogFile(filename, DirectoryType.DATA_EXPORT);
        // The ".log" suffix is added only to the download name sent to the client. The service is
        // called with the bare filename.
        streamFile(resultsFile, filename + ".log", request, response, "text/plain;charset=utf-8");

    }

    /**
     * Get the log file.
     * importData /log/{filename:.+}
     *
     * @param filename The name of the file to return.
     * @param request The HTTP request.
     * @param response The HTTP response, can't be null.
     */
    @RequestMapping(value = IMPORT_LOG_ACTION + "/{filename:.+}", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public void getImportLog(@PathVariable("filename") final String filename, final HttpServletRequest request, final HttpServletResponse response) {

        // Get the import log file.
        FilerefServiceInterface resultsFile = dataExportImportService.getLogFile(filename, DirectoryType.DATA_IMPORT);
        // Same as the export log, except that the file is looked up in the DATA_IMPORT directory.
        streamFile(resultsFile, filename + ".log", request, response, "text/plain;charset=utf-8");

    }

    /**
     * importData /importData
     *
     * @param importData The import specification, including the name of the import file.
     * @param confirmToImport Has the user been warned and does he confirm that there will be irrevocable changes made to
     * the applications?
     * @param request The HTTP request
     * @return The import status, with a link to the import log unless there is a conflict.
     */
    @RequestMapping(value = IMPORT_DATA_ACTION, method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<ExportImportDataStatusRep> importData(@RequestBody final Map<String, Object> importData,
            @RequestParam(value = "confirmToImport", defaultValue = "false", required = false) boolean confirmToImport,
            final HttpServletRequest request) {
        // The order of call is important here
        String importName = (String) importData.get("importFilename");
        // The name is checked before the spec, and both are checked before the existence check.
        // The name is read unstripped, unlike in export.
        dataExportImportService.validateExportImportName(importName, false);
        dataExportImportService.validateImportSpec(importData);

        // Then check if file exists
        dataExportImportService.checkIfExportImportFileExists(importName, false, false);

        // The confirmToImport parameter is accepted, but only the file name is passed to the
        // service.
        ExportImportDataStatusRep validationRep = dataExportImportService.importData(importName);

        HttpStatus responseStatus;

        // A conflict result is returned as 409 with no log link.
        if (validationRep.getType() == ImportDataValidationType.conflict) {
            responseStatus = HttpStatus.CONFLICT;
        } else {
            // Every other validation type is returned as 201 with a link to the import log.
            responseStatus = HttpStatus.CREATED;

            /*
             * Create a link to the import log file after completion.
             */
            List<Link> links = new ArrayList<Link>();

            // Get the full path to the MIMRest service, and send in a list of pathVars to append to the path besides the
            // MIMRest URL part.
            String importFileRepUrl = RestUtils.getRestPath(IMPORT_LOG_ACTION, new Object[] { validationRep.getLogName() });

            // Create a link to the import logfile.
            links.add(createExportImportLogfileLink(validationRep.getLogName(), importFileRepUrl, false));

            // This replaces any links the service may have set on the rep.
            validationRep.setLinks(links);
        }

        // The rep is returned as the body in both cases; only the status and the links differ.
        ResponseEntity<ExportImportDataStatusRep> response = new ResponseEntity<ExportImportDataStatusRep>(validationRep,
                responseStatus);
        return response;
    }

    /**
     * Enumerate links possible from an kind of export / import.  These specifics are generic (not instance-related)
     * 
     * @param importFileRep the object that exposes links.
     * @return a list of links that will exist within every data import file.
     */
    private static List<Link> getDataImportFileLinks(final ImportDataFileRep importFileRep) {

        // Links collects the entries and is turned into a plain list when the method returns.
        final Links links = new Links();

        // Preview link
        String importFileRepUrl = RestUtils.getRestPath(IMPORT_DATA_ACTION, new Object[] { importFileRep.getName() });
        // The preview link is a GET on the per-file path, which is handled by previewImportData.
        Link previewLink = new Link(HttpMethod.GET.name(), "preview", importFileRepUrl);
        previewLink.setType("application/vnd.sas.modimp.rest.import.data+json");
        previewLink.setTitle(importFileRep.getName());
        links.add(previewLink);

        // Import link
        Link importLink = new Link(HttpMethod.POST.name(), "import", RestUtils.getRestPath(IMPORT_DATA_ACTION));
        importLink.setTitle(importFileRep.getName());
        links.add(importLink);

        // return as list:
        return links.getLinks();
    }

    /**
     * Create a link for an export or import log.
     *
     * @param logFileName - The log file.
     * @param logFilePath - The path to the log file.
     * @param isExport - Whether the log belongs to an export rather than an import.
     * @return The export or import log link.
     */
    private static Link createExportImportLogfileLink(final String logFileName, final String logFilePath, final boolean isExport) {

        // All log links use rel "file" and "text/plain". Only the item type and the title depend
        // on the direction.
        Link resultLink = new Link(HttpMethod.GET.name(), REL_FILE, logFilePath);
        resultLink.setType("text/plain");
        if (isExport) {
            resultLink.setItemType("exportLog");
            resultLink.setTitle(Messages.getString("DataExportImportController.ExportLogTitle.txt")); //$NON-NLS-1$
        } else {
            resultLink.setItemType("importLog");
            resultLink.setTitle(Messages.getString("DataExportImportController.ImportLogTitle.txt")); //$NON-NLS-1$
        }

        return resultLink;
    }

    /**
     * From a FilerefServiceInterface, stream the file across HTTP.
     *
     * @param fileToRead The SAS FilerefServiceInterface to stream over HTTP.
     * @param transferFileName The file name for transferring the given file over HTTP.
     * @param request The HTTP request ref.
     * @param response The HTTP response ref.
     * @param mediaType The data type of the contents of the log file.
     */
    private void streamFile(final FilerefServiceInterface fileToRead, final String transferFileName,
            final HttpServletRequest request, final HttpServletResponse response, final String mediaType) {

        InputStream inputStream = null;
        BinaryStreamServiceInterface binaryStream = null;
        OutputStream outStream = null;
        try {
            StreamOpenModeType mode = StreamOpenModeType.READ;
            // The stream is opened read-only. If opening fails, no stream reference exists yet, so
            // there is nothing for the error handler to close.
            binaryStream = fileToRead.openBinaryStream(mode);

            inputStream = new InputStream(binaryStream);

            FileInfo fileInfo = fileToRead.getFileInfo();

            response.setContentType(mediaType);
            // The file size is a long cast to int, so a size above Integer.MAX_VALUE would
            // overflow into a wrong header value.
            response.setContentLength((int) fileInfo.getFilesize());

            // response can only contain characters from the ISO-8859-1 character set
            // Use UTF-8 characters, following RFC 2231.
            String fname = RestUtils.encodeUrl(transferFileName).replace("+", "%20");
            // filename* with a UTF-8 charset prefix lets non-Latin-1 names pass through a header
            // that only allows ISO-8859-1. The name is percent-encoded first.
            response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fname);
            outStream = response.getOutputStream();

            //hand over the data from the instream to the outstream
            FileCopyUtils.copy(inputStream, outStream);

        } catch (Exception ex) {
            // The streams are closed here only on failure. A close error is swallowed so it does
            // not hide the original exception.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e) {
                // ignore, because we are already in an error handler
            }
            // On failure the status is set to 500 after logging. If the body was already being
            // written, the status may already have been committed and this setting may not take
            // effect.
            logger.error(ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }
}
