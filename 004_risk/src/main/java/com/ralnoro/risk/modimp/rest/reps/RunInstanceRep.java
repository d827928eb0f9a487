package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modinv.rest.reps.SecurityObject;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This class is a POJO representation of the run instance entity and also provides Hateoas representation.
 */
public class RunInstanceRep implements SecurityObject {

    /**
     * The Constant RUN_INSTANCE_MEDIA_TYPE.
     */
    public static final String RUN_INSTANCE_MEDIA_TYPE = "application/vnd.sas.modimp.rest.run.instance";

    /**
     * Property Id uniquely identifying the run in the DB.
     */
    private int id;

    /**
     * Name of this run instance.
     */
    private String name;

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
     * Cube descriptor to be associated with the cube, a combination of portfolio data, economic data, interval tuple.
     */
    private String cubeDescriptor;

    /**
     * Cube descriptor to be associated with the source cube, a combination of portfolio data, economic data, interval
     * tuple.
     */
    private String sourceCubeDescriptor;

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
     * flag indicating whether or not the generation job that builds the model group mapping should proceed to
     * execution.
     */
    private boolean genCodeOnly;

    /**
     * Is Debug On flag for execution step.
     */
    private boolean isDebugOn;

    /**
     * Name of the swc used in the run instance.
     */
    private String swcName;

    /**
     * the swc output property
     */
    private String swcOutProperty;

    /**
     * Location from which the run was run.
     */
    private String runLocation;

    /**
     * Flag indicating whether or not remove cube is enabled for the run.
     */
    private boolean removeCubeEnabled;

    /**
     * Job ID associated with the execution job. (this may be null if no execution job has yet been kicked off).
     */
    @JsonIgnore
    private String executionJobID;

    /**
     * Status of the real-time interactive execution job.
     */
    private ExecutionStatus executionStatus;

    /**
     * Status name of the real-time interactive execution job.
     */
    private String executionStatusName;

    /**
     * Progress message key of the real-time interactive execution job.
     */
    @JsonIgnore
    private String executionProgressKey;

    /**
     * Progress message of the real-time interactive execution job.
     */
    private String executionProgress;

    /**
     * Error Type of most recent job execution job.
     */
    private RunInstErrorType errorType;

    /**
     * Error Message of most recent job execution job.
     */
    private String errorMessage;

    /**
     * id of the user who created this instance.
     */
    private String createdBy;

    /**
     * name of the user who created this instance.
     */
    private String createdByName;

    /**
     * Date/time when this instance was created.
     */
    private Timestamp createdDateTime;

    /**
     * Date/time when this job execution completed, null if execution has not yet completed.
     */
    private Timestamp completedDateTime;

    /**
     * sizes of the underlying result files.
     */
    private Map<String, Double> resultsFileSizeMap;

    /**
     * List of hypermedia links.
     */
    @JsonIgnore
    private transient List<Link> _links = new ArrayList<Link>();

