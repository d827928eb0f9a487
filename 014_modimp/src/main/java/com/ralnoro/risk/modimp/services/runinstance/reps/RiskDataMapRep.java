package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.risk.modimp.services.directory.reps.BaseDataRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Representation of the task input risk data map.
 */
@ApiModel(description = "Map of risk data object to the dataset")
public class RiskDataMapRep {
    /**
     * The current version is 2, while the property text still lists only 1.
     */
    public static final int API_VERSION = 2;
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.risk.data.map";
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = API_VERSION;

    @ApiModelProperty(value = "Risk data object", required = true)
    private RiskDataObjectRep riskDataObject;
    /**
     * Older name-based mapping; the two-argument constructors fill either dataName or dataset,
     * never both.
     */
    @ApiModelProperty(value = "Dataset name (deprecated in 3.1, use dataset field)", required = true)
    private String dataName;
    @ApiModelProperty(value = "Dataset")
    private BaseDataRep dataset;

    /**
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * @param version the media type version
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    public RiskDataMapRep() {
    }

    /**
     * @param riskDataObject
     * @param dataName
     */
    public RiskDataMapRep(RiskDataObjectRep riskDataObject, String dataName) {
        this.riskDataObject = riskDataObject;
        this.dataName = dataName;
    }

    /**
     * @param riskDataObject
     * @param dataset
     */
    public RiskDataMapRep(RiskDataObjectRep riskDataObject, BaseDataRep dataset) {
        this.riskDataObject = riskDataObject;
        this.dataset = dataset;
    }

    /**
     * @return the riskDataObject
     */
    public RiskDataObjectRep getRiskDataObject() {
        return riskDataObject;
    }

    /**
     * @param riskDataObject the riskDataObject to set
     */
    public void setRiskDataObject(RiskDataObjectRep riskDataObject) {
        this.riskDataObject = riskDataObject;
    }

    /**
     * @return the dataName
     */
    public String getDataName() {
        return dataName;
    }

    /**
     * @param dataName the dataName to set
     */
    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    /**
     * @return the dataset
     */
    public BaseDataRep getDataset() {
        return dataset;
    }

    /**
     * @param dataset the dataset to set
     */
    public void setDataset(BaseDataRep dataset) {
        this.dataset = dataset;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, dataName, dataset and riskDataObject, so equal objects
        // hash alike. Version is left out.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dataName == null) ? 0 : dataName.hashCode());
        result = prime * result + ((dataset == null) ? 0 : dataset.hashCode());
        result = prime * result + ((riskDataObject == null) ? 0 : riskDataObject.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RiskDataMapRep other = (RiskDataMapRep) obj;
        // Null fields compare equal only to null. A map built with only a dataset has null
        // dataName, so the dataset is compared as well.
        if (dataset == null ? other.dataset != null : !dataset.equals(other.dataset)) {
            return false;
        }
        if (dataName == null) {
            if (other.dataName != null) {
                return false;
            }
        } else if (!dataName.equals(other.dataName)) {
            return false;
        }
        if (riskDataObject == null) {
            if (other.riskDataObject != null) {
                return false;
            }
        } else if (!riskDataObject.equals(other.riskDataObject)) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Dataset and version are not shown.
        return "RiskDataMapRep [riskDataObject=" + riskDataObject + ", dataName=" + dataName + "]";
    }

}
