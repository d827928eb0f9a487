/*
 * Holds graph data for a run as a map from a series key, HISTORIC or PREDICTED, to lists of dated
 * packets, each carrying reference/variable/value entries. setHistoric and setPredicted create the
 * map on first use, and the matching getters return null when the map or the key is absent.
 * mergeAll folds another rep into this one: historic packets are paired by date, predicted packets
 * by date plus scenario name, and a matching existing packet absorbs the incoming variables in
 * place. GraphDataPacket and VariableValuePacket are value holders whose equals and hashCode
 * compare every field.
 */
package com.ralnoro.risk.modimp.services.datagraph.reps;

import com.ralnoro.commons.rest.links.Link;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Represents the economic data values and variable names for historical and
 * predicted graph data
 */
@ApiModel(description = "Economic graph data")
@JsonPropertyOrder({"version", "runAsOfDate", "economicData", "links"})
public class EconomicGraphDataRep {

  /**
   * Media type for this representation.
   */
  public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.economic.graph.data";

  // The media type with the standard +json suffix, used for the JSON form of this representation.
  public static final String MEDIA_TYPE_JSON = MEDIA_TYPE+"+json";

  /**
   * API version for this type.
   */
  public static final int API_VERSION = 1;
  
  // Map key for historic packets; getHistoricData, setHistoric and mergeAll all read or write the
  // list under it.
  public static final String HISTORIC = "historic";
  
  // Map key for predicted packets, which mergePredicted pairs by both date and scenario name.
  public static final String PREDICTED = "predicted";

  @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
  private Integer version = API_VERSION;

  // Null until setEconomicData assigns it or setHistoric or setPredicted creates it, so every
  // reader checks for null first.
  @ApiModelProperty(value = "Historic and predicted graph data values", required = true, readOnly = true)
  private Map<String, List<GraphDataPacket>> economicData;

  @ApiModelProperty(value = "Run-as-of SAS date for data", readOnly = true)
  private Double runAsOfDate;

  @ApiModelProperty(value = "Links", readOnly = true)
  private List<Link> links;

  public EconomicGraphDataRep() {

  }

  public Map<String, List<GraphDataPacket>> getEconomicData() {
    return economicData;
  }

  public void setEconomicData(Map<String, List<GraphDataPacket>> economicData) {
    this.economicData = economicData;
  }
  
  // Hidden from JSON so the list appears only once, inside economicData; returns null rather than
  // an empty list when there is no map or no historic key.
  @JsonIgnore
  public List<GraphDataPacket> getHistoricData() {
    if (economicData != null && economicData.containsKey(HISTORIC)) {
      return economicData.get(HISTORIC);
    } else {
      return null;
    }
  }

  // Creates a HashMap on first use so a series can be stored before any map exists; a null list is
  // stored as a null value under the key.
  public void setHistoric(List<GraphDataPacket> historic) {
    if (economicData == null) {
      economicData = new HashMap<String, List<GraphDataPacket>>();
    }
    economicData.put(HISTORIC, historic);
  }
   
  public void setPredicted(List<GraphDataPacket> predicted) {
    if (economicData == null) {
      economicData = new HashMap<String, List<GraphDataPacket>>();
    }
    economicData.put(PREDICTED, predicted);
  }
  
  // Hidden from JSON like getHistoricData, and likewise returns null when the map or the predicted
  // key is missing.
  @JsonIgnore
  public List<GraphDataPacket> getPredictedData() {
    if (economicData != null && economicData.containsKey(PREDICTED)) {
      return economicData.get(PREDICTED);
    } else {
      return null;
    }
  }
  
  // Merges each series of dataRepToMerge into this rep, mutating this rep and possibly the packets
  // of both reps.
  public void mergeAll(EconomicGraphDataRep dataRepToMerge) {
    if (economicData == null) {
      // Takes the other rep's map object itself, so later setHistoric or setPredicted calls on
      // either rep change the same map.
      setEconomicData(dataRepToMerge.getEconomicData());
    } else {
      List<GraphDataPacket> existingData = getHistoricData();
      List<GraphDataPacket> mergingData = dataRepToMerge.getHistoricData();
      // Per series: with no existing list the incoming list is taken; an empty existing list is
      // replaced even by a null incoming one; a non-empty existing list is merged when incoming is
      // non-null and kept unchanged otherwise.
      if (existingData == null && mergingData != null) {
        setHistoric(mergingData);
      } else if (CollectionUtils.isEmpty(existingData)) {
        setHistoric(mergingData);
      } else if (mergingData != null) {
        setHistoric(mergeHistoric(existingData,mergingData));
      }
      
      existingData = getPredictedData();
      mergingData = dataRepToMerge.getPredictedData();
      // Same three cases as for the historic series, but merging pairs packets by date and
      // scenario.
      if (existingData == null && mergingData != null) {
        setPredicted(mergingData);
      } else if (CollectionUtils.isEmpty(existingData)) {
        setPredicted(mergingData);
      } else if (mergingData != null) {
        setPredicted(mergePredicted(existingData,mergingData));
      }
    }
  }

