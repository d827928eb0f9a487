/*
 * Exposes ThinScript as JSON typed Script, renaming the glue code to code and the default runtime
 * business assumptions to defaultParameters, and hiding the listed inherited properties.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"modelKeys", 
	"periodType",
	"outputVars",
	"executable",
	"objectType",
	"persistedVersion",
	"udlGlueCode",
	"defaultRuntimeBusinessAssumptions"
})
public class Script extends ThinScript {
	
	public Script() {
		super();
		setObjectType(ObjectType.Script);
	}
	
	// Both pairs only forward to inherited accessors, so they share state with them.
	public String getCode() { return this.getUdlGlueCode(); }
    public void setCode(String value) { setUdlGlueCode(value); }
    
    public List<BusinessAssumption> getDefaultParameters() { 
    	return this.getDefaultRuntimeBusinessAssumptions();
    }

    public void setDefaultParameters(List<BusinessAssumption> value) { 
    	this.setDefaultRuntimeBusinessAssumptions(value);
    }
}
