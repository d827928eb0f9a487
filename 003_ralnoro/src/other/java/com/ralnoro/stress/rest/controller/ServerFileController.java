/*
 * Lists and deletes items in the application's server directories and reads single files from the
 * staging directory, all under /files. Each handler turns request strings into AppSettings.AppDir
 * or ServerFileService.ServerFileType enum values and hands the work to the injected
 * IServerFileService. Results are wrapped in a ResponseEntity. An item that cannot be found is
 * reported by throwing RestException with a localized 404 Error, so callers get a structured error
 * body.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.ServerItem;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.IServerFileService;
import com.ralnoro.stress.rest.services.ServerFileService;
import com.ralnoro.stress.util.AppSettings;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/files")
public class ServerFileController extends BaseController
{
	/** static logger for this class */
	private static final Log log = LogFactory.getLog(ServerFileController.class);
	
	/**
	 * Set only by the autowired constructor; an instance built with the no-argument constructor
	 * keeps this field null.
	 */
	private IServerFileService fileService;
	
	public ServerFileController() {}
	
	@Autowired
	public ServerFileController(IServerFileService fileService) {
		this.fileService = fileService;
	}
	
	/**
	 * Returns a list of server items; for the staging directory only csv, xls and xlsx files are returned
	 * @throws Exception
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
   	@ResponseBody
   	public ResponseEntity<ResourceCollection<ServerItem>> listContents(
   			@RequestParam(value = "dir", required = false, defaultValue = "staging") String appDirStr,
   			@RequestParam(value = "type", required = false, defaultValue = "File") String fileTypeStr
   			) throws Exception 
   	{
		// Enum valueOf is case-sensitive and throws IllegalArgumentException for any undefined
		// name, so dir and type must match constant names exactly, such as the defaults "staging"
		// and "File".
		AppSettings.AppDir appDir = AppSettings.AppDir.valueOf(appDirStr);
		ServerFileService.ServerFileType fileType = ServerFileService.ServerFileType.valueOf(fileTypeStr);
		// Only the staging directory gets an extension list; any other directory passes an empty
		// array to the service.
		String[] extensions = appDir == AppSettings.AppDir.staging ? new String[]{"csv","xls","xlsx"} : new String[0];

   		List<ServerItem> files = fileService.listContents(appDir, fileType, extensions);
   		// The whole list goes into one collection with 0 and the list size as its numeric
   		// arguments, so a staging directory holding three csv files yields a collection reporting
   		// 3.
   		ResourceCollection<ServerItem> fileCol = new ResourceCollection<>(files, 0L, null, (long) files.size(), null, "application/vnd.sas.stress.rest.server.file", "prefs");
   		return new ResponseEntity<ResourceCollection<ServerItem>>(fileCol, HttpStatus.OK);
   	}
	 
	
    @RequestMapping(value = "/{fileId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
    @ResponseBody public ResponseEntity<ServerFile> getFile(
            @PathVariable("fileId") String fileId
            ) throws Exception{
    	log.info("getFile fileId=" + fileId);
    	Locale locale = getLocale();
    	// The lookup always targets the staging directory, whatever directory listContents was
    	// called with.
    	ServerFile file = fileService.getFile(fileId, AppSettings.AppDir.staging);
    	if(file == null) {
    		// The help link and the fileId-formatted message and remediation texts form a 404
    		// body, resolved in the request locale, that tells the client which key was missing.
    		Links links = new Links();
    		links.add(new Link("GET", "help", "/static/doc/GET_404"));
    		Error err = new Error(
    				HttpStatus.NOT_FOUND.value(), 0, 
    				I18NResolver.getText("rest.message.generic.read.key.not.exist.fmt.txt", locale, fileId), 
    				null, 
    				I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale, fileId), 
    				links);
    		throw new RestException(err);
    	}
    	return new ResponseEntity<>(file, HttpStatus.OK);
    }
    
   	
   
	@RequestMapping(value = "/{itemId}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
   	@ResponseStatus(value = HttpStatus.NO_CONTENT) 
   	@ResponseBody 
   	public void delete(
   			@PathVariable("itemId") String itemId,
   			@RequestParam(value = "dir", required = true, defaultValue = "staging") String appDirStr
   			) throws Exception 
   	{	
		try {
    		// A missing dir parameter falls back to staging, because Spring treats a parameter
    		// with a defaultValue as optional.
    		AppSettings.AppDir appDir = AppSettings.AppDir.valueOf(appDirStr);
    		ServerItem item = fileService.getItem(itemId, appDir);
    		
    		// The item is fetched first because directories and files are removed through
    		// different service calls. A type string equal to ObjectType.ServerDir's name means a
    		// ServerDir deleted by path; anything else is cast to ServerFile and deleted by path
    		// plus name.
    		if(item.getObjectType().equals(ObjectType.ServerDir.toString())){
    			fileService.deleteDirectory(((ServerDir) item).getPath());
    		}
    		else{
    			fileService.deleteFile(((ServerFile) item).getPath(), ((ServerFile) item).getName());
    		}
    		return;
		}
		catch (EmptyResultDataAccessException e) {
			// An EmptyResultDataAccessException from the lookup or deletion becomes a 404
			// RestException with localized message and remediation texts and no links.
			Locale locale = getLocale();
			
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 0, 
					I18NResolver.getText("rest.report.configuration.not.found.txt", locale), 
					null, 
					I18NResolver.getText("rest.report.configuration.not.found.remediation.txt", locale), 
					null);
			throw new RestException(err);
		}
	}
}
