/*
 * Groups joined run instance rows into one RunInstanceRep per run_instance_sk, keeping the order
 * in which keys first appear. Each row whose model_group_mapping_sk is not NULL is mapped to a
 * ModelGroupMappingRep and set on its run instance, replacing any mapping set by an earlier row of
 * the same key.
 */
package com.ralnoro.risk.modimp.jdbc.mapper;

import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class RunInstanceResultsSetExtractor implements ResultSetExtractor<List<RunInstanceRep>> {

	@Override
	public List<RunInstanceRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

		RunInstanceRepMapper instanceRepMapper = new RunInstanceRepMapper();
		ModelGroupMappingRepMapper mappingMapper = new ModelGroupMappingRepMapper();

		// Key is the table key
		LinkedHashMap<Integer, RunInstanceRep> runInstanceReps = new LinkedHashMap<Integer, RunInstanceRep>();

		int rowNum = 0;
		while (rs.next()) {

			int runInstanceSk = rs.getInt("run_instance_sk");

			RunInstanceRep runInstanceRep;

			// Have we added the run instance?
			if (runInstanceReps.containsKey(runInstanceSk)) {
				runInstanceRep = runInstanceReps.get(runInstanceSk);
			}
			else {
				runInstanceRep = instanceRepMapper.mapRow(rs, rowNum);
				runInstanceReps.put(runInstanceSk, runInstanceRep);
			}

			
			// Attach the model group mapping, if the row has one
            rs.getInt(ModelGroupMappingRepMapper.KEY_FIELD);
			// The getInt above is read only for wasNull; a run instance with no mapping rows gets
			// no mapping from this method.
			if (!rs.wasNull()) {
			    ModelGroupMappingRep mappingRep = mappingMapper.mapRow(rs, rowNum);
				runInstanceRep.setModelGroupMapping(mappingRep);
			}

			rowNum++;
		}

		return new ArrayList<RunInstanceRep>(runInstanceReps.values());

	}
}
