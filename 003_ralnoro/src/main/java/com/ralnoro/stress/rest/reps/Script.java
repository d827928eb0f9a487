package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A ModelGroup exposed as a script: the glue code is its code and the default
 * runtime business assumptions are its parameters.
 */
@JsonIgnoreProperties({"modelKeys", "periodType", "outputVars", "executable", "objectType", "persistedVersion", "udlGlueCode", "defaultRuntimeBusinessAssumptions"})
public class Script extends ModelGroup {
	
	public Script() {
		// Marks the instance as a Script, so its objectType differs from a plain ModelGroup.
		setObjectType(ObjectType.Script);
	}

	@JsonProperty("code")
	public String getCode() {
		return this.getUdlGlueCode();
	}
	public void setCode(String code) {
		this.setUdlGlueCode(code);
	}
	
	@JsonProperty("defaultParameters")
	public List<BusinessAssumption> getDefaultParameters() {
		return this.getDefaultRuntimeBusinessAssumptions();
	}
	public void setDefaultParameters(List<BusinessAssumption> parms) {
		this.setDefaultRuntimeBusinessAssumptions(parms);
	}
}
