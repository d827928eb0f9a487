/*
 * Maps a transition row into a TmxTransitionRep, reading the same columns as TmxTransitionMapper
 * but by literal names, so renaming a column means changing both.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * maps a transition row to its rep
 */
public class TmxTransitionRepMapper implements RowMapper<TmxTransitionRep> {

    public TmxTransitionRep mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        final TmxTransitionRep rep = new TmxTransitionRep();
        rep.setFromState(resultSet.getString("from_state"));
        rep.setToState(resultSet.getString("to_state"));
        rep.setValue(resultSet.getBigDecimal("transition_val"));

        return rep;
    }
}
