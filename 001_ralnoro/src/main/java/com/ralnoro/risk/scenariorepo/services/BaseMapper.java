/*
 * Maps one JDBC result row to a Variable whose concrete class the subclass supplies through
 * makeVariable. The common columns fill key, name, label and type, and an id is then derived from
 * the type and name.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.analytics.riskhp.api.Base36;
import com.ralnoro.risk.scenariorepo.api.Variable;
import com.ralnoro.risk.scenariorepo.api.VariableType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Base row mapper that fills the common variable columns
 */
abstract class BaseMapper<V extends Variable> implements RowMapper<V>
{
  abstract V makeVariable();
  
  
  public V mapRow(ResultSet rs, int rowNum) throws SQLException
  {
    V var = makeVariable();
    
    var.setVariableKey(rs.getInt("variable_sk"));
    var.setName(rs.getString("variable_name"));
    var.setLabel(rs.getString("variable_label"));      
    String type = rs.getString("variable_type_cd");
    // wasNull refers to the getString call just above, so nothing may come between them; a SQL
    // NULL type column becomes SINGLE.
    VariableType varType = rs.wasNull() ? VariableType.SINGLE : VariableType.fromString(type);
    var.setType(varType);
    // The id depends on the name and type set above, so it must be built last.
    var.setId(Base36.encodeId(VariableService.varToItemType(varType), var.getName()));

    return var;
  }
}