    /**
     * Constructor, default.
     */
    public RunInstanceRep() {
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
     * Gets run instance name.
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets run instance name.
     * 
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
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

    @JsonIgnore
    public String getErrorTypeCode() {
        // Throws NullPointerException when no error has been recorded for the run.
        return errorType.name();
    }

    @JsonIgnore
    public RunInstErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(RunInstErrorType errorType) {
        this.errorType = errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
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

    public String getSourceCubeDescriptor() {
        return sourceCubeDescriptor;
    }

    public void setSourceCubeDescriptor(String sourceCubeDescriptor) {
        this.sourceCubeDescriptor = sourceCubeDescriptor;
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
        // Gives the yyyy-mm-dd form, or null when the date is unset.
        return runAsOfDate != null ? runAsOfDate.toString() : null;
    }

    /**
     * Sets run as of date.
     * 
     * @param runAsOfDate the runAsOfDate to set
     */
    public void setRunAsOfDate(String runAsOfDate) {
        // Accepts only the yyyy-mm-dd form; anything else, or null, throws.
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

    /**
     * Gets generate code only flag.
     * 
     * @return flag indicating whether or not the generation job that builds the model group mapping should proceed to
     *         execution.
     */
    public boolean isGenCodeOnly() {
        return genCodeOnly;
    }

    /**
     * Sets generate code.
     * 
     * @param genCodeOnly flag indicating whether or not the generation job that builds the model group mapping should
     *            proceed to execution.
     */
    public void setGenCodeOnly(boolean genCodeOnly) {
        this.genCodeOnly = genCodeOnly;
    }

    /**
     * Gets the job id of the execution job.
     * 
     * @return id of the execution job
     */
    @JsonIgnore
    public String getExecutionJobID() {
        // The job ID is excluded from JSON in both directions and is set only through server code.
        return executionJobID;
    }

    /**
     * Sets the job id.
     * 
     * @param executionJobID job id of the execution job
     */
    @JsonIgnore
    public void setExecutionJobID(String executionJobID) {
        this.executionJobID = executionJobID;
    }

    /**
     * Gets the status of this run instance's interactive execution.
     * 
     * @return the status
     */
    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    /**
     * Sets the status of this run instance's interactive execution.
     * 
     * @param executionStatus as an enumerated type
     */
    public void setExecutionStatus(ExecutionStatus executionStatus) {
        this.executionStatus = executionStatus;
    }

    /**
     * Gets the status of this run instance's interactive execution.
     * 
     * @return the status code
     */
    @JsonIgnore
    public String getExecutionStatusCode() {
        // Throws NullPointerException when no execution status has been set.
        return executionStatus.name();
    }

    /**
     * Gets the status name of this run instance's interactive execution.
     * 
     * @return the status name
     */
    public String getExecutionStatusName() {
        return executionStatusName;
    }

    /**
     * Set the status name of this run instance's interactive execution.
     * 
     * @param executionStatusName the status name
     */
    public void setExecutionStatusName(String executionStatusName) {
        this.executionStatusName = executionStatusName;
    }

    /**
     * Gets the progress status message of the interactive execution status.
     * 
     * @return the status message
     */
    public String getExecutionProgress() {
        return executionProgress;
    }

    /**
     * Sets the progress status of the interactive execution status.
     * 
     * @param executionProgress the status message
     */
    public void setExecutionProgress(String executionProgress) {
        this.executionProgress = executionProgress;
    }

    /**
     * Gets the progress key of the interactive execution status.
     * 
     * @return the progress key
     */
    @JsonIgnore
    public String getExecutionProgressKey() {
        return executionProgressKey;
    }

    /**
     * Sets the progress key of the interactive execution status.
     * 
     * @param executionProgressKey the progress key
     */
    @JsonIgnore
    public void setExecutionProgressKey(String executionProgressKey) {
        this.executionProgressKey = executionProgressKey;
    }

    /**
     * Gets created by.
     * 
     * @return the createdBy
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Sets created by.
     * 
     * @param createdBy the createdBy to set
     */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Gets created by name.
     * 
     * @return the createdByName
     */
    public String getCreatedByName() {
        return createdByName;
    }

    /**
     * Sets created by name.
     * 
     * @param createdByName the createdByName to set
     */
    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    /**
     * Gets created date time.
     * 
     * @return the createdDateTime
     */
    @JsonIgnore
    public Timestamp getCreatedDateTime() {
        return createdDateTime;
    }

    /**
     * Sets created date time.
     * 
     * @param createdDateTime the createdDateTime to set
     */
    public void setCreatedDateTime(Timestamp createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public String getCreatedDateTimeStamp() {
        // Timestamps go over the wire as formatted strings through this pair, while the raw
        // Timestamp getter is hidden from JSON.
        return createdDateTime != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp(createdDateTime) : null;
    }

    public void setCreatedDateTimeStamp(String timestamp) {
        // Null clears the creation time; a non-null string is parsed and kept to the millisecond.
        this.createdDateTime =
                timestamp != null ? new java.sql.Timestamp(com.ralnoro.commons.rest.util.Timestamp
                        .parseTimestampAsDateTime(timestamp).getMillis())
                        : null;
    }

    /**
     * Gets completed date time.
     * 
     * @return the completedDateTime, null if execution is not yet completed
     */
    @JsonIgnore
    public Timestamp getCompletedDateTime() {
        return completedDateTime;
    }

    /**
     * Sets completed date time.
     * 
     * @param completedDateTime the completedDateTime to set, which should be null if execution is not yet completed
     */
    public void setCompletedDateTime(Timestamp completedDateTime) {
        this.completedDateTime = completedDateTime;
    }

    public String getCompletedDateTimeStamp() {
        // Stays null until execution completes, matching the meaning of completedDateTime.
        return completedDateTime != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp(completedDateTime) : null;
    }

    public void setCompletedDateTimeStamp(String timestamp) {
        this.completedDateTime =
                timestamp != null ? new java.sql.Timestamp(com.ralnoro.commons.rest.util.Timestamp
                        .parseTimestampAsDateTime(timestamp).getMillis())
                        : null;
    }

    /**
     * Gets the result file sizes, keyed by result file.
     * 
     * @return the resultsFileSizeMap
     */
    public Map<String, Double> getResultsFileSizeMap() {
        return resultsFileSizeMap;
    }

    /**
     * Sets results file size map, keyed by result file.
     * 
     * @param resultsFileSizeMap the resultsFileSizeMap to set
     */
    public void setResultsFileSizeMap(Map<String, Double> resultsFileSizeMap) {
        this.resultsFileSizeMap = resultsFileSizeMap;
    }

    /**
     * Sets _links field with a list of links.
     * 
     * @param links a list of links to be set on this object
     */
    public void setLinks(List<Link> links) {
        _links = links;
    }

    /**
     * Sets _links field from Links list object.
     * 
     * @param links a list of links to be set on this object
     */
    @JsonIgnore
    public void setLinks(Links links) {
        // A null Links object leaves the list null rather than empty.
        _links = links == null ? null : links.getLinks();
    }

    /**
     * Returns the provided list of links associated with this run instance REST rep object.
     */
    @JsonProperty
    public List<Link> getLinks() {
        return _links;
    }

    /**
     * Get the debug on flag.
     * 
     * @return whether debug is on for the execution.
     */
    public boolean isDebugOn() {
        // The boolean field isDebugOn is exposed through isDebugOn and setDebugOn, so its JSON
        // property name follows those accessors.
        return isDebugOn;
    }

    /**
     * Set the debug on flag.
     * 
     * @param isDebugOn whether debug is on for the execution.
     */
    public void setDebugOn(boolean isDebugOn) {
        this.isDebugOn = isDebugOn;
    }

    /**
     * Gets the SWC Name.
     * 
     * @return The SWC Name used for the run instance.
     */
    public String getSwcName() {
        return swcName;
    }

    /**
     * Sets the SWC Name.
     * 
     * @param swcName the swc name.
     */
    public void setSwcName(String swcName) {
        this.swcName = swcName;
    }

    /**
     * Retrieve the swc output property.
     * 
     * @return the swc output property.
     */
    public String getSwcOutProperty() {
        return swcOutProperty;
    }

    /**
     * Set the swc output property
     * 
     * @param swcOutProperty the swc output property
     */
    public void setSwcOutProperty(String swcOutProperty) {
        this.swcOutProperty = swcOutProperty;
    }

    /**
     * returns the run location for this run instance.
     * 
     * @return the run location
     */
    public String getRunLocation() {
        return runLocation;
    }

    /**
     * Set the run location for this run instance.
     * 
     * @param runLocation the run location
     */
    public void setRunLocation(String runLocation) {
        this.runLocation = runLocation;
    }

    /**
     * Get the remove cube flag to indicate whether remove cube functionality is enabled for this run instance.
     * 
     * @return true - if remove cube for this run is available, false otherwise.
     */
    public boolean isRemoveCubeEnabled() {
        return removeCubeEnabled;
    }

    /**
     * Set the remove cube flag to indicate remove cube functionality is enabled for this run instance.
     * 
     * @param removeCubeEnabled true - if remove cube for this run is available, false otherwise
     */
    public void setRemoveCubeEnabled(boolean removeCubeEnabled) {
        this.removeCubeEnabled = removeCubeEnabled;
    }

}
