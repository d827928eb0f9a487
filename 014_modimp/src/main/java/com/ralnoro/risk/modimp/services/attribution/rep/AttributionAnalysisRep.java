package com.ralnoro.risk.modimp.services.attribution.rep;

import com.ralnoro.risk.modimp.common.Namable;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CubeDetailsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunExecutionType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskList;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The Class AttributionAnalysisRep.
 */
@ApiModel(value = "Attribution analysis")
public class AttributionAnalysisRep extends SecuredMipEntityBase implements Namable {

    /** The Constant MEDIA_TYPE. */
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.attribution.analysis";

    /** The Constant MEDIA_TYPE_JSON. */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    /** The Constant API_VERSION. */
    public static final int API_VERSION = 1;

    /** The version. */
    @ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
    private Integer version = API_VERSION;

    /** The name. */
    @ApiModelProperty(value = "Analysis name", required = true)
    private String name;

    /** The source run 1. */
    @ApiModelProperty(value = "Source run 1", required = true)
    private RunInstanceRep sourceRun1;

    /** The source run 2. */
    @ApiModelProperty(value = "Source run 2", required = true)
    private RunInstanceRep sourceRun2;

    /** The scenario list from source run1. */
    @ApiModelProperty(value = "Scenario list from source run 1", readOnly = true)
    private List<String> scenarios1;

    /** The scenario list from source run2. */
    @ApiModelProperty(value = "Scenario list from source run 2", readOnly = true)
    private List<String> scenarios2;

    /** The scenario from run 1 for analysis. */
    @ApiModelProperty(value = "Scenario from run 1 for analysis or empty for all scenarios")
    private String scenario1;

    /** The scenario from run 2 for analysis. */
    @ApiModelProperty(value = "Scenario from run 2 for analysis or empty for all scenarios")
    private String scenario2;

    /** The output variables. */
    @ApiModelProperty(value = "Ouput variables", required = true)
    private List<OutputVariableRep> outputVariables;

    /** The column difference. */
    @ApiModelProperty(value = "Mismatching columns", readOnly = true)
    private DataColumnsRep columnDifference;

    /** The cross-classification variables. */
    @ApiModelProperty(value = "Cross-classification variables")
    private String crossClassVariables;

    /** The factors. */
    @ApiModelProperty(value = "Analysis factors", required = true)
    private List<AttributionFactorRep> factors;

    /** The tasks. */
    @ApiModelProperty(value = "Analysis tasks", readOnly = true)
    private RunTaskList<RunTaskRep> runTasks;
    
    /** The results. */
    @ApiModelProperty(value = "Analysis results", readOnly = true)
    private Collection<RunInstanceResultRep> results;

    /** The work group name. */
    @JsonIgnore
    private String workGroupName;
    
    /** If true only generate code. */
    @ApiModelProperty(value = "If true only code will be generated")
    private boolean generateCodeOnly;

    /** If true delete the result cube (default true). */
    @ApiModelProperty(value = "Delete the result cube if true (default is true)")
    private boolean discardCube = true;

    /** The node count. */
    @ApiModelProperty(value = "Node count or 'ALL'", required = true)
    private String nodeCount;

    /** The thread count. */
    @ApiModelProperty(value = "Thread count", required = true)
    private int threadCount;
    
    /** The cube relative path. */
    @ApiModelProperty(value = "Cube relative path")
    private String cubeRelativePath;
    
    /** The total cube size. */
    @ApiModelProperty(value = "Approximate total size of all risk cubes")
    private BigInteger totalCubeSize;
    
    /** The cube details. */
    @ApiModelProperty(value = "Risk cube details")
    private List<CubeDetailsRep> cubeDetails;

    /**
     * Instantiates a new attribution analysis rep.
     */
    public AttributionAnalysisRep() {
        // The task list is created here with the attribution run type, so it is never null after
        // construction; getRunTasks and the status helpers rely on it, though isTerminated still
        // checks for null.
        super();
        runTasks = new RunTaskList<RunTaskRep>(RunExecutionType.attributionAnalysisRun);
    }

