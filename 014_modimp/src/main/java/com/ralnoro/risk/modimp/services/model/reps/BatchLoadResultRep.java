package com.ralnoro.risk.modimp.services.model.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Response body for a batch model load, splitting per-item load statuses into successful and
 * failed lists.
 */
@ApiModel(description = "Results for loading models")
public class BatchLoadResultRep {

    public static final int API_VERSION = 1;    
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.load.result"; 
    /**
     * Yields the vendor JSON type, e.g. "application/vnd.sas.risk.modimp.load.result+json".
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE+"+json";   
    
    @ApiModelProperty(value="Media type version. Supported values in the set {"+API_VERSION+"}.", readOnly=true)
    private Integer version = API_VERSION;

    @ApiModelProperty(value="Successful states", required=true)
    private List<LoadStatusRep  > successfulLoadStates;
    @ApiModelProperty(value="Failure states", required=true)
    private List<LoadStatusRep  > failedLoadStates;
    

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
     * @return the successful load states
     */
    public List<LoadStatusRep> getSuccessfulLoadStates() {
        return successfulLoadStates;
    }

    /**
     * @param succefulLoadStatuses the successful load states to set
     */
    public void setSuccessfulLoadStates(List<LoadStatusRep> succefulLoadStatuses) {
        // The list is stored by reference, so later changes by the caller show through this
        // object.
        this.successfulLoadStates = succefulLoadStatuses;
    }

    /**
     * @return the failed load states
     */
    public List<LoadStatusRep> getFailedLoadStates() {
        return failedLoadStates;
    }

    /**
     * @param failedLoadStatuses the failed load states to set
     */
    public void setFailedLoadStates(List<LoadStatusRep> failedLoadStatuses) {
        this.failedLoadStates = failedLoadStatuses;
    }
   
    
}
