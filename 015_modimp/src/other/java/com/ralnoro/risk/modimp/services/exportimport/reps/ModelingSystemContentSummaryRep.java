package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Represents a modeling system entry from the import validation log identifying the objects contained in
 * the submitted modeling system zip.
 *
 */
@ApiModel(description = "Content summary for modeling system")
@JsonPropertyOrder({"modelGroupMaps", "modelGroups", "models", "postProcessMethods", 
	"preExecutionPrograms", "postExecutionPrograms", "mitigationMaps", "mitigationMethods"})
public class ModelingSystemContentSummaryRep {
	/**
	 * List of Model content summary objects
	 */
	@ApiModelProperty(value = "Models")
	private List<ModelContentSummaryRep> models;
	/**
	 * List of ModelGroup content summary objects
	 */
	@ApiModelProperty(value = "Model groups")
	private List<ModelGroupContentSummaryRep> modelGroups;
	/**
	 * List of GroupMapping content summary objects
	 */
	@ApiModelProperty(value = "Model group maps")
	private List<ModelGroupMapContentSummaryRep> modelGroupMaps;
	/**
	 * List of Mitigation Map content summary objects
	 */
	@ApiModelProperty(value = "Mitigation maps")
	private List<MitigationMapContentSummaryRep> mitigationMaps;
	/**
	 * List of PostProcessMethodProgramContentSummary objects
	 */
	@ApiModelProperty(value = "PostProcess methods")
	private List<MipProgramContentSummaryRep> postProcessMethods;
	/**
	 * List of PreExecutionProgramContentSummary objects
	 */
	@ApiModelProperty(value = "Pre-execution programs")
	private List<MipProgramContentSummaryRep> preExecutionPrograms;
	/**
	 * List of PostExecutionProgramContentSummary objects
	 */
	@ApiModelProperty(value = "Post-execution programs")
	private List<MipProgramContentSummaryRep> postExecutionPrograms;
	/**
	 * List of MitigationMethodProgramContentSummary objects
	 */
	@ApiModelProperty(value = "Mitigaiton methods")
	private List<MipProgramContentSummaryRep> mitigationMethods;
	/**
	 * List of ComputedMethodProgramContentSummary objects
	 */
	@ApiModelProperty(value = "Computed methods")
	private List<MipProgramContentSummaryRep> computedMethods;

	/**
	 * Default constructor
	 */
	public ModelingSystemContentSummaryRep() {

	}

	/**
	 * @return list of Model content summary objects in the modeling system
	 */
	public List<ModelContentSummaryRep> getModels() {
		return models;
	}
	public void setModels(List<ModelContentSummaryRep> models) {
		this.models = models;
	}
	// Null or empty input leaves models unchanged rather than clearing it. The same holds for
	// every setFrom method in this class.
	@JsonIgnore
	public void setFromModelReps(Collection<ModelRep> modelReps) {
		if (CollectionUtils.isNotEmpty(modelReps)) {
			models = new ArrayList<>(modelReps.size());
			// add content to the summary list for each model
			for (ModelRep mRep : modelReps) {
				ModelContentSummaryRep modelContentSummary = new ModelContentSummaryRep(mRep.getName(),
						mRep.getModelId(), mRep.getExternalId(), mRep.getContentPackageVersion());
				models.add(modelContentSummary);
			}
		}
	}

	/**
	 * @return list of modelGroup objects in the modeling system
	 */
	public List<ModelGroupContentSummaryRep> getModelGroups() {
		return modelGroups;
	}

	// Each summary lists the model ids of the group's members, not their names. A group with a
	// null model list, or a member with a null model, throws a NullPointerException.
	@JsonIgnore
	public void setFromModelGroupReps(Collection<ModelGroupRep> modelGroupReps) {
		if (CollectionUtils.isNotEmpty(modelGroupReps)) {
			modelGroups = new ArrayList<>();
			// add content to the summary list for each model group
			for (ModelGroupRep mgRep : modelGroupReps) {
				// prepare the list of comprising model ids
				List<ModelGroupModelRep> models = mgRep.getModelGroupModels();
				List<String> modelIds = new ArrayList<>(models.size());
				for (ModelGroupModelRep modelGroupModel : models) {
					modelIds.add(modelGroupModel.getModel().getModelId());
				}
				ModelGroupContentSummaryRep modelGroupContentSummary = new ModelGroupContentSummaryRep(
						mgRep.getName(), mgRep.getDescription(), modelIds, mgRep.getContentPackageVersion());
				modelGroups.add(modelGroupContentSummary);
			}
		}
	}

