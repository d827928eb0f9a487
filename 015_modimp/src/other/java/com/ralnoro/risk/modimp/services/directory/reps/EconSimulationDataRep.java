package com.ralnoro.risk.modimp.services.directory.reps;

/**
 * A representation of a model that contains Macroeconomic Simulation Data and
 * it's Definition.
 */
public class EconSimulationDataRep extends BaseDataRep {

    /**
     * The Economic simulation data media type for this resource, used by when
     * mapping to JSON.
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.modimp.rest.econsimulation.data";

    /**
     * Counts are boxed Integers, so each stays null until set and callers must not unbox them
     * without a check.
     */
    private Integer             econVariableCount;
    private Integer             rowCount;
    private Integer             drawCount;
    private Integer             maxHorizon;

    public Integer getEconVariableCount() {
        return econVariableCount;
    }

    public void setEconVariableCount(Integer value) {
        this.econVariableCount = value;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public void setRowCount(Integer value) {
        this.rowCount = value;
    }

    public Integer getDrawCount() {
        return drawCount;
    }

    public void setDrawCount(Integer value) {
        this.drawCount = value;
    }

    /**
     * Returns null when no horizon has been set; nothing here checks it against the row or draw
     * counts.
     */
    public Integer getMaxHorizon() {
        return maxHorizon;
    }

    public void setMaxHorizon(Integer value) {
        this.maxHorizon = value;
    }

}
