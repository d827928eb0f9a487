/*
 * Describes one model-implementation program as an API resource: its name, code text, type, output
 * variables, ordering, rollup and backtesting flags and function sets. Function sets can also be
 * set or read as plain names, which builds or extracts FunctionSetRep objects bound to this rep's
 * modeling system. Equality and hashing use the inherited state plus name and type, while
 * getCompareId uses the name alone.
 */
package com.ralnoro.risk.modimp.services.program.reps;

import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * This class represents a program that used during model implementation.
 */

@ApiModel(description = "A program that is used as part of model implementation")
public class MipProgramRep extends ModelingSystemMipEntityBase implements ComparableRep {

  public static final int API_VERSION = 1;
  public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.program";
  public static final String MEDIA_TYPE_JSON = "application/vnd.sas.risk.modimp.program+json";

  /**
   * These are declared limits only; the setters here store values unchecked. CODE_TEXT_LIMIT works
   * out to 2 * 1024 * 1024 = 2,097,152.
   */
  public static final int NAME_MAX_LENGTH = 32;
  public static final int DESCRIPTION_MAX_LENGTH = 256;
  public static final int CODE_TEXT_LIMIT = 2 * 1024 * 1024;
  
  /**
   * Every new instance starts at API_VERSION, which is 1, and setVersion can replace it.
   */
  @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
  private Integer version = API_VERSION;

  @ApiModelProperty(value = "Program name", required = true)
  private String name;

  @ApiModelProperty(value = "Description")
  private String description;

  @ApiModelProperty(value = "Program code text", required = true)
  private String code;

  @ApiModelProperty(value = "Program type", required = true)
  private MipProgramType type;

  @ApiModelProperty(value = "Output variables")
  private Collection<OutputVariableRep> outputVariables;

  @ApiModelProperty(value = "Program sequence value (for Post-Process methods)")
  private Integer sequence;
  
  /**
   * Null until set; MipProgramType allows the rollup and backtesting flags only for
   * computedMethod.
   */
  @ApiModelProperty(value = "If true this is a rollup method (only for computed methods), default is true")
  private Boolean rollup;
  
  @ApiModelProperty(value = "If true this is a backtesting metric (only for computed methods), default is false")
  private Boolean backtestingMetric;
  
  @ApiModelProperty(value = "Function sets used")
  private List<FunctionSetRep> functionSets;
  
  @Override
  public Integer getVersion() {
    return this.version;
  }

  public void setVersion(Integer version) {
    this.version = version; 
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public MipProgramType getType() {
    return type;
  }
  
  public void setType(MipProgramType type) {
    this.type = type;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }
  
  public Collection<OutputVariableRep> getOutputVariables() {
    return outputVariables;
  }

  public void setOutputVariables(Collection<OutputVariableRep> outVars) {
    this.outputVariables = outVars;
  }
  
  public Integer getSequence() {
    return sequence;
  }

  public void setSequence(Integer seqenceNumber) {
    this.sequence = seqenceNumber;
  }

  /**
   * Returns the boxed field, so it is null when never set and must not be unboxed blindly.
   */
  public Boolean isRollup() {
    return rollup;
  }

  public void setRollup(Boolean rollup) {
    this.rollup = rollup;
  }

  public Boolean getBacktestingMetric() {
    return backtestingMetric;
  }

  public void setBacktestingMetric(Boolean backTestingMetric) {
    this.backtestingMetric = backTestingMetric;
  }

  public List<FunctionSetRep> getFunctionSets() {
    return functionSets;
  }
  
  public void setFunctionSets(List<FunctionSetRep> functionSets) {
    this.functionSets = functionSets;
  }
  
  /**
   * Replaces the whole list and reads getModelingSystem() once per name at call time, so the
   * modeling system should be set first. A null argument throws from the loop, and an empty one
   * gives an empty, non-null list. Jackson ignores this setter, so JSON carries only functionSets.
   */
  @JsonIgnore
  public void setFunctionSetNames(List<String> functionSetNames) {
    ArrayList<FunctionSetRep> functionSets_ = new ArrayList<>();
    for (String name : functionSetNames) {
      functionSets_.add(new FunctionSetRep(name, getModelingSystem()));      
    }
    this.functionSets = functionSets_;     
  }  
  
  
  /**
   * Names come from functionSets via CollectionUtils.getDataNames. Jackson ignores this getter, so
   * the names are not written beside the full reps.
   */
  @JsonIgnore
  public List<String> getFunctionSetNames() {
    return CollectionUtils.getDataNames(functionSets);
    
  }  

  
  /**
   * True only when functionSets is non-null and has at least one element.
   */
  @JsonIgnore
  public boolean hasFunctionSets() {
    return org.apache.commons.collections.CollectionUtils.isNotEmpty(this.functionSets);
  }
  
  /**
   * The Program compare ID is the name.
   */
  
  @Override
  @JsonIgnore
  public String getCompareId() {
    return name;
  }

  /**
   * Combines the superclass hash with name and type, with nulls adding 0; keep these fields in
   * step with equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  /**
   * Requires superclass equality, the exact same runtime class, equal names (null matches null)
   * and the same type constant; description, code and the other fields play no part.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    MipProgramRep other = (MipProgramRep) obj;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (type != other.type)
      return false;
    return true;
  }

  /**
   * The output-variable count appears only when the collection is non-null, so null and empty
   * lists print differently.
   */
  @Override
  public String toString() {
    return "ProgramRep [id=" + getSk() + ", name=" + name + ", type=" + type +
        ((outputVariables != null) ? (", outVars size=" + outputVariables.size()) : "")
        + "]";
  }
  
}
