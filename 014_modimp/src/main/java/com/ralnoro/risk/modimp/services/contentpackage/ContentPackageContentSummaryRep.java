/*
 * Holds the serializable summary of what a content package contains: a list of model summaries and
 * a list of model group summaries, written with model groups first. The lists can be set directly
 * or built from full model and model group reps. The builder methods replace the current list only
 * when given a non-empty collection, so null or empty input leaves the field as it was, which is
 * null if nothing was set before.
 */
package com.ralnoro.risk.modimp.services.contentpackage;

import com.ralnoro.risk.modimp.services.exportimport.reps.ModelContentSummaryRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ModelGroupContentSummaryRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Swagger describes this type for the REST API, and Jackson writes modelGroups before models
 * whatever the field order is.
 */
@ApiModel(description = "Content package content summary")
@JsonPropertyOrder({"modelGroups", "models"})
public class ContentPackageContentSummaryRep {
	@ApiModelProperty(value = "Models stored in the package" )	
	private List<ModelContentSummaryRep> models;
	@ApiModelProperty(value = "Model groups stored in the package" )	
	private List<ModelGroupContentSummaryRep> modelGroups;

	public ContentPackageContentSummaryRep() {

	}

	/**
	 * @return the models
	 */
	public List<ModelContentSummaryRep> getModels() {
		return this.models;
	}

	/**
	 * @param models
	 *            the models to set
	 */
	public void setModels(List<ModelContentSummaryRep> models) {
		this.models = models;
	}

	/**
	 * @param modelReps the model reps to build the model summaries from
	 */
	public void setFromModelReps(Collection<ModelRep> modelReps) {
		// A null or empty collection is skipped, so an earlier list survives. A non-empty one
		// replaces that list rather than adding to it.
		if (CollectionUtils.isNotEmpty(modelReps)) {
			this.models = new ArrayList<ModelContentSummaryRep>(modelReps.size());
			ModelContentSummaryRep modelContentSummary = null;
			
			// Each model becomes one summary with its name, model ID, external ID and content
			// package version, kept in the collection's iteration order.
			for (ModelRep mRep : modelReps) {
				modelContentSummary = new ModelContentSummaryRep(mRep.getName(), 
						mRep.getModelId(),
						mRep.getExternalId(),
						mRep.getContentPackageVersion());
				this.models.add(modelContentSummary);
			}
		}
	}
	
	/**
	 * @return the modelGroups
	 */
	public List<ModelGroupContentSummaryRep> getModelGroups() {
		return this.modelGroups;
	}

	/**
	 * @param modelGroupReps the model group reps to build the model group summaries from
	 */
	public void setFromModelGroupReps(Collection<ModelGroupRep> modelGroupReps) {
		// Same rule as setFromModelReps: only non-empty input replaces the current list.
		if (CollectionUtils.isNotEmpty(modelGroupReps)) {
			this.modelGroups = new ArrayList<ModelGroupContentSummaryRep>();
			ModelGroupContentSummaryRep modelGroupContentSummary = null;
			
			for (ModelGroupRep mgRep : modelGroupReps) {
				// Each group's member models are reduced to their model IDs in list order. A group
				// with two members therefore gives a summary holding just those two ID strings.
				List<ModelGroupModelRep> models = mgRep.getModelGroupModels();
				List<String> modelIds = new ArrayList<String>(models.size());
				for (ModelGroupModelRep modelGroupModel : models) {
					modelIds.add(modelGroupModel.getModel().getModelId());
				}
				modelGroupContentSummary = new ModelGroupContentSummaryRep(mgRep.getName(),
						mgRep.getDescription(),
						modelIds,
						mgRep.getContentPackageVersion());
				this.modelGroups.add(modelGroupContentSummary);
			}
		}
	}
}
