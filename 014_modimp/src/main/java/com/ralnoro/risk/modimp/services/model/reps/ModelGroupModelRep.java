package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One member of a model group: the model plus an optional override value and override method.
 */
@ApiModel(description = "Information about the model inside model group")
public class ModelGroupModelRep implements ComparableRep
{
	public static final int API_VERSION = 1;
	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.model.group.model";
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE+"+json";

    @ApiModelProperty(value="Media type version. Supported values in the set {"+API_VERSION+"}.", readOnly=true)
    private Integer version = API_VERSION;
	
	@ApiModelProperty(value= "The model")
	private ModelRep model;
	
	@ApiModelProperty(value= "Model override value, defaults to 1")
	private BigDecimal override;
	
	@ApiModelProperty(value= "Model override method")
	private String overrideMethod;	

    /**
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

	/**
	 * Gets the model for this model group model
	 */
	public ModelRep getModel() {
		return model;
	}

	/**
	 * Sets the model for this model group model
	 */
	public void setModel(ModelRep model) {
		this.model = model;
	}
	
	/**
	 * Gets the override for this model group model
	 */
	public BigDecimal getOverride() {
		return override;
	}

	/**
	 * Sets the override for this model group model
	 */
	public void setOverride(BigDecimal override) {
		this.override = override;
	}

	/**
	 * Gets the override method for this model group model
	 */
	public String getOverrideMethod() {
		return overrideMethod;
	}

	/**
	 * Sets the override method for this model group model
	 */
	public void setOverrideMethod(String overrideMethod) {
		this.overrideMethod = overrideMethod;
	}
	
	/**
	 * Returns true if this model group model has an override method set
	 */
	@JsonIgnore
	public boolean hasOverrideMethod() {
		// StringUtils.isEmpty is true for null and "", so both count as having no method; a blank
		// string such as " " counts as set.
		return !StringUtils.isEmpty(overrideMethod);
	}
	
    @JsonIgnore
    @Override
    public String getCompareId() {
        // Every instance returns the same empty id, so comparison by this id cannot tell two
        // entries apart.
        return "";
    }	
	
	/**
	 * Hash uses only the model's key (sk), matching equals; override and overrideMethod are
	 * ignored, so two entries for the same model with different overrides are equal and collapse
	 * in a Set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((model == null) ? 0 : model.getSk());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModelGroupModelRep other = (ModelGroupModelRep) obj;
		// Two entries with null models are equal to each other.
		if (model == null) {
			if (other.model != null)
				return false;
		} else if (other.model == null || model.getSk() != other.model.getSk())
			return false;
		return true;
	}
	
	@Override
    public String toString() {
        return "ModelGroupModelRep [model=" + model + ", override=" + override + ", overrideMethod=" + overrideMethod + "]";
    }	
}
