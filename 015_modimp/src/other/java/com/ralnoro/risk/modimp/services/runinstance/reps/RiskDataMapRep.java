/*
 * Links one risk data object to the name of the dataset that holds it. Equality and hashing use
 * only the object and the dataset name, so instances can act as keys or set entries. The version
 * field is excluded from both.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Map of risk data object to the dataset")
public class RiskDataMapRep {

	public static final int API_VERSION = 1;
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.risk.data.map";
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	@ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
	private Integer version = API_VERSION;

	@ApiModelProperty(value = "Risk data object", required = true)
	private RiskDataObjectRep riskDataObject;

	@ApiModelProperty(value = "Dataset name", required = true)
	private String dataName;

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Needed alongside the two-argument constructor so that a deserializer can build an empty
	 * instance and then fill it through setters.
	 */
	public RiskDataMapRep() {

	}

	public RiskDataMapRep(RiskDataObjectRep riskDataObject, String dataName) {
		this.riskDataObject = riskDataObject;
		this.dataName = dataName;
	}

	public RiskDataObjectRep getRiskDataObject() {
		return riskDataObject;
	}

	public void setRiskDataObject(RiskDataObjectRep riskDataObject) {
		this.riskDataObject = riskDataObject;
	}

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	/**
	 * Combines the two fields in the usual way. With both null the result is 31 * (31 * 1 + 0) + 0
	 * = 961. Changing either field after insertion into a hash collection changes the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dataName == null) ? 0 : dataName.hashCode());
		result = prime * result + ((riskDataObject == null) ? 0 : riskDataObject.hashCode());
		return result;
	}

	/**
	 * Treats two null fields as equal. It delegates object comparison to RiskDataObjectRep.equals.
	 * Because of the getClass check, a subclass instance is never equal to a plain one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RiskDataMapRep other = (RiskDataMapRep) obj;
		if (dataName == null) {
			if (other.dataName != null)
				return false;
		} else if (!dataName.equals(other.dataName))
			return false;
		if (riskDataObject == null) {
			if (other.riskDataObject != null)
				return false;
		} else if (!riskDataObject.equals(other.riskDataObject))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RiskDataMapRep [riskDataObject=" + riskDataObject + ", dataName=" + dataName + "]";
	}

}
