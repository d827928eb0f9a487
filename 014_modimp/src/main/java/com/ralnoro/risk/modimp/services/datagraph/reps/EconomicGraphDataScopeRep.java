package com.ralnoro.risk.modimp.services.datagraph.reps;

import com.ralnoro.commons.rest.links.Link;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Information about valid economic graph variables
 */
@ApiModel(description = "Economic graph data scope information")
@JsonPropertyOrder({
    "economicDataDirectoryName", "minimumDataDateNum", 
    "minimumDataDate", "maximumDataDateNum", "maximumDataDate", 
    "runAsOfDateNum", "runAsOfDate", "referenceNames", "scenarioNames", 
    "variables", "version", "links"
})
public class EconomicGraphDataScopeRep {

    
    public static final int API_VERSION = 1;
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.economic.graph.data.scope";
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
        
    // Defaults to API_VERSION, so a new scope reports version 1 unless it is overridden.
    @ApiModelProperty(value="Media type version. Supported values in the set {1}.", readOnly=true)
    private Integer version = API_VERSION;

    @ApiModelProperty(value="Economic data directory name", readOnly=true)
    private String economicDataDirectoryName;
    
    // Kept out of JSON; it only serves as the full name list that setFromVariablesMap checks
    // against to add placeholders.
    @JsonIgnore
    private List<String> variableNames;
    
    @ApiModelProperty(value="Reference names", readOnly=true)
    private List<String> referenceNames;
    
    @ApiModelProperty(value="Scenario names", readOnly=true)
    private List<String> scenarioNames;
    
    // The numeric and text forms of each date are set independently and nothing here keeps them
    // consistent.
    @ApiModelProperty(value="Mimimum SAS date for data", readOnly=true)
    private Double minimumDataDateNum;
    
    @ApiModelProperty(value="Mimimum date for data")
    private String minimumDataDate;
    
    @ApiModelProperty(value="Maximum SAS date for data", readOnly=true)
    private Double maximumDataDateNum;
    
    @ApiModelProperty(value="Maximum date for data")
    private String maximumDataDate;

    @ApiModelProperty(value="Run-as-of SAS date for data", readOnly=true)
    private Double runAsOfDateNum;
    
    @ApiModelProperty(value="Run-as-of date for data")
    private String runAsOfDate;
    
    // Server-side lookup from variable to its datasets, not serialized.
    @JsonIgnore
    private Map<String, List<String>> varToDatasetMap;

    // Server-side lookup from reference variable to its datasets, not serialized.
    @JsonIgnore
    private Map<String, List<String>> refVarToDatasetMap;

    // Server-side only, not serialized.
    @JsonIgnore
    private List<String> scenarioDatasets;

    // Built either directly through setVariables or from a nested map through setFromVariablesMap.
    @ApiModelProperty(value="Mapping of reference/variable values to variable names", readOnly=true)
    private List<VariableValueScopePacket> variables;
            
    @ApiModelProperty(value="Links", readOnly=true)
    private List<Link> links;

    /**
     * The class that defines the reference packet contents.
     */
    @JsonPropertyOrder({"variableName", "referenceName", "referenceValue"})
    @ApiModel(description = "Variable name/variable reference name and value container")
    public static class VariableValueScopePacket {
        
        @ApiModelProperty(value="Variable name", readOnly=true)
        private String variableName;
        
        @ApiModelProperty(value="Reference variable name", readOnly=true)
        private String referenceVariableName;
        
        // Holds several values despite the singular name, and is null for placeholder packets.
        @ApiModelProperty(value="Reference variable values", readOnly=true)
        private List<String> referenceVariableValue;

        /**
        * The no args constructor.
        */
        public VariableValueScopePacket() {}

        /**
        * Constructor
        * @param variableName
        * @param referenceName
        * @param referenceValue
        */
        public VariableValueScopePacket(
                String variableName,
                String referenceName,
                List<String> referenceValue
                ) {
            this.variableName = variableName;
            this.referenceVariableName = referenceName;
            this.referenceVariableValue = referenceValue;
        }

        /**
         * Returns the Reference name for the variable
         * @return the reference name
         */
        public String getReferenceVariableName() {
            return referenceVariableName;
        }

        /**
         * Sets the Reference name for the variable
         * @param referenceVariableName
         */
        public void setReferenceVariableName(String referenceVariableName) {
            this.referenceVariableName = referenceVariableName;
        }

        /**
         * Returns the variable name
         * @return the variable name
         */
        public String getVariableName() {
            return variableName;
        }

        /**
         * Sets the variable name
         * @param variableName
         */
        public void setVariableName(String variableName) {
            this.variableName = variableName;
        }

