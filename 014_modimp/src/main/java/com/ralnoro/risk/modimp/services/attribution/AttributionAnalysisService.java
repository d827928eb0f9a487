package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisStateRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionFactorRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import java.util.List;

/**
 * Service that manages the attribution analysis-related record. Executes attribution analyses and retrieves the results of those analyzes.
 */
public interface AttributionAnalysisService {

    /**
     * Gets a list of attribution analyses. Optionally, filter by attribution analysis sk, attribution analysis name, and work group name.
     * 
     * @param  filter Criteria used to filter the AttributionAnalysisRep records returned.
     * @return A list of attribution analysies matching the filter. The list is sorted by the sortBy and sortDesc fields of the filter. If the filter is null a
     *         complete list of attribution analyses is returned, sorted on their name.
     */
    List<AttributionAnalysisRep> getAttributionAnalyses(AttributionAnalysisFilter filter);

    /**
     * Gets a single attribution analysis and all the factors for that attribution analysis.
     * 
     * @param  sk The surrogate key for the attribution analysis to get.
     * @return An AttributionAnalysisRep representing the attribution analysis. If an attribution analysis matching the key can't be found, null is returned.
     */
    AttributionAnalysisRep getAttributionAnalysis(int sk);

    /**
     * Creates a new attribution analysis. Given a minimal AttributionAnalysisRep representation, this method creates the record in the database
     * and returns the new AttributionAnalysisRep repsentation of the attribution analysis, including the key.
     * 
     * @param attributionAnalysisRep A representation for the attribution analysis to create.
     * @return A new AttributionAnalysisRep representation representing the record to be added to the database.
     */
    AttributionAnalysisRep createAttributionAnalysis(AttributionAnalysisRep attributionAnalysisRep);

    /**
     * Updates an existing attribution analysis. Given an AttributionAnalysisRep representation with new/updated values, this method
     * updates the record in the database and returns a copy of the updated AttributionAnalysisRep.
     * 
     * @param attributionAnalysisRep A representation for the attribution analysis to update with new and/or updated values.
     * @param previousName The previous name of the AttributionAnalysisRep instance being updated in cases where the name itself is changed.
     * @return A new AttributionAnalysisRep representing the attribution analysis. 
     */
    AttributionAnalysisRep updateAttributionAnalysis(AttributionAnalysisRep attributionAnalysisRep, String previousName);

    /**
     * Removes one or more attribution analyses from the database. Any content related to the attribution analysis
     * (i.e. association of the cube with any resource) get deleted, but the actual file content remains on the file system.
     * 
     * Note: This operation cannot be undone.
     * 
     * @param attributionAnalysisSks Unique attribution analyses to remove.
     * @param isDeleteCube determine if either the generated cube should be deleted from the file system or not.
     */
    void deleteAttributionAnalyses(List<Integer> attributionAnalysisSks, boolean isDeleteCube);
    
    /**
     * Generates default variables set from two given run instances.
     * 
     * @param attributionAnalysisRep the attribution analysis with some minimal running information
     * @param outputVarNames the list of currently selected output variables to intersect
     * @return the same, updated input attribution analysis instance prepopulated with run instance default values
     */
    AttributionAnalysisRep generateDefaults(AttributionAnalysisRep attributionAnalysisRep,
    		List<String> outputVarNames);

    /**
     * Retrieves a list of possible data item values that can be filtered and appended to the CLASS statement of the attribution analysis.
     * 
     * @param runInstanceSk ID of run whose results used to analyze and perform attribution on. 
     * @param variableName Dependent variable whose values fill the field.
     * @param byVariableName By variable whose values is used to determine the dependent variable's possible values
     * @return list of the possible values do not return metadata with possible values if the field is not
     * filterable / or does not support autocomplete
     */
    List<AttributionFactorRep> getFactorValues(int runInstanceSk, String variableName, String byVariableName);

    /**
     * Gets the run status of all the specified attribution analyses.
     * 
     * @param attributionAnalysisSks The SKs for the attribution analyses to get the status for.
     * @return The list of the state representations that are related to the input SKs.
     */
    List<AttributionAnalysisStateRep> getAttributionAnalysisRunStates(List<Integer> attributionAnalysisSks);

    /**
     * Aborts the associated run for the specified attribution analysis.
     * 
     * @param attributionAnalysisSk The Sk for the attribution analysis associated with the run to be aborted.
     */
    void abortAttributionAnalysisRun(int attributionAnalysisSk);
    
    /**
     * Gets the progress of the run for the given state representation.
     * 
     * @param runInstanceStatusRep The state rep representation to get the status for
     * @return The progress of the run.
     */
    String getRunProgress(AttributionAnalysisStateRep runInstanceStatusRep);

    /**
     * Retrieves progress of the running attribution analysis if applicable.
     * 
     * @param attributionAnalysis Attribution analysis whose run to query for progress
     * @return The progress of the run.
     */
    String getRunProgress(AttributionAnalysisRep attributionAnalysis);

    /**
     * Gets an SAS filepointer to the attribution analysis run results file. 
     * 
     * @param attributionAnalysisSk   The surrogate key for the attribution analysis whose results to retrieve.
     * @param attributionAnalysisName The name of the attribution analysis whose results to retrieve.
     * @return An FilerefServiceInterface pointing to the run results file.
     */
    FilerefServiceInterface getRunResultsFile(int attributionAnalysisSk, String attributionAnalysisName);

    /**
     * Gets the output variables common to both source runs.
     * 
     * @param sourceRun1 The first source run.
     * @param sourceRun2 The second source run.
     * @return The common output variables.
     */
    List<OutputVariableRep> getCommonOutputVars(RunInstanceRep sourceRun1, RunInstanceRep sourceRun2);
    
}
