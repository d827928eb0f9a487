package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.comparators.FunctionSetComparator;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;

/*
 * Manages function set for data export and import--copying them from workgroup to zip file, and unloading them from the zip file to workgroup.
 */
public class FunctionSetExportImportHelper implements ExportImportContentAdaptor {
  private static final Log logger = LogFactory.getLog(FunctionSetExportImportHelper.class);

  // To parse file names read in the export zip archive--skipping beyond the functions folder plus 1 for the '/'
  public static final int FUNCTIONS_KEY_LENGTH = "functions".length() + 1;

  private DirectoryService directoryService;
  private ImportDataContentType importType;
  private FunctionSetContainer functionSetContainer;
  private List<String> functionSetNames;
  private Map<String, byte[]> content;
  private Map<String, String> checksums;
  private String workgroupName;
  private ModelingSystemRep modelingSystemRep;

  /*
   * Construct for reading from workgroup and writing to zip file.
   */
  public FunctionSetExportImportHelper(FunctionSetContainer functionSetContainer, ImportDataContentType importType, DirectoryService directoryService,
      String workgroupName) {
    this.functionSetContainer = functionSetContainer;
    this.importType = importType;
    this.directoryService = directoryService;
    this.workgroupName = workgroupName;
  }

  /*
   * Construct for reading from zip file and writing to workgroup; checksums and function set names are optional.
   */
  public FunctionSetExportImportHelper(ImportDataContentType importType, DirectoryService directoryService, Map<String, byte[]> content, @Nullable Map<String,String> checksums,
          @Nullable List<String> functionSetNames, String workgroupName) {
    this.importType = importType;
    this.directoryService = directoryService;
    this.content = content;
    this.checksums = checksums;
    this.functionSetNames = functionSetNames;
    this.workgroupName = workgroupName;
  }

  @Override
  public List<String> readContentForExport(ZipOutputStream zipOutputStream) throws MimException {
    try {
      // A new map on each export holds the SHA-256 checksum of every file added to the zip.
      // getChecksums exposes it afterwards.
      checksums = new HashMap<>();
      readContentsToZip(zipOutputStream);
      return functionSetContainer.getFunctionSetNamesInternal(); // names of function sets being stored in zip.
    } catch (Exception e) {
      // MimExceptions, including the missing-set error from readContentsToZip, are rethrown as
      // they are. Any other failure becomes a generic export error chosen by import type.
      logger.error(String.format("Exception encountered trying to read function set file(s) for adding to zip file: %s", e.getMessage()));
      if(e instanceof MimException) {
        throw (MimException)e;
      } else {
        throw new MimDataExportException(getExportErrorMessage());
      }
    }
  }

  private String getExportErrorMessage() {
    if (importType == ImportDataContentType.alaCarte)
      return Messages.getString("FunctionSetExportImportHelper.Error.FunctionSetsNotExported.txt");
    else if (importType == ImportDataContentType.blackBoxModelGroup)
      return Messages.getString("FunctionSetExportImportHelper.Error.ContentPackage.FunctionSetsNotExported.txt");
    else if (importType == ImportDataContentType.modelingSystem)
      return Messages.getString("FunctionSetExportImportHelper.Error.ModelingSystem.FunctionSetsNotExported.txt");
    return Messages.getString("FunctionSetExportImportHelper.Error.FunctionSetsNotExported.txt"); // Default should never be used
  }

  @Override
  public List<String> writeContentForImport() throws MimException {
    // Returns null for an import type with no function set handling.
    if (importType == ImportDataContentType.alaCarte || importType == ImportDataContentType.blackBoxModelGroup)
      return writeFunctionSetsForAlaCarteImport();
    else if (importType == ImportDataContentType.modelingSystem)
      return writeFunctionSetsForModelingSystemImport();
    else
      return null;
  }
  
