/*
 * Describes a scenario variable by key, name, type and description, and includes a Spring
 * RowMapper that builds one from a JDBC row.
 */
package com.ralnoro.risk.scenarios;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class Variable {
  
  private int variableKey;
  public int getVariableKey() {
    return variableKey;
  }
  public void setVariableKey(int key) {
    variableKey = key;
  }
  
  private String name;
  public String getName() {
    return name;
  }
  public void setName(String nm) {
    name = nm;
  }
  
  /**
   * Stays SINGLE until setType is called.
   */
  private VariableType type = VariableType.SINGLE;
  public VariableType getType() {
    return type;
  }
  public void setType(VariableType type) {
    this.type = type;
  }
  
  private String description;
  public String getDescription() {
    return description;
  }
  public void setDescription(String desc) {
    description = desc;
  }
  
  /**
   * Reads only the variable_definition_sk, variable_nm and variable_desc columns, so every mapped
   * Variable keeps the SINGLE type default.
   */
  public static class Mapper implements RowMapper<Variable> {
    @Override
    public Variable mapRow(ResultSet rs, int rowNum) throws SQLException {
      Variable var  = new Variable();
      var.variableKey = rs.getInt("variable_definition_sk");
      var.name = rs.getString("variable_nm");
      var.description = rs.getString("variable_desc");
      return var;
    }
  }

  public Variable() {}

  public Variable(String name) {
    this.name = name;
  }
}