  public Double getRunAsOfDate() {
    return runAsOfDate;
  }

  public void setRunAsOfDate(Double runAsOfDate) {
    this.runAsOfDate = runAsOfDate;
  }
	
  // Builds the result from the incoming packets only, one entry per incoming packet in incoming
  // order. Example: existing dates {1, 2}, incoming {2, 3} gives [existing packet 2 with the
  // variables of incoming 2 appended, incoming packet 3]; existing packet 1 has no incoming match
  // and is not in the result.
  private List<GraphDataPacket> mergeHistoric(List<GraphDataPacket> existingData, List<GraphDataPacket> mergingData) {
    List<GraphDataPacket> mergedPackets = new ArrayList<GraphDataPacket>();
    boolean matchedDate = false;
    // Visit all of the packets being added in - for each packet, check to see if
    // it can be combined with any existing packet
    for (GraphDataPacket mergingPacket : mergingData) {
      Double mergingDate = mergingPacket.getDate();
      for (GraphDataPacket existingPacket : existingData) {
        // Reset before each comparison; the break after a match leaves it true so the incoming
        // packet is not added a second time.
        matchedDate = false;
        // If we have one with the same date we should absorb the other one
        // and add the absorbed one to the collection being returned
        Double existingDate = existingPacket.getDate();
        // Double.equals compares exact values, so dates must be identical to pair up; existing
        // dates must be non-null for this call.
        if (existingDate.equals(mergingDate)) {
          // Appends to the existing packet's own list, so that packet is changed in the caller's
          // list as well as returned here.
          existingPacket.addVariables(mergingPacket.getVariables());
          matchedDate = true;
          mergedPackets.add(existingPacket);
          break;
        }
      }
      if (!matchedDate) {
        mergedPackets.add(mergingPacket);
      }
    }
    return mergedPackets;
  }

  // Same pairing as mergeHistoric, except both the date and the scenario name must match; the
  // result again holds one entry per incoming packet.
  private List<GraphDataPacket> mergePredicted(List<GraphDataPacket> existingData, List<GraphDataPacket> mergingData) {
    List<GraphDataPacket> mergedPackets = new ArrayList<GraphDataPacket>();
    boolean matched = false;
    // Visit all of the packets being added in - for each packet, check to see if
    // it can be combined with any existing packet
    for (GraphDataPacket mergingPacket : mergingData) {
      Double mergingDate = mergingPacket.getDate();
      String mergingScenario = mergingPacket.getScenarioName();
      for (GraphDataPacket existingPacket : existingData) {
        matched = false;
        // If we have one with the same date and scenario, absorb it into
        // the record we'll be passing back
        Double existingDate = existingPacket.getDate();
        String existingScenario = existingPacket.getScenarioName();
        // Scenario names are compared ignoring case, so SCEN1 and scen1 pair up; existingScenario
        // must be non-null here.
        if (existingDate.equals(mergingDate) && existingScenario.equalsIgnoreCase(mergingScenario)) {
          existingPacket.addVariables(mergingPacket.getVariables());
          matched = true;
          mergedPackets.add(existingPacket);
          break;
        }
      }
      if (!matched) {
        mergedPackets.add(mergingPacket);
      }
    }
    return mergedPackets;
  }

  public void setLinks(List<Link> links) {
    this.links = links;
  }

  public List<Link> getLinks() {
    return links;
  }

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  @ApiModel(description = "Date/scenario/variable values data package")
  public static class GraphDataPacket {
    @ApiModelProperty(value = "Date for data", readOnly = true)
    private Double date;
    @ApiModelProperty(value = "Scenario name for data", readOnly = true)
    private String scenarioName;
    @ApiModelProperty(value = "Reference/variable names and values for data", readOnly = true)
    private List<VariableValuePacket> variables;
    
    public GraphDataPacket() {
      super();
    }
    
    public GraphDataPacket(Double date, String scenario, List<VariableValuePacket> variables) {
      super();
      this.date = date;
      this.scenarioName = scenario;
      this.variables = variables;
    }

    public Double getDate() {
      return date;
    }
    
