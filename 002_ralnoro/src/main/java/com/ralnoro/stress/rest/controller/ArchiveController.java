package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.exception.StressRollbackException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.reps.ArchiveCreateRequestObj;
import com.ralnoro.stress.rest.reps.ArchiveCreateResponse;
import com.ralnoro.stress.rest.reps.ArchiveImportResponse;
import com.ralnoro.stress.rest.reps.ArchiveMetaBrief;
import com.ralnoro.stress.rest.reps.ArchiveMetaDetailed;
import com.ralnoro.stress.rest.services.ArchiveService;
import com.ralnoro.stress.rest.services.IArchiveService;
import com.ralnoro.stress.rest.services.archive.ArchiveLocation;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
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
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "/archives")
public class ArchiveController extends BaseController {

  /**
   * Vendor media types that these handlers accept and produce alongside plain JSON, so clients may
   * send either form.
   */
  public static final String MEDIATYPE_ARCHIVE_CREATE_REQUEST = 
      "application/vnd.sas.risk.stress.archive-create-request+json;charset=utf-8";
  public static final String MEDIATYPE_ARCHIVE_CREATE_RESPONSE = 
      "application/vnd.sas.risk.stress.archive-create-response+json;charset=utf-8";
  public static final String MEDIATYPE_ARCHIVE = 
      "application/vnd.sas.risk.stress.archive+json;charset=utf-8";
  public static final String MEDIATYPE_ARCHIVE_META = 
      "application/vnd.sas.risk.stress.archive-meta+json;charset=utf-8";
  
  static final ObjectMapper objectMapper = new ObjectMapper();

  private IArchiveService archService;

  /**
   * Leaves archService null; the handlers work only when the autowired constructor is used.
   */
  public ArchiveController() {
  }

  @Autowired
  public ArchiveController(IArchiveService archService) {
	this.archService = archService;
  }

  /**
   * Creates a new archive from the specified objects.
   * 
   * @param objs the objects to archive.
   * @param location where the archive is stored.
   * @param wg  the workgroup
   * @param name the name of the archive
   * @param expanded whether the archive is expanded
   * @param includeGlobalData whether global data is included
   * @param includeProjectData whether project data is included
   * @return
   * @throws Exception
   */
  @RequestMapping(method = RequestMethod.POST, consumes = { "application/json", MEDIATYPE_ARCHIVE_CREATE_REQUEST }, produces = {
	  "application/json;charset=utf-8", MEDIATYPE_ARCHIVE_CREATE_RESPONSE })
  @ResponseBody
  public ArchiveCreateResponse createArchive(
      @RequestBody List<ArchiveCreateRequestObj> objs, 
      @RequestParam(value = "location", required = false, defaultValue = "WorkgroupStorage") ArchiveLocation location,
      @RequestParam(value = "workgroup", required = false) String wg,
      @RequestParam(value = "name", required = false) String name,
      @RequestParam(value = "expanded", required = false, defaultValue = "false") boolean expanded,
      @RequestParam(value = "includeGlobalData", required = false, defaultValue = "false") boolean includeGlobalData,
      @RequestParam(value = "includeProjectData", required = false, defaultValue = "false") boolean includeProjectData) throws Exception {

    // Copies the query parameters onto the service request. Spring has already converted location
    // to ArchiveLocation, so an unknown name fails before this method runs.
    ArchiveService.ArchiveCreateRequest request = new ArchiveService.ArchiveCreateRequest();
    request.setObjs(objs);
    request.location = location;
    request.setWg(wg);
    request.name = name;
    request.expanded = expanded;
    request.includeGlobalData = includeGlobalData;
    request.includeProjectData=includeProjectData;

    return archService.createArchive(request);
  }

