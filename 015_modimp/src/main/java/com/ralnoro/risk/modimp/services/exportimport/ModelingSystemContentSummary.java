package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * <p>This class provides a model system content summary. It presents the content of the model system
 * in terms of names of the various objects defined by it.
 */
@JsonPropertyOrder ({ "modelGroupMaps", "modelGroups", "models", "postprocessMethods",
    "preExecutionPrograms", "postExecutionPrograms", "mitigationMaps", "mitigationMethods" })
public class ModelingSystemContentSummary {

  // These keys name the JSON properties of the summary; the class-level property order above uses
  // the same strings, so renaming a field means updating both.
  public static final String NAME = "name";
  public static final String MODELS = "models";
  public static final String MODEL_GROUPS = "modelGroups";
  public static final String PRODUCT_MODEL_GROUPS = "productModelGroups";
  public static final String MODEL_GROUP_MAPS = "modelGroupMaps";
  public static final String POSTPROCESS_METHODS = "postprocessMethods";
  public static final String PRE_EXEC_PROGRAMS = "preExecutionPrograms";
  public static final String POST_EXEC_PROGRAMS = "postExecutionPrograms";
  public static final String MODEL_ID = "modelId";
  public static final String EXTERNAL_ID = "externalId";
  public static final String KIND = "kind";
  public static final String SEQUENCE = "sequence";
  public static final String PRODUCT = "product";
  public static final String MODEL_GROUP = "modelGroup";

  // Each list stays null until its matching setFrom method gets a non-empty collection, so callers
  // and the serializer must accept null lists.
  private List<ModelContentSummary> models;
  private List<ModelGroupContentSummary> modelGroups;
  private List<ModelGroupMapContentSummary> modelGroupMaps;
  private List<MitigationMapContentSummary> mitigationMaps;
  private List<MipProgramContentSummary> postprocessMethods;
  private List<MipProgramContentSummary> preExecutionPrograms;
  private List<MipProgramContentSummary> postExecutionPrograms;
  private List<MipProgramContentSummary> mitigationMethods;

  /**
   * Gets list of models
   * 
   * @return the list of models in the model system
   */
  public List<ModelContentSummary> getModels() {
    return models;
  }

  /**
   * Sets list of models
   * 
   * @param models the list of models in the model system
   */
  public void setModels(List<ModelContentSummary> models) {
    this.models = models;
  }

  /**
   * Sets list of models from model reps
   * 
   * @param modelReps collection of model reps containing models in the model system
   */
  public void setFromModelReps(Collection<ModelRep> modelReps) {
    // A null or empty collection leaves the current list untouched rather than clearing it, so an
    // earlier value survives a second call with no reps.
    if (CollectionUtils.isNotEmpty(modelReps)) {
      // Each call replaces the list instead of appending, so only the last non-empty collection
      // passed is kept.
      this.models = new ArrayList<>(modelReps.size());
      ModelContentSummary modelContentSummary;
      for (ModelRep mRep : modelReps) {
        modelContentSummary = new ModelContentSummary(mRep.getName(), mRep.getModelId(),
            mRep.getExternalId());
        this.models.add(modelContentSummary);
      }
    }
  }

  /**
   * Gets list of model groups
   * 
   * @return the list of model groups in the model system
   */
  public List<ModelGroupContentSummary> getModelGroups() {
    return modelGroups;
  }

