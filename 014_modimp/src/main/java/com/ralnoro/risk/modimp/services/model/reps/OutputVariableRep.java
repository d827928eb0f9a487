/*
 * Describes one output variable as a Jackson- and Swagger-annotated bean: its name, label, rollup
 * and computation types, monetary and foreign-exchange flags, optional array length and the kind
 * of parent it belongs to. Fields start with defaults (regular rollup, monetary, no foreign
 * exchange, value computation) that deserialization or setters may overwrite. Equality and hashing
 * use the name case-insensitively plus the type, flags, array length, rollup and computation enums
 * and the hidden legacy outvartype, ignoring label, version and the display names. The comparison
 * key, by contrast, is the name exactly as given.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.common.Namable;
import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.codehaus.jackson.annotate.JsonIgnore;

@ApiModel(description="Output variable")
public class OutputVariableRep implements ComparableRep, Namable
{
    public static final int API_VERSION = 1;
    
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.output.variable";
      
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
    
    @ApiModelProperty(value="Media type version. Supported values in the set {"+API_VERSION+"}.",readOnly=true)
    private Integer version = API_VERSION;
    
    /**
     * Length limits published for callers; no setter in this class checks them.
     */
    public static final int NAME_MAX_LENGTH = 32;
    public static final int LABEL_MAX_LENGTH = 256;
    
	@ApiModelProperty(value="Output variable name", required=true)
	private String name;
	
	@ApiModelProperty("Output variable label")
	private String label; 
	
	@ApiModelProperty(value="Output variable rollup type", required=true)
	private OutVarRollUpType rollupType = OutVarRollUpType.regular;
	
	@ApiModelProperty(value="Display name of output variable rollup type", readOnly=true)
    private String rollupTypeName;
	
	/**
	 * Deprecated and hidden from both the API model and JSON, yet still part of equals and
	 * hashCode, so two reps differing only here are unequal.
	 */
	@ApiModelProperty(value="Deprecated output variable type",hidden=true)
	@JsonIgnore
    private String outvartype;
    
	
	@ApiModelProperty(value="True if output variable is monetary", required=true)
	private boolean monetary = true;
	
	@ApiModelProperty(value="True if the monetary output variable requires foreign exchange conversion", required=true)
	private boolean foreignExchange = false;
	
	@ApiModelProperty(value="Output variable computation type", required=true)
	private ComputationType computationType = ComputationType.value;
	
    @ApiModelProperty(value="Display name of output variable computation type", readOnly=true)
    private String computationTypeName;
		
	@ApiModelProperty("Output variable array length")
	private Integer arrayLength;
	
	/**
	 * Kind of parent this variable belongs to; the no-argument constructor leaves it null, and
	 * equals then treats it as matching only another null type.
	 */
	@ApiModelProperty(value="Output variable parent type", required=false, readOnly=true)
	private OutputVariableType type;
	
	   @ApiModelProperty(value="Output variable parent type name", required=false, readOnly=true)
	private String typeName;

	public OutputVariableRep() {
	}
	/**
	 * Sets only name and parent type; every other field keeps its declared default.
	 */
	public OutputVariableRep(String name, OutputVariableType type) {
		this.name = name;
		this.type = type;
	}
	public Integer getVersion() {
		return version;
	}
	public void setVersion(Integer version) {
		this.version = version;
	}
	@Override
	public String getName() {
		return name;
	}
	public void setName(String modelGroupName) {
		this.name = modelGroupName;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public OutVarRollUpType getRollupType() {
		return rollupType;
	}
	public void setRollupType(OutVarRollUpType rollupMethodType) {
		this.rollupType = rollupMethodType;
	}
	public String getRollupTypeName() {
	    return rollupTypeName;
	}
	public void setRollupTypeName(String rollupTypeName) {
	    this.rollupTypeName = rollupTypeName;
	}
	
    public void setOutvartype(String outvartype)
    {
        this.outvartype = outvartype;
    }
    public String getOutvartype()
    {
        return outvartype;
    }
	
	public boolean isMonetary() {
		return monetary;
	}
	public void setMonetary(boolean monetary) {
		this.monetary = monetary;
	}
	
	public boolean isForeignExchange() {
		return foreignExchange;
	}
	public void setForeignExchange(boolean foreignExchange) {
		this.foreignExchange = foreignExchange;
	}
	public ComputationType getComputationType() {
		return computationType;
	}
	public void setComputationType(ComputationType compType) {
		this.computationType = compType;
	}
	public String getComputationTypeName() {
        return computationTypeName;
    }
    public void setComputationTypeName(String compTypeName) {
        this.computationTypeName = compTypeName;
    }
	public Integer getArrayLength() {
		return arrayLength;
	}
	public void setArrayLength(Integer arrayLength) {
		this.arrayLength = arrayLength;
	}
	public OutputVariableType getType() {
		return type;
	}
	public void setType(OutputVariableType parentType) {
		this.type = parentType;
	}
	public String getTypeName() {
	    return typeName;
	}
	public void setTypeName(String typeName) {
	    this.typeName = typeName;
	}
    /**
     * Mirrors equals field for field. The name is lowercased so names equal ignoring case hash
     * alike, e.g. "Loss" and "LOSS" both hash as "loss". The 1231 and 1237 constants are the
     * values Boolean.hashCode uses for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((arrayLength == null) ? 0 : arrayLength.hashCode());
        result = prime * result + ((computationType == null) ? 0 : computationType.hashCode());
        result = prime * result + (foreignExchange ? 1231 : 1237);
        result = prime * result + (monetary ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.toLowerCase().hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((outvartype == null) ? 0 : outvartype.hashCode());
        result = prime * result + ((rollupType == null) ? 0 : rollupType.hashCode());
        return result;
    }
    /**
     * Requires an exact class match, so an instance of a subclass never equals a plain
     * OutputVariableRep. Enums are compared by identity, null fields match only null fields, and
     * the name alone uses equalsIgnoreCase.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OutputVariableRep other = (OutputVariableRep) obj;
        if (arrayLength == null) {
            if (other.arrayLength != null)
                return false;
        } else if (!arrayLength.equals(other.arrayLength))
            return false;
        if (computationType != other.computationType)
            return false;
        if (foreignExchange != other.foreignExchange)
            return false;
        if (monetary != other.monetary)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equalsIgnoreCase(other.name))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        if (outvartype == null) {
            if (other.outvartype != null)
                return false;
        } else if (!outvartype.equals(other.outvartype))
            return false;
        if (rollupType != other.rollupType)
            return false;
        return true;
    }
	
    /**
     * Lists only name and type, so reps that differ in flags or rollup print the same.
     */
    @Override
    public String toString() {
        return "OutputVariableRep [name=" + name + ", type=" + type + "]";
    }
    /**
     * Returns the name unchanged, so unlike equals this key is case-sensitive: "Loss" and "loss"
     * give different ids.
     */
    @Override
    @JsonIgnore
    public String getCompareId() {
    	return name;
    }
}