  /**
   * Lists the available archives.
   * 
   * @return a collection of archive metas.
   * @throws Exception
   */
  @RequestMapping(method = RequestMethod.GET, produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
  @ResponseBody
  public ResponseEntity<ResourceCollection<ArchiveMetaBrief>> listArchives() throws Exception {

	// All archives go back as one page: start 0, with the total equal to the list size.
	List<ArchiveMetaBrief> archMetas = archService.listArchives();
	
	ResourceCollection<ArchiveMetaBrief> col = new ResourceCollection<>(
		archMetas, 0, null, archMetas.size(), null, MEDIATYPE_ARCHIVE_META,
		"archive metas");

    return new ResponseEntity<>(col, HttpStatus.OK);
  }

  
  /**
   * Downloads the specified archive as a zip.
   * 
   * @param id
   *          the archive id.
   * @param servletResponse
   *          the servlet response.
   * @throws Exception
   */
  @RequestMapping(value = "/downloads/{id}", method = RequestMethod.GET, produces = { })
  @ResponseBody
  public void downloadArchive(@PathVariable("id") String id, HttpServletResponse servletResponse) throws Exception {

    // Surrounding whitespace is dropped, so " abc " and "abc" refer to the same archive.
    if (id != null) {
      id = id.trim();
    }

    archService.downloadArchive(id, servletResponse);

  }

  /**
   * Uploads a new archive.
   * 
   * @param wg workgroup
   * @param name name file containing archive contents 
   * @param expanded "true" if the archive is expanded.
   * @param location where the archive is stored.
   * @param archiveFile
   *          files passed in as mime multipart.
   * @return
   * @throws Exception
   */
  @RequestMapping(value = "/uploads", method = RequestMethod.POST, produces = { "application/json;charset=utf-8",
      MEDIATYPE_ARCHIVE_META })
  @ResponseBody
  public ResponseEntity<ArchiveMetaBrief> uploadArchive(
      @RequestParam(value = "workgroup", required = false) String wg, 
      @RequestParam(value = "name", required = false) String name,
      @RequestParam(value = "expanded", required = false, defaultValue = "false") String expanded,
      @RequestParam(value = "location", required = false, defaultValue = "WorkgroupStorage") String location,
      @RequestParam("file") MultipartFile archiveFile) throws Exception {
	
    // Only trimmed; an all-blank name reaches the service as "" rather than null.
    if(name != null)
      name = name.trim();
    
    // A blank workgroup is turned into null, so it is handled the same as an omitted workgroup.
    if(wg != null) {
      wg = wg.trim();
      if(wg.length() == 0) {
        wg = null;
      }
    }
    
    if(expanded != null) {
      expanded = expanded.trim();
    }
    // Only the exact, lower-case "true" after trimming enables expansion; "True", "1" or "yes" all
    // give false.
    boolean expand = false;
    if(expanded != null)  {
      expand = expanded.equals("true");
    }
    // Unlike createArchive, this handler parses location itself. The name must match an
    // ArchiveLocation constant exactly, including case, or valueOf throws
    // IllegalArgumentException.
    ArchiveLocation loc = ArchiveLocation.valueOf(location);
    ArchiveMetaBrief meta = 
      archService.uploadArchive(
          loc, wg, name, 
          expand,
          archiveFile.getInputStream(), getLocale());
    
    return new ResponseEntity<>(meta, HttpStatus.CREATED);
  }

  /**
   * Delete the specified archive.
   * 
   * @param id the id of the archive.
   * @throws Exception
   */
  @RequestMapping(value = "/{id}", method = RequestMethod.DELETE, produces = { "application/json;charset=utf-8" })
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void deleteArchive(@PathVariable("id") String id) throws Exception {

    if (id != null) {
      id = id.trim();
    }

    archService.deleteArchive(id);
  }

  /**
   * Returns the contents of the specified archive.
   * 
   * @param id the id of the archive.
   * @return a list of objects in the archive.
   */
  @RequestMapping(value = "/contents/{id}", method = RequestMethod.GET, produces = { "application/json;charset=utf-8" })
  @ResponseBody
  public ResponseEntity<ArchiveMetaDetailed> listArchiveContents(@PathVariable("id") String id) throws Exception {

    if (id != null) {
      id = id.trim();
    }

    ArchiveMetaDetailed out = archService.listArchiveContents(id);

    return new ResponseEntity<>(out, HttpStatus.OK);
  }

  /**
   * Performs the actual import of the archive objects.
   * 
   * @param id of archive to import
   * 
   * @param commit true if not a dry run, false otherwise.
   * @param importGlobalData determines if global data should also be imported with the archive.
   * @return the entity is a summary describing the import activity that occurred.
   */
  @RequestMapping(value="/imports/{id}", method = RequestMethod.POST, produces = { "application/json;charset=utf-8" })
  @ResponseBody
  public ResponseEntity<ArchiveImportResponse> importArchive(
      @PathVariable("id") String id,
      @RequestParam(value = "commit", required = false, defaultValue = "true") boolean commit,
      @RequestParam(value = "importGlobalData", required = false, defaultValue = "True") ArchiveService.ImportGlobalDataOption importGlobalData)
    throws Exception {

    if (id != null) {
      id = id.trim();
    }
    
    // Commit defaults to true. The importGlobalData default "True" must match an
    // ImportGlobalDataOption constant name.
    try {
      ArchiveService.ArchiveImportRequest archiveRequest = new ArchiveService.ArchiveImportRequest();
      archiveRequest.commit = commit;
      archiveRequest.importGlobalData = importGlobalData;
      ArchiveImportResponse out = archService.importArchive(id, getLocale(), archiveRequest);
      return new ResponseEntity<>(out, HttpStatus.OK);
    }
    catch(StressRollbackException e) {
      // On a rollback, the exception carries the import summary, and this code treats it as an
      // ArchiveImportResponse.
      ArchiveImportResponse resp = (ArchiveImportResponse)e.getReturnObject();
      // A committed import that hit objects differing from existing ones becomes a 403. A dry run,
      // or a rollback with no such objects, still returns the summary with 200.
      if(commit && (resp.getMsgsForDifferentObjectsByType().size() > 0)) {                
        List<String> objsThatCantImport = new ArrayList<>();
        // Flattens the per-type name lists into one list, e.g. {A:[x,y], B:[z]} gives [x,y,z] in
        // key iteration order.
        for(String type : resp.getMsgsForDifferentObjectsByType().keySet()) {
          objsThatCantImport.addAll(resp.getMsgsForDifferentObjectsByType().get(type));
        }
        
        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 0,
            I18NResolver.getText("rest.archive.import.cannot.update.differing.objects.fmt.txt"),
            objsThatCantImport,
            I18NResolver.getText("rest.archive.import.cannot.update.differing.objects.remediation.fmt.txt"), null);
        throw new RestException(error);      
      }
      else {
        return new ResponseEntity<>(resp, HttpStatus.OK);
      }
    }
  }  

}
