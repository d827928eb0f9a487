/*
 * Maps one result-set row to a model group entry by wrapping the model that a delegate mapper
 * reads with that row's override value and override method; modeling systems can be passed in
 * beforehand for the delegate.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.mapper.ModelingSystemMipEntityRepMapperBase;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

class ModelGroupModelRepMapper implements RowMapper<ModelGroupModelRep> {
  /**
   * One delegate instance serves every row, so a map given through setModelingSystems stays in
   * effect for later mapRow calls.
   */
  private final ModelRepMapper modelRepMapper = new ModelRepMapper();

  public ModelGroupModelRepMapper() {
    super();
  }

  @Override
  public ModelGroupModelRep mapRow(ResultSet rs, int rowNum) throws SQLException {
    // Model columns are read from the same row.
    ModelRep modelRep = modelRepMapper.mapRow(rs, rowNum);
    ModelGroupModelRep modelGroupModelRep = new ModelGroupModelRep();
    modelGroupModelRep.setModel(modelRep);
    // JDBC returns null here when the override column is SQL NULL.
    modelGroupModelRep.setOverride(rs.getBigDecimal(ModelGroupResultSetExtractor.OVERRIDE_VAL_FIELD));
    modelGroupModelRep.setOverrideMethod(rs.getString(ModelGroupResultSetExtractor.OVERRIDE_METHOD_FIELD));
    return modelGroupModelRep;
  }

  public void setModelingSystems(List<ModelingSystemRep> modelingSystems) {
    Map<Integer, ModelingSystemRep> modelingSystemMap = ModelingSystemMipEntityRepMapperBase.createdModelingSystems(modelingSystems);
    modelRepMapper.setModelingSystemMap(modelingSystemMap);
  }
}
