package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.risk.scenariorepo.services.ExportImportDirectoryService;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * This controller retrieves the ImportExport locations folder
 * and list of files in that folder.
 * 
 */
@Controller
@RequestMapping("/datalocation")
public class ExportImportDirectoryController extends BaseController implements ApplicationContextAware {	
	private ApplicationContext applicationContext;
	private ExportImportDirectoryService importExportDirectoryService;
	   
	@Autowired
	public void setApplicationContext(ApplicationContext applicationContext) {
	   this.applicationContext = applicationContext;	
	}
	
	@Autowired
	public void setExportImportDirectoryService(ExportImportDirectoryService eiDirService){
		this.importExportDirectoryService = eiDirService;
	}

	/**
	 * getImportExportLocationDataDir
	 * 
	 * Get the data file path for the import/export location specified.
	 *
	 * @param locationType  Requested location type, specified as '@locationType' in query string
	 * @param location      Name of Location Type instance, specied as @location in query string
	 *  
	 * @return path to import/export directory
	 * 
	 * @throws Exception
	 * @see com.ralnoro.risk.scenariorepo.services.ExportImportDirectoryService
	 */
	@RequestMapping(method = RequestMethod.GET, produces = { "text/plain" })	
	public @ResponseBody ResponseEntity<String> getImportExportLocationDataDir (
			@RequestParam( value = "locationType", required=false ) String locationType,
			@RequestParam( value = "location", required=false) String location) throws Exception {
		// Both parameters are optional and go to the service as null when absent; the service
		// decides what a missing value means.
		String path = importExportDirectoryService.getLocationDataDirectoryPath(locationType, location);
		return new ResponseEntity<>(path, HttpStatus.OK);
	}

	
	/**
	 * getLocationFilesMetadata
	 * 
	 * Lists all the files found at specified location.
	 *
	 * @param locationType  Requested location type, specified as '@locationType' in query string
	 * @param location      Name of Location Type instance, specied as @location in query string
	 *
	 * @return List of available SASFile instances found at specified location.
	 * 
	 * @throws Exception
	 * @see com.ralnoro.risk.scenariorepo.services.ExportImportDirectoryService
	 * 
     */
	@RequestMapping(value = "/files", method = RequestMethod.GET) 
	public @ResponseBody ResponseEntity<List<SASFile>> getLocationFilesMetadata(
			@RequestParam(value = "locationType", required=false) String locationType, 
			@RequestParam(value = "location", required=false) String location) throws Exception {
		Log log = LogFactory.getLog(getClass());
		log.debug("File listing requested locationType="+locationType+ " location="+location);
		String dataPath = importExportDirectoryService.getLocationDataDirectoryPath(locationType, location);
		log.debug("File listing requested locationType="+locationType+ " location="+location+" dataPath="+dataPath);
		// An empty second argument is passed for every listing here; its meaning is set by the
		// service.
		List<SASFile> files = importExportDirectoryService.getResourceFileInfo( dataPath, "" );
		StringBuilder sb = new StringBuilder();
		// The loop only builds the text for the debug log, and a null list is returned to the
		// client as it is.
		if(files != null){
			for( SASFile file : files ){
				sb.append(" " + file.getFileName()+"."+file.getTypeName());
			}
		}
		log.debug("File listing returning "+sb.toString());
		return new ResponseEntity<>(files, HttpStatus.OK );
	}

	/**
	 * getImportExportSharedDataDir
	 * 
	 * Retrieves path to the shared data folder, supporting workgroup usage of Risk Library
	 * 
	 * @return  path to import/export shared folder
	 * 
	 * @throws Exception
	 * @see com.ralnoro.risk.scenariorepo.services.ExportImportDirectoryService
	 */
	@RequestMapping(value = "/shared", method = RequestMethod.GET, produces = { "text/plain" } )
	public @ResponseBody ResponseEntity<String> getImportExportSharedDataDir() throws Exception {
		// Takes no parameters because there is a single shared directory.
		String path = importExportDirectoryService.getSharedDataDirectoryPath();
		return new ResponseEntity<>(path, HttpStatus.OK);
	}
	
		
	/**
	 * getSharedFilesMetadata
	 * 
	 * Lists files found in workgroups shared directory.
	 * 
	 * @return List of SASFile instances found in shared folder.
	 * 
	 * @throws Exception
	 * @see com.ralnoro.risk.scenariorepo.services.ExportImportDirectoryService
	 
	 */
	@RequestMapping(value = "/shared/files", method = RequestMethod.GET) 
	public @ResponseBody ResponseEntity<List<SASFile>> getSharedFilesMetadata() throws Exception {
		// Lists the shared directory with the same service call used for location listings.
		String dataPath = importExportDirectoryService.getSharedDataDirectoryPath();
		List<SASFile> files = importExportDirectoryService.getResourceFileInfo( dataPath, "" );
		return new ResponseEntity<>(files, HttpStatus.OK );
	}	
}
