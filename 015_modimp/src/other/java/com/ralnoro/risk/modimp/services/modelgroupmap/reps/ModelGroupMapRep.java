/*
 * Carries a model group mapping between the REST layer and the services: its name, description,
 * kind, and entries that pair a key with a model group. Kind starts as evaluation. The
 * isEvaluation, isScoring and getCompareId views are kept out of JSON.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ModelGroupMapRep extends SecuredMipEntityBase implements
		ComparableRep {
	public static final String MODEL_GROUP_MAPPING_MEDIA_TYPE = "application/vnd.sas.modimp.rest.model.group.mapping";
	/**
	 * Upper bound the validator applies to the name, checked before the name is trimmed.
	 */
	public static final int NAME_MAX_LENGTH = 256;
	public static final int DESCRIPTION_MAX_LENGTH = 256;

	public static final int PRODUCT_TYPE_NAME_MAX_LENGTH = 32;
	
	private String name;
	private String description;
	/**
	 * A mapping whose kind is never set counts as evaluation, so the validator words its entry
	 * errors in terms of products.
	 */
	private ModelGroupKind kind = ModelGroupKind.evaluation;
	
	private String kindName;
	private Collection<ProductModelGroupRep> mapEntries;

	public ModelGroupMapRep() {

	}

	public String getName() {
		return name;
	}

	public void setName(String modelGroupName) {
		this.name = modelGroupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ModelGroupKind getKind() {
		return kind;
	}
	public void setKind(ModelGroupKind kind) {
		this.kind = kind;
	}
	
	public String getKindName() {
		return kindName;
	}
	public void setKindName(String kindName) {
		this.kindName = kindName;
	}

	public Collection<ProductModelGroupRep> getMapEntries() {
		return mapEntries;
	}

	/**
	 * Stores the given collection as is; the validator later replaces each entry's model group in
	 * place.
	 */
	public void setMapEntries(
			Collection<ProductModelGroupRep> productTypeModelGroup) {
		this.mapEntries = productTypeModelGroup;
	}

	@Override
	public String toString() {
		return "ModelGroupMappingRep [id=" + getId() + ", name=" + name
				+ ", kind=" + kind + ", mapEntries=" + mapEntries + "]";
	}

	@JsonIgnore
	public Boolean isEvaluation() {
		return ModelGroupKind.evaluation == kind;
	}

	@JsonIgnore
	public Boolean isScoring() {
		return ModelGroupKind.scoring == kind;
	}

	/**
	 * Comparisons identify a mapping by its name rather than its id.
	 */
	@Override
	@JsonIgnore
	public String getCompareId() {
		return this.name;
	}

}
