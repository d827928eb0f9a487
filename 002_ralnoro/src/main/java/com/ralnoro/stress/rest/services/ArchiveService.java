/*
 * Serializes archive operations on one shared midtier lock and hands each one to ArchiveExporter
 * or ArchiveImporter. Every public operation takes the same named lock before delegating and
 * releases it in a finally block, so archive operations never overlap, even when delegation
 * throws. Operations given an archive id first pass it through validateID, which accepts the id
 * only if it names an archive listed at its own location. importArchive then decides whether the
 * result counts as committed. The two nested request classes carry the caller's choices into the
 * export and import code.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.MidtierLocker;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressRollbackException;
import com.ralnoro.stress.rest.reps.ArchiveCreateRequestObj;
import com.ralnoro.stress.rest.reps.ArchiveCreateResponse;
import com.ralnoro.stress.rest.reps.ArchiveImportResponse;
import com.ralnoro.stress.rest.reps.ArchiveMetaBrief;
import com.ralnoro.stress.rest.reps.ArchiveMetaDetailed;
import com.ralnoro.stress.rest.services.archive.ArchiveExporter;
import com.ralnoro.stress.rest.services.archive.ArchiveID;
import com.ralnoro.stress.rest.services.archive.ArchiveImporter;
import com.ralnoro.stress.rest.services.archive.ArchiveLocation;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ArchiveService extends BaseService implements IArchiveService {

  /** Saves the Spring object(singleton). */
  public static IArchiveService archiveService;

  /**
   * Session attribute that, when Boolean.TRUE, tells data loads not to run DDL statements (such as
   * index creation) while an archive is being processed.
   */
  public static final String SESSION_ATTR_DO_NOT_EXECUTE_DDL_STATEMENTS_DURING_ARCHIVE =
      ArchiveService.class.getName() + ".doNotExecuteDdlStatementsDuringArchive";

  @Autowired private MidtierLocker locker;
  
  public ArchiveService() {
    // Publishes this instance through the static field, so code outside Spring wiring reaches the
    // most recently constructed instance.
    archiveService = this;
  }

  @Override
  @Transactional
  public ArchiveCreateResponse createArchive(ArchiveCreateRequest request) {

    lock();

    try {
      // The locale comes from getLocale here, whereas uploadArchive and importArchive take one
      // from the caller.
      return ArchiveExporter.createArchive(request, getLocale());
    } finally {
      unlock();
    }
  }

  @Override
  public List<ArchiveMetaBrief> listArchives() {

    lock();

    try {
      return ArchiveExporter.listArchives();
    } finally {
      unlock();
    }
  }
  
  @Override
  public void downloadArchive(String id, HttpServletResponse servletResponse)
      throws IOException {

    lock();

    try {
      ArchiveExporter.downloadArchive(validateID(id), servletResponse);
    } finally {
      unlock();
    }
  }  

  @Override
  public ArchiveMetaBrief uploadArchive(ArchiveLocation loc, String wg,
      String name, boolean expand, InputStream is, Locale locale) throws IOException {

    lock();

    try {
      return ArchiveExporter.uploadArchive(loc, wg, name, expand, is, locale);
    } finally {
      unlock();
    }
  }
  
  @Override
  public void deleteArchive(String id) throws Exception {

    lock();

    try {
      ArchiveExporter.deleteArchive(validateID(id));
    } finally {
      unlock();
    }
  }
  
  @Override
  public ArchiveMetaDetailed listArchiveContents(String id) throws Exception {
    
    lock();

    try {
      return ArchiveImporter.listArchiveContents(validateID(id));
    } finally {
      unlock();
    }
  }
  
  
  @Override
  @Transactional
  public ArchiveImportResponse importArchive(String id, Locale locale,
      ArchiveImportRequest archiveRequest) throws Exception {
    
    lock();
    
    try {
      ArchiveImportResponse out = ArchiveImporter.importArchive(validateID(id),
          locale, archiveRequest);
      // An import counts as committed only when the caller asked to commit and the importer
      // reported no messages for differing objects; for example, commit=true with one such message
      // type still falls through to the throw below.
      if (archiveRequest.commit
          && out.getMsgsForDifferentObjectsByType().size() == 0) {
        out.committed = true;
        return out;
      }
      out.committed = false;
      // Every non-committed outcome, including a plain dry run with commit false, leaves through
      // this exception, which carries the response with committed set to false.
      throw new StressRollbackException(out);
    } finally {
      // Runs both after the return and after the throw above, so the lock is released on every
      // path.
      unlock();
    }
  }

  /**
   * Lock archive operations(since calling the file system directly)
   */
  private void lock() {
    // The same literal name appears in unlock; changing one without the other would leave the lock
    // held forever.
    locker.lock("com.ralnoro.risk.stress.archive.filesystem.management");
  }

  private void unlock() {
    locker.unlock("com.ralnoro.risk.stress.archive.filesystem.management");
  }

  /** Parse the id, and validate that it matched one of the allowable archives*/
  private ArchiveID validateID(String id) throws IOException {   
    // Parsing comes first so that the listing is limited to the location encoded in the id.
    ArchiveID out = ArchiveID.parseID(id);
    List<ArchiveMetaBrief> archs = ArchiveExporter.listArchives(
        out.getLocation());
    boolean found = false;
    for(ArchiveMetaBrief arch : archs) {
      // Compares the raw id string, not the parsed form, so an id that parses but differs in text
      // from the listed id is refused.
      if(id.equals(arch.id)) {
        found = true;
        break;
      }
    }
    if(!found) {
      throw new StressException("services.archive.id.not.found.fmt.txt", id);
    }
    // Returns a fresh parse of the same string rather than reusing out.
    return ArchiveID.parseID(id);
  }
  
  public enum ImportGlobalDataOption {
    True,
    False,
    AsProjectData;
  }
  
  /** Requested characteristics of a import operation*/
  public static class ArchiveImportRequest {
    // Do we actually perform modifications or not(does a roll back instead)
    public boolean commit = false;
    /**
     * No default is given, so this stays null unless the request sets it.
     */
    public ImportGlobalDataOption importGlobalData;
    public boolean isCommit() {
      return commit;
    }
    public void setCommit(boolean commit) {
      this.commit = commit;
    }
    public ImportGlobalDataOption getImportGlobalData() {
      return importGlobalData;
    }
    public void setImportGlobalData(ImportGlobalDataOption importGlobalData) {
      this.importGlobalData = importGlobalData;
    }
    @Override
    public String toString() {
      return Utils.toLogString(this);
    }
  }

  /** Requested characteristics of a created archive state */
  public static class ArchiveCreateRequest {

    public ArchiveLocation location;
    private String wg;
    public String name = ""; // What to call the archive
    public boolean expanded = false;
    public boolean includeProjectData = false;
    public boolean includeGlobalData = false;
    private List<ArchiveCreateRequestObj> objs = new ArrayList<>();

    /**
     * Leaves location and wg null, name empty, every flag false, and objs an empty list.
     */
    public ArchiveCreateRequest() {
      // JSON object
    }

    /**
     * Unlike setName and setWg, this constructor stores name and wg as given, without trimming or
     * turning blanks into null.
     */
    public ArchiveCreateRequest(String name, String wg, boolean expand) {
      this.name = name;
      this.wg = wg;
      this.expanded = expand;

    }

    public ArchiveLocation getLocation() {
      return location;
    }

    public void setLocation(ArchiveLocation location) {
      this.location = location;
    }

    /** Report group or null for global */
    public String getWg() {
      return wg;
    }

    /** Report group or null for global */
    public void setWg(String wg) {
      this.wg = wg;
      // Worked example: " G1 " is stored as "G1", "   " becomes null (global), and null stays
      // null.
      if (wg != null) {
        wg = wg.trim();
        if (wg.length() == 0) {
          wg = null;
        }
        this.wg = wg;
      }
    }

    /** Name of the archive */
    public String getName() {
      return name;
    }

    /** Name of the archive, trimmed; <code>null</code> becomes empty */
    public void setName(String name) {
      this.name = name == null ? "" : name.trim();
    }

    /**
     * The bean property is named expand while the field is expanded, so both spellings reach the
     * same flag.
     */
    public boolean isExpand() {
      return expanded;
    }

    public void setExpand(boolean expand) {
      this.expanded = expand;
    }

    public List<ArchiveCreateRequestObj> getObjs() {
      return objs;
    }

    public void setObjs(List<ArchiveCreateRequestObj> objs) {
      // Keeps the caller's list reference, so the caller's later changes show here; passing null
      // replaces the empty default with null.
      this.objs = objs;
    }

    public boolean isIncludeProjectData() {
      return includeProjectData;
    }

    public void setIncludeProjectData(boolean includeProjectData) {
      this.includeProjectData = includeProjectData;
    }
    
    public boolean isIncludeGlobalData() {
      return includeGlobalData;
    }

    public void setIncludeGlobalData(boolean includeGlobalData) {
      this.includeGlobalData = includeGlobalData;
    }

    @Override
    public String toString() {
      return Utils.toLogString(this);
    }

  }
}
