/*
 * Turns status rows into a list of RunInstanceStatusRep, mapping a row only when its
 * run_instance_sk differs from the id of the entry added last.
 */
package com.ralnoro.risk.modimp.jdbc.mapper;

import com.ralnoro.risk.modimp.rest.reps.RunInstanceStatusRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class RunInstanceStatusResultsSetExtractor implements ResultSetExtractor<List<RunInstanceStatusRep>> {

	@Override
	public List<RunInstanceStatusRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

		RunInstanceStatusRepMapper instanceRepMapper = new RunInstanceStatusRepMapper();

		List<RunInstanceStatusRep> runInstanceReps = new ArrayList<>();

		int rowNum = 0;
		RunInstanceStatusRep runInstanceRep = null;
		while (rs.next()) {
			
			// Consecutive rows of the same run instance are collapsed into one entry
			if ((runInstanceRep == null) || (runInstanceRep.getId() != rs.getInt("run_instance_sk"))){

				// Only adjacent rows are merged, so the query must order by run_instance_sk; keys
				// 5, 5, 8, 5 give three entries: 5, 8, 5.
				runInstanceRep = instanceRepMapper.mapRow(rs, rowNum);
				runInstanceReps.add(runInstanceRep);
			}
			
			rowNum++;

		}

		return runInstanceReps;

	}
}