	/**
	 * @return list of modelGroupMap objects in the modeling system
	 */
	public List<ModelGroupMapContentSummaryRep> getModelGroupMaps() {
		return modelGroupMaps;
	}

	// Each entry becomes its own single-key map, so repeated keys within one group map are all
	// kept. A null model group or kind throws a NullPointerException.
	@JsonIgnore
	public void setFromModelGroupMapReps(Collection<ModelGroupMapRep> modelGroupMappingReps) {
		if (CollectionUtils.isNotEmpty(modelGroupMappingReps)) {
			modelGroupMaps = new ArrayList<>();
			// add content to the summary list for each model group map
			for (ModelGroupMapRep mgmRep : modelGroupMappingReps) {
				// prepare the list of map entry key to model group entries
				List<Map<String, String>> productModelGroups = new ArrayList<>();
				for (ProductModelGroupRep pmgmRep : mgmRep.getMapEntries()) {
					Map<String, String> productModelGroup = new HashMap<>();
					productModelGroup.put(pmgmRep.getMapEntryKey(), pmgmRep.getModelGroup().getAnnotatedCompareId());
					productModelGroups.add(productModelGroup);
				}
				ModelGroupMapContentSummaryRep mapContent = new ModelGroupMapContentSummaryRep(mgmRep.getName(),
						mgmRep.getKind().name(), productModelGroups);
				modelGroupMaps.add(mapContent);
			}
		}
	}

	/**
	 * @return list of post process objects in the modeling system
	 */
	public List<MipProgramContentSummaryRep> getPostProcessMethods() {
		return postProcessMethods;
	}
	public void setPostProcessMethods(List<MipProgramContentSummaryRep> postProcessMethods) {
		this.postProcessMethods = postProcessMethods;
	}
	// Post-process and computed methods keep their sequence. Pre-execution, post-execution and
	// mitigation methods are summarized with a null sequence.
	@JsonIgnore
	public void setFromPostProcessMethodProgramReps(Collection<MipProgramRep> postProcessMethodReps) {
		if (CollectionUtils.isNotEmpty(postProcessMethodReps)) {
			postProcessMethods = new ArrayList<>(postProcessMethodReps.size());
			// add content to the summary list for each post process method program
			for (MipProgramRep ppmRep : postProcessMethodReps) {
				MipProgramContentSummaryRep mipProgramContentSummary = new MipProgramContentSummaryRep(
						ppmRep.getName(), ppmRep.getSequence());
				postProcessMethods.add(mipProgramContentSummary);
			}
		}
	}

	/**
	 * @return list of pre-execution program objects in the modeling system
	 */
	public List<MipProgramContentSummaryRep> getPreExecutionPrograms() {
		return preExecutionPrograms;
	}
	/**
	 * @param preExecutionProgramReps programs for the summary content of the imported modeling system
	 */
	@JsonIgnore
	public void setFromPreExecutionProgramReps(Collection<MipProgramRep> preExecutionProgramReps) {
		if (CollectionUtils.isNotEmpty(preExecutionProgramReps)) {
			preExecutionPrograms = new ArrayList<>(preExecutionProgramReps.size());
			// add content to the summary list for each pre execution program
			for (MipProgramRep progRep : preExecutionProgramReps) {
				MipProgramContentSummaryRep mipProgramContentSummary = new MipProgramContentSummaryRep(
						progRep.getName(), null);
				preExecutionPrograms.add(mipProgramContentSummary);
			}
		}
	}

