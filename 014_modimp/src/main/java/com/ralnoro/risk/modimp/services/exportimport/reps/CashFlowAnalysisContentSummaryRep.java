/*
 * Holds a summary of a cash flow analysis for export content. The summary is reduced to its time
 * bucket scheme, which the converting constructor builds from a run-instance cash flow analysis
 * and the accessors expose for serialization.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Content summary for the cash flow analysis")
public class CashFlowAnalysisContentSummaryRep {

    @ApiModelProperty(value = "Time bucket scheme", required = true)
    private TimeBucketSchemeContentSummaryRep timeBucketScheme;


    public CashFlowAnalysisContentSummaryRep() {
        // Default constructor
    }


    /**
     * Passing null here throws a NullPointerException, because the scheme is read from the
     * argument before it is wrapped.
     */
    public CashFlowAnalysisContentSummaryRep(CashFlowAnalysisRep cashFlowAnalysisRep) {
        this.timeBucketScheme = new TimeBucketSchemeContentSummaryRep(cashFlowAnalysisRep.getTimeBucketScheme());
    }


    public TimeBucketSchemeContentSummaryRep getTimeBucketScheme() {
        return timeBucketScheme;
    }

    
    public void setTimeBucketScheme(final TimeBucketSchemeContentSummaryRep timeBucketScheme) {
        this.timeBucketScheme = timeBucketScheme;
    }
    
}
