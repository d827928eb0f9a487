package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.risk.modimp.domain.RunResultType;
import com.ralnoro.risk.modimp.services.ImplementationService;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.util.RestUtils;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.InputStream;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FileInfo;

import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for run information calls.
 */
@Controller
@RequestMapping("/runResults")
public class RunResultsController {

    private static final Log logger = LogFactory.getLog(RunResultsController.class);

    /** The default media type, if this is used- the client must know the correct file name extension... */
    public static final String DEFAULT_MEDIA_TYPE = "application/octet-stream";

    private ImplementationService implementationService;

    static {
        //add hateoas link as a get request
        RootController.addLink(HttpMethod.GET, "file", "/runResults", "");
    }

    /**
     * Constructor that has Spring inject the proper beans.
     * 
     * @param implementationService - the Implementation service instance to invoke.
     * */
    @Autowired
    public RunResultsController(ImplementationService implementationService) {
        this.implementationService = implementationService;
    }

    /**
     * Handle a simple get- returning a single file.
     * 
     * @param runInstanceKey - the model instance key
     * @param resultType - the result type of the result file requested
     * @param request - the Http Servlet Request object
     * @param response - the Http Servlet Response object
     * 
     * @throws MimException in case of permissions problems
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public void getRunResultFile(@RequestParam(value = "runInstanceKey", required = true) int runInstanceKey,
            @RequestParam(value = "runResultType", required = true) RunResultType resultType,
            HttpServletRequest request, HttpServletResponse response) throws MimException {
        // The service returns null when there is no file for this run and result type; that case
        // becomes a 404 with an empty body rather than an exception.
        FilerefServiceInterface resultsFile = implementationService.getRunResultsFile(runInstanceKey,
                resultType);
        if (resultsFile != null) {
            // The result type's media type is passed through, so streamFile only guesses from the
            // file extension when that value is null.
            streamFile(resultsFile, request, response, resultType.getMediaTypeString());
        } else {
            response.setStatus(HttpStatus.NOT_FOUND.value());
        }

    }

    /**
     * Stream the file to the caller.
     * 
     * @param fileToRead - the file to retrieve
     * @param request - the Http Servlet Request object
     * @param response - the Http Servlet Response object
     * @param mediaType - the media type parameter to use
     */
    private void streamFile(FilerefServiceInterface fileToRead, HttpServletRequest request,
            HttpServletResponse response, String mediaType) {

        // These are declared outside the try so the catch block can close whichever of them were
        // opened before the failure.
        InputStream inputStream = null;
        BinaryStreamServiceInterface binaryStream = null;
        OutputStream outStream = null;
        try {
            StreamOpenModeType mode = StreamOpenModeType.READ;
            binaryStream = fileToRead.openBinaryStream(mode);
            inputStream = new InputStream(binaryStream);
            // MediaType defaults to the passed in value if specified
            String mimeType;
            if (mediaType != null) {
                mimeType = mediaType;
            } else {
                // If not specified determine by file extension
                ServletContext context = request.getServletContext();
                // The servlet container maps the extension to a MIME type and returns null for
                // extensions it does not know.
                mimeType = context.getMimeType(fileToRead.getFileInfo().getExtension());
                if (mimeType == null) {
                    mimeType = DEFAULT_MEDIA_TYPE;
                }
            }
            FileInfo fileInfo = fileToRead.getFileInfo();
            response.setContentType(mimeType);
            // The size is set as a long so that files of 2 GB or more keep their full length.
            response.setContentLengthLong((long) fileInfo.getFilesize());

            // Only the last path segment is sent as the download name, so server directory names
            // never reach the client.
            String transferFileName = extractFileName(fileInfo.getPhysicalName());
            // tack on a time stamp to the transfer file name so browsers will see this as a new file.
            if (mediaType == RunResultType.scenResultsTable.getMediaTypeString()) {
                // Takes the base name before the extension and its dot; for "results.csv" with
                // extension "csv" this gives "results". If the extension does not occur in the
                // name, indexOf gives -1 and substring throws.
                String fileName = transferFileName.substring(0, transferFileName.indexOf(fileInfo.getExtension()) - 1);
                // Every occurrence of the base name in the transfer name is replaced, e.g.
                // "results.csv" becomes "results_1700000000000.csv".
                transferFileName = StringUtils.replace(transferFileName, fileName, fileName + "_"
                        + String.valueOf(System.currentTimeMillis()));
            }

            // The attachment disposition makes browsers download the file under this name instead
            // of showing it inline.
            response.setHeader("Content-Disposition",
                    String.format("attachment; filename=\"%s\"", transferFileName));

            // Copy from the source to the destination
            outStream = response.getOutputStream();
            // FileCopyUtils.copy closes both streams when it finishes, which is why the success
            // path has no close calls.
            FileCopyUtils.copy(inputStream, outStream);
        } catch (Exception ex) {
            // Close failures are swallowed so the original exception is still logged and the 500
            // status is still set.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception ex0) {
                // ignore exception
            }
            logger.error(ex);
            // If bytes were already written and the response committed, this status can no longer
            // reach the client.
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    // parse fully qualified name and extract the file name and ext
    private String extractFileName(String fileNameAndPath) {
        // A path with any forward slash is treated as Unix style; otherwise backslashes are used
        // as separators.
        boolean unix = false;
        if (fileNameAndPath.indexOf('/') != -1) {
            unix = true;
        }

        int cutPoint;
        if (unix) {
            cutPoint = fileNameAndPath.lastIndexOf("/");
        } else {
            cutPoint = fileNameAndPath.lastIndexOf("\\");
        }
        // When no separator is found cutPoint is -1, so the whole string is returned; e.g.
        // "/a/b/run.csv" gives "run.csv".
        return fileNameAndPath.substring(cutPoint + 1);
    }

    /**
     * Exception handler.
     * 
     * @param e - the exception
     * @param request - the HTTP client request
     * 
     * @return the http error response
     */
    @ExceptionHandler(MimException.class)
    public @ResponseBody
    ResponseEntity<com.ralnoro.commons.rest.util.Error> handleMimPermissionException(MimException e,
            HttpServletRequest request) {
        // Every MimException thrown by a handler in this controller is logged here and turned into
        // the shared REST error body.
        logger.error("Caught mim exception", e);
        return RestUtils.createErrorResponseEntity(e, request);
    }
}