	/**
	 * @return list of post-execution program objects in the modeling system
	 */
	public List<MipProgramContentSummaryRep> getPostExecutionPrograms() {
		return postExecutionPrograms;
	}
	/**
	 * @param postExecutionProgramReps programs for the summary content of the imported modeling system
	 */
	@JsonIgnore
	public void setFromPostExecutionProgramReps(Collection<MipProgramRep> postExecutionProgramReps) {
		if (CollectionUtils.isNotEmpty(postExecutionProgramReps)) {
			postExecutionPrograms = new ArrayList<>(postExecutionProgramReps.size());
			// add content to the summary list for each post execution program
			for (MipProgramRep progRep : postExecutionProgramReps) {
				MipProgramContentSummaryRep mipProgramContentSummary = new MipProgramContentSummaryRep(
						progRep.getName(), null);
				postExecutionPrograms.add(mipProgramContentSummary);
			}
		}
	}

	/**
	 * @return list of mitigation map objects in the modeling system
	 */
	public List<MitigationMapContentSummaryRep> getMitigationMaps() {
		return mitigationMaps;
	}

	// Each map entry becomes a single-key map from item type to method name. An entry with a null
	// method throws a NullPointerException.
	@JsonIgnore
	public void setFromMitigationMapReps(Collection<MitigationMapRep> mitigationMapReps) {
		if (CollectionUtils.isNotEmpty(mitigationMapReps)) {
			mitigationMaps = new ArrayList<>();
			// add content to the summary list for each mitigation map
			for (MitigationMapRep mgmRep : mitigationMapReps) {
				// prepare the list of mitigation map item
				List<Map<String, String>> mitigationMapItems = new ArrayList<>();
				// The variable is named mgmRep, but it holds a MitigationMapRep.
				for (MitigationMapItemRep mapItemRep : mgmRep.getMapEntries()) {
					Map<String, String> mitigationMapItem = new HashMap<>();
					mitigationMapItem.put(mapItemRep.getType(), mapItemRep.getMethod().getName());
					mitigationMapItems.add(mitigationMapItem);
				}
				MitigationMapContentSummaryRep mapContent = new MitigationMapContentSummaryRep(mgmRep.getName(),
						mitigationMapItems);
				mitigationMaps.add(mapContent);
			}
		}
	}

	/**
	 * @return list of mitigationMethod program objects in the modeling system
	 */
	public List<MipProgramContentSummaryRep> getMitigationMethods() {
		return mitigationMethods;
	}
	/**
	 * @param mitigationMethodProgramReps programs for the summary content of the imported modeling system
	 */
	@JsonIgnore
	public void setFromMitigationMethodProgramReps(Collection<MipProgramRep> mitigationMethodProgramReps) {
		if (CollectionUtils.isNotEmpty(mitigationMethodProgramReps)) {
			mitigationMethods = new ArrayList<>(mitigationMethodProgramReps.size());
			// add content to the summary list for each mitigation method program
			for (MipProgramRep progRep : mitigationMethodProgramReps) {
				MipProgramContentSummaryRep mipProgramContentSummary = new MipProgramContentSummaryRep(
						progRep.getName(), null);
				mitigationMethods.add(mipProgramContentSummary);
			}
		}
	}

	/**
	 * @return list of computedMethod program objects in the modeling system
	 */
	public List<MipProgramContentSummaryRep> getComputedMethods() {
		return computedMethods;
	}
	/**
	 * @param computedMethodProgramReps programs for the summary content of the imported modeling system
	 */
	@JsonIgnore
	public void setFromComputedMethodProgramReps(Collection<MipProgramRep> computedMethodProgramReps) {
		if (CollectionUtils.isNotEmpty(computedMethodProgramReps)) {
			computedMethods = new ArrayList<>(computedMethodProgramReps.size());
			// add content to the summary list for each computed method program
			for (MipProgramRep progRep : computedMethodProgramReps) {
				MipProgramContentSummaryRep mipProgramContentSummary = new MipProgramContentSummaryRep(
						progRep.getName(), progRep.getSequence());
				computedMethods.add(mipProgramContentSummary);
			}
		}
	}

}
