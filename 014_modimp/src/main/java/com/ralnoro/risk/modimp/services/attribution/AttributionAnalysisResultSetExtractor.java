package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionFactorRep;
import com.ralnoro.risk.modimp.services.runinstance.CubeDetailsRepMapper;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceRepMapper;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceResultRepMapper;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceResultsSetExtractor;
import com.ralnoro.risk.modimp.services.runinstance.RunTaskRepMapper;
import com.ralnoro.risk.modimp.services.runinstance.reps.CubeDetailsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;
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
 * Extracts a list of attribution analysis representations from a ResultSet. It assumes the ResultSet
 * contains a row for each pairing of attribution analysis and run results and handles de-duping of
 * the result set to present the attribution analysis representation with a list of results.
 */
public class AttributionAnalysisResultSetExtractor implements ResultSetExtractor<List<AttributionAnalysisRep>> {
    
	enum Depth {
    	SUMMARY,
    	DETAILS
    }

	static final String 		CUBE_DETAILS_COLUMN_PREFIX = 	"cd_";
	
	private final AttributionAnalysisRepMapper attributionAnalysisRepMapper;
    private final  RunInstanceResultRepMapper 	runInstanceResultRepMapper;
	private AttributionAnalysisItemRepMapper 	attributionAnalysisItemRepMapper;
	private RunTaskRepMapper 					runTaskRepMapper;
	private CubeDetailsRepMapper                cubeDetailsRepMapper;
	private final RunInstanceRepMapper 			runMapper1;
	private final RunInstanceRepMapper 			runMapper2;
	
	private Depth depth = Depth.SUMMARY;
    
	{
		// The run mappers use fixed prefixes, so queries feeding this extractor must alias the two
		// run column sets as ri1_ and ri2_.
		runMapper1 = new RunInstanceRepMapper("ri1_", RunInstanceRepMapper.Depth.SUMMARY);
		runMapper2 = new RunInstanceRepMapper("ri2_", RunInstanceRepMapper.Depth.SUMMARY);
	}
    
    /**
     * Constructor.
     * 
     * @param columnPrefix
     */
    public AttributionAnalysisResultSetExtractor(String columnPrefix) { 
    	this(columnPrefix, Depth.SUMMARY);
    }
    
    /**
     * Constructor.
     * 
     * @param columnPrefix
     * @param depth
     */
    public AttributionAnalysisResultSetExtractor(String columnPrefix, Depth depth) { 
    	this.depth = depth;
        attributionAnalysisRepMapper = new AttributionAnalysisRepMapper(columnPrefix);
        runInstanceResultRepMapper = new RunInstanceResultRepMapper();
        runTaskRepMapper = new RunTaskRepMapper();
		cubeDetailsRepMapper = new CubeDetailsRepMapper(CUBE_DETAILS_COLUMN_PREFIX);
        // The item mapper exists only at DETAILS depth; setDepth(DETAILS) creates it on an extractor
        // built at SUMMARY.
        if (depth == Depth.DETAILS) {
        	attributionAnalysisItemRepMapper = new AttributionAnalysisItemRepMapper("aai_");
        }
    }
    
    /**
     * @param depth
     */
    public void setDepth (Depth depth) { 
    	this.depth = depth; 
    	if (depth == Depth.DETAILS && attributionAnalysisItemRepMapper == null) {
    		attributionAnalysisItemRepMapper = new AttributionAnalysisItemRepMapper("aai_");
    	}
    }

    /**
     * Extracts attribution analysis db values from a table and builds a list of AttributionAnalysisRep objects representing each attribution analysis in the table.
     * 
     * @param rs ResultSet to extract values from. Each row in the result set contains values for an AttributionAnalysisRep and a single result for that attribution analysis.
     * @return The complete list of AttributionAnalysisRep objects.
     */
    @Override
    public List<AttributionAnalysisRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

        // retains the insertion order (important for how list of AttributionAnalysisRep object in a sorted order "bubble up")
        LinkedHashMap<Integer, AttributionAnalysisRep> mapReps = new LinkedHashMap<>();

