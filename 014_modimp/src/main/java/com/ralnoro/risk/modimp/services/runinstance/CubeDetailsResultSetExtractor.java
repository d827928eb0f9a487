/*
 * Converts each row of a JDBC result set into a CubeDetailsRep by handing it to a
 * CubeDetailsRepMapper, and collects the results in the same order as the rows.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.CubeDetailsRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class CubeDetailsResultSetExtractor implements ResultSetExtractor<List<CubeDetailsRep>>{

	@Override
	public List<CubeDetailsRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

		CubeDetailsRepMapper detailsMapper = new CubeDetailsRepMapper("");
		List<CubeDetailsRep> cubeDetailsReps = new ArrayList<CubeDetailsRep>();
		// Zero-based row index passed to the mapper; it goes up by one for each row read.
		int rowNum = 0;
		CubeDetailsRep cubeDetailsRep = null;
		while (rs.next()) {
			cubeDetailsRep =  detailsMapper.mapRow(rs, rowNum);
			
			cubeDetailsReps.add(cubeDetailsRep);
			rowNum++;
		}		
		
		// An empty result set yields an empty list, not null.
		return cubeDetailsReps;
	}
	

}
