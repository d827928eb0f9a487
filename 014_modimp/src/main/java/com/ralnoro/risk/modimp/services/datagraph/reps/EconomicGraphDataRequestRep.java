package com.ralnoro.risk.modimp.services.datagraph.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Date;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Transformer;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.CollectionUtils;

/**
 * Information about economic graph data request.
 */
@ApiModel(description = "Economic graph data request")
public class EconomicGraphDataRequestRep {
    
    public static final int API_VERSION = 1;
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.economic.graph.data.request";
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
    
    /**
     * Defaults to API_VERSION, so a request without a version field is treated as version 1.
     */
    @ApiModelProperty(value="Media type version. Supported values in the set {1}.", readOnly=true)
    private Integer version = API_VERSION;
    
    @ApiModelProperty(value="Economic data directory name", required=true)
    private String economicDataDirectoryName;
    
    @ApiModelProperty(value="Variables and reference variables requested", required=true)
    private List<ReferenceVariableRep> variables;
    
    @ApiModelProperty(value="Scenario names requested", required=true)
    private List<String> scenarioNames;
    
    @ApiModelProperty(value="From date for data requested", required=true)
    private Date fromDate;
    
    @ApiModelProperty(value="To date for data requested", required=true)
    private Date toDate;
    
    @ApiModelProperty(value="Run-as-of date for data")
    private String runAsOfDate;
    
    /**
     * The class that defines the reference packet request.
     */
    @ApiModel(description = "Variable name/variable reference name and value request container")
    public static class ReferenceVariableRep {
        
        @ApiModelProperty(value="Request ariable name", readOnly=true)
        private String variableName;
        
        @ApiModelProperty(value="Request reference variable name", readOnly=true)
        private String referenceVariableName;
        
        @ApiModelProperty(value="Request reference variable values", readOnly=true)
        private String referenceVariableValue;

        /**
        * The no args constructor.
        */
        public ReferenceVariableRep() {}

        /**
        * Constructor
        * @param variableName
        * @param referenceVariableName
        * @param referenceVariableValue
        */
        public ReferenceVariableRep(
                final String variableName,
                final String referenceVariableName,
                final String referenceVariableValue
                ) {
            // Names and values are stored upper case, so equals and hashCode compare
            // case-insensitively with respect to the input; "gdp" and "GDP" give equal objects.
            this.variableName = (variableName != null) ? variableName.toUpperCase() : variableName;
            this.referenceVariableName = (referenceVariableName != null) ? referenceVariableName.toUpperCase() : referenceVariableName;
            this.referenceVariableValue = (referenceVariableValue != null) ? referenceVariableValue.toUpperCase() : referenceVariableValue;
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
            // Setters upper-case like the constructor, so deserialized objects obey the same case
            // rule as constructed ones.
            this.variableName = (variableName != null) ? variableName.toUpperCase() : variableName;
        }

        /**
         * Returns the reference name for the variable
         * @return the reference name
         */
        public String getReferenceVariableName() {
            return referenceVariableName;
        }

        /**
         * Sets the reference name for the variable
         * @param referenceVariableName
         */
        public void setReferenceVariableName(String referenceVariableName) {
            this.referenceVariableName = (referenceVariableName != null) ? referenceVariableName.toUpperCase() : referenceVariableName;
        }

        /**
         * Returns the reference value for the variable
         * @return the reference value
         */
        public String getReferenceVariableValue() {
            return referenceVariableValue;
        }

        /**
         * Sets the reference value for the variable
         * @param referenceVariableValue
         */
        public void setReferenceVariableValue(String referenceVariableValue) {
            this.referenceVariableValue = (referenceVariableValue != null) ? referenceVariableValue.toUpperCase() : referenceVariableValue;
        }

        /**
         * Override the standard hashcode
         */
        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, keeping equal objects in the same
            // hash bucket.
            final int prime = 31;
            int result = 1;
            result = prime
                    * result
                    + ((referenceVariableName == null) ? 0
                            : referenceVariableName.hashCode());
            result = prime
                    * result
                    + ((referenceVariableValue == null) ? 0
                            : referenceVariableValue.hashCode());
            result = prime * result
                    + ((variableName == null) ? 0 : variableName.hashCode());
            return result;
        }