    /**
     * Gets the version.
     *
     * @return the version
     */
    @Override
    public Integer getVersion() {
        // Defaults to API_VERSION, so a rep built in code reports version 1 unless a client or
        // caller sets it.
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

    /*
     * (non-Javadoc)
     *
     * @see com.ralnoro.risk.modimp.common.Namable#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the source run 1.
     *
     * @return the source run 1
     */
    public RunInstanceRep getSourceRun1() {
        return sourceRun1;
    }

    /**
     * Sets the source run 1.
     *
     * @param sourceRun1 the new source run 1
     */
    public void setSourceRun1(RunInstanceRep sourceRun1) {
        this.sourceRun1 = sourceRun1;
    }

    /**
     * Gets the source run 2.
     *
     * @return the source run 2
     */
    public RunInstanceRep getSourceRun2() {
        return sourceRun2;
    }

    /**
     * Sets the source run 2.
     *
     * @param sourceRun2 the new source run 2
     */
    public void setSourceRun2(RunInstanceRep sourceRun2) {
        this.sourceRun2 = sourceRun2;
    }

    /**
     * Gets the scenario list from source run 1.
     *
     * @return the scenarios1
     */
    public List<String> getScenarios1() {
        return scenarios1;
    }

    /**
     * Sets the scenario list from source run 1.
     *
     * @param scenarios1 the scenario list from run 1
     */
    public void setScenarios1(List<String> scenarios1) {
        this.scenarios1 = scenarios1;
    }

    /**
     * Gets the scenario list from source run 2.
     *
     * @return the scenarios2
     */
    public List<String> getScenarios2() {
        return scenarios2;
    }

    /**
     * Sets the scenario list from source run 2.
     *
     * @param scenarios2 the scenario list from run 2
     */
    public void setScenarios2(List<String> scenarios2) {
        this.scenarios2 = scenarios2;
    }

    /**
     * Gets the scenario from run 1.
     *
     * @return the scenario1
     */
    public String getScenario1() {
        return scenario1;
    }

    /**
     * Sets the scenario for analysis.
     *
     * @param scenario1 the scenario from run 1
     */
    public void setScenario1(String scenario1) {
        this.scenario1 = scenario1;
    }

    /**
     * Gets the scenario from run 2.
     *
     * @return the scenario2
     */
    public String getScenario2() {
        return scenario2;
    }

    /**
     * Sets the scenario for analysis.
     *
     * @param scenario2 the scenario from run 2
     */
    public void setScenario2(String scenario2) {
        this.scenario2 = scenario2;
    }

    /**
     * Gets the output variables.
     *
     * @return the output variables
     */
    public List<OutputVariableRep> getOutputVariables() {
        return outputVariables;
    }

    /**
     * Sets the output variables.
     *
     * @param outputVariables the new output variables
     */
    public void setOutputVariables(List<OutputVariableRep> outputVariables) {
        this.outputVariables = outputVariables;
    }

    /**
     * Gets the cross-classification variables.
     *
     * @return the cross-classification variables
     */
    public String getCrossClassVariables() {
        return crossClassVariables;
    }

    /**
     * Sets the cross-classification variables.
     *
     * @param crossClassVariables the cross-classification variables
     */
    public void setCrossClassVariables(String crossClassVariables) {
        this.crossClassVariables = crossClassVariables;
    }

    /**
     * Gets the factors.
     *
     * @return the factors
     */
    public List<AttributionFactorRep> getFactors() {
        return factors;
    }

    /**
     * Sets the factors.
     *
     * @param analysisItems the new factors
     */
    public void setFactors(List<AttributionFactorRep> analysisItems) {
        this.factors = analysisItems;
    }

    /**
     * Sets the column difference.
     *
     * @param columnDifference the column difference
     */
    public void setColumnDifference(DataColumnsRep columnDifference) {
        this.columnDifference = columnDifference;
    }

    /**
     * Gets the column difference.
     *
     * @return the column difference
     */
    public DataColumnsRep getColumnDifference() {
        return columnDifference;
    }

    /**
     * Gets the run tasks.
     * 
     * @return the run tasks
     */
    public RunTaskList<RunTaskRep> getRunTasks() {
        return runTasks;
    }

    /**
     * Adds task execution.
     *
     * @param runExecRep the run execution
     */
    public synchronized void addRunExecutionTask(RunTaskRep runExecRep) {
        // The caller's task object is stored directly, so later changes to it show up in this
        // analysis.
        runTasks.add(runExecRep);
        // The list is reordered after every add, so the status lookups below always see the tasks
        // in their ordered form.
        runTasks.asOrderedList();
    }

    /**
     * Gets the run execution status.
     *
     * @return the run execution status
     */
    @JsonIgnore
    public ExecutionStatus getRunExecutionStatus() {
        // With no tasks at all the status is null, not a default value; callers must handle null.
        if (CollectionUtils.isNotEmpty(runTasks)) {
            return runTasks.getCurrentExecutionStatusForTask(RunTaskType.runExecution);
        }
        return null;
    }

    /**
     * Gets the current execution status.
     *
     * @return the current execution status
     */
    @JsonIgnore
    public ExecutionStatus getCurrentExecutionStatus() {
        // Null when the task list is empty; otherwise the status comes from the task list's own
        // notion of the current task.
        if (CollectionUtils.isNotEmpty(runTasks)) {
            return runTasks.getCurrentExecutionStatus();
        }
        return null;
    }

    /**
     * Gets the execution progress key.
     * 
     * @return the execution progress key
     */
    @JsonIgnore
    public String getExecutionProgressKey() {
        // Returns null both when there are no tasks and when no runExecution task has been added
        // yet.
        if (CollectionUtils.isNotEmpty(runTasks)) {
            RunTaskRep executionTaskRep = runTasks.getRunTask(RunTaskType.runExecution);
            if (executionTaskRep != null) {
                return executionTaskRep.getProgressKey();
            }
        }
        return null;
    }

    /**
     * Sets the execution progress name
     * 
     * @param executionProgress the execution progress name
     */
    public void setExecutionProgressName(String executionProgress) {
        // Nothing is stored when there is no runExecution task; the name is dropped, with no error
        // and no record of it.
        if (CollectionUtils.isNotEmpty(runTasks)) {
            RunTaskRep executionTaskRep = runTasks.getRunTask(RunTaskType.runExecution);
            if (executionTaskRep != null) {
                executionTaskRep.setProgressName(executionProgress);
            }
        }
    }

    /**
     * Gets the results.
     *
     * @return the results
     */
    public Collection<RunInstanceResultRep> getResults() {
        return results;
    }

    /**
     * Sets the results.
     *
     * @param results the new results
     */
    public void setResults(Collection<RunInstanceResultRep> results) {
        this.results = results;
    }

    /**
     * Gets the work group name.
     *
     * @return the work group name
     */
    public String getWorkGroupName() {
        return workGroupName;
    }

    /**
     * Sets the work group name.
     *
     * @param workGroupName the new work group name
     */
    public void setWorkGroupName(String workGroupName) {
        this.workGroupName = workGroupName;
    }

    /**
     * Gets the node count.
     *
     * @return the node count
     */
    public String getNodeCount() {
        return nodeCount;
    }

    /**
     * Sets the node count.
     *
     * @param nodeCount the new node count
     */
    public void setNodeCount(String nodeCount) {
        this.nodeCount = nodeCount;
    }

    /**
     * Gets the thread count.
     *
     * @return the thread count
     */
    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Sets the thread count.
     *
     * @param threadCount the new thread count
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public boolean isGenerateCodeOnly() {
        return generateCodeOnly;
    }

    public void setGenerateCodeOnly(boolean generateCodeOnly) {
        this.generateCodeOnly = generateCodeOnly;
    }

    public boolean isDiscardCube() {
        return discardCube;
    }

    public void setDiscardCube(boolean discardCube) {
        this.discardCube = discardCube;
    }

    /**
     * Checks if is terminated.
     * 
     * @return true, if is terminated
     */
    @JsonIgnore
    public boolean isTerminated() {
        // True only when a task list exists and it reports termination; an empty list is left to
        // the list to decide.
        return ((runTasks != null) && (runTasks.isTerminated()));
    }
    
    /**
     * Gets the cube relative path.
     *
     * @return the cube relative path
     */
    public String getCubeRelativePath() {
        return cubeRelativePath;
    }

    /**
     * Sets the cube relative path.
     *
     * @param cubeRelativePath the new cube relative path
     */
    public void setCubeRelativePath(String cubeRelativePath) {
        this.cubeRelativePath = cubeRelativePath;
    }

    /**
     * Gets the cube details.
     * 
     * @return the cube details
     */
    public List<CubeDetailsRep> getCubeDetails() {
        return cubeDetails;
    }

    /**
     * Sets the cube details.
     * 
     * @param cubeDetails the new cube details
     */
    public void setCubeDetails(List<CubeDetailsRep> cubeDetails) {
        // The total is recomputed here, so a caller's own setTotalCubeSize value is overwritten
        // whenever details change.
        this.cubeDetails = cubeDetails;
        // If the new list is null or empty, the old total is kept, not reset to zero or null.
        computeTotalCubeSize();
    }
    
    /**
     * Adds the cube detail.
     * 
     * @param detailsRep the details rep
     */
    public void addCubeDetail(CubeDetailsRep detailsRep) {
        // The list is created lazily, so the first detail can be added after a null or unset list.
        if (cubeDetails == null) {
            cubeDetails = new ArrayList<CubeDetailsRep>();
        }
        cubeDetails.add(detailsRep);
        computeTotalCubeSize();
    }

    /**
     * Compute the total cube size.
     */
    private void computeTotalCubeSize() {
        // For a null or empty list, totalCubeSize is left untouched; it is never reset here.
        if (CollectionUtils.isNotEmpty(cubeDetails)) {
            totalCubeSize = BigInteger.valueOf(0);
            BigInteger cubeSize = null;
            for (CubeDetailsRep cubeDetail : cubeDetails) {
                cubeSize = cubeDetail.getCubeSize();
                // Details without a size are skipped, not counted as zero. For example, sizes 100,
                // null and 50 give a total of 150.
                if (cubeSize != null) {
                    // BigInteger addition cannot overflow, however many or however large the cubes
                    // are.
                    totalCubeSize = totalCubeSize.add(cubeSize);
                }
            }
        }
    }
    
    /**
     * Gets the total cube size.
     * 
     * @return the total cube size
     */
    public BigInteger getTotalCubeSize() {
        return totalCubeSize;
    }
    
    /**
     * Sets the total cube size.
     * 
     * @param totalCubeSize the new total cube size
     */
    public void setTotalCubeSize(BigInteger totalCubeSize) {
        // A later setCubeDetails or addCubeDetail with a non-empty list replaces this value.
        this.totalCubeSize = totalCubeSize;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Scenarios, tasks, results and cube data are left out of the text form.
        return "AttributionAnalysisRep [name=" + name +
                ", run1=" + sourceRun1 + 
                ", run2=" + sourceRun2 +
                ", outputVariables=" + outputVariables + 
                ", factors=" + factors +
                ", workGroupName=" + workGroupName + "]";
    }

}
