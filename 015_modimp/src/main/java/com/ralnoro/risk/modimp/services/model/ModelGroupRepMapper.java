/*
 * Maps one JDBC row of the model group table into a ModelGroupRep, reading each column by the name
 * constants declared here, most of them built from TABLE_NAME (for example KEY_FIELD is
 * model_group_sk). The Depth given to the constructor decides whether udl_text is read. The other
 * columns in mapRow are read for every row, after which the inherited initCommonFields and
 * initModelingSystem complete the rep from the same row.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.mapper.RepMapperBase;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * ModelGroup DB table-specific {@link org.springframework.jdbc.core.RowMapper} implementation.
 */
public class ModelGroupRepMapper extends RepMapperBase<ModelGroupRep> implements RowMapper<ModelGroupRep> {
    public static final String TABLE_NAME = "model_group";
    public static final String MG_MODEL_TABLE_NAME = "model_group_x_model";
    
    public static final String KEY_FIELD = TABLE_NAME + "_sk";

    public static final String NAME_FIELD = TABLE_NAME + "_nm";
    
    public static final String DESCRIPTION_FIELD = TABLE_NAME + "_desc";
    
    public static final String UDL_TEXT_FIELD = "udl_text";
    
    /**
     * Read with getInt, so a SQL NULL count becomes 0.
     */
    public static final String MODEL_COUNT_FIELD = "model_cnt";

    /**
     * Read with getBoolean, so a SQL NULL flag becomes false.
     */
    public static final String MONTE_CARLO_FLAG_FIELD = "monte_carlo_flg";
    
    public static final String KIND_FIELD = "kind_cd";
    
    /**
     * Resolves to model_group_x_model_fk02; mapRow never reads it.
     */
    public static final String MODEL_GROUP_X_MODEL_FK02 = MG_MODEL_TABLE_NAME + "_fk02";
    
    public static final String MODEL_GROUP_NM_UX = TABLE_NAME + "_nm_ux";

    public enum Depth { SUMMARY, DETAIL }

    private final Depth depth;      // detail level for mapping
    
    public ModelGroupRepMapper(Depth depth) {
        this.depth = depth;
    }
    
    @Override
    public ModelGroupRep mapRow(ResultSet rs, int rowNum) throws SQLException {
        ModelGroupRep pm = new ModelGroupRep();
        
        // id
        pm.setId(rs.getInt(KEY_FIELD));

        // name
        pm.setName(rs.getString(NAME_FIELD));

        // description
        pm.setDescription(rs.getString(DESCRIPTION_FIELD));
        // Uses a literal column name instead of a constant; ModelFilter maps its developer field
        // to the same developer_nm column.
        pm.setDeveloper(rs.getString("developer_nm"));
        
        // In SUMMARY mode the UDL stays unset and udl_text is never read, so a summary query need
        // not select that column.
        if (depth == Depth.DETAIL) {
            // UDL
            UdlRep udl = new UdlRep();
            udl.setText(rs.getString(UDL_TEXT_FIELD));
            pm.setUdl(udl);
        }
        
        // Model Count
        pm.setModelCount(rs.getInt(MODEL_COUNT_FIELD));
        
        // Monte Carlo
        pm.setMonteCarlo(rs.getBoolean(MONTE_CARLO_FLAG_FIELD));
        
        // Kind
        String kindStr = rs.getString(KIND_FIELD);
        // valueOf needs the stored code to match a ModelGroupKind constant name exactly, case
        // included; an unknown code throws IllegalArgumentException and a NULL column throws
        // NullPointerException.
        pm.setKind(ModelGroupKind.valueOf(kindStr));
        
        // Runs after the table-specific fields, with the same row and row number.
        initCommonFields(pm, rs, rowNum);
        initModelingSystem(pm, rs, rowNum);

        return pm;
    }
    
}
