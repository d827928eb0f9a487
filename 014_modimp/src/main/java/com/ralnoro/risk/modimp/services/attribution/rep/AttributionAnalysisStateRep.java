package com.ralnoro.risk.modimp.services.attribution.rep;

import com.ralnoro.risk.modimp.rest.reps.SecurityObject;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStateRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunExecutionType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;

import io.swagger.annotations.ApiModelProperty;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Attribution analysis execution state.
 *
 */
public class AttributionAnalysisStateRep extends ExecutionStateRep implements SecurityObject {

    /** The Constant MEDIA_TYPE. */
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.attribution_analysis.state";

    /** The Constant MEDIA_TYPE_JSON. */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    /** The Constant API_VERSION. */
    public static final int API_VERSION = 1;

    /** The version. */
    @ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.",
            readOnly = true)
    private Integer version = API_VERSION;
    
    /**
     * Instantiates a new AttributionAnalysisStateRep.
     *
     */
    public AttributionAnalysisStateRep() {
        // The execution type fixes this state to attribution analysis runs, like the task list in
        // AttributionAnalysisRep.
        super(RunExecutionType.attributionAnalysisRun);
    }
    
    /**
     * Gets the version.
     *
     * @return the version
     */
    @Override
    public Integer getVersion() {
        return version;
    }
    
    /**
     * Sets the version.
     *
     * @param version the new version
     */
    public void setVersion(Integer version) {
        this.version = version;
    }
    
    /**
     * Gets the state name of the run execution task.
     *
     * @return the execution status code, or null if there is no run execution task
     */
    @JsonIgnore
    public String getExecutionStatusCode() {
        // The task lookup and the sk, name and workGroupName fields come from ExecutionStateRep.
        RunTaskRep runRep = getRunExecutionTask();
        if (runRep != null) {
            // Null when no run execution task exists yet, so callers must not assume a code is
            // always present.
            return runRep.getStateName();
        } 
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AttributionAnalysisStateRep [id=" + sk + ", name=" + name + ", workGroupName=" + workGroupName + "]";
    }
  
}