        // Each row pairs one analysis with at most one result, one task, one cube detail and one
        // factor, so the same analysis repeats across rows and each part is merged in by key.
        int rowNum = 0;
        while(rs.next()) {
        	
        	// get the attribution analysis sk from the fields and see if the AttributionAnalysisRep representation is already created in the list
        	AttributionAnalysisRep attributionAnalysisRep;
        	int sk = attributionAnalysisRepMapper.getSk(rs);
        	if (mapReps.containsKey(sk)) {
        		// yes it was already created so we just need to add the data that is in this row
        		attributionAnalysisRep = mapReps.get(sk);
        	} else {
            	// no it wasn't already created so we need to map it from the fields and add the data that is in this row
        		attributionAnalysisRep = attributionAnalysisRepMapper.mapRow(rs, rowNum);
        		
        		// start with empty factor and result lists, filled from the following rows
        		attributionAnalysisRep.setFactors(new ArrayList<AttributionFactorRep>());
        		
        		attributionAnalysisRep.setResults(new ArrayList<RunInstanceResultRep>());
        		
        		// hasData guards against an outer join that found no run, keeping the name-only
        		// run set by mapRow.
        		if(runMapper1.hasData(rs)) {
        			attributionAnalysisRep.setSourceRun1(runMapper1.mapRow(rs, rowNum));
        		}
        		
				if(runMapper2.hasData(rs)) {
					attributionAnalysisRep.setSourceRun2(runMapper2.mapRow(rs, rowNum));
				}
        		
        		mapReps.put(sk, attributionAnalysisRep);
        	}
        	
            // extract the results rep from the current column set	
        	String resultName = rs.getString("result_nm");
        	// wasNull must follow the getString call on the same column directly, otherwise it
        	// reports on a different read.
        	if (!rs.wasNull() && !RunInstanceResultsSetExtractor.containsResult(attributionAnalysisRep.getResults(), resultName)) {
	        	RunInstanceResultRep resultRep = runInstanceResultRepMapper.mapRow(rs, rowNum);
	    		attributionAnalysisRep.getResults().add(resultRep);
        	} 	
        	
        	// extract the execution rep from the current row set
        	int sequence = rs.getInt("sequence_num");
            if (!rs.wasNull() && !containsRunExecutionTask(attributionAnalysisRep, sequence)) {
                    // extract the execution rep from the current column set
            		RunTaskRep runTaskRep = runTaskRepMapper.mapRow(rs, rowNum);
            		attributionAnalysisRep.addRunExecutionTask(runTaskRep);
            }
            
            // add the cube details; the column is read only to check for null
            rs.getLong("first_node_size");
            if (!rs.wasNull()) {
                // extract the cube details rep from the current column set
            	CubeDetailsRep cubeDetailsRep = cubeDetailsRepMapper.mapRow(rs, rowNum);
                List<CubeDetailsRep> cubeDetails = attributionAnalysisRep.getCubeDetails();
	            if (cubeDetails == null) {
	            	cubeDetails = new ArrayList<>();
	            	cubeDetails.add(cubeDetailsRep);
	            	attributionAnalysisRep.setCubeDetails(cubeDetails);
	            } else if (!attributionAnalysisRep.getCubeDetails().contains(cubeDetailsRep)) {
	            	attributionAnalysisRep.addCubeDetail(cubeDetailsRep); 
	            }
            }
            
            // rep for the current factor from the result set
            if (depth == Depth.DETAILS) {
            	AttributionFactorRep item = attributionAnalysisItemRepMapper.mapRow(rs, rowNum);
            	List<AttributionFactorRep> aaFactors = attributionAnalysisRep.getFactors();
            	// Factor de-duplication also relies on AttributionFactorRep equality.
            	if (!aaFactors.contains(item)) {
            		// A group item's index points into the factor list, so its parent must arrive
            		// in an earlier row; otherwise get fails with an index error.
            		Integer groupItemIdx = item.getGroupItemIdx();
            		if (groupItemIdx == null) {
            			// not a group item, just add it as is to the list
            			aaFactors.add(item);
            		} else {
            			// it is a group item which means it is a member of the group node already in the list, add to existing list
            			aaFactors.get(groupItemIdx).getGroupItems().add(item);
            		}
            	}
            }
            
        	rowNum++;
        }

        // The LinkedHashMap keeps first-seen order, so the query's ORDER BY decides the order of
        // the returned list.
        return new ArrayList<>(mapReps.values());
    }
    
    /**
     * Determines if a attribution run rep already contains a task with the specified sequence
     * 
     * @param attributionAnalysisRep attribution rep to check on
     * @param sequence run task sequence to find in tasks collection in the attribution analysis rep
     * @return true, the run task with the sequence was found in the collection
     */
    private static boolean containsRunExecutionTask(AttributionAnalysisRep attributionAnalysisRep, int sequence) {
        
    	RunTaskList<RunTaskRep> taskReps = attributionAnalysisRep.getRunTasks();
        
    	// A null or empty task list means no sequence can match.
    	if (CollectionUtils.isEmpty(taskReps)) { return false; }
    	
        for (RunTaskRep taskRep : taskReps) {
        	if (taskRep.getSequence() == sequence) { return true; }
        }
        
        return false;
    }

}