  private List<String> writeFunctionSetsForAlaCarteImport() {
    checkContentComplete();
    List<String> functionSetNamesToCopy = new ArrayList<>();
    boolean dataSetExists = false;
    try {
      Map<String, byte[]> existingFunctionSets = new HashMap<>();
      String functionSetDirPath = directoryService.getDirPath(DirectoryType.INPUT_FUNCTION_SETS, workgroupName);

      for (Entry<String, byte[]> functionSetEntry : content.entrySet()) {
        // Keys look like "functions/x.sas7bdat" or "functions\x.sas7bdat"; skipping
        // FUNCTIONS_KEY_LENGTH (9 + 1 = 10) characters leaves "x.sas7bdat" whichever separator was
        // used.
        String functionSetName = functionSetEntry.getKey().substring(FUNCTIONS_KEY_LENGTH);
        String pathOnServer = getFunctionSetPath(functionSetDirPath, functionSetName);
        dataSetExists = directoryService.doesFileExist(functionSetDirPath, functionSetName);
        // New files are only collected here and written after the comparison. This way a failing
        // checksum comparison stops the import before anything is written.
        if (!dataSetExists) { // If this data set does not currently exist on the server, simply copy it there
          functionSetNamesToCopy.add(functionSetName);
          continue;
        }
        // Otherwise, retrieve it for comparison purposes
        byte[] existingFunctionSet = directoryService.readFromServerFile(pathOnServer);
        existingFunctionSets.put(functionSetName, existingFunctionSet);
      }

      // Compares new function set content with existing
      if (MapUtils.isNotEmpty(existingFunctionSets)) {
        FunctionSetComparator comparator = new FunctionSetComparator(content, existingFunctionSets, checksums);
        comparator.checksumFunctionSets();
      }

      // Copy all function sets without preexisting name to workgroup/functions folder (top-level/unversioned).
      if (CollectionUtils.isNotEmpty(functionSetNamesToCopy)) {
        for (String functionSetToCopy : functionSetNamesToCopy) {
          String functionSetFullPath = getFunctionSetPath(functionSetDirPath, functionSetToCopy);
          String fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '/', functionSetToCopy);
          // Try the '/' separator first, then '\' for archives built on Windows. If a name is
          // under neither key, nothing is written for it.
          if(content.containsKey(fsKey)) {
            directoryService.writeToServerFile(content.get(fsKey), functionSetFullPath);
          } else {
            fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '\\', functionSetToCopy);
            if(content.containsKey(fsKey)) {
              directoryService.writeToServerFile(content.get(fsKey), functionSetFullPath);
            }
          }
        }
      }
      return functionSetNamesToCopy;
    } catch (Exception e) {
      String errorMsg = null;
      if(importType == ImportDataContentType.alaCarte) {
        logger.error("Error occurred when loading function set(s) for a la carte import.", e);
        errorMsg = MessageFormat.format(Messages.getString("BaseExportImportServiceImpl.Error.AlaCarte.LoadingFunctionSets.fmt"), e.getMessage());
      } else if(importType == ImportDataContentType.blackBoxModelGroup) {
        logger.error("Error occurred when loading function set(s) for black-box model group.", e);
        errorMsg = MessageFormat.format(Messages.getString("BaseExportImportServiceImpl.Error.BlackBoxModelGroup.LoadingFunctionSets.fmt"), e.getMessage());
      }
      throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.FUNCTION_SET_UNPACKING_FAILED, 
          errorMsg, 
          functionSetNamesToCopy); 
    }
  }
  
  private List<String> writeFunctionSetsForModelingSystemImport() {
    checkContentComplete();
    try {
      List<String> filenames = new ArrayList<>();
      // setModelingSystemRep has to be called before a modeling system import.
      String functionSetDirPath = directoryService.createModelingSystemFunctionSetDirectory(modelingSystemRep);

      // functionSetNames must not be null on this path, or the loop throws. The
      // checkContentComplete call above has already required every name to be present in content.
      for (String functionSetToCopy : functionSetNames) {
        // Either the sas7bdat or sas7bndx file may be missing and directoryService.writeToServerFile() 
        // throws an exception, so have to check for null before writing to server
        String fullFilename = DataExportImportUtil.composeFilename(functionSetToCopy, "sas7bdat");
        // The .sas7bdat name is returned even when content has no bytes for it and nothing is
        // written.
        filenames.add(fullFilename); // Return full filenames with .sas7bdat extension
        String functionSetFullPath = getFunctionSetPath(functionSetDirPath, fullFilename);
        String fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '/', fullFilename);
        // Handle case where the zip for model group was produced in Windows, using '\' as path separator.
        if(!content.containsKey(fsKey)) {
          fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '\\', fullFilename);
        }
        byte[] contentToWrite = content.get(fsKey);
        if(contentToWrite != null) {  //so write it when not null
          directoryService.writeToServerFile(content.get(fsKey), functionSetFullPath);
        }
                
        fullFilename = DataExportImportUtil.composeFilename(functionSetToCopy, "sas7bndx");
        fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '/', fullFilename);
        // Handle case where the zip for model group was produced in Windows, using '\' as path separator.
        if(!content.containsKey(fsKey)) {
          fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '\\', fullFilename);
        }
        contentToWrite = content.get(fsKey);
        if(contentToWrite != null) { //do same thing for sas7bndx
          functionSetFullPath = getFunctionSetPath(functionSetDirPath, fullFilename);
          directoryService.writeToServerFile(content.get(fsKey), functionSetFullPath);
        }
      }
      return filenames;
    } catch (Exception e) {
      // Import exceptions pass through unchanged; any other failure is logged and wrapped.
      // modelingSystemRep must be set first, because the log message reads it.
      if(e instanceof MimDataImportException) {
        throw (MimDataImportException)e;
      }
      logger.error(String.format("Error occurred when loading function set(s) for model system %s.", modelingSystemRep.getName() + modelingSystemRep.getEntityVersion()), e);
      throw new MimDataImportException(MimErrorType.FUNCTION_SET_UNPACKING_FAILED, 
            MessageFormat.format(Messages.getString("ModelingSystemServiceImpl.Error.LoadingFunctionSets.fmt"), e.getMessage()));
    }
  }

  // Builds the path of a function set file and requires that it lies within the function set directory.
  private String getFunctionSetPath(String functionSetDirPath, String fileName) throws Exception {
    String fullPath = directoryService.getFastSubDirPath(functionSetDirPath, fileName);
    // Both paths are made absolute and normalized before comparing, so a name containing ".." that
    // climbs out of the directory is caught. A name that resolves to the directory itself is
    // rejected as well.
    Path base = Paths.get(functionSetDirPath).toAbsolutePath().normalize();
    Path target = Paths.get(fullPath).toAbsolutePath().normalize();
    if (target.equals(base) || !target.startsWith(base))
      throw new IllegalArgumentException(String.format("Function set file name %s is not valid.", fileName));
    return fullPath;
  }

  // Confirms that function set names in user selected content are present in content to be unloaded.
  private void checkContentComplete() {
    List<String> functionSetNamesInContent = new ArrayList<>();
    for (Entry<String, byte[]> functionSetEntry : content.entrySet()) {
      String functionSetName = functionSetEntry.getKey().substring(FUNCTIONS_KEY_LENGTH);
      // Only the text after the last dot is dropped, so "a.sas7bdat" and "a.sas7bndx" both count
      // as "a". A key with no dot stays unchanged.
      functionSetName = StringUtils.substringBeforeLast(functionSetName, "."); // Strip out index and/or file extensions; looking only for names in content not duplicates
      if (!functionSetNamesInContent.contains(functionSetName))
        functionSetNamesInContent.add(functionSetName);
    }
    List<String> functionSetNamesNotInContent = new ArrayList<>();
    // With no requested names (null), the check always passes, whatever the content holds.
    if (functionSetNames != null) {
      for (String functionSetNameRequired : functionSetNames) {
        if (!functionSetNamesInContent.contains(functionSetNameRequired))
          functionSetNamesNotInContent.add(functionSetNameRequired);
      }
    }
    if (CollectionUtils.isNotEmpty(functionSetNamesNotInContent))
      throw new MimDataImportException(HttpStatus.BAD_REQUEST, Messages.getString("FunctionSetExportImportHelper.Error.FunctionSetsNotFound.txt"), functionSetNamesNotInContent);
  }

  // Adds the unversioned and versioned function sets to the zip; fails if any data set is missing.
  private void readContentsToZip(ZipOutputStream zos) throws Exception {
    String functionSetPath = directoryService.getDirPath(DirectoryType.INPUT_FUNCTION_SETS, workgroupName);
    List<String> missingFunctionSets = new ArrayList<>();
    // Top-level (unversioned) function sets
    if (CollectionUtils.isNotEmpty(functionSetContainer.getNonVersionedFunctionSetNames())) {
      for (String functionSetName : functionSetContainer.getNonVersionedFunctionSetNames())
        readFunctionSet(functionSetName, functionSetPath, null, missingFunctionSets, zos);
    }
    if (MapUtils.isNotEmpty(functionSetContainer.getVersionedFunctionSetNameMap())) {
      for (Entry<String, List<String>> functionSetEntry : functionSetContainer.getVersionedFunctionSetNameMap().entrySet()) {
        String fsVersion = functionSetEntry.getKey();
        List<String> versionedFunctionSetNames = functionSetEntry.getValue();
        if (CollectionUtils.isNotEmpty(versionedFunctionSetNames)) {
          String fsVersionPath = directoryService.getFastSubDirPath(functionSetPath, fsVersion);
          for (String functionSetName : versionedFunctionSetNames) {
            readFunctionSet(functionSetName, fsVersionPath, fsVersion, missingFunctionSets, zos);
          }
        }
      }
    }
    // Every set is read before this check, so the error lists all missing data sets at once
    // instead of only the first.
    if (CollectionUtils.isNotEmpty(missingFunctionSets))
      throw new MimDataExportException(HttpStatus.BAD_REQUEST, Messages.getString("FunctionSetExportImportHelper.Error.FunctionSetsNotFound.txt"), missingFunctionSets);
  }

  // Two files require export for each function set (sas7bdat and sas7bndx).
  private void readFunctionSet(final String functionSetName, final String functionSetPath, @Nullable final String functionSetVersion,
      List<String> missingFunctionSets, ZipOutputStream zos) throws Exception {
    String functionSetFilename = DataExportImportUtil.composeFilename(functionSetName, "sas7bdat");
    if (directoryService.doesFileExist(functionSetPath, functionSetFilename)) {
      String fullPath = directoryService.getFastSubDirPath(functionSetPath, functionSetFilename);
      addToZip(functionSetFilename, fullPath, zos);
    } else { // Flag missing data set for display in the exception thrown by the caller
      // Versioned sets are reported as "version/name", for example "v2/myfuncs"; unversioned sets
      // are reported as "myfuncs".
      if(StringUtils.isEmpty(functionSetVersion))
        missingFunctionSets.add(StringUtils.substringBeforeLast(functionSetFilename, "."));
      else
        missingFunctionSets.add(functionSetVersion + "/" + StringUtils.substringBeforeLast(functionSetFilename, "."));
    }

    // Don't fuss about missing index files at this time.
    functionSetFilename = DataExportImportUtil.composeFilename(functionSetName, "sas7bndx");
    // A missing index file is neither recorded nor reported.
    if (directoryService.doesFileExist(functionSetPath, functionSetFilename)) {
      String fullPath = directoryService.getFastSubDirPath(functionSetPath, functionSetFilename);
      addToZip(functionSetFilename, fullPath, zos);
    }
  }

  private void addToZip(final String functionSetFilename, final String functionSetPathAndName, ZipOutputStream zos) throws FileNotFoundException, IOException {
    // The entry name is the bare file name under "functions/", with no version folder, and the
    // import reads one file for each name: a set of the same name from another version is not
    // written again, so each checksum is that of the entry written.
    if (checksums.containsKey(functionSetFilename)) {
      return;
    }
    byte[] fileBytes = directoryService.readFromServerFile(functionSetPathAndName);
    String exportingChecksum = DigestUtils.sha256Hex(fileBytes);
    checksums.put(functionSetFilename, exportingChecksum);
    // Entries are always written with '/', which matches the first key the import side looks up.
    String zipEntryName = "functions/" + functionSetFilename;
    ZipEntry zipEntry = new ZipEntry(zipEntryName);
    zos.putNextEntry(zipEntry);
    zos.write(fileBytes);
    zos.closeEntry();
  }

  public Map<String, String> getChecksums() {
    return checksums;
  }
  
  public void setModelingSystemRep(ModelingSystemRep modelingSystemRep) {
    this.modelingSystemRep = modelingSystemRep;
  }
}
