package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Builds one run instance entry for each distinct run_instance_sk, in the order the keys first
 * appear. The first row seen for a key is mapped and later rows with that key are skipped. The
 * currencies list must be set before extraction, because it is handed to the mapper when
 * extractData begins.
 */
public class RunInstanceCubeResultsSetExtractor implements ResultSetExtractor<List<RunInstanceRep>>
{
	private final String columnPrefix;
	
	private List<CurrencyRep> currencies;
	
	public RunInstanceCubeResultsSetExtractor(String columnPrefix)
	{
		this.columnPrefix = columnPrefix;
	}

	@Override
	public List<RunInstanceRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
		// A new mapper is made per extraction and gets whatever currencies hold now, possibly null
		// if setCurrencies was never called.
		RunInstanceCubeRepMapper instanceRepMapper = new RunInstanceCubeRepMapper(columnPrefix);
		instanceRepMapper.setCurrencies(currencies);
		
		LinkedHashMap<Integer, RunInstanceRep> runInstanceCubeReps = new LinkedHashMap<Integer, RunInstanceRep>();
		int rowNum = 0;
		
		while(rs.next())
		{
			int runInstanceSk = rs.getInt("run_instance_sk");
			
			// Only the first row per key is mapped; if keys 7, 7, 9 arrive, rows 0 and 2 are
			// mapped and row 1 is skipped.
			if (!runInstanceCubeReps.containsKey(runInstanceSk))
			{
				RunInstanceRep runInstanceCubeRep = instanceRepMapper.mapRow(rs, rowNum);
				
				runInstanceCubeReps.put(runInstanceSk, runInstanceCubeRep);
			}
			
			// Counts every row, skipped ones too, so the index given to the mapper is the row's
			// position in the full result set.
			rowNum++;
		}		
	    
		return new ArrayList<RunInstanceRep>(runInstanceCubeReps.values());
	}

	public void setCurrencies(List<CurrencyRep> currencies) {
		this.currencies = currencies;
	}

}