  /**
   * Sets the list of model groups from model group reps
   * 
   * @param modelGroupReps collection of reps containing model groups in the model system
   */
  public void setFromModelGroupReps(
      Collection<ModelGroupRep> modelGroupReps) {
    if (CollectionUtils.isNotEmpty(modelGroupReps)) {
      this.modelGroups = new ArrayList<>();
      ModelGroupContentSummary modelGroupContentSummary;
      for (ModelGroupRep mgRep : modelGroupReps) {
        // Every group must return a non-null model list, and each entry must have a model, or this
        // loop throws a NullPointerException.
        List<ModelGroupModelRep> models = mgRep.getModelGroupModels();
        // Groups with no models still appear, with an empty id list.
        List<String> modelIds = new ArrayList<>(models.size());
        for (ModelGroupModelRep modelGroupModel : models) {
          modelIds.add(modelGroupModel.getModel().getModelId());
        }
        modelGroupContentSummary = new ModelGroupContentSummary(mgRep.getName(),
            mgRep.getDescription(), modelIds);
        this.modelGroups.add(modelGroupContentSummary);
      }
    }
  }

  /**
   * Gets list of model group maps
   * 
   * @return model group maps
   */
  public List<ModelGroupMapContentSummary> getModelGroupMaps() {
    return modelGroupMaps;
  }

  /**
   * Sets list of model group maps from model group mapping reps
   * 
   * @param modelGroupMappingReps list of model group mapping reps
   */
  public void setFromModelGroupMapReps(
      Collection<ModelGroupMapRep> modelGroupMappingReps) {
    if (CollectionUtils.isNotEmpty(modelGroupMappingReps)) {
      this.modelGroupMaps = new ArrayList<>();
      ModelGroupMapContentSummary mapContent;
      for (ModelGroupMapRep mgmRep : modelGroupMappingReps) {
        // Each map entry becomes its own one-key map, so two entries with the same key are both
        // kept and their order is preserved, which a single shared map would not do.
        List<Map<String, String>> productModelGroups = new ArrayList<>();
        Map<String, String> productModelGroup;
        for (ProductModelGroupRep pmgmRep : mgmRep.getMapEntries()) {
          productModelGroup = new HashMap<>();
          // Entry key to model group name, for example {"P1": "GroupA"}; the group must not be
          // null.
          productModelGroup.put(pmgmRep.getMapEntryKey(), pmgmRep.getModelGroup().getName());
          productModelGroups.add(productModelGroup);
        }
        // The kind is written by its enum constant name, and a null kind throws here.
        mapContent = new ModelGroupMapContentSummary(mgmRep.getName(), mgmRep.getKind().name(),
            productModelGroups);
        this.modelGroupMaps.add(mapContent);
      }
    }
  }

  /**
   * Gets the list of post process methods
   * 
   * @return list of post process methods
   */
  public List<MipProgramContentSummary> getPostprocessMethods() {
    return postprocessMethods;
  }

  /**
   * Sets list of post process methods from post process method reps
   * 
   * @param postProcessMethodReps Collection of postprocess method reps containing
   *        postprocess methods in the model system
   */
  public void setFromPostprocessMethodProgramReps(
      Collection<MipProgramRep> postProcessMethodReps) {
    if (CollectionUtils.isNotEmpty(postProcessMethodReps)) {
      this.postprocessMethods = new ArrayList<>(postProcessMethodReps.size());
      MipProgramContentSummary mipProgramContentSummary;
      for (MipProgramRep ppmRep : postProcessMethodReps) {
        // Only post-process methods carry a sequence; the other program lists below pass null for
        // it.
        mipProgramContentSummary = new MipProgramContentSummary(ppmRep.getName(),
            ppmRep.getSequence());
        this.postprocessMethods.add(mipProgramContentSummary);
      }
    }
  }

  /**
   * Gets list of pre execution programs
   * 
   * @return list of pre execution programs
   */
  public List<MipProgramContentSummary> getPreExecutionPrograms() {
    return preExecutionPrograms;
  }

