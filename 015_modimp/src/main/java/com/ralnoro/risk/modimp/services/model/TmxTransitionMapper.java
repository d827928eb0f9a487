/*
 * Builds a TmxTransition from one transition row, with both state names as strings and the value
 * as a BigDecimal, found by the names in these constants.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.codegen.beans.models.TmxTransition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * maps a transition row to its business model representation
 */
public class TmxTransitionMapper implements RowMapper<TmxTransition> {

    public static final String FROM_STATE_FIELD = "from_state";
    public static final String TO_STATE_FIELD = "to_state";
    public static final String VALUE_FIELD = "transition_val";


    public TmxTransition mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        final TmxTransition rep = new TmxTransition();
        rep.setFromState(resultSet.getString(FROM_STATE_FIELD));
        rep.setToState(resultSet.getString(TO_STATE_FIELD));
        // getBigDecimal keeps the exact decimal value and gives null for a SQL NULL, so a missing
        // value stays null.
        rep.setValue(resultSet.getBigDecimal(VALUE_FIELD));

        return rep;
    }
}
