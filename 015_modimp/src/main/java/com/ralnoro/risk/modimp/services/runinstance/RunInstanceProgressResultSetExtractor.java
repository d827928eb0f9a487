/*
 * Turns a progress query's rows into a list of progress entries, one per row, in result-set order.
 * Each row is mapped by a new RunInstanceProgressRepMapper with a zero-based row index. An empty
 * result set gives an empty list.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceProgressRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class RunInstanceProgressResultSetExtractor implements ResultSetExtractor<List<RunInstanceProgressRep>>
{

	public RunInstanceProgressResultSetExtractor()
	{
	}	
	

	@Override
	public List<RunInstanceProgressRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
		RunInstanceProgressRepMapper instanceRepMapper = new RunInstanceProgressRepMapper();
		List<RunInstanceProgressRep> runInstanceReps = new ArrayList<RunInstanceProgressRep>();
		int rowNum = 0;
		RunInstanceProgressRep runInstanceProgressRep = null;

		while (rs.next())
		{
			runInstanceProgressRep = instanceRepMapper.mapRow(rs, rowNum);
			runInstanceReps.add(runInstanceProgressRep);
			
			rowNum++;
		}

		return runInstanceReps;
	}

	
}