  /**
   * Sets list of pre-execution programs from pre-execution program reps
   * 
   * @param preExecutionProgramReps Collection of pre-execution reps containing pre-execution
   *        programs in the model system
   */
  public void setFromPreExecutionProgramReps(
      Collection<MipProgramRep> preExecutionProgramReps) {
    if (CollectionUtils.isNotEmpty(preExecutionProgramReps)) {
      this.preExecutionPrograms = new ArrayList<>(preExecutionProgramReps.size());
      MipProgramContentSummary mipProgramContentSummary;
      for (MipProgramRep progRep : preExecutionProgramReps) {
        // Pre-execution programs are summarised by name alone.
        mipProgramContentSummary = new MipProgramContentSummary(progRep.getName(), null);
        this.preExecutionPrograms.add(mipProgramContentSummary);
      }
    }
  }

  /**
   * Gets list of post-execution programs
   * 
   * @return list of post-execution programs
   */
  public List<MipProgramContentSummary> getPostExecutionPrograms() {
    return postExecutionPrograms;
  }

  /**
   * Sets list of post-execution programs from post-execution program reps
   * 
   * @param postExecutionProgramReps Collection of post-execution program reps containing post-
   *        execution programs in the model system
   */
  public void setFromPostExecutionProgramReps(
      Collection<MipProgramRep> postExecutionProgramReps) {
    if (CollectionUtils.isNotEmpty(postExecutionProgramReps)) {
      this.postExecutionPrograms = new ArrayList<>(postExecutionProgramReps.size());
      MipProgramContentSummary mipProgramContentSummary;
      for (MipProgramRep progRep : postExecutionProgramReps) {
        mipProgramContentSummary = new MipProgramContentSummary(progRep.getName(), null);
        this.postExecutionPrograms.add(mipProgramContentSummary);
      }
    }
  }

  /**
   * Gets list of mitigation maps
   * 
   * @return list of mitigation maps
   */
  public List<MitigationMapContentSummary> getMitigationMaps() {
    return mitigationMaps;
  }

  /**
   * Sets list of Mitigation maps from Mitigation map reps
   * 
   * @param mitigationMapReps Collection of mitigation map reps containing mitigation maps
   *        in the model system
   */
  public void setFromMitigationMapReps(Collection<MitigationMapRep> mitigationMapReps) {
    if (CollectionUtils.isNotEmpty(mitigationMapReps)) {
      this.mitigationMaps = new ArrayList<>();
      MitigationMapContentSummary mapContent;
      // This map is reassigned for every item, so each list element is still a separate map.
      Map<String, String> mitigationMapItem;
      for (MitigationMapRep mgmRep : mitigationMapReps) {
        List<Map<String, String>> mitigationMapItems = new ArrayList<>();
        for (MitigationMapItemRep mapItemRep : mgmRep.getMapEntries()) {
          mitigationMapItem = new HashMap<>();
          // Keyed by item type with the method name as value; a null method throws here.
          mitigationMapItem.put(mapItemRep.getType(), mapItemRep.getMethod().getName());
          mitigationMapItems.add(mitigationMapItem);
        }
        mapContent = new MitigationMapContentSummary(mgmRep.getName(), mitigationMapItems);
        this.mitigationMaps.add(mapContent);
      }
    }
  }

  /**
   * Gets list of Mitigation methods
   * 
   * @return list of Mitigation methods
   */
  public List<MipProgramContentSummary> getMitigationMethods() {
    return mitigationMethods;
  }

  /**
   * Sets list of mitigation methods from mitigation method reps
   * 
   * @param mitigationMethodProgramReps Collection of mitigation method reps containing mitigation
   *        methods in the model system
   */
  public void setFromMitigationMethodProgramReps(Collection<MipProgramRep> mitigationMethodProgramReps) {
    if (CollectionUtils.isNotEmpty(mitigationMethodProgramReps)) {
      this.mitigationMethods = new ArrayList<>(mitigationMethodProgramReps.size());
      MipProgramContentSummary mipProgramContentSummary;
      for (MipProgramRep progRep : mitigationMethodProgramReps) {
        mipProgramContentSummary = new MipProgramContentSummary(progRep.getName(), null);
        this.mitigationMethods.add(mipProgramContentSummary);
      }
    }
  }
}
