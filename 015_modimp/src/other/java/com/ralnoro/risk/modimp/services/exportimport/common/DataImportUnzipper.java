package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.rest.reps.SystemSummaryRep;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.exportimport.ExportMarker;
import com.ralnoro.risk.modimp.services.exportimport.common.serializers.MipObjectMapper;
import com.ralnoro.risk.modimp.services.exportimport.reps.DataExportSummaryRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.util.Constants;
import com.ralnoro.risk.modimp.util.Messages;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.Charsets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpStatus;

/**
 * Utility class to extract import-relevant data from a compressed zip file.
 *
 */
public class DataImportUnzipper {

    private static final Log logger = LogFactory.getLog(DataImportUnzipper.class);

    /** The map that will store all the valid imported entities that were read. */
    private Map<ExportDataType, Collection<?>> importEntityMap;
    
    private ExportMarker exportMarker;
    
    /** The current MIP mapper  */
    private MipObjectMapper currentMipObjectMapper;
    
    /**
     *  Flag indicating whether the input data is of the current version or not.
     *  <p> The current version writes each import entity in a separate zip entry within the zip
     *  file.
     */
    private boolean currentVersion = true;
    
    /** Flag indicating whether the current version has been set explicitly. */
    private boolean versionForced = false;
    
    /** Enum indicating what type of content we are dealing with. */
    private ImportDataContentType contentType;    
    
    /**
     * Initialize the import data un-zipper.
     * @param currentMipObjectMapper the current object mapper
     * @param contentType the content type
     */
    public DataImportUnzipper(MipObjectMapper currentMipObjectMapper, ImportDataContentType contentType) {
        this.currentMipObjectMapper = currentMipObjectMapper;
        this.contentType = contentType;
    }
    
    /**
     * Initialize the import data un-zipper for use in determining whether we
     * are dealing with old or new format.
     */
    public DataImportUnzipper() {
    }
    
