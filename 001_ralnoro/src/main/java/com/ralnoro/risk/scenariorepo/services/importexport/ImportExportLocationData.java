package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.api.ServerLocationType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * Holds the raw import/export parameters plus the values that resolve() derives from them; the
 * resolved fields stay null until resolve() or the setters fill them.
 */
public class ImportExportLocationData {

  private ImportExportInputData _inputParameters;

  public ImportExportLocationData(Map<String, String[]> nameValuePairs) {
    _inputParameters = new ImportExportInputData(nameValuePairs);
    _resolved = false;
  }

  public ImportExportLocationData(ServerLocationType locationType,
      String location, String fileName) {
    this(locationType, location, fileName, new HashMap<String, String[]>());
  }

  public ImportExportLocationData(ServerLocationType locationType,
      String location, String fileName, Map<String, String[]> nameValuePairs) {
    // Writes into the caller's map, so any fileName, location or locationType entries already
    // there are replaced.
    nameValuePairs.put("fileName",
        new String[] { fileName });
    nameValuePairs
        .put("location", new String[] { location });
    // A null location type is stored as PATH, so resolve() never sees a null type from this
    // constructor and skips the SWC, group and WORK defaulting.
    if ( locationType == null )
      locationType = ServerLocationType.PATH;
    nameValuePairs.put("locationType",
        new String[] { locationType.name() });
    _inputParameters = new ImportExportInputData(nameValuePairs);
    _resolved = false;
  }

  /**
   * The original input parameters input to the constructor
   */
  public ImportExportInputData getInputParameters() {
    return _inputParameters;
  }

  // used to evaluate resolved values.
  private boolean _resolved = false;
  private String _fileNameResolved;
  private String _locationResolved;
  private ServerLocationType _locationTypeResolved;

  public boolean isResolved() {
    return _resolved;
  }

  public void setResolved(boolean resolved) {
    _resolved = resolved;
  }

  public String getFileNameResolved() {
    return _fileNameResolved;
  }

  public void setFileNameResolved(String fileName) {
    _fileNameResolved = fileName;
  }

  public String getLocationResolved() {
    return _locationResolved;
  }

  public void setLocationResolved(String location) {
    _locationResolved = location;
  }

  public ServerLocationType getLocationTypeResolved() {
    return _locationTypeResolved;
  }

  public void setLocationTypeResolved(ServerLocationType locationType) {
    _locationTypeResolved = locationType;
  }

  /**
   * This function is used to determine if the parameters are defining a data
   * set.
   * 
   * This returns true if the file name suffix is "sas7bdat".
   * 
   * @return true if the file name suffix is "sas7bdat"
   */
  public boolean isDataSet() {
    return getFileNameWithSuffix().toLowerCase().endsWith(".sas7bdat");
  }

  public boolean isCSVFile() {
    return getFileNameWithSuffix().toLowerCase().endsWith(".csv");
  }

  public boolean isExcelFile() {
    return getFileNameWithSuffix().toLowerCase().endsWith(".xlsx");
  }

  /**
   * Returns the file name including its suffix, preferring the resolved file
   * name over the file name input parameter.
   * 
   * @return the file name with its suffix, or an empty string if no file name
   *         is set
   */
  public String getFileNameWithSuffix() {
    // A non-empty resolved name wins; an empty one falls back to the input parameter, and both
    // empty gives "", so the suffix checks never see null.
    String fileName = getFileNameResolved();
    if ( StringUtils.isEmpty(fileName) )
      fileName = _inputParameters.getFileName();
    return (StringUtils.isEmpty(fileName)) ? "" : fileName;
  }

  /**
   * If the file name input parameter is not null, this function will return a
   * file name string with no suffix. For example, by passing the file name
   * input parameter "scenario1.sas7bdat", this function would return
   * "scenario1".
   * 
   * @return a file name string with no suffix (if file name is overwritten
   *         externally
   */
  public String getFileNameWithNoSuffix() {
    String fileName = getFileNameResolved();
    if ( StringUtils.isEmpty(fileName) )
      fileName = _inputParameters.getFileName();
    if ( StringUtils.isEmpty(fileName) )
      return "";
    // Cuts at the first dot, so "scen.v2.sas7bdat" yields "scen", not "scen.v2".
    int dotIndex = fileName.indexOf('.');
    if ( dotIndex == -1 )
      return fileName;
    return fileName.substring(0, dotIndex);
  }

