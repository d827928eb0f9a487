/*
 * Maps one run_instance_result row to a RunInstanceResultRep holding its result type, result name
 * and file size.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.domain.RunResultType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class RunInstanceResultRepMapper implements RowMapper<RunInstanceResultRep> {

    public static final String TABLE_NAME = "run_instance_result";

    public static final String TYPE_FIELD = "result_type_cd";

    public static final String NAME_FIELD = "result_nm";

    public static final String SIZE_FIELD = "file_size";
    
    @Override
    public RunInstanceResultRep mapRow(ResultSet rs, int rowNum) throws SQLException {

        RunInstanceResultRep pm = new RunInstanceResultRep();

        // The type code is passed straight to RunResultType.valueOf with no null check, so this
        // column must hold a code that it accepts.
        pm.setType(RunResultType.valueOf(rs.getString(TYPE_FIELD)));

        pm.setResultName((rs.getString(NAME_FIELD)));

        // getLong returns 0 when the size column is NULL.
        pm.setFileSize((rs.getLong(SIZE_FIELD)));

        return pm;
    }

}
