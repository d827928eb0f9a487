/*
 * Holds the outcome of a batch load as two lists of LoadStatusRep, one for loads that succeeded
 * and one for those that failed; LOAD_RESULT_TYPE names the media type for this result.
 */
package com.ralnoro.risk.modinv.rest.reps;

import java.util.List;

public class BatchLoadResultRep {
    public static final String LOAD_RESULT_TYPE = "application/vnd.sas.modinv.rest.load.result";
    
    /**
     * Null until the setter runs, since no constructor creates either list.
     */
    private List<LoadStatusRep> successfulLoadStatuses;

    private List<LoadStatusRep> failedLoadStatuses;

    public List<LoadStatusRep> getSuccessfulLoadStatuses() {
        return successfulLoadStatuses;
    }

    public void setSuccessfulLoadStatuses(
            List<LoadStatusRep> succefulLoadStatuses) {
        this.successfulLoadStatuses = succefulLoadStatuses;
    }

    public List<LoadStatusRep> getFailedLoadStatuses() {
        return failedLoadStatuses;
    }

    public void setFailedLoadStatuses(List<LoadStatusRep> failedLoadStatuses) {
        this.failedLoadStatuses = failedLoadStatuses;
    }
}
