/*
 * Maps JDBC rows into entities, reading every column through an optional name prefix so the same
 * mapper can serve a table joined under an alias. The protected helpers are for subclasses:
 * initCommonFields fills the creator, modifier and update time, and initModelingSystem attaches a
 * modeling system. The modeling system is either looked up by key in a map supplied beforehand or
 * mapped from the same row by an inner mapper built with the same prefix. Both helpers cast the
 * target to SecuredMipEntityBase, so T must be such a type or a ClassCastException follows.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemRepMapper;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Base for row mappers whose columns may carry a prefix, as when the same table is joined under an
 * alias. The modeling system and audit columns are read into entities that are SecuredMipEntityBase.
 */
public abstract class RepMapperBase<T> implements RowMapper<T> {

  private final ModelingSystemRepMapper modelingSystemRepMapper;

  /**
   * Optional modeling systems keyed by modeling_system_sk; when set, only the key column is read
   * instead of the modeling system columns.
   */
  private Map<Integer, ModelingSystemRep> modelingSystemMap;

  private final String columnPrefix;
  /**
   * True by default; false turns initModelingSystem into a no-op.
   */
  private boolean initializeModelingSystemField = true;

  public RepMapperBase() {
    // An empty prefix means column names are used exactly as written.
    this("");
  }

  public RepMapperBase(String columnPrefix) {
    this.columnPrefix = columnPrefix;
    // The inner mapper shares the prefix, so it reads its columns from the same aliased join.
    modelingSystemRepMapper = new ModelingSystemRepMapper(columnPrefix, ModelingSystemRepMapper.Depth.BASIC);
  }

  public void setModelingSystemMap(Map<Integer, ModelingSystemRep> modelingSystemMap) {
    this.modelingSystemMap = modelingSystemMap;
  }

  protected String getColumnPrefix() {
    return columnPrefix;
  }

  public void setInitializeModelingSystemField(boolean initializeModelingSystemField) {
    this.initializeModelingSystemField = initializeModelingSystemField;
  }

  /**
   * For example, prefix "m_" and field "created_user_id" give "m_created_user_id".
   */
  public String getFieldName(String field) {
    return columnPrefix + field;
  }

  protected void initModelingSystem(T pm, ResultSet rs, int rowNum) throws SQLException {
    if (!initializeModelingSystemField) {
      return;
    }

    // The map takes priority over the row. A key missing from the map sets the modeling system to
    // null, and a NULL key column reads as 0 through getInt.
    if (modelingSystemMap != null) {
      int modelingSystemSk = rs.getInt(getFieldName("modeling_system_sk"));
      ModelingSystemRep modelingSystem = modelingSystemMap.get(modelingSystemSk);
      ((SecuredMipEntityBase) pm).setModelingSystem(modelingSystem);
    }
    else if (modelingSystemRepMapper.hasRecord(rs)) {
      // Reached only without a map. If the inner mapper finds no modeling system record in the
      // row, the field is left untouched.
      ModelingSystemRep modelingSystem = modelingSystemRepMapper.mapRow(rs, rowNum);
      ((SecuredMipEntityBase) pm).setModelingSystem(modelingSystem);
    }
  }

  protected void initCommonFields(T pm, ResultSet rs, int rowNum) throws SQLException {
    SecuredMipEntityBase entity = (SecuredMipEntityBase) pm;
    entity.setCreatedBy(rs.getString(getFieldName("created_user_id")));
    entity.setModifiedBy(rs.getString(getFieldName("updated_user_id")));
    entity.setUpdatedTime(rs.getTimestamp(getFieldName("updated_dttm")));
  }
}