        /**
         * Override the standard equals operation
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison, so a subclass instance is never equal to this class.
            if (getClass() != obj.getClass())
                return false;
            ReferenceVariableRep other = (ReferenceVariableRep) obj;
            if (referenceVariableName == null) {
                if (other.referenceVariableName != null)
                    return false;
            } else if (!referenceVariableName
                    .equals(other.referenceVariableName))
                return false;
            if (referenceVariableValue == null) {
                if (other.referenceVariableValue != null)
                    return false;
            } else if (!referenceVariableValue
                    .equals(other.referenceVariableValue))
                return false;
            if (variableName == null) {
                if (other.variableName != null)
                    return false;
            } else if (!variableName.equals(other.variableName))
                return false;
            return true;
        }

        /**
         * Override the string description
         */
        @Override
        public String toString() {
            return "ReferenceVariableRep [variableName="
                    + variableName
                    + ", referenceVariableName="
                    + referenceVariableName
                    + ", referenceVariableValue="
                    + referenceVariableValue
                    + "]";
        }
    }

    /**
     * Returns the variables and reference variables requested
     * @return the variables/reference variables requested
     */
    public List<ReferenceVariableRep> getVariables() {
        return variables;
    }

    /**
     * Sets the variables and reference variables requested
     * @param variables
     */
    public void setVariables(List<ReferenceVariableRep> variables) {
        this.variables = variables;
    }
    
    /**
     * Groups the requested rows as variable name to reference name to the set of reference values,
     * and returns null rather than an empty map when there are no variables. Example: rows (GDP,
     * REGION, EAST) and (GDP, REGION, WEST) give GDP -> REGION -> {EAST, WEST}.
     */
    @JsonIgnore
    public Map<String,Map<String,HashSet<String>>> getVariablesMap() {
        if (CollectionUtils.isEmpty(variables))
            return null;

        Map<String,Map<String,HashSet<String>>> variablesMap = new HashMap<String,Map<String,HashSet<String>>>();
        for (ReferenceVariableRep var : variables) {
            String varName = var.getVariableName(); 
            if (!variablesMap.containsKey(varName)) {
                variablesMap.put(varName, new HashMap<String,HashSet<String>>());
            }
            String refName = var.getReferenceVariableName();
            // A null reference name is a valid key in a HashMap, so rows without a reference name
            // are grouped under the null key, not skipped.
            if (!variablesMap.get(varName).containsKey(refName)) {
                variablesMap.get(varName).put(refName, new HashSet<String>());
            }
            // Repeated rows collapse here because the values are kept in a set, and a null
            // reference value is stored as a null element.
            variablesMap.get(varName).get(refName).add(var.getReferenceVariableValue());
        }
        return variablesMap;
    }
    
    @JsonIgnore
    public Collection<String> getRequestedVariableNames() {
        Set<String> variableNames = new HashSet<String>(); 
        for (ReferenceVariableRep rvRep: variables) {        
            variableNames.add(rvRep.getVariableName());
        }
        return variableNames;
    }
    
    /**
     * Rows with a null reference name are left out, so the result may be smaller than the number
     * of distinct variables.
     */
    @JsonIgnore
    public Collection<String> getRequestedReferenceNames() {
        Set<String> referenceNames = new HashSet<String>(); 
        for (ReferenceVariableRep rvRep: variables) {        
            String refVarName = rvRep.getReferenceVariableName();
            if (refVarName != null)
                referenceNames.add(refVarName);
        }
        return referenceNames;
    }
    
    /**
     * Only non-null reference values are collected; values from different reference names are
     * merged into one set.
     */
    @JsonIgnore
    public Collection<String> getRequestedReferenceValues() {
        Set<String> referenceValues = new HashSet<String>(); 
        for (ReferenceVariableRep rvRep: variables) {        
            String refVarValue = rvRep.getReferenceVariableValue();
            if (refVarValue != null)
                referenceValues.add(refVarValue);
        }
        return referenceValues;
    }
    
    /**
     * Collects variables whose reference name is the empty string or null. A null reference name
     * is treated the same as "", so callers may omit the field.
     */
    @JsonIgnore
    public Collection<String> getRequestedMissingRefVarVariables() {
        Set<String> missingRefVarVariables = new HashSet<String>(); 
        for (ReferenceVariableRep rvRep: variables) {        
            String missingRefVar = rvRep.getReferenceVariableName();
            if (missingRefVar == null || missingRefVar.equals(""))
                missingRefVarVariables.add(rvRep.getVariableName());
        }
        return missingRefVarVariables;
    }
    
    /**
     * Complement of getRequestedMissingRefVarVariables for non-null names. A variable requested
     * both with and without a reference name appears in both results.
     */
    @JsonIgnore
    public Collection<String> getRequestedRefVarVariables() {
        Set<String> refVarVariables = new HashSet<String>(); 
        for (ReferenceVariableRep rvRep: variables) {        
            String refVarVar = rvRep.getReferenceVariableName();
            if (refVarVar != null && !refVarVar.equals(""))
                refVarVariables.add(rvRep.getVariableName());
        }
        return refVarVariables;
    }

    /**
     * Returns scenario names requested
     * @return the scenario names
     */
    public List<String> getScenarioNames() {
        return scenarioNames;
    }

    /**
     * Sets the scenario names, converted to upper case
     * @param scenarioNamesAnyCase
     */
    public void setScenarioNames(List<String> scenarioNamesAnyCase) {
        // The caller's list is upper-cased in place and then kept as the field, so the caller sees
        // its list changed. The list must support set; a null list is passed to the transform as
        // is.
        org.apache.commons.collections.CollectionUtils.transform(scenarioNamesAnyCase, new Transformer() {
            public Object transform(Object input) {
                if (input != null)
                   return ((String)input).toUpperCase();
                else
                   return null;
             }
        });
        this.scenarioNames = scenarioNamesAnyCase;
    }

    /**
     * Returns the from date
     * @return the from date
     */
    public String getFromDate() {
        // Serialized as yyyy-mm-dd text through java.sql.Date.toString; null when the date was
        // never set or failed to parse.
        return fromDate != null ? fromDate.toString() : null;
    }

    /**
     * Returns the from date
     * @return the from date
     */
    @JsonIgnore
    public Date getFromDateDate() {
        return fromDate;
    }

    /**
     * Sets the from date
     * @param fromDate
     */
    public void setFromDate(String fromDate) {
        // Date.valueOf accepts only yyyy-[m]m-[d]d; any other text leaves the field null instead
        // of failing the request. A null argument also throws IllegalArgumentException and so also
        // ends as null.
        try {
            this.fromDate = Date.valueOf(fromDate);
        }
        catch (IllegalArgumentException iae) {
            this.fromDate = null;
        }
    }

    /**
     * Returns the to date
     * @return the to date
     */
    public String getToDate() {
        return toDate != null ? toDate.toString() : null;
    }

    /**
     * Returns the to date
     * @return the to date
     */
    @JsonIgnore
    public Date getToDateDate() {
        return toDate;
    }

    /**
     * Sets the to date
     * @param toDate
     */
    public void setToDate(String toDate) {
        // Same parsing rule as setFromDate: unparseable or null text silently clears the to date.
        try {
            this.toDate = Date.valueOf(toDate);
        }
        catch (IllegalArgumentException iae) {
            this.toDate = null;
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
     * Returns the run-as-of date
     * @return the run-as-of date
     */
    public String getRunAsOfDate() {
        return runAsOfDate;
    }

    /**
     * Sets the run-as-of date
     * @param runAsOfDate
     */
    public void setRunAsOfDate(String runAsOfDate) {
        this.runAsOfDate = runAsOfDate;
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
