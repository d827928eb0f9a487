/*
 * Carries one backtesting metrics configuration: its metrics programs, its output variable names
 * and the flag for sending results to MRM. The service reads the modeling system and its id
 * through inherited accessors. The rep reports a fixed entry name, no version and an empty name,
 * and derives its compare id from the program names.
 */
package com.ralnoro.risk.modimp.services.backtestingmetrics.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

@ApiModel(description = "Backtesting metrics for the run")
public class BacktestingMetricsConfigRep extends ModelingSystemMipEntityBase implements ComparableRep {
    @ApiModelProperty("Computed methods for backtesting metrics")
    private List<MipProgramRep> metrics;

    @ApiModelProperty("Subset of output variables to be used for backtesting metrics.")
    private List<String> outputVariables;

    /**
     * A primitive, so an unset flag reads as false.
     */
    @ApiModelProperty("If true backtesting metrics results should be sent to MRM")
    private boolean sendToMrmFlag;

    @Override
    @JsonIgnore
    public String getCompareId() {
        // Joins the program names with ", " and formats them into the message under the given key;
        // programs A and B give the argument "A, B". The loop reads metrics directly, so the list
        // must be non-null.
        List<String> programNames = new ArrayList<String>();
        for (MipProgramRep program : metrics)
            programNames.add(program.getName());
        return MessageFormat.format(Messages.getString("BacktestingMetricsConfig.NameWithMetricsPrograms.fmt"), StringUtils.join(programNames, ", "));
    }

    /**
     * @return the backtesting metrics
     */
    public List<MipProgramRep> getMetrics() {
        return metrics;
    }

    /**
     * @param metrics
     *            the backtesting metrics to set.
     */
    public void setMetrics(List<MipProgramRep> metrics) {
        this.metrics = metrics;
    }

    /**
     * @return the output variables
     */
    public List<String> getOutputVariables() {
        return outputVariables;
    }

    /**
     * @param outputVariables
     *            the output variables to set
     */
    public void setOutputVariables(List<String> outputVariables) {
        this.outputVariables = outputVariables;
    }

    public boolean isSendToMrmFlag() {
        return sendToMrmFlag;
    }

    public void setSendToMrmFlag(boolean sendToMrmFlag) {
        this.sendToMrmFlag = sendToMrmFlag;
    }

    /**
     * Constant entry name, hidden from JSON.
     */
    @JsonIgnore
    public String getEntryName() {
        return "Backtesting_Metrics_Config";
    }

    /**
     * This rep has no version, so the override returns null.
     */
    @Override
    public Integer getVersion() {
        return null;
    }

    /**
     * Always empty and hidden from JSON; the program names in getCompareId are what distinguish
     * configurations.
     */
    @Override
    @JsonIgnore
    public String getName() {
        return "";
    }

    @JsonIgnore
    public List<Integer> getBacktestingMetricsProgramIds() {
        // Returns null, not an empty list, when there are no metrics. Otherwise it returns the
        // program sks in list order, so programs with sk 5 and 9 give [5, 9].
        if (CollectionUtils.isEmpty(metrics))
            return null;
         List<Integer> programIds = new ArrayList<Integer>(metrics.size());
         for (MipProgramRep programRep : metrics)
             programIds.add(programRep.getSk());
         return programIds;
    }
    
    @Override
    public String toString() {
        return "BacktestingMetricsConfigRep [metrics=" + metrics + ", outputVariables=" + outputVariables + ", sendToMrmFlag=" + sendToMrmFlag + "]";
    }

}
