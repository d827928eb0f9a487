/*
 * Describes one scenario variable: key, name, kind, label, description and version. A nested
 * RowMapper builds it from a JDBC row, and the links getter adds a "self" link and an "up" link to
 * its JSON form. The key is hidden from JSON and is set by the mapper from the variable_sk column.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.LinkUtils;

import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.RowMapper;

public class Variable {

  public Variable(){}
  
  public Variable(String name){this.name = name; }
  
  /**
   * Stands for the same media type as MEDIA_TYPE_VALUE and the "self" link's type string, so all
   * three must change together.
   */
  public final static MediaType MEDIA_TYPE =
        new MediaType("application", "vnd.sas.risk.scenario.variable+json", Charset.forName("utf-8"));

  public final static String MEDIA_TYPE_VALUE =
        "application/vnd.sas.risk.scenario.variable+json;charset=utf-8";
  
  public final static String PROP_NAME = "name";

  /**
   * Holds the column name that Mapper reads the name from.
   */
  public final static String VARIABLE_NAME = "variable_name";
  
  @Transient @JsonIgnore
  private int variableKey;

  public int getVariableKey() { return variableKey; }
  
  public void setVariableKey(int key) { this.variableKey = key; }
  
  private String name;
  
  public String getName() { return name; }
  
  public void setName(String name) { this.name = name; }
   
  /**
   * Defaults to SINGLE, and Mapper keeps that default when the row's type column is SQL NULL.
   */
  private VariableType type = VariableType.SINGLE;
  
  public VariableType getType() { return type; }
  
  public void setType(VariableType type) { this.type = type; }
    
  private String label;
  
  public String getLabel() { return label; }
  
  public void setLabel(String label) { this.label = label; }

  private String description;
  
  public String getDescription() { return description; }
  
  public void setDescription(String desc) { this.description = desc; }
  
  private int version = 1;
  
  public int getVersion() {
    return version;
  }
  
  public void setVersion(int version) {
    this.version = version;
  }
  
  public static class Mapper implements RowMapper<Variable> {

    @Override
    public Variable mapRow(ResultSet rs, int rowNum) throws SQLException {
      Variable variable = new Variable();
      // The nested mapper sets the private fields directly, without the setters.
      variable.variableKey = rs.getInt("variable_sk");      
      variable.name = rs.getString("variable_name");
      variable.label = rs.getString("variable_label");
      variable.description = rs.getString("variable_desc");
 
      // wasNull is checked right after getString so that a NULL type code leaves SINGLE in place;
      // a non-null code such as "array" becomes ARRAY, and an unknown name throws
      // IllegalArgumentException from the enum's valueOf.
      String type = rs.getString("variable_type_cd");
      if (!rs.wasNull())
        variable.type = VariableType.fromString(type);

      return variable;
    }
  }
    
  @JsonProperty("links")
  public List<Link> getLinks() {
    List<Link> links = new ArrayList<Link>();

    // The name is added to the path as given, so a name "GDP" gives "/variables/GDP"; a null name
    // gives "/variables/null".
    links.add(LinkUtils.makeLink("GET", "self", "/variables/"+this.getName(),
      "application/vnd.sas.risk.scenario.variable+json;charset=utf-8"));  

    // The "up" link points to the collection and passes both the collection type and the item
    // type.
    links.add(LinkUtils.makeLink("GET", "up", "/variables",
            "application/vnd.sas.collection+json",
            "application/vnd.sas.risk.scenario.variable+json;charset=utf-8"));  
    
    return links;
  }
}
