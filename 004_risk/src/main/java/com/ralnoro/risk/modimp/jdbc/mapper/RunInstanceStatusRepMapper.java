/*
 * Maps a status row by column position rather than name, so the query must select, in order, the
 * run instance key, status code, progress key, error type, system job id, creator, code-only flag
 * and name.
 */
package com.ralnoro.risk.modimp.jdbc.mapper;

import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceStatusRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class RunInstanceStatusRepMapper implements RowMapper<RunInstanceStatusRep> {

    @Override
    public RunInstanceStatusRep mapRow(ResultSet rs, int rowNum) throws SQLException {
        RunInstanceStatusRep pm = new RunInstanceStatusRep();
        pm.setId(rs.getInt(1));
        pm.setExecutionStatus(ExecutionStatus.valueOf(rs.getString(2)));
        pm.setExecutionProgressKey(rs.getString(3));
        // Error type is optional: NULL skips valueOf, while a non-null code must match a
        // RunInstErrorType constant.
        String errorType = rs.getString(4);
        if (errorType != null) {
            pm.setErrorType(RunInstErrorType.valueOf(errorType));
        }
        pm.setSystemJobID(rs.getString(5));
        pm.setCreatedBy(rs.getString(6));
        pm.setGenCodeOnly(rs.getBoolean(7));
        pm.setName(rs.getString(8));

        return pm;
    }
}
