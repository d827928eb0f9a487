/*
 * Maps a row to an output variable reference holding only a name and a type, read from the
 * variable_nm and type_cd columns; the rollup and computation types are explicitly cleared.
 */
package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class OutputVariableRefRepMapper implements RowMapper<OutputVariableRep> {

    public static final String NAME_FIELD = "variable_nm";
    public static final String TYPE_CD_FIELD = "type_cd";
    
    @Override
    public OutputVariableRep mapRow(ResultSet rs, int rowNum) throws SQLException {
        OutputVariableRep outputVariable = new OutputVariableRep();
        outputVariable.setName(rs.getString(NAME_FIELD));
        String typeStr = rs.getString(TYPE_CD_FIELD);
        // wasNull refers to the last column read, so this check must directly follow the type_cd
        // read. The type is set only when type_cd is not SQL NULL. A non-null code that matches no
        // OutputVariableType constant makes valueOf throw IllegalArgumentException.
        if (!rs.wasNull()) {
            outputVariable.setType(OutputVariableType.valueOf(typeStr));
        }
        outputVariable.setRollupType(null);
        outputVariable.setComputationType(null);

        return outputVariable;
    }

    /**
     * Returns false for a row whose name column is SQL NULL, and true otherwise.
     */
    public boolean hasData(ResultSet rs) throws SQLException {
        return rs.getString(NAME_FIELD) != null;
    }
    
}
