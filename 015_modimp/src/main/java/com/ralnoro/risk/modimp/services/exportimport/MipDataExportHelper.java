package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.Charsets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A helper class meant to encapsulate the logic needed to export the various content types managed by
 * the MIP data importer/exporter.  This primarily entails finding duplicate entities so as to prevent
 * redundant duplication of key object sets -- a key example would be the logical binding between programs,
 * models and model groups.  This class will hold a reference to all entities that will have to be exported,
 * which are then sent to the export implementation.
 */

public class MipDataExportHelper {
  private final static Log logger = LogFactory.getLog(MipDataExportHelper.class);
  private BaseExportImportService exportImportService;
  private Map<ExportDataType, Collection<?>> exportEntityMap;
  private Map<ExportDataType, ExportMarker> exportMarkers;
  private ImportDataContentType contentType;
  
  /**
   * A value of true indicates that an export operation detected a duplicate content set (based
   * on FQN or ID) and that it was not re-exported.
   */
  private boolean duplicatesDetected = false;

  /**
   * Constructor; sets the export implementation for callbacks used within the helper as well as the
   * initial value of the export data map.
   * 
   * @param exportImpl the implementation of export services used by the helper
   * @param contentType content type of the zip file to be chosen during export.
   */
  public MipDataExportHelper(
      BaseExportImportService exportImpl, 
      ImportDataContentType contentType) 
  {
    exportImportService = exportImpl;
    exportEntityMap = new HashMap<ExportDataType, Collection<?>>();
    exportMarkers = new HashMap<ExportDataType, ExportMarker>();
    this.contentType = contentType;
  }

  /**
   * Detects and adds model group mapping object and sub-components.  Note that models linked to
   * nested model groups are added to the top-level map.
   * 
   * @param mgmReps model group maps
   */
  public void addModelGroupMaps (List<ModelGroupMapRep> mgmReps) {
    //  initialize collections if they are empty
    if (exportEntityMap.get(ExportDataType.modelGroupMap) == null) {
      // Each add method creates every list its have* checks will read, because those checks
      // iterate the list directly and would throw a NullPointerException on a missing key.
      exportEntityMap.put(ExportDataType.modelGroupMap, new ArrayList<ModelGroupMapRep>());
    }
    if (exportEntityMap.get(ExportDataType.modelGroup) == null) {
      exportEntityMap.put(ExportDataType.modelGroup, new ArrayList<ModelGroupRep>());
    }
    if (exportEntityMap.get(ExportDataType.model) == null) {
      exportEntityMap.put(ExportDataType.model, new ArrayList<ModelRep>());
    }
    
    // A null or empty list adds nothing, but the three lists above are still created, so the
    // export later finds them present and empty.
    if (mgmReps != null && mgmReps.size() > 0) {
      Collection<ModelGroupMapRep> existingMappingReps = (Collection<ModelGroupMapRep>)exportEntityMap.get(ExportDataType.modelGroupMap);
      Collection<ModelGroupRep> existingGroupReps = (Collection<ModelGroupRep>)exportEntityMap.get(ExportDataType.modelGroup);
      Collection<ModelRep> existingModelReps = (Collection<ModelRep>)exportEntityMap.get(ExportDataType.model);

      for (ModelGroupMapRep mgmRep : mgmReps) {
        // Duplicates are judged only by integer ID, with a linear scan, so each add costs time
        // proportional to the entries already collected.
        if (!this.haveModelGroupMap(mgmRep.getId())) {
          
          existingMappingReps.add(mgmRep);
    
          for (ProductModelGroupRep pmgRep : mgmRep.getMapEntries()) {
            ModelGroupRep mgRep = pmgRep.getModelGroup();
            // When a group is already collected its models are not walked again, on the assumption
            // that they were added the first time that group was seen.
            if (!this.haveModelGroup(mgRep.getId())) {
              existingGroupReps.add(mgRep);
              
              // Models are taken from nested groups and flattened into the single top-level model
              // list rather than kept per map.
              List<ModelGroupModelRep> mgmodRep = pmgRep.getModelGroup().getModelGroupModels();
              if (mgmodRep != null) {
                for (ModelGroupModelRep modgmodRep : mgmodRep) {
                  ModelRep mRep = modgmodRep.getModel();
                  // A model shared by several groups or maps is kept once, the first instance seen
                  // winning, so the model file holds one entry per ID.
                  if (!this.haveModel(mRep.getId())) {
                    existingModelReps.add(mRep);
                  }
                }
              }
            }
          }        
        }
      }
    }
  }