        /**
         * Returns the reference value for the variable
         * @return the reference value
         */
        public List<String> getReferenceVariableValue() {
            return referenceVariableValue;
        }

        /**
         * Sets the reference values for the variable
         * @param referenceVariableValue
         */
        public void setReferenceVariableValue(List<String> referenceVariableValue) {
            this.referenceVariableValue = referenceVariableValue;
        }

        // Hashes the same three fields that equals compares; the value list takes part through
        // List.hashCode, so element order matters.
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((variableName == null) ? 0 : variableName.hashCode());
            result = prime
                    * result
                    + ((referenceVariableName == null) ? 0
                            : referenceVariableName.hashCode());
            result = prime
                    * result
                    + ((referenceVariableValue == null) ? 0
                            : referenceVariableValue.hashCode());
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
            VariableValueScopePacket other = (VariableValueScopePacket) obj;
            if (variableName == null) {
                if (other.variableName != null)
                    return false;
            } else if (!variableName.equals(other.variableName))
                return false;
            if (referenceVariableName == null) {
                if (other.referenceVariableName != null)
                    return false;
            } else if (!referenceVariableName
                    .equals(other.referenceVariableName))
                return false;
            // List.equals compares elements in order, so the same values in a different order are
            // not equal.
            if (referenceVariableValue == null) {
                if (other.referenceVariableValue != null)
                    return false;
            } else if (!referenceVariableValue
                    .equals(other.referenceVariableValue))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "VariableValueScopePacket [variableName=" + variableName
                    + ", referenceVariableName=" + referenceVariableName
                    + ", referenceVariableValue=" + referenceVariableValue
                    + "]";
        }
    }
    
    /**
     * Returns the economic data directory name
     * @return the economic data directory name
     */
    public String getEconomicDataDirectoryName() {
        return economicDataDirectoryName;
    }

    /**
     * Set the economic data directory name
     * @param economicDataDirectoryName
     */
    public void setEconomicDataDirectoryName(String economicDataDirectoryName) {
        this.economicDataDirectoryName = economicDataDirectoryName;
    }

    /**
     * Returns the variable names in the economic data directory
     * @return the variable names
     */
    public List<String> getVariableNames() {
        return variableNames;
    }

    /**
     * Set the variable names in the economic data directory
     * @param variableNames
     */
    public void setVariableNames(List<String> variableNames) {
        this.variableNames = variableNames;
    }

    /**
     * Returns the reference names in the economic data directory
     * @return the reference names
     */
    public List<String> getReferenceNames() {
        return referenceNames;
    }

    /**
     * Set the reference names in the economic data directory
     * @param referenceNames
     */
    public void setReferenceNames(List<String> referenceNames) {
        this.referenceNames = referenceNames;
    }

    /**
     * Returns the scenario names in the economic data directory
     * @return the scenario names
     */
    public List<String> getScenarioNames() {
        return scenarioNames;
    }

    /**
     * Set the scenario names in the economic data directory, converted to upper case
     * @param scenarioNamesCase
     */
    public void setScenarioNames(List<String> scenarioNamesCase) {
        // The caller's list is upper-cased in place and then kept as the field, so the caller sees
        // its list changed. The list must support set, because transform replaces each element.
        CollectionUtils.transform(scenarioNamesCase, new Transformer() {
            public Object transform(Object input) {
                if (input != null)
                   return ((String)input).toUpperCase();
                else
                   return null;
             }
        });
        this.scenarioNames = scenarioNamesCase;
    }

    /**
     * Returns the minimum date populated in the economic data directory
     * @return the minimum date
     */
    public Double getMinimumDataDateNum() {
        return minimumDataDateNum;
    }

    /**
     * Set the minimum date populated in the economic data directory
     * @param minimumDataDateNum
     */
    public void setMinimumDataDateNum(Double minimumDataDateNum) {
        this.minimumDataDateNum = minimumDataDateNum;
    }

    /**
     * Returns the minimum date populated in the economic data directory
     * @return the minimum date
     */
    public String getMinimumDataDate() {
        return minimumDataDate;
    }

    /**
     * Set the minimum date populated in the economic data directory
     * @param minimumDataDate
     */
    public void setMinimumDataDate(String minimumDataDate) {
        this.minimumDataDate = minimumDataDate;
    }

    /**
     * Returns the maximum date populated in the economic data directory
     * @return the maximum date
     */
    public Double getMaximumDataDateNum() {
        return maximumDataDateNum;
    }

    /**
     * Set the maximum date populated in the economic data directory
     * @param maximumDataDateNum
     */
    public void setMaximumDataDateNum(Double maximumDataDateNum) {
        this.maximumDataDateNum = maximumDataDateNum;
    }

    /**
     * Returns the maximum date populated in the economic data directory
     * @return the maximum date
     */
    public String getMaximumDataDate() {
        return maximumDataDate;
    }

    /**
     * Set the maximum date populated in the economic data directory
     * @param maximumDataDate
     */
    public void setMaximumDataDate(String maximumDataDate) {
        this.maximumDataDate = maximumDataDate;
    }

    /**
     * Returns the run-as-of date used to generate this data set
     * @return the run-as-of date
     */
    public Double getRunAsOfDateNum() {
        return runAsOfDateNum;
    }

    /**
     * Set the run-as-of date used to generate this data set
     * @param runAsOfDateNum
     */
    public void setRunAsOfDateNum(Double runAsOfDateNum) {
        this.runAsOfDateNum = runAsOfDateNum;
    }

    /**
     * Returns the run-as-of date used to generate this data set
     * @return the run-as-of date
     */
    public String getRunAsOfDate() {
        return runAsOfDate;
    }

    /**
     * Set the run-as-of date used to generate this data set
     * @param runAsOfDate
     */
    public void setRunAsOfDate(String runAsOfDate) {
        this.runAsOfDate = runAsOfDate;
    }

    /**
     * Returns the variable packets
     * @return the variable packets
     */
    public List<VariableValueScopePacket> getVariables() {
        return variables;
    }

    /**
     * Set the variables from a map; variable names not present in the map
     * are added with an empty reference name
     * @param variablesMap
     */
    public void setFromVariablesMap(Map<String, List<Map<String, List<String>>>> variablesMap) {
        // Starts from every known variable name and removes each one that appears in the map, so
        // what is left gets a placeholder packet. variableNames must be set before this call,
        // otherwise the ArrayList copy throws NullPointerException.
        List<String> variablesNotUsed = new ArrayList<String>(variableNames);
        // Replaces any earlier packets, and is not merged with them.
        this.variables = new ArrayList<VariableValueScopePacket>();
        for (Map.Entry<String,List<Map<String,List<String>>>> outerEntry : variablesMap.entrySet()) {
            for (Map<String,List<String>> map : outerEntry.getValue()) {
                for (Map.Entry<String,List<String>> innerEntry : map.entrySet()) {
                    // One packet per variable and reference name pair. Example: GDP -> [{REGION:
                    // [EAST, WEST]}, {SECTOR: [A]}] gives two packets for GDP.
                    variables.add(new VariableValueScopePacket(outerEntry.getKey(), 
                                                               innerEntry.getKey(), 
                                                               innerEntry.getValue()));
                    // List.remove(Object) drops only the first match, so a name listed twice in
                    // variableNames still gets a placeholder after one removal. A variable whose
                    // inner maps are all empty is not removed and gets a placeholder too.
                    variablesNotUsed.remove(outerEntry.getKey());
                }
            }
        }
        // Placeholders use an empty reference name and null values, which is the same "" marker
        // that the request side treats as a variable with no reference.
        if (variablesNotUsed.size() > 0) {
            for (String variableNotUsed : variablesNotUsed) {
                variables.add(new VariableValueScopePacket(variableNotUsed, 
                                                           "", 
                                                           null));
            }
        }
    }

    /**
     * Set the variables from packets
     * @param variableMap
     */
    public void setVariables(List<VariableValueScopePacket> variableMap) {
        this.variables = variableMap;
    }

    public Map<String, List<String>> getVarToDatasetMap() {
        return varToDatasetMap;
    }

    public void setVarToDatasetMap(Map<String, List<String>> varToDatasetMap) {
        this.varToDatasetMap = varToDatasetMap;
    }

    public Map<String, List<String>> getRefVarToDatasetMap() {
        return refVarToDatasetMap;
    }

    public void setRefVarToDatasetMap(Map<String, List<String>> refVarToDatasetMap) {
        this.refVarToDatasetMap = refVarToDatasetMap;
    }

    public List<String> getScenarioDatasets() {
        return scenarioDatasets;
    }

    public void setScenarioDatasets(List<String> scenarioDatasets) {
        this.scenarioDatasets = scenarioDatasets;
    }
    
    /**
     * Sets the HATEOS links
     * @param links the HATEOS links to set
     */
    public void setLinks(List<Link> links) {
        this.links = links;
    }

    /**
     * Returns the HATEOS links
     * @return the HATEOS links
     */
    public List<Link> getLinks() {
        return links;
    }

    /**
     * Returns the version number
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * Sets the version number
     * @param version the version to set
     */
    public void setVersion(Integer version) {
        this.version = version;
    }
}
