/*
 * Builds a MipProgramRep from one result-set row at the detail level chosen by Depth. BASIC stops
 * after key, name, type, the type-dependent flags, common fields, modeling system and developer;
 * FLAT adds the description; FULL also adds the code text. Most column names go through the base
 * class's getFieldName, and the base class is built with the column prefix given to the
 * constructor, which is empty by default. The same mapper can therefore read a program's columns
 * out of a joined query.
 */
package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.modimp.services.mapper.ModelingSystemMipEntityRepMapperBase;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class MipProgramRepMapper extends ModelingSystemMipEntityRepMapperBase<MipProgramRep> implements RowMapper<MipProgramRep> {

    public static final String TABLE_NAME = "mip_program";
    // Program fields
    public static final String KEY_FIELD = "mip_program_sk";
    public static final String NAME_FIELD = "mip_program_nm";

    public static final String DESC_FIELD = "mip_program_desc";

    public static final String TYPE_FIELD = "type_cd";
    public static final String CODE_TEXT_FIELD = "code_txt";
    public static final String SEQUENCE_VAL_FIELD = "sequence_val";

    public static final String ROLLUP_FLG_FIELD = "rollup_flg";

    public static final String BACKTEST_METRIC_FLG_FIELD = "backtest_metric_flg";


    public static final String PROGRAM_NM_UX = "mip_program_nm_ux";

    public enum Depth {BASIC, FLAT, FULL}
    private final Depth depth;

    private boolean includeSequence = false;

    public MipProgramRepMapper(Depth depth) {
        this(depth, "");
    }

    public MipProgramRepMapper(Depth depth, String columnPrefix) {
        super(columnPrefix);
        this.depth = depth;
    }

    public void setIncludeSequence(boolean includeSequence) {
        this.includeSequence = includeSequence;
    }

    public MipProgramRep mapRow(ResultSet rs, int rowNum) throws SQLException {
        MipProgramRep pm = new MipProgramRep();
        pm.setSk(rs.getInt(getFieldName(KEY_FIELD)));
        pm.setName(rs.getString(getFieldName(NAME_FIELD)));

        // Type is read first because it decides which flag columns are read for this program; a
        // NULL type code makes valueOf throw NullPointerException, and an unknown one
        // IllegalArgumentException.
        MipProgramType type=  MipProgramType.valueOf(rs.getString(getFieldName(TYPE_FIELD)));
        pm.setType(type);
        if(type.isRollupFlagSupported())
        {
            pm.setRollup(rs.getBoolean(getFieldName(ROLLUP_FLG_FIELD)));
        }

        if(type.isBacktestingMetricFlagSupported())
        {
            pm.setBacktestingMetric(rs.getBoolean(getFieldName(BACKTEST_METRIC_FLG_FIELD)));
        }
        initCommonFields(pm, rs, rowNum);
        initModelingSystem(pm, rs, rowNum);
        pm.setDeveloper(rs.getString(getFieldName("developer_nm")));

        // BASIC returns here, so description, code and sequence stay unset.
        if (depth == Depth.BASIC) {
            return pm;
        }

        pm.setDescription(rs.getString(getFieldName(DESC_FIELD)));

        if (depth == Depth.FULL) {
            pm.setCode(rs.getString(getFieldName(CODE_TEXT_FIELD)));
        }
        // Sequence is read when it was asked for, or whenever a non-empty column prefix was given
        // to the constructor.
        if (includeSequence || getColumnPrefix().length() > 0) {
            pm.setSequence(rs.getInt(SEQUENCE_VAL_FIELD));
        }

        return pm;
    }

    /**
     * Tells whether a row carries a program at all, as when every program column of a joined row
     * is NULL; the name column serves as the probe, and only wasNull is used from its read.
     */
    public boolean hasData(ResultSet rs) throws SQLException {
        // use one of the non-null columns to determine whether there is data in the row
        rs.getString(getFieldName(NAME_FIELD));
        return !rs.wasNull();
    }
}
