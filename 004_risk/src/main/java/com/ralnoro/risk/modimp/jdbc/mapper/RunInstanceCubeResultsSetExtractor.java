/*
 * Groups a joined result set into one RunInstanceCubeRep per run_instance_sk, in first-seen order.
 * The first row of each key is mapped by RunInstanceCubeRepMapper, and each row that also carries
 * a non-null model_group_mapping_sk is mapped by ModelGroupMappingRepMapper and set on that run
 * instance.
 */
package com.ralnoro.risk.modimp.jdbc.mapper;

import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceCubeRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class RunInstanceCubeResultsSetExtractor implements ResultSetExtractor<List<RunInstanceCubeRep>> {

	@Override
	public List<RunInstanceCubeRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

		RunInstanceCubeRepMapper instanceRepMapper = new RunInstanceCubeRepMapper();
		ModelGroupMappingRepMapper mappingMapper = new ModelGroupMappingRepMapper();

		// Key is the table key
		LinkedHashMap<Integer, RunInstanceCubeRep> runInstanceCubeReps = new LinkedHashMap<Integer, RunInstanceCubeRep>();

		int rowNum = 0;
		while (rs.next()) {

			int runInstanceSk = rs.getInt("run_instance_sk");

			RunInstanceCubeRep runInstanceCubeRep;

			// Have we added the run instance?
			if (runInstanceCubeReps.containsKey(runInstanceSk)) {
				runInstanceCubeRep = runInstanceCubeReps.get(runInstanceSk);
			}
			else {
				runInstanceCubeRep = instanceRepMapper.mapRow(rs, rowNum);
				runInstanceCubeReps.put(runInstanceSk, runInstanceCubeRep);
			}

			
			// Attach the model group mapping, if the row has one
            rs.getInt(ModelGroupMappingRepMapper.KEY_FIELD);
			// The getInt above is read only so wasNull can tell whether the joined mapping key is
			// NULL; its value is not used.
			if (!rs.wasNull()) {
			    ModelGroupMappingRep mappingRep = mappingMapper.mapRow(rs, rowNum);
			    // This replaces any earlier mapping, so rows of one instance with mapping keys 4
			    // then 9 leave mapping 9.
			    runInstanceCubeRep.setModelGroupMapping(mappingRep);
			}

			rowNum++;
		}

		return new ArrayList<RunInstanceCubeRep>(runInstanceCubeReps.values());

	}
}
