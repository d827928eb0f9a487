/*
 * Builds and parses archive identifiers. An id is the Base64 of the UTF-8 text
 * "<location>_<rest>". For user storage, rest is the archive name. For workgroup storage, rest is
 * the upper-cased workgroup, a slash, then the name. parseID reverses this to fill location,
 * archive name and workgroup, and getUserSeenPath turns those into a display path.
 */
package com.ralnoro.stress.rest.services.archive;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.annotate.JsonIgnore;

public class ArchiveID {

  
  private ArchiveLocation location;    // WorkgroupStorage or UserStorage
 
  
  private String id;  // The base64-encoded <Location>_<ArchivePath>

  private String archiveName;     // just the archive filename part, not including folder
  private String workgroup;       // only for workgroups
  
  /**
   * A fixed charset lets encode and decode round-trip the same text on any platform default.
   */
  private static final String UTF_8 = "utf-8";
  
  public ArchiveID() {
    // just for jackson bean serialization
  }
  
  private ArchiveID(ArchiveLocation location, String id,  
    String archiveName, String workgroup) 
  {
    this.location = location;
    this.id = id;
    this.archiveName = archiveName;
    this.workgroup = workgroup;
  }

  public static String newUserStorageArchiveId(String archiveName) throws IOException {
    return encode(ArchiveLocation.UserStorage.name()
        + "_" + archiveName);
  }
  
  
  public static String newWorkgroupStorageArchiveID(String wg, String archiveName) throws IOException {
    // For example, wg "sales" with name "q1.zip" gives the text WorkgroupStorage_SALES/q1.zip
    // before Base64 encoding.
    String tsp = wg.toUpperCase() + "/" + archiveName;
    return encode(ArchiveLocation.WorkgroupStorage.name()
        + "_" + tsp);
  }

  public static ArchiveID parseID(String id) throws IOException {
    String s = decode(id);
    
    // Splitting at the first underscore works because neither ArchiveLocation constant contains
    // one. Any underscores inside the workgroup or name stay in last.
    int i = s.indexOf('_');
    if (i < 0) {
      throw new StressException("services.archive.unrecognized.id.fmt.txt", id);
    }
    
    String storageLocation = s.substring(0, i); 
    String last = s.substring(i + 1);

    try {
      ArchiveLocation loc = ArchiveLocation.valueOf(storageLocation);
      
      if (loc == ArchiveLocation.WorkgroupStorage) {
        String[] tspSplit = Utils.splitLastPathElement(last);
        String wg = tspSplit[0];
        String archiveName = tspSplit[1];
        
        // The original encoded string is kept as id rather than being re-encoded from the parts.
        return new ArchiveID(ArchiveLocation.WorkgroupStorage, id, archiveName, wg);
      } else if (loc == ArchiveLocation.UserStorage) {
        return new ArchiveID(ArchiveLocation.UserStorage, id, last, null);
      } else {
        throw new RuntimeException("Unexpected archive location:" + loc);
      }
      
    } catch (IllegalArgumentException e) {
      throw new StressException("services.archive.unrecognized.id.fmt.txt", id);
    }
  }
  
  
  private static String encode(String s) throws IOException {
    return Base64.encodeBase64String(s.getBytes(UTF_8));
  }
  
  private static String decode(String s) throws IOException {
    return new String(Base64.decodeBase64(s), UTF_8);
  }
  
  @JsonIgnore
  public String getUserSeenPath() {
    // User-storage archives have no workgroup, so they are shown under a fixed placeholder folder
    // instead.
    if (this.location == ArchiveLocation.UserStorage) {
      return "/<Private User Storage>/" + this.archiveName;
    } else {
      return getTypelessSurrogatePath();
    }
  }
  
  @JsonIgnore
  public String getTypelessSurrogatePath() {
    return this.workgroup + "/" + this.archiveName;
  }
  
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public ArchiveLocation getLocation() {
    return location;
  }

  public void setLocation(ArchiveLocation location) {
    this.location = location;
  }

  public String getArchiveName() {
    return archiveName;
  }

  public void setArchiveName(String archiveName) {
    this.archiveName = archiveName;
  }

  public String getWorkgroup() {
    return workgroup;
  }

  public void setWorkgroup(String workgroup) {
    this.workgroup = workgroup;
  }

  public String toString() {
    return Utils.toLogString(this);
  }

}
