/*
 * Turns a result set into one RunInstanceRep per run instance, mapped at source-cube depth with
 * the given column prefix. Rows that repeat an already seen surrogate key are skipped. Currencies
 * passed to setCurrencies go to the same mapper, so they take effect only for rows mapped after
 * that call.
 */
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

public class RunInstanceCubeResultsSetExtractor implements ResultSetExtractor<List<RunInstanceRep>> {

    private final RunInstanceRepMapper instanceRepMapper;
    
    public RunInstanceCubeResultsSetExtractor(final String columnPrefix) {
        instanceRepMapper = new RunInstanceRepMapper(columnPrefix, RunInstanceRepMapper.Depth.SOURCE_CUBE);
    }

    /**
     * Keeps the first row for each key, in first-seen order. rowNum counts every row, so rows with
     * keys 7, 7 and 3 give two reps, mapped from rows 0 and 2.
     */
    @Override
    public List<RunInstanceRep> extractData(final ResultSet rs) throws SQLException, DataAccessException {
        final LinkedHashMap<Integer, RunInstanceRep> runInstanceCubeReps = new LinkedHashMap<>();
        int rowNum = 0;
        while ( rs.next() ) {
            final int runInstanceSk = instanceRepMapper.getSk(rs);
            if ( !runInstanceCubeReps.containsKey(runInstanceSk) ) {
                final RunInstanceRep runInstanceCubeRep = instanceRepMapper.mapRow(rs, rowNum);
                runInstanceCubeReps.put(runInstanceSk, runInstanceCubeRep);
            }
            rowNum++;
        }
        return new ArrayList<>( runInstanceCubeReps.values() );
    }

    public void setCurrencies(final List<CurrencyRep> currencies) {
        instanceRepMapper.setCurrencies(currencies);
    }
}
