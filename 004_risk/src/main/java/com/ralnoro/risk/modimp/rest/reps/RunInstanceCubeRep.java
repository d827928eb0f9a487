package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.risk.modimp.domain.Interval;

import java.sql.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * This class is a POJO representation of run instance cube.
 */
public class RunInstanceCubeRep {

    /**
     * The Constant RUN_INSTANCE_MEDIA_TYPE.
     */
    public static final String RUN_INSTANCE_MEDIA_TYPE =
            "application/vnd.sas.modimp.rest.run.instance.cubeRoot";

    /**
     * Property Id uniquely identifying the run instance in the DB.
     */
    private int id;

    /**
     * Name of the portfolio data to be used for computation.
     */
    private String portfolioDataName;

    /**
     * Name of the economic data to be used for computation.
     */
    private String economicDataName;

    /**
     * Interval.
     */
    private Interval interval;

    /**
     * Interval name.
     */
    private String intervalName;

    /**
     * Horizon.
     */
    private int horizon;

    /**
     * Descriptor to be associated with the cube, a combination of portfolio data, economic data, interval tuple.
     */
    private String cubeDescriptor;

    /**
     * The model group mapping object corresponding to this run instance.
     */
    private ModelGroupMappingRep modelGroupMapping;

    /**
     * Number of Simulations to be run by the computation engine.
     */
    private int numberSimulations;

    /**
     * Date as of which the run would be executed.
     */
    private Date runAsOfDate;

    /**
     * Constructor, default.
     */
    public RunInstanceCubeRep() {
    }

    /**
     * Getter, get run instance id.
     * 
     * @return int id
     */
    public int getId() {
        return id;
    }

    /**
     * Setter, sets the id field.
     * 
     * @param id run instance id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Gets portfolio data name.
     * 
     * @return the portfolio data name
     */
    public String getPortfolioDataName() {
        return portfolioDataName;
    }

    /**
     * Sets the portfolio data name.
     * 
     * @param portfolioDataName the portfolio data name to set
     */
    public void setPortfolioDataName(String portfolioDataName) {
        this.portfolioDataName = portfolioDataName;
    }

    /**
     * Gets economic data name.
     * 
     * @return the economic data name
     */
    public String getEconomicDataName() {
        return economicDataName;
    }

    /**
     * Sets economic data name.
     * 
     * @param economicDataName the economic Data Name to set
     */
    public void setEconomicDataName(String economicDataName) {
        this.economicDataName = economicDataName;
    }

    /**
     * Gets interval.
     * 
     * @return the interval
     */
    public Interval getInterval() {
        return interval;
    }

    /**
     * Sets interval.
     * 
     * @param interval the interval to set
     */
    public void setInterval(Interval interval) {
        this.interval = interval;
    }

    /**
     * Gets interval code.
     * 
     * @return the interval code
     */
    @JsonIgnore
    public String getIntervalCode() {
        // Throws NullPointerException when no interval has been set.
        return interval.name();
    }

    /**
     * Gets interval name.
     * 
     * @return the intervalName
     */
    public String getIntervalName() {
        return intervalName;
    }

    /**
     * Sets interval name.
     * 
     * @param intervalName the intervalName to set
     */
    public void setIntervalName(String intervalName) {
        this.intervalName = intervalName;
    }

    /**
     * Get horizon.
     * 
     * @return the horizon
     */
    public int getHorizon() {
        return horizon;
    }

    /**
     * Sets horizon.
     * 
     * @param horizon the horizon to set
     */
    public void setHorizon(int horizon) {
        this.horizon = horizon;
    }

    /**
     * Gets cube descriptor.
     * 
     * @return the cubeDescriptor
     */
    public String getCubeDescriptor() {
        return cubeDescriptor;
    }

    /**
     * Sets cube descriptor.
     * 
     * @param cubeDescriptor the cubeDescriptor to set
     */
    public void setCubeDescriptor(String cubeDescriptor) {
        this.cubeDescriptor = cubeDescriptor;
    }

    /**
     * Gets the model group mapping.
     * 
     * @return the modelGroupMapping
     */
    public ModelGroupMappingRep getModelGroupMapping() {
        return modelGroupMapping;
    }

    /**
     * Sets the model group mapping.
     * 
     * @param modelGroupMapping the modelGroupMapping to set
     */
    public void setModelGroupMapping(ModelGroupMappingRep modelGroupMapping) {
        this.modelGroupMapping = modelGroupMapping;
    }

    /**
     * Gets the unique id used to identify the model group mapping within the db.
     * 
     * @return unique id
     */
    @JsonIgnore
    public int getModelGroupMappingId() {
        // Throws NullPointerException when no model group mapping has been set.
        return modelGroupMapping.getId();
    }

    /**
     * Gets number simulations.
     * 
     * @return the numberSimulations
     */
    public int getNumberSimulations() {
        return numberSimulations;
    }

    /**
     * Sets number simulations.
     * 
     * @param numberSimulations the numberSimulations to set
     */
    public void setNumberSimulations(int numberSimulations) {
        this.numberSimulations = numberSimulations;
    }

    /**
     * Gets run as of date.
     * 
     * @return the runAsOfDate
     */
    public String getRunAsOfDate() {
        // Gives the JDBC date form yyyy-mm-dd and throws NullPointerException when the date is
        // unset.
        return runAsOfDate.toString();
    }

    /**
     * Sets run as of date.
     * 
     * @param runAsOfDate the runAsOfDate to set
     */
    public void setRunAsOfDate(String runAsOfDate) {
        // Expects the yyyy-mm-dd form, e.g. "2020-03-31"; any other form throws
        // IllegalArgumentException and null throws as well.
        this.runAsOfDate = java.sql.Date.valueOf(runAsOfDate);
    }

    /**
     * Gets run as of date.
     * 
     * @return the runAsOfDate
     */
    @JsonIgnore
    public java.sql.Date getRunAsOfDateDate() {
        return runAsOfDate;
    }

    /**
     * Sets run as of date.
     * 
     * @param runAsOfDate the runAsOfDate to set
     */
    public void setRunAsOfDateDate(java.sql.Date runAsOfDate) {
        this.runAsOfDate = runAsOfDate;
    }
}
