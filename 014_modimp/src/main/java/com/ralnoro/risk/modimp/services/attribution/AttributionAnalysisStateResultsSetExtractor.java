package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisStateRep;
import com.ralnoro.risk.modimp.services.runinstance.RunTaskRepMapper;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskList;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Extracts a list of attribution analysis state representations from a ResultSet. It assumes the ResultSet
 * contains a row for each pairing of attribution analysis state and run execution representation and handles de-duping of
 * the result set to present the attribution analysis representation with a list of run executions.
 */
public class AttributionAnalysisStateResultsSetExtractor implements ResultSetExtractor<List<AttributionAnalysisStateRep>> {
    /**
     * Extracts a list of attribution analysis state representations from the results set. This assumes the SQL query returns the attribution analysis along with
     * its run tasks.
     * 
     * @param rs ResultSet to extract values from. Each row in the result set contains values for a AttributionAnalysisStateRep and a single run execution
     *        value for that attribution run state rep.
     * @return The complete list of AttributionAnalysisStateRep objects, the mapped objects across all of the rows.
     */
    @Override
    public List<AttributionAnalysisStateRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

        AttributionAnalysisStateRepMapper stateMapper = new AttributionAnalysisStateRepMapper();

        RunTaskRepMapper executionRepMapper = new RunTaskRepMapper();
        // The attribution key is included on each task so a task can be tied back to its analysis.
        executionRepMapper.setIncludeAttributionKey(true);

        // retains the insertion order (important for how list of attribution analysis state rep objects in a sorted order "bubble up")
        LinkedHashMap<Integer, AttributionAnalysisStateRep> attributionAnalysisStateReps = new LinkedHashMap<>();

        int rowNum = 0;
        while (rs.next()) {

            // get the attribution analysis sk from the fields and see if the AttributionAnalysisStateRep representation is already created in the list
            AttributionAnalysisStateRep attributionAnalysisStateRep;
            // Rows for one analysis repeat once per run task; the key groups them, with a NULL key
            // read as 0.
            int attributionAnalysisRepId = rs.getInt("attribution_analysis_sk");
            if (attributionAnalysisStateReps.containsKey(attributionAnalysisRepId)) {
                // yes it was already created so we just need to add the execution to it
                attributionAnalysisStateRep = attributionAnalysisStateReps.get(attributionAnalysisRepId);
            } else {
                // no it wasn't already created so we create it
                attributionAnalysisStateRep = stateMapper.mapRow(rs, rowNum);
                attributionAnalysisStateReps.put(attributionAnalysisRepId, attributionAnalysisStateRep);
            }

            // add the execution from the current column set
            int sequence = rs.getInt("sequence_num");
            // A NULL sequence means the analysis has no tasks; the rep is still returned, just
            // with no tasks added.
            if (!rs.wasNull() && !containsRunExecution(attributionAnalysisStateRep, sequence)) {
                // extract the execution rep from the current column set
                RunTaskRep runExecRep = executionRepMapper.mapRow(rs, rowNum);
                attributionAnalysisStateRep.addRunTask(runExecRep);
            }

            rowNum++;
        }

        // Insertion order follows the first row of each analysis, so the query's sorting is
        // preserved.
        return new ArrayList<>(attributionAnalysisStateReps.values());
    }

    /**
     * Determines if a attribution run state rep already contains a state with the specified sequence
     * 
     * @param attributionAnalysisStateRep attribution state rep to check on
     * @param sequence run task sequence to find in tasks collection in the attribution analysis state rep
     * @return true, the run task with the sequence was found in the collection
     */
    private static boolean containsRunExecution(AttributionAnalysisStateRep attributionAnalysisStateRep, int sequence) {
        
    	RunTaskList<RunTaskRep> taskReps = attributionAnalysisStateRep.getRunTasks();
        
    	// A null or empty task list means no sequence can match.
    	if (CollectionUtils.isEmpty(taskReps)) { return false; }
    	
        for (RunTaskRep taskRep : taskReps) {
        	if (taskRep.getSequence() == sequence) { return true; }
        }
        
        return false;
    }
}
