/*
 * Entry linking a model group to one ModelRep together with a BigDecimal override that stays null
 * until set.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import java.math.BigDecimal;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ModelGroupModelRep implements ComparableRep {
	public static final String MODEL_GROUP_MODEL_MEDIA_TYPE = "application/vnd.sas.modimp.rest.modelgroup.model";

	private ModelRep model;
	private BigDecimal override;

	/**
	 * @return the model
	 */
	public ModelRep getModel() {
		return model;
	}

	/**
	 * @param model
	 *            the model to set
	 */
	public void setModel(ModelRep model) {
		this.model = model;
	}

	/**
	 * @return the override
	 */
	public BigDecimal getOverride() {
		return override;
	}

	/**
	 * @param override
	 *            the override to set
	 */
	public void setOverride(BigDecimal override) {
		this.override = override;
	}

	/**
	 * Nests the model's own toString, so the text includes every field that ModelRep.toString
	 * lists.
	 */
	@Override
	public String toString() {
		return "ModelGroupModelRep [model=" + model + ", override=" + override + "]";
	}
	
	@Override
	@JsonIgnore
	public String getCompareId() {
		return "";
	}

}