  /**
   * Resolution is the process of determining, based on input parameters,
   * locationType, location, and fileName.
   * 
   * @param directoryUtil
   * @param populateDefaults
   */
  public void resolve(DirectoryUtil directoryUtil, boolean populateDefaults) {
    ImportExportInputData inputParameters = getInputParameters();
    Log log = LogFactory.getLog(this.getClass());

    log.debug("resolving: "+inputParameters.toDebugString());
    
    String location = inputParameters.getLocation();
    ServerLocationType locationType = inputParameters.getLocationType();

    if ( locationType == null ) {
      // Both the SWC key and property must be non-empty; a key alone falls through to the group or
      // default checks.
      if ( !StringUtils.isEmpty(inputParameters.getSwcKey()) &&
           !StringUtils.isEmpty(inputParameters.getSwcProperty()) ) {
        log.debug("SWC USED.");
        String swcKey = inputParameters.getSwcKey();
        String swcProperty = inputParameters.getSwcProperty();
        String swcSubDir = inputParameters.getSwcSubDirectory();
        location = directoryUtil.getSWCPath(swcKey, swcProperty, swcSubDir);
      } else if ( !StringUtils.isEmpty(inputParameters.getGroupName())) {
        log.debug("GROUP NAME SET: "+inputParameters.getGroupName());
        location = directoryUtil.getWorkGroupPortedScenariosPath(inputParameters.getGroupName());
        log.debug("location now."+location);
      } else if ( populateDefaults && StringUtils.isEmpty(location)) {
        // if user didn't provide a input directory or location and populate
        // defaults is set to true, default the directory to the current users
        // WORK directory.
        location = directoryUtil.getLibPath("WORK");
        
      }
      locationType = ServerLocationType.PATH;
    } else if ( ServerLocationType.SHARED.equals(locationType) ) {
      location = directoryUtil.getSharedDataDirectoryPath();
      locationType = ServerLocationType.PATH;
    } else if ( ServerLocationType.WORKGROUP.equals(locationType) ) {
      // For WORKGROUP the input location is taken as the group name, not a directory.
      location = directoryUtil.getWorkGroupPortedScenariosPath(location);
      locationType = ServerLocationType.PATH;
    } 

    setResolved(true);
    setLocationResolved(location);
    setLocationTypeResolved(locationType);
    String resolvedFilename = inputParameters.getFileName();
    // Combined exports with no file name get a generated name of "S" plus 16 random digits plus
    // ".sas7bdat", e.g. "S0123456789012345.sas7bdat", so isDataSet() reports true for it.
    if (StringUtils.isEmpty(resolvedFilename) && inputParameters.areExportsCombined()) {
      resolvedFilename = "S" + RandomStringUtils.randomNumeric(16) + ".sas7bdat";
    } 
    setFileNameResolved(resolvedFilename);
    log.debug("resolved to   locationType = " + locationType + "  location="+location + " fileName="+getFileNameResolved());
  }

  public String toDebugString() {
    StringBuilder sb = new StringBuilder();
    // Any failure while building the text is swallowed and the partial string is returned, so
    // debug logging cannot throw.
    try {
  
      sb.append(" isResolved="+String.valueOf(_resolved));
      sb.append(" locationResolved=");
      sb.append(String.valueOf(_locationResolved));
      sb.append(" locationTypeResolved=");
      sb.append(String.valueOf(_locationTypeResolved));
      sb.append(" fileNameResolved=");
      sb.append(String.valueOf(_fileNameResolved));
      sb.append("  originalInput=");
      sb.append(getInputParameters().toDebugString());
    } catch ( Exception e ) {
      
    }
    return sb.toString();
  }

}
