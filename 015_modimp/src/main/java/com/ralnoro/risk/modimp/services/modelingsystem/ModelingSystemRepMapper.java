package com.ralnoro.risk.modimp.services.modelingsystem;

import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Implementation of RowMapper to map data from a JDBC ResultSet onto a ModelingSystemRep instance. The
 * ModelingSystemRepMapper does not iterate through the ResultSet, it just maps or throws a SQLException.
 */
public class ModelingSystemRepMapper implements RowMapper<ModelingSystemRep> {

    /**
     * BASIC maps only key, name, version, label and the two flags; DETAIL also maps description,
     * source, export and audit columns.
     */
    public static enum Depth {
        BASIC,
        DETAIL
    }


    public static final String TABLE_NAME = "modeling_system";

    public static final String KEY_FIELD = "modeling_system_sk";
    public static final String NAME_FIELD = "modeling_system_nm";
    public static final String DESC_FIELD = "modeling_system_desc";
    public static final String VERSION_FIELD = "modeling_system_version";
    public static final String SRC_WORK_GROUP_FIELD = "src_work_group_nm";
    public static final String SRC_SERVER_NAME_FIELD = "src_server_nm";
    public static final String SRC_MIP_RELEASE_FIELD = "src_mip_release";
    public static final String SRC_SYSTEM_FIELD = "src_system";

    public static final String EXPORT_USER_FIELD = "export_user_id";
    public static final String EXPORT_DTTM_FIELD = "export_dttm";

    public static final String LOADED_FLG_FIELD = "loaded_flg";
    public static final String PUBLISHED_FLG_FIELD = "published_flg";


    public static final String PROGRAM_NM_UX = "modeling_system_nm_ux";


    private final String columnAlias;
    private final Depth depth;


    /**
     * Constructs a ModelingSystemRepMapper object
     *
     */
    public ModelingSystemRepMapper() {
        // An empty alias makes getFieldName return the bare column name.
        this("");
    }

    /**
     * Constructs a ModelingSystemRepMapper object
     *
     * @param columnAlias The columns alias.
     */
    public ModelingSystemRepMapper(String columnAlias) {
        this.columnAlias = columnAlias;
        // Defaults to DETAIL, so the result set must carry every detail column or mapping fails.
        this.depth = Depth.DETAIL;
    }

    /**
     * Constructs a ModelingSystemRepMapper object
     *
     * @param depth The modeling system depth.
     */
    public ModelingSystemRepMapper(Depth depth) {
        this.columnAlias = "";
        this.depth = depth;
    }

    /**
     * Constructs a ModelingSystemRepMapper object
     *
     * @param columnAlias The columns alias.
     * @param depth The modeling system depth.
     */
    public ModelingSystemRepMapper(String columnAlias, Depth depth) {
        this.columnAlias = columnAlias;
        this.depth = depth;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
     */
    @Override
    public ModelingSystemRep mapRow(ResultSet rs, int rowNum) throws SQLException {
        ModelingSystemRep pm = new ModelingSystemRep();

        // getInt returns 0 for a SQL NULL key; use hasRecord to tell a missing row from id 0.
        pm.setId(rs.getInt(getFieldName(KEY_FIELD)));
        pm.setName(rs.getString(getFieldName(NAME_FIELD)));
        pm.setEntityVersion(rs.getString(getFieldName(VERSION_FIELD)));
        // The label is derived from name and version, so those two setters must run first.
        pm.setLabel(ModelingSystemServiceImpl.getLabel(pm));

        // The flag and source columns below are read without the alias, so with a non-empty alias
        // they must still be selectable by their bare names. The joins that embed a modeling
        // system (BASIC) select its name and version only.
        if (depth == Depth.DETAIL) {
            pm.setLoaded(rs.getBoolean(LOADED_FLG_FIELD));
            pm.setDescription(rs.getString(getFieldName(DESC_FIELD)));
            pm.setSourceMipRelease(rs.getString(SRC_MIP_RELEASE_FIELD));
            pm.setSourceServerName(rs.getString(SRC_SERVER_NAME_FIELD));
            pm.setSourceWorkGroupName(rs.getString(SRC_WORK_GROUP_FIELD));
            pm.setSourceSystem(rs.getString(SRC_SYSTEM_FIELD));

            pm.setExportedBy(rs.getString(EXPORT_USER_FIELD));
            pm.setExportedTime(rs.getTimestamp(EXPORT_DTTM_FIELD));

            pm.setCreatedBy(rs.getString(getFieldName("created_user_id")));
            pm.setModifiedBy(rs.getString(getFieldName("updated_user_id")));
            pm.setUpdatedTime(rs.getTimestamp(getFieldName("updated_dttm")));
        } else {
            // In BASIC depth the links are explicitly cleared.
            pm.setLinks((List) null);
        }
        return pm;
    }

    /**
     * The alias is prepended directly with no separator, e.g. alias "ms_" gives
     * "ms_modeling_system_sk", so any separator must be part of the alias.
     */
    public String getFieldName(String field) {
        return columnAlias + field;
    }

    /**
     * Reads the aliased key and reports whether it was NULL, e.g. the unmatched side of an outer
     * join; a key of 0 still counts as a record.
     */
    public boolean hasRecord(ResultSet rs) throws SQLException {
        rs.getInt(getFieldName(KEY_FIELD));
        return !rs.wasNull();
    }

}
