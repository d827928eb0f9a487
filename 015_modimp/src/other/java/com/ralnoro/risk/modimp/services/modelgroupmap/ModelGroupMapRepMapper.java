/*
 * Turns one result set row into a ModelGroupMapRep, reading every column through getFieldName so
 * the same mapper serves queries that alias or prefix the columns. ModelGroupMapResultSetExtractor
 * builds it with no prefix and calls mapRow once for each new mapping key it meets.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap;

import com.ralnoro.risk.modimp.services.mapper.RepMapperBase;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Model Group Mapping Rep Mapper
 */
public class ModelGroupMapRepMapper extends RepMapperBase<ModelGroupMapRep>
        implements RowMapper<ModelGroupMapRep> {

    public static final String MODEL_GROUP_MAPPING_TABLE_NAME = "model_group_mapping";
    public static final String NAME_FIELD = "model_group_mapping_nm";
    public static final String KEY_FIELD = "model_group_mapping_sk";
    public static final String DESCRIPTION_FIELD = "model_group_mapping_desc";
    public static final String KIND_FIELD = "kind_cd";
    public static final String MODEL_GROUP_MAPPING_NM_UX = "model_group_mapping_nm_ux";
    public static final String PRODUCT_X_MODEL_GROUP_FK02 = "product_x_model_group_fk02";

    /**
     * Creates a new instance of the ModelGroupMapRepMapper class.
     */
    public ModelGroupMapRepMapper() {
        // An empty prefix means the bare column names below are read unchanged.
        this("");
    }

    /**
     * Creates a new instance of the ModelGroupMapRepMapper class with the specified column
     * prefix.
     *
     * @param prefix prefix or alias of the fields.
     */
    public ModelGroupMapRepMapper(String prefix) {
        super(prefix);
    }

    @Override
    public ModelGroupMapRep mapRow(ResultSet rs, int rowNum) throws SQLException {

        // The key is read first because a null key stops the mapping before any other column is
        // read.
        int key = rs.getInt(getFieldName(KEY_FIELD));
        if (rs.wasNull()) {
            // A row whose key column is SQL NULL yields null instead of a rep with id 0.
            return null;
        }

        ModelGroupMapRep rep = new ModelGroupMapRep();
        rep.setId(key);

        rep.setName(rs.getString(getFieldName(NAME_FIELD)));
        rep.setDescription(rs.getString(getFieldName(DESCRIPTION_FIELD)));
        // Enum.valueOf needs the stored code to equal a ModelGroupKind constant name exactly; any
        // other text throws IllegalArgumentException and a null code throws NullPointerException.
        rep.setKind(ModelGroupKind.valueOf(rs.getString(getFieldName(KIND_FIELD))));

        // The inherited helpers fill the shared fields after the mapping-specific ones, all from
        // the same row.
        initCommonFields(rep, rs, rowNum);
        initModelingSystem(rep, rs, rowNum);

        return rep;
    }
}
