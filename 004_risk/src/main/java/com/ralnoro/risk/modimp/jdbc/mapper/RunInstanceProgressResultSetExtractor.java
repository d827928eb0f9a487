/*
 * Collects every row of a progress result set into a list, one RunInstanceProgressRep per row with
 * no grouping, so the list keeps the query's row order.
 */
package com.ralnoro.risk.modimp.jdbc.mapper;

import com.ralnoro.risk.modimp.rest.reps.RunInstanceProgressRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class RunInstanceProgressResultSetExtractor implements ResultSetExtractor<List<RunInstanceProgressRep>> {

	@Override
	public List<RunInstanceProgressRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

		RunInstanceProgressRepMapper instanceRepMapper = new RunInstanceProgressRepMapper();

		List<RunInstanceProgressRep> runInstanceReps = new ArrayList<RunInstanceProgressRep>();

		int rowNum = 0;
		RunInstanceProgressRep runInstanceProgressRep = null;
		while (rs.next()) {
			
			// rowNum counts from zero and is passed to the mapper as the row index; an empty
			// result set returns an empty list.
			runInstanceProgressRep = instanceRepMapper.mapRow(rs, rowNum);
			runInstanceReps.add(runInstanceProgressRep);
			
			rowNum++;

		}

		return runInstanceReps;

	}
}
