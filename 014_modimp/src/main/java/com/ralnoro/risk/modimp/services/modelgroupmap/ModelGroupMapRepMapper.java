/*
 * Turns one JDBC result row into a ModelGroupMapRep: the mapping's own key, name, description and
 * kind columns are read here, then the base mapper fills the common and modeling-system fields.
 * Each column name goes through getFieldName with the table alias given at construction.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap;

import com.ralnoro.risk.modimp.services.mapper.ModelingSystemMipEntityRepMapperBase;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Repository entry -> Model Group Map Rep mapping.
 */
public class ModelGroupMapRepMapper extends ModelingSystemMipEntityRepMapperBase<ModelGroupMapRep> implements
        RowMapper<ModelGroupMapRep> {

    public static final String TABLE_NAME = "model_group_mapping";

    /**
     * Mapping columns share the table-name prefix, e.g. the key column is model_group_mapping_sk;
     * kind_cd has no prefix.
     */
    public static final String NAME_FIELD = TABLE_NAME + "_nm";
    public static final String KEY_FIELD = TABLE_NAME + "_sk";
    public static final String DESCRIPTION_FIELD = TABLE_NAME + "_desc";
    public static final String KIND_FIELD = "kind_cd";

    public static final String MODEL_GROUP_MAPPING_NM_UX = "model_group_mapping_nm_ux";
    public static final String PRODUCT_X_MODEL_GROUP_FK02 = "product_x_model_group_fk02";

    public ModelGroupMapRepMapper() {
        this("");
    }

    public ModelGroupMapRepMapper(String tableAlias) {
        super(tableAlias);
    }

    @Override
    public ModelGroupMapRep mapRow(ResultSet rs, int rowNum) throws SQLException {
        int key = rs.getInt(getFieldName(KEY_FIELD));
        // getInt returns 0 for SQL NULL, so only wasNull separates a missing key from a real key
        // 0; such rows map to null rather than to a rep.
        if (rs.wasNull())
            return null;

        ModelGroupMapRep pm = new ModelGroupMapRep();

        pm.setSk(key);
        pm.setName(rs.getString(getFieldName(NAME_FIELD)));
        pm.setDescription(rs.getString(getFieldName(DESCRIPTION_FIELD)));
        // The stored code must equal a ModelGroupKind constant name exactly; other text throws
        // IllegalArgumentException and a NULL column throws NullPointerException.
        pm.setKind(ModelGroupKind.valueOf(rs.getString(getFieldName(KIND_FIELD))));

        initCommonFields(pm, rs, rowNum);
        initModelingSystem(pm, rs, rowNum);
        pm.setDeveloper(rs.getString(getFieldName("developer_nm")));

        return pm;
    }
}