    /**
     * Unpackages the data from the zip for the list of entities to import. 
     * @param importName the name of the imported entity
     * @param importFullname the full name of the imported entity
     * @param importZipData raw bytes imported
     * @return a map of the entity types imported to the representations imported
     * @throws MimException when an exception occurs extracting/importing the data
     */
    public Map<ExportDataType, Collection<?>> unpackageImportData(String importName, String importFullname,
                                                                  byte[] importZipData) throws MimException {
        // The detected value replaces whatever setCurrentVersion stored. versionForced only
        // decides whether the .zip rejection below applies. Detection throws a CONFLICT import
        // error when a summary is found but its release is missing or not in either known list.
        currentVersion = detectVersion(importName, importZipData);
        // if the detected version is current (and not forced) but the import file is a .zip, fail
        if (!versionForced && currentVersion && importFullname.toLowerCase().endsWith(".zip")) {
            throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA,
                    MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
                            Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt"),
                            MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"),
                                    importFullname)));            
        }
        if (currentVersion) {
            return unpackageImportDataCurrent(importName, importZipData);
        }
        
        // The map is replaced on every call and the field itself is returned, so a later call on
        // the same instance replaces the result held in the field.
        importEntityMap = new HashMap<>();

        try {
            // The version is read from the first entity entry present, in the order of the blocks
            // below, and is then reused for every later entry. All containers are therefore parsed
            // with the same mapper version, and moving a block changes which entry supplies it.
            String mipVersion = null;
            Map<String, String> extractedJsonStrings = extractDataFromZipStream(importZipData, importName, null);
            
            // Import the post processing method marker representations
            String jsonString = extractedJsonStrings.get(ExportDataType.postProcessMethod.externalRef);
            if (jsonString != null) {
                mipVersion = readMipVersion(jsonString);
                ExportContainer<MipProgramRep> ppmRepsContainer = importEntities(jsonString,
                        new TypeReference<ExportContainer<MipProgramRep>>(){}, mipVersion);
                if (ppmRepsContainer != null) {
                    Collection<MipProgramRep> ppmMethods = ppmRepsContainer.getExports();
                    for (MipProgramRep methodRep : ppmMethods) {
                        // The program type is forced to postProcessMethod for every rep in this
                        // entry, whatever the JSON says, and before the release check runs.
                        methodRep.setType(MipProgramType.postProcessMethod);
                    }
                    // The release check can throw, and it runs before the reps are stored, so a
                    // rejected container never reaches the map.
                    checkImportContainer(ppmRepsContainer, importName);
                    importEntityMap.put(ExportDataType.postProcessMethod, ppmRepsContainer.getExports());
                }
            }
            // Import the model group map representations
            jsonString = extractedJsonStrings.get(ExportDataType.modelGroupMap.externalRef);
            if (jsonString != null) {
                if (mipVersion == null) {
                    mipVersion = readMipVersion(jsonString);
                }
                ExportContainer<ModelGroupMapRep> mgmRepsContainer = importEntities(
                        jsonString, new TypeReference<ExportContainer<ModelGroupMapRep>>(){}, mipVersion);
                if (mgmRepsContainer != null) {
                    checkImportContainer(mgmRepsContainer, importName);
                    importEntityMap.put(ExportDataType.modelGroupMap, mgmRepsContainer.getExports());
                }
            }
            // Import the model group representations
            jsonString = extractedJsonStrings.get(ExportDataType.modelGroup.externalRef);
            if (jsonString != null) {
                if (mipVersion == null) {
                    mipVersion = readMipVersion(jsonString);
                }
                ExportContainer<ModelGroupRep> mgRepsContainer = importEntities(
                        jsonString, new TypeReference<ExportContainer<ModelGroupRep>>(){}, mipVersion);
                if (mgRepsContainer != null) {
                    checkImportContainer(mgRepsContainer, importName);
                    importEntityMap.put(ExportDataType.modelGroup, mgRepsContainer.getExports());
                }
            }
            // Import the model representations
            jsonString = extractedJsonStrings.get(ExportDataType.model.externalRef);
            if (jsonString != null) {
                if (mipVersion == null) {
                    mipVersion = readMipVersion(jsonString);
                }
                ExportContainer<ModelRep> mRepsContainer = importEntities(
                        jsonString, new TypeReference<ExportContainer<ModelRep>>(){}, mipVersion);
                if (mRepsContainer != null) {
                    checkImportContainer(mRepsContainer, importName);
                    importEntityMap.put(ExportDataType.model, mRepsContainer.getExports());
                }
            }
            // Import the pre execution program representations
            jsonString = extractedJsonStrings.get(ExportDataType.preExecutionProgram.externalRef);
            if (jsonString != null) {
                if (mipVersion == null) {
                    mipVersion = readMipVersion(jsonString);
                }
                ExportContainer<MipProgramRep> progRepsContainer = importEntities(
                        jsonString, new TypeReference<ExportContainer<MipProgramRep>>(){}, mipVersion);
                if (progRepsContainer != null) {
                    checkImportContainer(progRepsContainer, importName);
                    importEntityMap.put(ExportDataType.preExecutionProgram, progRepsContainer.getExports());
                }
            }
            // Import the post execution program representations
            jsonString = extractedJsonStrings.get(ExportDataType.postExecutionProgram.externalRef);
            if (jsonString != null) {
                if (mipVersion == null) {
                    mipVersion = readMipVersion(jsonString);
                }
                ExportContainer<MipProgramRep> progRepsContainer = importEntities(
                        jsonString, new TypeReference<ExportContainer<MipProgramRep>>(){}, mipVersion);
                if (progRepsContainer != null) {
                    checkImportContainer(progRepsContainer, importName);
                    importEntityMap.put(ExportDataType.postExecutionProgram, progRepsContainer.getExports());
                }
            }
            // Import the mitigation map representations
            jsonString = extractedJsonStrings.get(ExportDataType.mitigationMap.externalRef);
            if (jsonString != null) {
                if (mipVersion == null) {
                    mipVersion = readMipVersion(jsonString);
                }
                ExportContainer<MitigationMapRep> mitigationMapRepsContainer = importEntities(
                        jsonString, new TypeReference<ExportContainer<MitigationMapRep>>(){}, mipVersion);
                if (mitigationMapRepsContainer != null) {
                    checkImportContainer(mitigationMapRepsContainer, importName);
                    importEntityMap.put(ExportDataType.mitigationMap, mitigationMapRepsContainer.getExports());
                }
            }
            // Import the mitigation method representations
            jsonString = extractedJsonStrings.get(ExportDataType.mitigationMethod.externalRef);
            if (jsonString != null) {
                if (mipVersion == null) {
                    mipVersion = readMipVersion(jsonString);
                }
                ExportContainer<MipProgramRep> mitigationMethodRepsContainer = importEntities(
                        jsonString, new TypeReference<ExportContainer<MipProgramRep>>(){}, mipVersion);
                if (mitigationMethodRepsContainer != null) {
                    checkImportContainer(mitigationMethodRepsContainer, importName);
                    importEntityMap.put(ExportDataType.mitigationMethod, mitigationMethodRepsContainer.getExports());
                }
            }
            // Import the computed method representations
            jsonString = extractedJsonStrings.get(ExportDataType.computedMethod.externalRef);
            if (jsonString != null) {
                if (mipVersion == null) {
                    mipVersion = readMipVersion(jsonString);
                }
                ExportContainer<MipProgramRep> computedMethodRepsContainer = importEntities(
                        jsonString, new TypeReference<ExportContainer<MipProgramRep>>(){}, mipVersion);
                if (computedMethodRepsContainer != null) {
                    checkImportContainer(computedMethodRepsContainer, importName);
                    importEntityMap.put(ExportDataType.computedMethod, computedMethodRepsContainer.getExports());
                }
            }
            
            // Handle the summary
            jsonString = extractedJsonStrings.get(ExportDataType.modelingSysSummary.externalRef);
            // The legacy summary is stored as a one-element list so it fits the map's Collection
            // values.
            if (jsonString != null) {
                ModelingSystemSummaryRep modelingSystemSummaryRep = extractModelingSystemSummary(jsonString);
                importEntityMap.put(ExportDataType.modelingSysSummary, 
                                    Arrays.asList(modelingSystemSummaryRep));
            }
            // Handle the content package summary
            String key = String.format(ExportDataType.contentPkgSummary.externalRef, importName, "");
            jsonString = extractedJsonStrings.get(key);
            if (jsonString != null) {
                ContentPackageSummaryRep contentPackageSummaryRep = extractContentPackageSummary(jsonString);
                importEntityMap.put(ExportDataType.contentPkgSummary, 
                        Arrays.asList(contentPackageSummaryRep));
            }   
        } catch (Exception e) {
            logger.error(String.format("Exception encountered unpackaging import data %s.", importName), e);
            
            if (e instanceof MimDataImportException) {
                throw (MimDataImportException)e;
            } else {
            
                throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA,
                        MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
                                Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt"),
                                MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"),
                                        importName)));
                
            }
        }

        return importEntityMap;
    }
    
    /**
     * Extract 0 or more zip entries as binary streams from the raw input data.
     * The caller can specify a name prefix so that only matching entries are extracted.
     * All entries will be extracted otherwise.
     * @param importZipData - the data imported
     * @param importName - the name of the data imported
     * @param likeString - the entry name prefix
     * @return the map of extracted resource or an empty map
     * @throws MimException when an exception occurs while extracting data from the zip stream
     */
    public Map<String, byte[]> extractLikeDataFromZipStream(byte[] importZipData, 
            String importName, String likeString) {
        
        Map<String, byte[]> extractedData = new HashMap<>();
        // Open a zip input stream to the data to retrieve from
        ZipInputStream zipIs = new ZipInputStream(new ByteArrayInputStream(importZipData));
        
        try {
            ZipEntry zEntry;
            // likeString is a prefix: null takes every entry, and "model/" takes every entry under
            // that folder. An entry with a repeated name overwrites the earlier one in the map.
            // Bytes are returned undecoded.
            while ((zEntry = zipIs.getNextEntry()) != null) {
                if ((likeString == null) 
                        || zEntry.getName().startsWith(likeString)) {
                    int BUFFER = 2048;
                    byte data[] = new byte[BUFFER];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    BufferedOutputStream dest = new BufferedOutputStream(baos, BUFFER);
                    int currentByte;
                    // read the entity bytes out
                    while ((currentByte = zipIs.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, currentByte);                  
                    }
                    // The flush is needed before reading baos. Up to BUFFER bytes can still sit in
                    // the BufferedOutputStream, and without it the tail of the entry would be
                    // missing from the result.
                    dest.flush();
                    byte[] outputData = baos.toByteArray();
                    extractedData.put(zEntry.getName(), outputData);
                    dest.close();
                }
            }
        } catch (IOException e) {
            // Only IOException is turned into an import error here; runtime exceptions pass
            // through unchanged.
            logger.error(String.format("Exception encountered extracting import data %s from zip stream.", importName), e);
            throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.ImportInternalError.txt"));
        } finally {
            try {
            	zipIs.close();
            } catch (IOException e) {
                // swallow
            }
        }
        
        return extractedData;

    }
    
    /**
     * Get the checksums for the filenames/resources in a zip file.
     * @param importZipData - the data imported
     * @return the map of checksums or null if none
     * @throws MimException when an exception occurs while extracting data from the zip stream
     */
    public Map<String, String> getChecksums(byte[] importZipData) {
        Map<String, String> checksums = null;
        // The empty import name is used only in the error log. Only the entry whose name equals
        // checkSums.externalRef exactly is read.
        Map<String, String> extractedJsonStrings = extractDataFromZipStream(importZipData, "", ExportDataType.checkSums.externalRef);
        // Import the checksums
        String jsonString = extractedJsonStrings.get(ExportDataType.checkSums.externalRef);
        // A missing or empty checksum entry yields null, not an empty map, so callers must test
        // for null.
        if (StringUtils.isNotEmpty(jsonString)) {
            checksums = extractChecksums(jsonString);
        }
        return checksums;
    }
    
    
    /**
     * Extract the system summary for the current content type from the raw input data.
     * @param importOrPackageName - the name of the import or content package
     * @param loadedData - the data loaded
     * @return the summary or null if none
     * @throws MimException when an exception occurs while extracting data from the zip stream
     */
    public SystemSummaryRep getSystemSummary(String importOrPackageName, byte[] loadedData) {
        
        SystemSummaryRep systemSummary = null;
                
        // A null contentType, or one not handled below, returns null.
        if (contentType == ImportDataContentType.modelingSystem) {
            
            Map<String, String> extractedJsonStrings = extractDataFromZipStream(loadedData, importOrPackageName, ExportDataType.modelingSysSummary.externalRef);           
            // Import the summary
            String jsonString = extractedJsonStrings.get(ExportDataType.modelingSysSummary.externalRef);
            if (StringUtils.isNotEmpty(jsonString)) {
                systemSummary = extractModelingSystemSummary(jsonString);
            }
            
        } else if (contentType == ImportDataContentType.blackBoxModelGroup) {
            String summaryName;
            // A name already ending in ".jexp" is taken as the entry name itself. Any other name
            // fills the contentPkgSummary pattern with the name and an empty second argument.
            if (!importOrPackageName.endsWith(".jexp")) {
                summaryName = String.format(ExportDataType.contentPkgSummary.externalRef, importOrPackageName, "");
            } else {
                summaryName = importOrPackageName;
            }
            Map<String, String> extractedJsonStrings = extractDataFromZipStream(loadedData, summaryName, summaryName);
            
            // Import the package summary
            String jsonString = extractedJsonStrings.get(summaryName);
            if (StringUtils.isNotEmpty(jsonString)) {
                systemSummary = extractContentPackageSummary(jsonString);
            }            
            if (systemSummary != null) {
                // The archive bytes passed in are handed to the package summary as well.
                systemSummary.setRawData(loadedData);
            }            
        } else if (contentType == ImportDataContentType.alaCarte) {
            
            Map<String, String> extractedJsonStrings = extractDataFromZipStream(loadedData, importOrPackageName, ExportDataType.dataExpSummary.externalRef);           
            String jsonString = extractedJsonStrings.get(String.format(ExportDataType.dataExpSummary.externalRef, 
                    importOrPackageName));
            if (StringUtils.isNotEmpty(jsonString)) {
                systemSummary = extractDataExportSummary(jsonString);
            }
            
        }
        
        return systemSummary;
        
    }

    /**
     * @return What the input version is.
     * <p>true if current, false if not.
     */
    public boolean isCurrentVersion() {
        // The value starts as true. It is set by detection and by setCurrentVersion, and in the
        // older format the release check sets it to false.
        return currentVersion;
    }

    /**
     * @return the exportMarker
     */
    public ExportMarker getExportMarker() {
        return exportMarker;
    }

    /**
     * @param currentVersion the currentVersion to set
     */
    public void setCurrentVersion(boolean currentVersion) {
        this.currentVersion = currentVersion;
        // Marks the version as set explicitly. In this class that only lifts the .zip rejection in
        // unpackageImportData, because detection there assigns currentVersion again.
        this.versionForced = true;
    }
    

    /**
     * Extract the entity string from the raw input data.
     * The caller can specify an entity string to be extracted only.
     * All entries will be extracted otherwise.
     * @param importZipData - the data imported
     * @param importName - the name of the data imported
     * @param entityToExtract - the entity name to extract
     * @return the map of extracted JSON strings or an empty map
     * @throws MimException when an exception occurs while extracting data from the zip stream
     */
    private Map<String, String> extractDataFromZipStream(byte[] importZipData, 
                                                                    String importName, String entityToExtract) {
        
        Map<String, String> extractedJsonStrings = new HashMap<>();

        // Open a zip input stream to the data to retrieve from
        ZipInputStream zipIs = new ZipInputStream(new ByteArrayInputStream(importZipData));
        
        try {
            ZipEntry zEntry;
            while ((zEntry = zipIs.getNextEntry()) != null) {
                // entityToExtract is compared with the whole entry name, so a nested entry must be
                // given with its full path. null takes every entry.
                if ((entityToExtract == null) 
                        || zEntry.getName().equals(entityToExtract)) {
                    int BUFFER = 2048;
                    byte data[] = new byte[BUFFER];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    BufferedOutputStream dest = new BufferedOutputStream(baos, BUFFER);
                    int currentByte;
                    // read the entity bytes out
                    while ((currentByte = zipIs.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, currentByte);                  
                    }
                    dest.flush();
                    // Every entry is decoded as UTF-8.
                    String outputString = baos.toString(Charsets.UTF_8.name());
                    extractedJsonStrings.put(zEntry.getName(), outputString);
                    dest.close();
                }
            }
        } catch (Exception e) {
            // Any exception, not only IOException, is turned into an internal import error here,
            // so callers cannot tell a zip failure from other failures.
            logger.error(String.format("Exception encountered extracting import data %s from zip stream.", importName), e);
            throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.ImportInternalError.txt"));
        } finally {
            try {
                zipIs.close();
            } catch (IOException e) {
                // swallow
            }
        }
        
        return extractedJsonStrings;

    }
    
    /**
     * Extract a list of JSON strings per resource.
     * The caller can specify an entity string to be extracted only.
     * All entries will be extracted otherwise.
     * @param importZipData - the data imported
     * @param importName - the name of the data imported
     * @param entityToExtract - the entity name to extract
     * @return the map of extracted JSON strings or an empty map
     * @throws MimException when an exception occurs while extracting data from the zip stream
     */
    private Map<String, List<String>> extractDataFromZipStreamCurrent(byte[] importZipData, 
                                                          String importName, String entityToExtract) {
        
        Map<String, List<String>> extractedJsonStrings = new HashMap<>();
        // Open a zip input stream to the data to retrieve from
        ZipInputStream zipIs = new ZipInputStream(new ByteArrayInputStream(importZipData));
        
        try {
            ZipEntry zEntry;
            while ((zEntry = zipIs.getNextEntry()) != null) {
                if ((entityToExtract == null) 
                        || zEntry.getName().equals(entityToExtract)) {
                    int BUFFER = 2048;
                    byte data[] = new byte[BUFFER];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    BufferedOutputStream dest = new BufferedOutputStream(baos, BUFFER);
                    int currentByte;
                    // read the entity bytes out
                    while ((currentByte = zipIs.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, currentByte);                  
                    }
                    dest.flush();
                    String outputString = baos.toString(Charsets.UTF_8.name());
                    // Entries are grouped by the path segment before the first '/'. Backslash is
                    // tried only when the name has no '/'. For example "model/a.json" and
                    // "model/b.json" both go under "model" in zip order, "grp\x.json" goes under
                    // "grp", and "summary.json" is stored under its own name.
                    int index = zEntry.getName().indexOf('/');
                    if (index == -1) {
                        index = zEntry.getName().indexOf('\\');
                    }
                    if (index != -1) {
                        String groupName = zEntry.getName().substring(0, index);
                        if (!extractedJsonStrings.containsKey(groupName)) {
                            extractedJsonStrings.put(groupName, new ArrayList<String>());
                        }
                        extractedJsonStrings.get(groupName).add(outputString);
                    } else {
                        // A top-level entry gets a fixed-size list, and a later top-level entry
                        // with the same name replaces it. A grouped entry whose group name equals
                        // a top-level entry name cannot be added to that list.
                        extractedJsonStrings.put(zEntry.getName(), Arrays.asList(outputString));
                    }
                    dest.close();
                }
            }
        } catch (IOException e) {
            // Unlike the older extraction, only IOException is caught. Runtime exceptions reach
            // the caller's catch block as they are.
            logger.error(String.format("Exception encountered extracting import data %s from zip stream.", importName), e);
            throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.ImportInternalError.txt"));
        } finally {
            try {
                zipIs.close();
            } catch (IOException e) {
                // swallow
            }
        }
        
        return extractedJsonStrings;
    }
    
    /**
     * Import the entities from the given JSON data.
     * @param <T> The class of the REST object to import
     * @param importedJsonData The data imported
     * @param type The type reference of the REST object to import
     * @param mipVersion The mip version
     * 
     * @return The rest objects imported
     * @throws MimException 
     */
    private <T> ExportContainer<T> importEntities(String importedJsonData, 
            TypeReference<ExportContainer<T>> type, String mipVersion) throws MimException {
        // The raw cast lets the full ExportContainer<T> type reference pass through
        // importContainer's TypeReference<T> parameter. The mapper still sees the complete generic
        // type held by the reference.
        ExportContainer<T> readContainer = importContainer(importedJsonData, (TypeReference) type, mipVersion);
        
        return readContainer;
    }   
    
    /**
     * Unpackages the data from the zip for the list of entities to import. 
     * @param importName the name of the imported entity
     * @param importZipData raw bytes imported
     * @return a map of the entity types imported to the representations imported
     * @throws MimException when an exception occurs extracting/importing the data
     */
    private Map<ExportDataType, Collection<?>> unpackageImportDataCurrent(
            String importName, byte[] importZipData) throws MimException {
        
        // As in the older format, the field is replaced on every call and is itself the returned
        // map.
        importEntityMap = new HashMap<>();

        try {           
            // In the current format each group holds one JSON document per entity, parsed directly
            // as a rep with currentMipObjectMapper. There is no ExportContainer and no release
            // check, and exportMarker is left untouched.
            Map<String, List<String>> extractedJsonStrings = extractDataFromZipStreamCurrent(importZipData, importName, null);
            // Import the post processing method marker representations
            List<String> jsonStrings = extractedJsonStrings.get(ExportDataType.postProcessMethod.externalGroupName);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                List<MipProgramRep> ppmReps = new ArrayList<>();
                for (String jsonString : jsonStrings) {
                    // currentMipObjectMapper is null when the no-argument constructor was used.
                    // The resulting exception is reported as invalid import data by the catch
                    // below.
                    ppmReps.add(currentMipObjectMapper.<MipProgramRep>readValue(jsonString, new TypeReference<MipProgramRep>() {}));
                }
                for (MipProgramRep methodRep : ppmReps) {
                    methodRep.setType(MipProgramType.postProcessMethod);
                }
                importEntityMap.put(ExportDataType.postProcessMethod, ppmReps);
            }
            
            // Import the model group map representations
            jsonStrings = extractedJsonStrings.get(ExportDataType.modelGroupMap.externalGroupName);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                List<ModelGroupMapRep> mgmReps = new ArrayList<>();
                for (String jsonString : jsonStrings) {
                    mgmReps.add(currentMipObjectMapper.<ModelGroupMapRep>readValue(jsonString, new TypeReference<ModelGroupMapRep>() {}));
                }
                importEntityMap.put(ExportDataType.modelGroupMap, mgmReps);
            }

            // Import the model group representations
            jsonStrings = extractedJsonStrings.get(ExportDataType.modelGroup.externalGroupName);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                List<ModelGroupRep> mgReps = new ArrayList<>();
                for (String jsonString : jsonStrings) {
                    mgReps.add(currentMipObjectMapper.<ModelGroupRep>readValue(jsonString, new TypeReference<ModelGroupRep>() {}));
                }
                importEntityMap.put(ExportDataType.modelGroup, mgReps);
            }

            // Import the model representations
            jsonStrings = extractedJsonStrings.get(ExportDataType.model.externalGroupName);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                List<ModelRep> mReps = new ArrayList<>();
                for (String jsonString : jsonStrings) {
                    mReps.add(currentMipObjectMapper.<ModelRep>readValue(jsonString, new TypeReference<ModelRep>() {}));
                }
                importEntityMap.put(ExportDataType.model, mReps);
            }

            // Import the pre execution program representations
            jsonStrings = extractedJsonStrings.get(ExportDataType.preExecutionProgram.externalGroupName);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                List<MipProgramRep> pReps = new ArrayList<>();
                for (String jsonString : jsonStrings) {
                    pReps.add(currentMipObjectMapper.<MipProgramRep>readValue(jsonString, new TypeReference<MipProgramRep>() {}));
                }
                importEntityMap.put(ExportDataType.preExecutionProgram, pReps);
            }
            
            // Import the post execution program representations
            jsonStrings = extractedJsonStrings.get(ExportDataType.postExecutionProgram.externalGroupName);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                List<MipProgramRep> pReps = new ArrayList<>();
                for (String jsonString : jsonStrings) {
                    pReps.add(currentMipObjectMapper.<MipProgramRep>readValue(jsonString, new TypeReference<MipProgramRep>() {}));
                }
                importEntityMap.put(ExportDataType.postExecutionProgram, pReps);
            }

            // Import the mitigation map representations
            jsonStrings = extractedJsonStrings.get(ExportDataType.mitigationMap.externalGroupName);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                List<MitigationMapRep> mmaReps = new ArrayList<>();
                for (String jsonString : jsonStrings) {
                    mmaReps.add(currentMipObjectMapper.<MitigationMapRep>readValue(jsonString, new TypeReference<MitigationMapRep>() {}));
                }
                importEntityMap.put(ExportDataType.mitigationMap, mmaReps);
            }

            // Import the mitigation method representations
            jsonStrings = extractedJsonStrings.get(ExportDataType.mitigationMethod.externalGroupName);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                List<MipProgramRep> mmeReps = new ArrayList<>();
                for (String jsonString : jsonStrings) {
                    mmeReps.add(currentMipObjectMapper.<MipProgramRep>readValue(jsonString, new TypeReference<MipProgramRep>() {}));
                }
                importEntityMap.put(ExportDataType.mitigationMethod, mmeReps);
            }
            
            // Import the computed method representations
            jsonStrings = extractedJsonStrings.get(ExportDataType.computedMethod.externalGroupName);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                List<MipProgramRep> cmReps = new ArrayList<>();
                for (String jsonString : jsonStrings) {
                    cmReps.add(currentMipObjectMapper.<MipProgramRep>readValue(jsonString, new TypeReference<MipProgramRep>() {}));
                }
                importEntityMap.put(ExportDataType.computedMethod, cmReps);
            }
            
            // Handle the summary
            jsonStrings = extractedJsonStrings.get(ExportDataType.modelingSysSummary.externalRef);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                // Only the first document is used. A top-level entry always maps to a one-element
                // list.
                ModelingSystemSummaryRep modelingSystemSummaryRep = extractModelingSystemSummary(jsonStrings.get(0));
                importEntityMap.put(ExportDataType.modelingSysSummary, 
                                    Arrays.asList(modelingSystemSummaryRep));
            }
            // Handle the content package summary
            String key = String.format(ExportDataType.contentPkgSummary.externalRef, importName, "");
            jsonStrings = extractedJsonStrings.get(key);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                ContentPackageSummaryRep contentPackageSummaryRep = extractContentPackageSummary(jsonStrings.get(0));
                importEntityMap.put(ExportDataType.contentPkgSummary, 
                        Arrays.asList(contentPackageSummaryRep));
            }
            
            // Handle the data export summary
            jsonStrings = extractedJsonStrings.get(ExportDataType.dataExpSummary.externalRef);
            if (CollectionUtils.isNotEmpty(jsonStrings)) {
                DataExportSummaryRep dataExportSummaryRep = extractDataExportSummary(jsonStrings.get(0));
                importEntityMap.put(ExportDataType.dataExpSummary, 
                                    Arrays.asList(dataExportSummaryRep));
            }   
            
        } catch (Exception e) {
            logger.error(String.format("Exception encountered unpackaging import data %s.", importName), e);
            if (e instanceof MimDataImportException) {
                throw (MimDataImportException)e;
            } else {
                throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA,
                        MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
                                Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt"),
                                MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"),
                                        importName)));        
            }
        }

        return importEntityMap;
    }
    
    /**
     * Read the MIP version from the given JSON string.
     * @param jsonString the JSON string
     * @return the version
     */
    private String readMipVersion(String jsonString) {
        // The version is found by plain text search, not by JSON parsing. Only the spellings
        // "mipVersion":"x", and "mipVersion" : "x", match, and the value must be followed by a
        // quote and a comma. For {"mipVersion":"2.3","a":1} the result is "2.3". If mipVersion is
        // the last field, or other spacing is used, the result is null. The first occurrence
        // anywhere in the text wins, even inside a nested object.
        String version = StringUtils.substringBetween(jsonString, "mipVersion\":\"", "\",");
        if (version == null) {
            version = StringUtils.substringBetween(jsonString, "mipVersion\" : \"", "\",");
        }
        return version;
    }
    
    /**
     * Check whether to allow the given container import to be processed.
     * <p>They are not processed if the entity was generated in a non-supported MIP version.
     * @param repsContainer the reps container
     * @param importName the import name
     */
    private void checkImportContainer(ExportContainer<?> repsContainer, String importName) {
        // Only the first container that carries a marker is checked. Once exportMarker is set it
        // stays for the life of this instance, so later containers, and later calls on the same
        // instance, skip the release check.
        if (exportMarker == null) {
            ExportMarker theExportMarker = repsContainer.getExportMarker();
            if (theExportMarker != null) {
                exportMarker = theExportMarker;
                String thisVersion = theExportMarker.getMipVersion();
                boolean goodVersion = false;
                // A release in either OLD_MIP_VERSIONS or CURRENT_MIP_VERSIONS is accepted, and
                // both cases set currentVersion to false. Any other release, including null, fails
                // with CONFLICT, which the callers' catch blocks pass on unchanged.
                for (String version : Constants.OLD_MIP_VERSIONS) {
                    if (version.equals(thisVersion)) {
                        currentVersion = false;
                        goodVersion = true;
                    }
                }
                if (!goodVersion) {
                    for (String version : Constants.CURRENT_MIP_VERSIONS) {
                        if (version.equals(thisVersion)) {
                            currentVersion = false;
                            goodVersion = true;
                        }
                    }    
                }
                if (!goodVersion) {
                    logger.error(String.format("Release (%s) in import file %s is not a known MIP release", thisVersion, importName));
                    throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.INVALID_IMPORT_DATA,
                            MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
                                    Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt"),
                                    MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"),
                                            importName)));
                }
            }
        }      
    }
    
    /**
     * Atempt to detect the version of the imported data by examining the summary, if available.
     * @param importName the name of the imported entity
     * @param loadedData data loaded
     * @return true if current version, false if not.
     */
    private boolean detectVersion(String importName, byte[] loadedData) {
        boolean currentVersion = false;
        
        // The summary lookup depends on contentType. With the no-argument constructor contentType
        // is null, no summary is read, and the data is treated as the older format without any
        // release check.
        SystemSummaryRep systemSummary = getSystemSummary(importName, loadedData);
        if (systemSummary != null) {
            String release = systemSummary.getSourceMipRelease();
            if (release != null) {
                // Current releases are checked first, so a release listed in both lists counts as
                // current.
                for (String version : Constants.CURRENT_MIP_VERSIONS) {
                    if (version.equals(release)) {
                        currentVersion = true;
                        return currentVersion;
                    }
                }
                for (String version : Constants.OLD_MIP_VERSIONS) {
                    if (version.equals(release)) {
                        return currentVersion;
                    }
                }
                logger.error(String.format("Release (%s) in import file %s is not a known MIP release", release, importName));
            } else {
                logger.error(String.format("MIP release not found in summary in import file %s", importName));
            }
            // Reached when a summary exists but its release is null or in neither list. Without a
            // summary the method returns false instead of failing.
            throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.INVALID_IMPORT_DATA,
                    MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
                            Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt"),
                            MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"),
                                    importName)));
        }
        return currentVersion;
    }
    
    /**
     * Extract the ModelingSystemSummaryRep object using hard-coded MipObjectMapper versions to allow 
     * reading of either old or new presentations.
     * @param inString the string to parse
     * @return the ModelingSystemSummaryRep
     * @throws MimException when an exception occurs deserializing the input JSON string
     */
    private ModelingSystemSummaryRep extractModelingSystemSummary(String inString) throws MimException {
        TypeReference<ModelingSystemSummaryRep> typeRef = new TypeReference<ModelingSystemSummaryRep>() {};
        ModelingSystemSummaryRep modelingSystemSummary = null;
        try {
            // The JSON text is searched for "sourceMIPRelease", case-sensitive, anywhere in the
            // document. When present, the summary is read with a mapper fixed to "2.3"; otherwise
            // the current mapper is used.
            if (inString.contains("sourceMIPRelease")) {
                MipObjectMapper mipObjectMapper = new MipObjectMapper("2.3");
                modelingSystemSummary = mipObjectMapper.<ModelingSystemSummaryRep>readValue(inString, typeRef);
            } else {
                modelingSystemSummary = currentMipObjectMapper.<ModelingSystemSummaryRep>readValue(inString, typeRef);
            }
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, and the original
            // exception is not attached to the one thrown.
            logger.error(String.format("Error encountered deserializing modeling system summary: %s", e.getMessage()));
            throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.InternalErrorModelingSystemLoad.txt"));
        }
        return modelingSystemSummary;
    }
    
    /**
     * Extract the ContentPackageSummaryRep object using the current mapper.
     * @param inString the string to parse
     * @return the ContentPackageSummaryRep
     * @throws MimException when an exception occurs deserializing the input JSON string
     */
    private ContentPackageSummaryRep extractContentPackageSummary(String inString) throws MimException {
        TypeReference<ContentPackageSummaryRep> typeRef = new TypeReference<ContentPackageSummaryRep>() {};
        ContentPackageSummaryRep contentPackageSummary = null;
        try {
            contentPackageSummary = currentMipObjectMapper.<ContentPackageSummaryRep>readValue(inString, typeRef);
        } catch (Exception e) {
            logger.error(String.format("Error encountered deserializing content package summary: %s", e.getMessage()));
            throw new MimDataImportException(Messages.getString("ContentPackageExportImportServiceImpl.Error.InternalErrorContentPackageLoad.txt"));
        }
        return contentPackageSummary;
    }
    
    /**
     * Extract the DataExportSummaryRep object.
     * @param inString the string to parse
     * @return the DataExportSummaryRep
     * @throws MimException when an exception occurs deserializing the input JSON string
     */
    private DataExportSummaryRep extractDataExportSummary(String inString) throws MimException {
        TypeReference<DataExportSummaryRep> typeRef = new TypeReference<DataExportSummaryRep>() {};
        DataExportSummaryRep dataExportSummary = null;
        try {
            dataExportSummary = currentMipObjectMapper.<DataExportSummaryRep>readValue(inString, typeRef);
        } catch (Exception e) {
            logger.error(String.format("Error encountered deserializing data export summary: %s", e.getMessage()));
            throw new MimDataImportException(Messages.getString("DataImportUnzipper.Error.InternalErrorDataImport.txt"));
        }
        return dataExportSummary;
    }
    
    /**
     * Extract the map of checksums.
     * @param inString the string to parse
     * @return the map of checksums
     * @throws MimException when an exception occurs deserializing the input JSON string
     */
    private Map<String, String> extractChecksums(String inString) throws MimException {
        TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {};
        Map<String, String> checksums = null;
        try {
            // The raw Map type argument lets the HashMap type reference fit the declared
            // Map<String, String> result.
            checksums = currentMipObjectMapper.<Map>readValue(inString, typeRef);
        } catch (Exception e) {
            logger.error(String.format("Error encountered deserializing checksum entry: %s", e.getMessage()));
            throw new MimDataImportException(Messages.getString("DataImportUnzipper.Error.InternalErrorDataImport.txt"));
        }
        return checksums;
    }
  
    /**
     * Read an export container from the given JSON string with a mapper for the given MIP version.
     * @param <T> The class of the REST object to import
     * @param inString The string to import
     * @param typeRef The type reference of the REST object to import
     * @param mipVersion The mip version of the JSON imported
     * 
     * @return The rest objects imported
     */
    private <T> ExportContainer<T> importContainer(String inString, TypeReference<T> typeRef, String mipVersion) throws MimException {
        // A new mapper is built for each container from mipVersion, which is null when
        // readMipVersion found no match.
        MipObjectMapper mapper = new MipObjectMapper(mipVersion);
        ExportContainer<T> readContainer = null;
        try {
            readContainer = mapper.<ExportContainer> readValue(inString, typeRef);
        } catch (Exception e) {
            // The stack trace is logged here, but the thrown exception carries only a generic
            // message.
            logger.error(String.format("Error encountered deserializing export container " +
                    "for type reference %s.", typeRef.getType().toString()), e);
            throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.ImportInternalError.txt"));
        }
        return readContainer;
    }

}