    public void setDate(Double date) {
      this.date = date;
    }
    
    public String getScenarioName() {
      return scenarioName;
    }
    
    public void setScenarioName(String scenarioName) {
      this.scenarioName = scenarioName;
    }
    
    public List<VariableValuePacket> getVariables() {
      return variables;
    }
    
    public void setVariables(List<VariableValuePacket> variables) {
      this.variables = variables;
    }

    /**
     * Appends to the current list, so variables must already be set; the added packets are shared,
     * not copied.
     */
    public void addVariables(List<VariableValuePacket> variablesToAdd) {
      variables.addAll(variablesToAdd);
    }

    /**
     * Combines all three fields, matching equals, so packets equal by value hash alike.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((date == null) ? 0 : date.hashCode());
      result = prime * result + ((scenarioName == null) ? 0 : scenarioName.hashCode());
      result = prime * result + ((variables == null) ? 0 : variables.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      GraphDataPacket other = (GraphDataPacket) obj;
      if (date == null) {
        if (other.date != null)
          return false;
      } else if (!date.equals(other.date))
        return false;
      if (scenarioName == null) {
        if (other.scenarioName != null)
          return false;
      } else if (!scenarioName.equals(other.scenarioName))
        return false;
      if (variables == null) {
        if (other.variables != null)
          return false;
      } else if (!variables.equals(other.variables))
        return false;
      return true;
    }

    @Override
    public String toString() {
      return "GraphDataPacket [date=" + date + ", scenario=" + scenarioName + ", variables=" + variables + "]";
    }
  }
  
  @ApiModel(description = "Variable reference name/variable name/variable value container")
  public static class VariableValuePacket {
    @ApiModelProperty(value = "Reference variable name", readOnly = true)
    private String referenceVariableName;
    @ApiModelProperty(value = "Reference variable value", readOnly = true)
    private String referenceVariableValue;
    @ApiModelProperty(value = "Variable name", readOnly = true)
    private String variableName;
    @ApiModelProperty(value = "Variable value (can be 'missing')", readOnly = true)
    private BigDecimal variableValue;
    
    public VariableValuePacket() {
      super();
    }
    
    /**
     * Reference name and value may be null or empty, as for rows read with no reference columns;
     * the value itself may be null when the column held no data.
     */
    public VariableValuePacket(@Nullable String referenceVariableName, @Nullable String referenceVariableValue, String variableName, BigDecimal value) {
      super();
      this.referenceVariableName = referenceVariableName;
      this.referenceVariableValue = referenceVariableValue;
      this.variableName = variableName;
      this.variableValue = value;
    }

    public String getReferenceVariableName() {
      return referenceVariableName;
    }

    public void setReferenceVariableName(String referenceVariableName) {
      this.referenceVariableName = referenceVariableName;
    }

    public String getReferenceVariableValue() {
      return referenceVariableValue;
    }

    public void setReferenceVariableValue(String referenceVariableValue) {
      this.referenceVariableValue = referenceVariableValue;
    }

    public String getVariableName() {
      return variableName;
    }

    public void setVariableName(String variableName) {
      this.variableName = variableName;
    }

    public BigDecimal getVariableValue() {
      return variableValue;
    }

    public void setVariableValue(BigDecimal variableValue) {
      this.variableValue = variableValue;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((referenceVariableName == null) ? 0 : referenceVariableName.hashCode());
      result = prime * result + ((referenceVariableValue == null) ? 0 : referenceVariableValue.hashCode());
      result = prime * result + ((variableName == null) ? 0 : variableName.hashCode());
      result = prime * result + ((variableValue == null) ? 0 : variableValue.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      VariableValuePacket other = (VariableValuePacket) obj;
      if (referenceVariableName == null) {
        if (other.referenceVariableName != null)
          return false;
      } else if (!referenceVariableName.equals(other.referenceVariableName))
        return false;
      if (referenceVariableValue == null) {
        if (other.referenceVariableValue != null)
          return false;
      } else if (!referenceVariableValue.equals(other.referenceVariableValue))
        return false;
      if (variableName == null) {
        if (other.variableName != null)
          return false;
      } else if (!variableName.equals(other.variableName))
        return false;
      if (variableValue == null) {
        if (other.variableValue != null)
          return false;
      } else if (!variableValue.equals(other.variableValue))
        return false;
      return true;
    }

    @Override
    public String toString() {
      return "VariableValuePacket [referenceVariableName=" + referenceVariableName + ", referenceVariableValue="
          + referenceVariableValue + ", variableName=" + variableName + ", variableValue=" + variableValue + "]";
    }
  }
}
