/*
 * Streams a run's result files to the client and accepts batch actions on run results. A result
 * name that matches a known result type is mapped to that type's fixed file path. Any other name
 * is treated as a URL-encoded relative path, refused if it has a ".." segment, and typed as PDF or
 * table by its suffix. The service resolves the file for the run, and streamFile copies it to the
 * response with a content type, a length and an attachment file name; errors while streaming are
 * logged and turned into a 500 status rather than rethrown.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.InputStream;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FileInfo;

import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/runInstances")
public class RunResultsController {
	private static final Log logger = LogFactory.getLog(RunResultsController.class);

	public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
	public static final String DEFAULT_MEDIA_TYPE = MediaType.APPLICATION_OCTET_STREAM_VALUE;

	private RunInstanceService implementationService;

	@Autowired
	public RunResultsController(RunInstanceService implementationService) {
		this.implementationService = implementationService;
	}

	/**
	 * The ".+" pattern keeps dots in the result name, so a name such as "report.pdf" reaches the
	 * method with its suffix rather than being cut at the last dot by Spring's suffix matching.
	 */
	@RequestMapping(value = "/{runInstanceId}/results/{resultName:.+}", method = {RequestMethod.GET, RequestMethod.HEAD})
	@ResponseBody
	public void getRunResultFile(@PathVariable("runInstanceId") int runInstanceId,
								 @PathVariable("resultName") String resultName,
								 HttpServletRequest request, HttpServletResponse response) {
		RunResultType resultType;

		try {
			// The enum lookup picks the branch. A known constant name selects its fixed file path.
			// An unknown name throws IllegalArgumentException and falls to the path branch. A null
			// name throws NullPointerException.
			resultType = RunResultType.valueOf(resultName);
			resultName = RunInstanceDirectoryStructure.getResultFilePath(resultType);
		} catch (IllegalArgumentException e) {
			// The suffix test runs on the still-encoded name, before decoding, and any name not
			// ending in ".pdf" is served as a table.
			resultType = (resultName.endsWith(".pdf") ? RunResultType.otherPdfFile : RunResultType.otherSasTable);
			resultName = RestUtils.decodePathUrl(resultName);
			// This check runs after decoding, so an encoded "%2E%2E" segment is caught as well as
			// a literal one.
			if (hasParentSegment(resultName)) {
				throw new MimBadRequestException(MimErrorType.INVALID_RESULT_TYPE, "");
			}
		} catch (NullPointerException e) {
			throw new MimBadRequestException(MimErrorType.INVALID_RESULT_TYPE, "");
		}

		FilerefServiceInterface resultsFile = implementationService.getRunResultsFile(runInstanceId, resultName);
		// Only the file-name part of the resolved path is sent to the client. The media type comes
		// from the result type and may be null, in which case streamFile looks it up by extension.
		streamFile(resultsFile, RunInstanceDirectoryStructure.getFileName(resultName), request, response, resultType.getMediaTypeString());
	}

	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		// Splits on both slash and backslash and trims each segment, so "a/../b" and "a\ .. \b"
		// match, while "a/..b" does not.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	private void streamFile(FilerefServiceInterface fileToRead, String transferFileName, HttpServletRequest request, HttpServletResponse response, String mediaType) {
		InputStream inputStream = null;
		BinaryStreamServiceInterface binaryStream = null;
		OutputStream outStream = null;
		try {
			StreamOpenModeType mode = StreamOpenModeType.READ;
			binaryStream = fileToRead.openBinaryStream(mode);
			inputStream = new InputStream(binaryStream);

			String mimeType;
			if(mediaType != null) {
				mimeType = mediaType;
			} else {
				ServletContext context = request.getServletContext();
				// The servlet container's extension mapping is tried first, and a null result
				// falls back to octet-stream.
				mimeType = context.getMimeType(fileToRead.getFileInfo().getExtension());
				if (mimeType == null) {
					mimeType = DEFAULT_MEDIA_TYPE;
				}
			}

			FileInfo fileInfo = fileToRead.getFileInfo();
			response.setContentType(mimeType);
			// The size is set as a long so that files of 2 GB or more keep their full length.
			response.setContentLengthLong((long) fileInfo.getFilesize());

			// Only scenario result tables get a time-stamped file name. With "scen.csv" and
			// extension "csv", indexOf gives 5 and the substring ends at 4, giving "scen". The
			// header name then becomes "scen_" followed by the current milliseconds and ".csv".
			if (mediaType!=null && mediaType.equalsIgnoreCase(RunResultType.scenResultsTable.getMediaTypeString())) {
				String fileName = transferFileName.substring(0,transferFileName.indexOf(fileInfo.getExtension())-1);
				transferFileName = StringUtils.replace(transferFileName,fileName, fileName + "_" + String.valueOf(System.currentTimeMillis()));
			}

			response.setHeader(HEADER_CONTENT_DISPOSITION,String.format("attachment; filename=\"%s\"", transferFileName));
			outStream = response.getOutputStream();
			FileCopyUtils.copy(inputStream, outStream);
		} catch (Exception exception) {
			// On this path the streams are closed only on failure. Close errors are ignored so
			// that the original exception is the one logged.
			try {
				if (inputStream != null) { inputStream.close(); }
				if (outStream != null) { outStream.close(); }
			} catch(Exception e) { }

			logger.error(exception);
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		}
	}

	@RequestMapping(value = "/results", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void performAction(@RequestBody List<Integer> runInstanceIds,
							  @RequestParam(value = "action", required = true) String action) {
		// "refresh" is the only accepted action. Ids are refreshed one by one in list order, and
		// an empty list does nothing but still returns 204. Any other action is a bad request that
		// names the action.
		if ("refresh".equals(action)) {
			for (Integer runInstanceId : runInstanceIds) {
				implementationService.refreshRunInstanceResults(runInstanceId);
			}
		} else {
			throw new MimBadRequestException(MimErrorType.INVALID_ACTION,
											 MessageFormat.format(Messages.getString("RunInstanceController.Error.InvalidAction.fmt"),
																  action));
		}
	}
}
