/*
 * Maps each row of the result set, in order, to a VariableRep through one VariableRepMapper. The
 * result holds exactly one entry per row, and is empty when there are no rows. rowNum is the
 * zero-based row index handed to the mapper.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.model.reps.VariableRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class VariableRepResultsSetExtractor implements ResultSetExtractor<List<VariableRep>> {

	@Override
	public List<VariableRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
			VariableRepMapper variableRepMapper = new VariableRepMapper();
			List<VariableRep> variableReps = new ArrayList<>();
			
		    int rowNum = 0;
		    VariableRep variableRep = null;

		    while (rs.next()) {
		    	variableRep = variableRepMapper.mapRow(rs, rowNum);
		        variableReps.add(variableRep);

		        rowNum++;
		    }
		    return variableReps;		
	}
}
