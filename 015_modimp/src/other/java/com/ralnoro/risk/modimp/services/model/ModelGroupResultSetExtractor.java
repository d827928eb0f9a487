package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * ModelGroupRep-specific implementation of {@link ResultSetExtractor},
 * which extracts results into a list of ModelGroupReps and also
 * handles child ModelReps with their own child ModelingSystemReps via the row mappers.
 */
public class ModelGroupResultSetExtractor implements ResultSetExtractor<List<ModelGroupRep>> {
    public static final String MODEL_SK_FIELD = "model_sk";

    public static final String OVERRIDE_VAL_FIELD = "override_val";
    
    public static final String MODEL_COLUMN_PREFIX = "m_";
    
    private final ModelGroupRepMapper.Depth depth;      // detail level for mapping
    
    /**
     * Shared by both mappers and filled by setModelingSystems, so one extractor reuses modeling
     * system reps across every row it reads.
     */
    private final Map<Integer, ModelingSystemRep> modelingSystemMap = new HashMap<>();
    
    /**
     * Constructor that defaults detail level.
     */
    public ModelGroupResultSetExtractor() {
    	this.depth = ModelGroupRepMapper.Depth.DETAIL;
    }
    
    /**
     * Constructor accepts explicit depth value.
     * @param detailLevel
     */
    public ModelGroupResultSetExtractor(ModelGroupRepMapper.Depth detailLevel) {
    	this.depth = detailLevel;
    }
    
	@Override
    public List<ModelGroupRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
		
        // model groups by key, in result set order
        LinkedHashMap<Integer, ModelGroupRep> modelGroupReps = new LinkedHashMap<Integer, ModelGroupRep>();
        
        /*
         * Both row mappers share one modeling system map so that
         * modeling system reps are reused across rows
         */
        ModelGroupRepMapper modelGroupRepMapper = new ModelGroupRepMapper(depth);
        modelGroupRepMapper.setModelingSystemMap(modelingSystemMap);
        // Model columns carry the "m_" prefix so they don't clash with the group columns in the
        // same row.
        ModelRepMapper modelRepMapper = new ModelRepMapper(MODEL_COLUMN_PREFIX);
        modelRepMapper.setModelingSystemMap(modelingSystemMap);
        
        int rowNum = 0;
        while (rs.next()) {
            ModelGroupRep modelGroupRep;
            int modelGroupSk = rs.getInt(ModelGroupRepMapper.KEY_FIELD);
            
            // The query returns one row per group and model pair, so a group repeats across rows;
            // only its first row builds the rep, later rows just add models.
            if (modelGroupReps.containsKey(modelGroupSk)) {
                modelGroupRep = modelGroupReps.get(modelGroupSk);
            }
            else {
                // rowNum counts all rows, not distinct groups, so the mapper sees the raw row
                // index.
                modelGroupRep = modelGroupRepMapper.mapRow(rs, rowNum);
                modelGroupRep.setModelGroupModels(new ArrayList<ModelGroupModelRep>());
                modelGroupReps.put(modelGroupSk, modelGroupRep);
            }
            
            // read the model key only to check for a joined model via wasNull
            rs.getInt(MODEL_SK_FIELD);
            if (!rs.wasNull()) {
                ModelGroupModelRep modelGroupModelRep = new ModelGroupModelRep();
                ModelRep modelRep = modelRepMapper.mapRow(rs, rowNum);
                modelGroupModelRep.setModel(modelRep);
                modelGroupModelRep.setOverride(rs.getBigDecimal(OVERRIDE_VAL_FIELD));
                modelGroupRep.getModelGroupModels().add(modelGroupModelRep);
            }
            rowNum++;
        }

        // Groups come back in the order of their first row, as kept by the LinkedHashMap.
        return new ArrayList<ModelGroupRep>(modelGroupReps.values());
    }
	
	/**
	 * Call this before extractData so the mappers can find the systems; each entry is keyed by id
	 * and a later duplicate id replaces the earlier one.
	 */
	public void setModelingSystems(List<ModelingSystemRep> modelingSystems) {
		for (ModelingSystemRep modelingSystemRep:modelingSystems) {
			ModelingSystemRep copy = ModelingSystemServiceImpl.createModelingSystemSummary(modelingSystemRep);
			modelingSystemMap.put(modelingSystemRep.getId(), copy);
		}
	}

}
