/*
 * Reads an archive manifest in properties format and indexes its file entries. The put, remove and
 * clear overrides record keys in mankeyOrder, so keys() replays them in insertion order.
 * load(Reader) walks those keys and parses each value under the FileMeta. prefix as JSON. add then
 * files each entry by manifest key and by inid. The data checks query these two maps, so they
 * reflect only what load(Reader) has indexed. Stream-based loading and storing, and keySet, are
 * refused.
 */
package com.ralnoro.stress.rest.services.archive;

import com.ralnoro.stress.rest.reps.ArchFileMetaPersisted;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.type.TypeReference;

/**
 * Models the archive manifest; descends from Properties just
 * in order to reuse functionality.
 */
public class ArchiveManifest extends Properties {

  private static final long serialVersionUID = 1L;

  /* This structure is just here so we can repeatably return the 
   * contents of the manifest file in the order they were added.
   */
  private Set<String> mankeyOrder = new LinkedHashSet();

  /**
   * Keys are full property keys including the FileMeta. prefix, copied onto each entry during
   * load.
   */
  public Map<String, ArchFileMetaPersisted> mankeyToFileMeta = new LinkedHashMap();

  /**
   *  A reverse lookup of the manifest.
   */
  public Map<Integer, SortedSet<ArchFileMetaPersisted>> inidToFiles = new LinkedHashMap();

  public static final String KEYPFX_FILE_META = "FileMeta.";

  /**
   * containsProjectData uses this path suffix to exclude the global data file.
   */
  public static final String GLOBAL_DATA_PATH = "GlobalData/" + LeafFilename.CSV_DATA.getFilename();


  public Map<String, ArchFileMetaPersisted> getManifestKeyToFileMeta() {
    return mankeyToFileMeta;
  }

  public void setManifestKeyToFileMeta(Map<String, ArchFileMetaPersisted> mankeyToFileMeta) {
    this.mankeyToFileMeta = mankeyToFileMeta;
  }


  public boolean containsAnyData() {
    return containsGlobalData() || containsProjectData();
  }


  public boolean containsGlobalData() {
    // global data files are stored under inid -1
    return inidToFiles.containsKey(Inid.GLOBAL_DATA_INID);
  }


  public boolean containsProjectData() {
    /* Looks for any data file that is not the global data file. */
    for (ArchFileMetaPersisted meta : mankeyToFileMeta.values()) {
      String key = meta.getManifestKey();
      // The leading slash means only a file whose last path element is exactly the CSV data name
      // counts. For example, "P1/" plus that name matches, but any key ending in GLOBAL_DATA_PATH
      // does not.
      if (key.endsWith("/" + LeafFilename.CSV_DATA.getFilename())
          && !key.endsWith(GLOBAL_DATA_PATH))
      {
        return true;
      }
    }
    return false;
  }


  public void load(Reader reader) throws IOException {
    // super.load calls put for each entry, which records the key order in mankeyOrder before the
    // loop reads keys().
    super.load(reader);

    try {
      for (Enumeration<Object> e = keys(); e.hasMoreElements();) {
        String mankey = (String) e.nextElement();
        String value = getProperty(mankey);

        if (mankey.startsWith(KEYPFX_FILE_META)) {
          ArchFileMetaPersisted meta =
              ArchUtils.getObjMapper().readValue(value,
                  new TypeReference<ArchFileMetaPersisted>() {
                  });
          // The property key is copied onto the entry so add can index it by manifest key.
          meta.setManifestKey(mankey);
          add(meta);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


  private void add(ArchFileMetaPersisted file) {
    mankeyToFileMeta.put(file.getManifestKey(), file);

    int inid = file.getInid();
    SortedSet<ArchFileMetaPersisted> files = inidToFiles.get(inid);
    if (files == null) {
      // TreeSet orders entries by their natural ordering, so ArchFileMetaPersisted must be
      // Comparable. Two entries that compare equal collapse into one.
      files = new TreeSet();
      inidToFiles.put(inid, files);
    }
    files.add(file);
  }


  public synchronized Enumeration<Object> keys() {
    // Returns a snapshot copy, so iteration is unaffected if the manifest changes meanwhile.
    return Collections.enumeration(new ArrayList(mankeyOrder));
  }


  public Set keySet() {
    // the parent's key set doesn't follow the insertion order kept in mankeyOrder
    throw new UnsupportedOperationException("Use keys() instead");
  }


  public Object put(Object k, Object v) {
    // The cast makes any non-String key fail with ClassCastException before it is stored.
    mankeyOrder.add((String) k);
    return super.put(k, v);
  }


  public Object remove(Object key) {
    mankeyOrder.remove(key);
    return super.remove(key);
  }


  public void clear() {
    mankeyOrder.clear();
    super.clear();
  }


  public void load(InputStream inStream) throws IOException {
    // Byte-stream loading is refused, so entries are indexed only through load(Reader).
    throw new UnsupportedOperationException();
  }


  public void save(OutputStream out, String comments) {
    // Writing the manifest out through the inherited Properties methods is refused as well.
    throw new UnsupportedOperationException();
  }


  public void store(OutputStream out, String comments) {
    throw new UnsupportedOperationException();
  }

}
