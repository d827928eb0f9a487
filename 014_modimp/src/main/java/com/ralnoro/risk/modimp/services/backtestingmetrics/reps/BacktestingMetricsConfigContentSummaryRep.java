/*
 * Summarises a backtesting metrics configuration as the names of its metrics programs plus its
 * output variable names, serialised with metrics first.
 */
package com.ralnoro.risk.modimp.services.backtestingmetrics.reps;

import com.ralnoro.risk.modimp.services.exportimport.reps.MipProgramContentSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@ApiModel(description = "Content summary for the backtesting metrics configuration")
@JsonPropertyOrder({ "metrics", "outputVariables" })
public class BacktestingMetricsConfigContentSummaryRep {
    @ApiModelProperty(value = "Metrics programs", required = true)
    private List<MipProgramContentSummaryRep> metrics;

    @ApiModelProperty(value = "Output variable names", required = true)
    private List<String> outputVariables;
    
    // Leaves both lists null until the setters are called.
    public BacktestingMetricsConfigContentSummaryRep() {
    }

    // Each program becomes a summary holding only its name, with null as the second argument. With
    // no programs, metrics stays null rather than empty.
    public BacktestingMetricsConfigContentSummaryRep(BacktestingMetricsConfigRep backtestingMetricsConfigRep) {
        if (CollectionUtils.isNotEmpty(backtestingMetricsConfigRep.getMetrics())) {
            metrics = new ArrayList<MipProgramContentSummaryRep>();
            for (MipProgramRep programRep : backtestingMetricsConfigRep.getMetrics())
                metrics.add(new MipProgramContentSummaryRep(programRep.getName(), null));
        }
        // The reference is assigned, not copied, so this summary and the source rep share one
        // output variable list.
        outputVariables = backtestingMetricsConfigRep.getOutputVariables();
    }

    /**
     * @return the metrics
     */
    public List<MipProgramContentSummaryRep> getMetrics() {
        return metrics;
    }

    /**
     * @param metrics
     *            the metrics to set
     */
    public void setMetrics(List<MipProgramContentSummaryRep> metrics) {
        this.metrics = metrics;
    }

    /**
     * @return the outputVariables
     */
    public List<String> getOutputVariables() {
        return outputVariables;
    }

    /**
     * @param outputVariables
     *            the outputVariables to set
     */
    public void setOutputVariables(List<String> outputVariables) {
        this.outputVariables = outputVariables;
    }


}