  /**
   * Detects and adds model group objects and the models linked to them.
   *  
   * @param mgReps model groups
   */

  public void addModelGroups (List<ModelGroupRep> mgReps) {
    //  initialize collections if they are empty
    if (exportEntityMap.get(ExportDataType.modelGroup) == null) {
      exportEntityMap.put(ExportDataType.modelGroup, new ArrayList<ModelGroupRep>());
    }
    if (exportEntityMap.get(ExportDataType.model) == null) {
      exportEntityMap.put(ExportDataType.model, new ArrayList<ModelRep>());
    }

    // This method shares the modelGroup and model lists with addModelGroupMaps, so a group added
    // by either path is skipped by the other.
    if (mgReps != null && mgReps.size() > 0) {
      Collection<ModelGroupRep> existingGroupReps = (Collection<ModelGroupRep>)exportEntityMap.get(ExportDataType.modelGroup);
      Collection<ModelRep> existingModelReps = (Collection<ModelRep>)exportEntityMap.get(ExportDataType.model);

      for (ModelGroupRep mgRep : mgReps) {
        if (!this.haveModelGroup(mgRep.getId())) {
          existingGroupReps.add(mgRep);
  
          List<ModelGroupModelRep> mgmodRep = mgRep.getModelGroupModels();
          if (mgmodRep != null) {
            for (ModelGroupModelRep modgmodRep : mgmodRep) {
              ModelRep mRep = modgmodRep.getModel();
              if (!this.haveModel(mRep.getId())) {
                existingModelReps.add(mRep);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Detects and adds postprocessor methods to export list.
   * 
   * @param ppmReps postprocessor methods
   */
  public void addPostprocessMethods(List<MipProgramRep> ppmReps) { 
    // Unlike the map and group methods, the program methods here and below have no null check on
    // the list argument and would throw on null.
    if (exportEntityMap.get(ExportDataType.postProcessMethod) == null) {
      exportEntityMap.put(ExportDataType.postProcessMethod, new ArrayList<MipProgramRep>());
    }

    Collection<MipProgramRep> existingPPMethodReps = (Collection<MipProgramRep>)exportEntityMap.get(ExportDataType.postProcessMethod);

    for (MipProgramRep ppmRep : ppmReps) {
      // The first rep seen for an ID is kept; a later rep with the same ID but different sequence
      // or content is dropped.
      if (!havePostprocessMethod(ppmRep.getId())) {
        existingPPMethodReps.add(ppmRep);
      }
    }
  }
  
  /**
   * Detects and adds preexecution program rep objects to the export program list.  A "preexecution" program is one that
   * is added to an imported entity model group, executed, and then deleted in the target system.
   * 
   * @param preExecutionProgramReps preexecution program objects
   */
  public void addPreExecutionPrograms(List<MipProgramRep> preExecutionProgramReps) {
    if (exportEntityMap.get(ExportDataType.preExecutionProgram) == null) {
      exportEntityMap.put(ExportDataType.preExecutionProgram, new ArrayList<MipProgramRep>());
    }
    
    Collection<MipProgramRep> existingPreExecProgramReps = (Collection<MipProgramRep>)exportEntityMap.get(ExportDataType.preExecutionProgram);
    
    for (MipProgramRep progRep : preExecutionProgramReps) {
      if (!havePreExecutionProgram(progRep.getId())) {
        existingPreExecProgramReps.add(progRep);
      }
    }
  }
  
  /**
   * Detects and adds post execution program rep objects to the export program list.  Programs added with this
   * collection are ones that are explicitly added to an imported entity model group by the imported entity
   * and are not deleted from the target system during clean up.
   * 
   * @param postExecutionProgramReps post execution program objects
   */
  public void addPostExecutionPrograms(List<MipProgramRep> postExecutionProgramReps) {
    if (exportEntityMap.get(ExportDataType.postExecutionProgram) == null) {
      exportEntityMap.put(ExportDataType.postExecutionProgram, new ArrayList<MipProgramRep>());
    }
    
    Collection<MipProgramRep> existingPostExecProgramReps = (Collection<MipProgramRep>)exportEntityMap.get(ExportDataType.postExecutionProgram);
    
    for (MipProgramRep progRep : postExecutionProgramReps) {
      if (!havePostExecutionProgram(progRep.getId())) {
        existingPostExecProgramReps.add(progRep);
      }
    }
  }
  
  public void addMitigationMaps (List<MitigationMapRep> mitigationMapReps) {
    // Both lists are created up front, since haveMitigationMethod reads the method list while maps
    // are being added.
    if (exportEntityMap.get(ExportDataType.mitigationMap) == null) {
      exportEntityMap.put(ExportDataType.mitigationMap, new ArrayList<MitigationMapRep>());
    }
    if (exportEntityMap.get(ExportDataType.mitigationMethod) == null) {
      exportEntityMap.put(ExportDataType.mitigationMethod, new ArrayList<MipProgramRep>());
    }
    
    Collection<MitigationMapRep> existingMitigationMapReps = (Collection<MitigationMapRep>)exportEntityMap.get(ExportDataType.mitigationMap);
    
    for (MitigationMapRep mapRep : mitigationMapReps) {
      if (!haveMitigationMap(mapRep.getId())) {
        existingMitigationMapReps.add(mapRep);
        
        Collection<MitigationMapItemRep> mapItemReps = mapRep.getMapEntries();
        
        // Methods reached through a map's entries go into the same list as those passed to
        // addMitigationMethods, so a method referenced both ways is exported once.
        if (CollectionUtils.isNotEmpty(mapItemReps)) {
          Collection<MipProgramRep> existingMitigationMethodProgramReps = (Collection<MipProgramRep>)exportEntityMap.get(ExportDataType.mitigationMethod);
          for (MitigationMapItemRep mitigationMethodProgramRep : mapItemReps) {
            if (!haveMitigationMethod(mitigationMethodProgramRep.getMethod().getId())) {
              existingMitigationMethodProgramReps.add(mitigationMethodProgramRep.getMethod());
            }
          }
        }
      }
    }
  }
  
  public void addMitigationMethods (List<MipProgramRep> mitigationMethodProgramReps) {
    if (exportEntityMap.get(ExportDataType.mitigationMethod) == null) {
      exportEntityMap.put(ExportDataType.mitigationMethod, new ArrayList<MipProgramRep>());
    }
    Collection<MipProgramRep> existingMitigationMapReps = 
        (Collection<MipProgramRep>)exportEntityMap.get(ExportDataType.mitigationMethod);
    
    for (MipProgramRep progRep : mitigationMethodProgramReps) {
      if (!haveMitigationMethod(progRep.getId())) {
        existingMitigationMapReps.add(progRep);
      }
    }
  } 
  
  /**
   * Exports all entities that have been collected during *add methods.
   * 
   * @param exportName name of export, used in file name.
   * @param dateTimeExported timestamp of the export operation.
   * @throws MimException
   */
  public void exportEntities(
      String exportName, 
      Timestamp dateTimeExported) throws MimException
  {         
    // The whole zip is built in memory and handed on as a byte array; nothing is written until
    // every entry is done.
    exportEntitiesToStream(exportName, dateTimeExported);
  }

  /**
   * Provides unmarshalled (i.e., unwrapped from ExportMarker) map of export markers for each
   * top-level key type.
   * 
   * @return map of key to export markers
   */
  public Map<ExportDataType, ExportMarker> getExportMarkers() {
    return exportMarkers;
  }
  
  /**
   * Exports to a byte array stream in a zip file.
   * @param exportName
   * @param dateTimeExported
   * @throws MimException
   */
  private void exportEntitiesToStream(
      String exportName, 
      Timestamp dateTimeExported) throws MimException 
  {
    // One builder is reused per section, but each section makes a new one, so no text leaks from
    // one zip entry into the next.
    StringBuilder inputStream = null;
    ByteArrayOutputStream contents = new ByteArrayOutputStream();
    ZipOutputStream out = new ZipOutputStream(contents);  //  dest is zipfile with content lines
    ExportMarker marker = null;

    //  content summary
    if (exportEntityMap.containsKey(ExportDataType.contentSummary)) {
      List<ModelingSystemSummaryRep> summaries = (List<ModelingSystemSummaryRep>)exportEntityMap.get(ExportDataType.contentSummary);
      if (CollectionUtils.isNotEmpty(summaries)) {
        inputStream = new StringBuilder();
        //  generate file content as spec'd by summary object graph
        exportImportService.exportModelingSystemSummary(summaries.get(0), inputStream);
        //  write zipfile entry
        writeZipStream(inputStream, out, ExportDataType.contentSummary.externalRef, exportName);
      }
    }
    //  generate outputstream for each set of entities
    //  model group maps
    List<ModelGroupMapRep> mgmRepsToExport = (List<ModelGroupMapRep>)exportEntityMap.get(ExportDataType.modelGroupMap);
    // Empty sections produce no zip entry and no marker, so a reader must treat a missing entry as
    // an empty set.
    if (CollectionUtils.isNotEmpty(mgmRepsToExport)) {
      inputStream = new StringBuilder();
      //  generate file content as spec'd by summary object graph
      marker = exportImportService.exportEntities(mgmRepsToExport, exportName, dateTimeExported, inputStream);
      //  write zipfile entry
      writeZipStream(inputStream, out, ExportDataType.modelGroupMap.externalRef, exportName);

      // A marker is kept only when the service returns one, so getExportMarkers may lack keys for
      // sections that were written.
      if (marker != null) {
        exportMarkers.put(ExportDataType.modelGroupMap, marker);
      }
    }

    //  model groups
    List<ModelGroupRep> mgRepsToExport = (List<ModelGroupRep>)exportEntityMap.get(ExportDataType.modelGroup);
    if (CollectionUtils.isNotEmpty(mgRepsToExport)) {
      inputStream = new StringBuilder();
      //  generate file content as spec'd by summary object graph
      marker = exportImportService.exportEntities(mgRepsToExport, exportName, dateTimeExported, inputStream);
      //  write zipfile entry
      writeZipStream(inputStream, out, ExportDataType.modelGroup.externalRef, exportName);
      
      if (marker != null) {
        exportMarkers.put(ExportDataType.modelGroup, marker);
      }
    }

    //  models
    List<ModelRep> modRepsToExport = (List<ModelRep>)exportEntityMap.get(ExportDataType.model);
    if (CollectionUtils.isNotEmpty(modRepsToExport)) {
      inputStream = new StringBuilder();
      //  generate file content as spec'd by summary object graph
      marker = exportImportService.exportEntities(modRepsToExport, exportName, dateTimeExported, inputStream);
      //  write zipfile entry
      writeZipStream(inputStream, out, ExportDataType.model.externalRef, exportName);

      if (marker != null) {
        exportMarkers.put(ExportDataType.model, marker);
      }
    }
    
    //  postprocess methods
    List<MipProgramRep> ppmRepsToExport = (List<MipProgramRep>)exportEntityMap.get(ExportDataType.postProcessMethod);
    if (CollectionUtils.isNotEmpty(ppmRepsToExport)) {
      inputStream = new StringBuilder();
      //  generate file content as spec'd by summary object graph
      marker = exportImportService.exportEntities(ppmRepsToExport, exportName, dateTimeExported, inputStream);
      //  write zipfile entry
      writeZipStream(inputStream, out, ExportDataType.postProcessMethod.externalRef, exportName);

      if (marker != null) {
        exportMarkers.put(ExportDataType.postProcessMethod, marker);
      }
    }
    
    //  preexecution programs
    List<MipProgramRep> preExecutionRepsToExport = 
        (List<MipProgramRep>)exportEntityMap.get(ExportDataType.preExecutionProgram);
    if (CollectionUtils.isNotEmpty(preExecutionRepsToExport)) {
      inputStream = new StringBuilder();
      //  generate file content as spec'd by summary object graph
      marker = exportImportService.exportEntities(preExecutionRepsToExport, exportName, dateTimeExported, inputStream);
      //  write zipfile entry
      writeZipStream(inputStream, out, ExportDataType.preExecutionProgram.externalRef, exportName);
      
      if (marker != null) {
        exportMarkers.put(ExportDataType.preExecutionProgram, marker);
      }
    } 
    
    //  postexecution programs
    List<MipProgramRep> postExecutionRepsToExport = 
        (List<MipProgramRep>)exportEntityMap.get(ExportDataType.postExecutionProgram);
    if (CollectionUtils.isNotEmpty(postExecutionRepsToExport)) {
      inputStream = new StringBuilder();
      //  generate file content as spec'd by summary object graph
      marker = exportImportService.exportEntities(postExecutionRepsToExport, exportName, dateTimeExported, inputStream);
      //  write zipfile entry
      writeZipStream(inputStream, out, ExportDataType.postExecutionProgram.externalRef, exportName);

      if (marker != null) {
        exportMarkers.put(ExportDataType.postExecutionProgram, marker);
      }
    }    
    
    //  mitigation maps
    List<MitigationMapRep> mitigationMapRepsToExport = 
        (List<MitigationMapRep>)exportEntityMap.get(ExportDataType.mitigationMap);
    if (CollectionUtils.isNotEmpty(mitigationMapRepsToExport)) {
      inputStream = new StringBuilder();
      //  generate file content as spec'd by summary object graph
      marker = exportImportService.exportEntities(mitigationMapRepsToExport, exportName, dateTimeExported, inputStream);
      //  write zipfile entry
      writeZipStream(inputStream, out, ExportDataType.mitigationMap.externalRef, exportName);

      if (marker != null) {
        exportMarkers.put(ExportDataType.mitigationMap, marker);
      }
    }        
    
    //  mitigation methods
    List<MipProgramRep> mitigationMethodRepsToExport = 
        (List<MipProgramRep>)exportEntityMap.get(ExportDataType.mitigationMethod);
    if (CollectionUtils.isNotEmpty(mitigationMethodRepsToExport)) {
      inputStream = new StringBuilder();
      //  generate file content as spec'd by summary object graph
      marker = exportImportService.exportEntities(
          mitigationMethodRepsToExport, exportName, dateTimeExported, inputStream);
      //  write zipfile entry
      writeZipStream(inputStream, out, ExportDataType.mitigationMethod.externalRef, exportName);

      if (marker != null) {
        exportMarkers.put(ExportDataType.mitigationMethod, marker);
      }
    } 
    
    // Closing the stream writes the zip central directory; reading the bytes before this would
    // give an incomplete archive. A close failure is only logged, and the possibly broken bytes
    // are still passed on.
    if (out != null) {
      try {
        out.close();
      } catch (IOException e) {
        logger.error(String.format("Exception encountered trying to close zip output stream: \"%s\"",
            e.getMessage()));
      }
    }
    
    // The content type from the constructor is passed unchanged here and is not used anywhere else
    // in this class.
    exportImportService.writeZipFile(contents.toByteArray(), exportName, this.contentType);
  }

  /**
   * Retrieves the objects to be exported.
   * 
   * @return map of object collections keyed by the export data type
   */
  public Map<ExportDataType, Collection<?>> getExportEntityMap() {
    return exportEntityMap;
  }

  /**
   * Writes contents of inputStream string builder object with file contents to the
   * objectstream (i.e. destination is a zip file).
   * @param inputStream
   * @param out
   * @param zipEntryName
   * @param exportName
   */
  private void writeZipStream(
      StringBuilder inputStream, 
      ZipOutputStream out,
      String zipEntryName,
      String exportName) 
  {
    try {
      // Entry text is encoded as UTF-8, so a reader must decode it with the same charset.
      ByteArrayInputStream reader = new ByteArrayInputStream(inputStream.toString().getBytes(Charsets.UTF_8.name()));
      // Entry names come from each type's externalRef; the same name twice makes putNextEntry
      // throw, which is caught below and only logged.
      out.putNextEntry(new ZipEntry(zipEntryName));
      byte[] b = new byte[1024];
      int count;
  
      while ((count = reader.read(b)) > 0) {
        out.write(b, 0, count);
      }
  
      out.closeEntry();
      reader.close();
    } catch (IOException e) {
      // Write errors are logged and not rethrown, so the export goes on and may produce a zip with
      // a missing or cut-off entry.
      logger.error(String.format(
          "IO exception encountered trying to write zip output stream for export name %s, entry name %s: \"%s\"",
          exportName,
          zipEntryName,
          e.getMessage())
        );
    }
  }
  
  /**
   * Checks the model group map descriptor list to see if this map has already been exported.  A map
   * rep itself by nature has a nested collection of model group descriptors.
   * 
   * @param idToCheck id of model group map to check
   * @return true if this content id exists in the content collections, else false.
   */
  private boolean haveModelGroupMap (int idToCheck) {
    // This map is only set up by addModelGroupMaps, so calling this first would throw a
    // NullPointerException.
    List<ModelGroupMapRep> collectionList = 
        (List<ModelGroupMapRep>)exportEntityMap.get(ExportDataType.modelGroupMap);

    for (ModelGroupMapRep mgmRep : collectionList) {
      if (mgmRep.getId() == idToCheck) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Checks the model group list to see if this group has already been exported.
   * 
   * @param idToCheck index of model group to check
   * @return true this content id exists in the content collections, else false.
   */
  private boolean haveModelGroup (int idToCheck) {
    List<ModelGroupRep> collectionList = 
        (List<ModelGroupRep>)exportEntityMap.get(ExportDataType.modelGroup);

    for (ModelGroupRep mgRep : collectionList) {
      if (mgRep.getId() == idToCheck) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Checks the model list to see if this model has already been exported.
   * 
   * @param idToCheck index of model to check
   * @return true if this content id exists in the content collections, else false.
   */
  private boolean haveModel (int idToCheck) {
    List<ModelRep> collectionList = 
        (List<ModelRep>)exportEntityMap.get(ExportDataType.model);

    for (ModelRep mRep : collectionList) {
      if (mRep.getId() == idToCheck) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Checks the postprocess list to see if this postprocess method has already been exported.
   * 
   * @param idToCheck index of postprocess method to check
   * @return true if this content id exists in the content collections, else false.
   */
  private boolean havePostprocessMethod (int idToCheck) {
    List<MipProgramRep> collectionList = 
        (List<MipProgramRep>)exportEntityMap.get(ExportDataType.postProcessMethod);

    for (MipProgramRep ppmRep : collectionList) {
      if (ppmRep.getId() == idToCheck) {
        return true;
      }
    }
    
    return false;
  }
  
  private boolean havePreExecutionProgram(int idToCheck) {
    List<MipProgramRep> collectionList = 
        (List<MipProgramRep>)exportEntityMap.get(ExportDataType.preExecutionProgram);

    for (MipProgramRep preExecRep : collectionList) {
      if (preExecRep.getId() == idToCheck) {
        return true;
      }
    }
    
    return false;    
  }
  
  private boolean havePostExecutionProgram(int idToCheck) {
    List<MipProgramRep> collectionList = 
        (List<MipProgramRep>)exportEntityMap.get(ExportDataType.postExecutionProgram);

    for (MipProgramRep preExecRep : collectionList) {
      if (preExecRep.getId() == idToCheck) {
        return true;
      }
    }
    
    return false;    
  }
  
  private boolean haveMitigationMap(int idToCheck) {
    List<MitigationMapRep> collectionList = 
        (List<MitigationMapRep>)exportEntityMap.get(ExportDataType.mitigationMap);

    for (MitigationMapRep mitigationMapRep : collectionList) {
      if (mitigationMapRep.getId() == idToCheck) {
        return true;
      }
    }
    
    return false;    
  }    
  
  private boolean haveMitigationMethod(int idToCheck) {
    List<MipProgramRep> collectionList = 
        (List<MipProgramRep>)exportEntityMap.get(ExportDataType.mitigationMethod);

    for (MipProgramRep mitigationMethodProgramRep : collectionList) {
      if (mitigationMethodProgramRep.getId() == idToCheck) {
        return true;
      }
    }
    
    return false;    
  }
  
  /**
   * Copies sequence values in PostProcessMethod collection to those in current map
   * @param sourcePpmsWithSequence post-process methods with valid source sequence data
   */
  public void setPostprocessMethodSequence (Collection<MipProgramRep> sourcePpmsWithSequence) {
    if (CollectionUtils.isNotEmpty(sourcePpmsWithSequence)) {
      Collection<MipProgramRep> exportReps = (Collection<MipProgramRep>)exportEntityMap.get(ExportDataType.postProcessMethod);
      if (CollectionUtils.isNotEmpty(exportReps)) {
        // For each source rep every export rep with the same ID is updated, so the cost is source
        // size times export size; export reps with no source match keep their old sequence.
        int key;
        for (MipProgramRep sourceRep : sourcePpmsWithSequence) {
          key = sourceRep.getId();

          for (MipProgramRep exportRep : exportReps) {
            if (exportRep.getId() == key) {
              // This changes the rep objects held in the export list, which are the same objects
              // the caller added.
              exportRep.setSequence(sourceRep.getSequence());
            }
          }
        }
      }
    }
  }
  
  /**
   * Builds a ModelingSystemSummary object in exportEntityMap.
   * 
   * @param name System name
   * @param version System version
   * @param description System description
   * @param dateTimeExported Export timestamp
   * @param exportUserId Export user name
   * @param exportUserName Export user full name
   * @param exportWorkgroupName Export workgroup
   * @param exportHostname Export server name
   */
  public void createModelingSystemSummary (
      @Nonnull String name, 
      @Nonnull String version, 
      @Nullable String description, 
      @Nonnull Timestamp dateTimeExported,
      @Nonnull String exportUserId,
      @Nullable String exportUserName,
      @Nonnull String exportWorkgroupName,
      @Nonnull String exportHostname) 
  {
    ModelingSystemSummaryRep summary = new ModelingSystemSummaryRep(name, version, description);
    summary.setExportDateTime(dateTimeExported);
    summary.setExportUserId(exportUserId);
    summary.setExportUserName(exportUserName);
    summary.setSourceWorkgroup(exportWorkgroupName);
    summary.setSourceServerName(exportHostname);
    // The counts are taken from the entities collected so far, so all add calls must come before
    // this; entities added later are not in the summary.
    summary.buildContentSummary(exportEntityMap);
    summary.setLabel(ModelingSystemServiceImpl.getModelingSystemLabel(summary.getName(), summary.getVersion()));
    // Any earlier summary is replaced. The list from Arrays.asList is fixed-size, so adding to it
    // would throw.
    exportEntityMap.put(
        ExportDataType.contentSummary, 
        Arrays.asList(summary));
  }

  public ModelingSystemSummaryRep getModelingSystemSummary () {
    Collection<ModelingSystemSummaryRep> summaries = (Collection<ModelingSystemSummaryRep>)
        exportEntityMap.get(ExportDataType.contentSummary);
    
    if (CollectionUtils.isNotEmpty(summaries)) {
      // Returns the first summary, or null when createModelingSystemSummary has not been called.
      return summaries.toArray(new ModelingSystemSummaryRep[0])[0];
    }
    return null;
  }

  public boolean isDuplicatesDetected() {
    return duplicatesDetected;
  }

  /**
   * This class never sets the flag itself; callers set it, and it is false until they do.
   */
  public void setDuplicatesDetected(boolean duplicatesDetected) {
    this.duplicatesDetected = duplicatesDetected;
  }
  
}
