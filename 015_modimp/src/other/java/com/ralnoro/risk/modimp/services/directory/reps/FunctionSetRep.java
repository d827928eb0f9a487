/*
 * Describes a named set of functions belonging to a modeling system, built on the inherited
 * dataset fields and adding a version, the contained functions and links. The constructors set the
 * name through the inherited setter and, in one overload, the owning modeling system. Equality and
 * hashing combine the inherited result with the modeling system alone, so two sets with the same
 * inherited state and system compare equal whatever their functions, links or version.
 */
package com.ralnoro.risk.modimp.services.directory.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.List;

@ApiModel(description = "Provides set of functions to be used in the code")

public class FunctionSetRep extends DataRepBase {

	public static final int API_VERSION = 1;
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.function.set";
	public static final String MEDIA_TYPE_JSON = "application/vnd.sas.modimp.function.set+json";

	@ApiModelProperty(
			value = "Media type version. Supported values in the set {" + API_VERSION + "}.",
			readOnly = true)
	private Integer version = API_VERSION;

	@ApiModelProperty(value = "Functions contained in the function set")
	private Collection<FunctionRep> functions;

	@ApiModelProperty(value = "Modeling system this function set belongs to")
	private ModelingSystemRep modelingSystem;

	@ApiModelProperty(value = "Links", readOnly = true)
	private List<Link> links;

	public FunctionSetRep() {
		super();
	}

	public FunctionSetRep(String name) {
		super();
		setName(name);
	}

	public FunctionSetRep(String name, ModelingSystemRep modelingSystem) {
		super();
		setName(name);
		this.modelingSystem = modelingSystem;
	}

	public Collection<FunctionRep> getFunctions() {

		return functions;
	}

	public void setFunctions(Collection<FunctionRep> functions) {

		this.functions = functions;
	}

	public ModelingSystemRep getModelingSystem() {

		return modelingSystem;
	}

	public void setModelingSystem(ModelingSystemRep modelingSystem) {

		this.modelingSystem = modelingSystem;
	}

	public Integer getVersion() {
		return this.version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public void setLinks(List<Link> links) {
		this.links = links;
	}

	public List<Link> getLinks() {
		return this.links;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// With no modeling system the hash is 31 times the inherited hash; otherwise the system's
		// hash is added, matching the one field equals compares here.
		result = prime * result + ((modelingSystem == null) ? 0 : modelingSystem.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The inherited comparison runs first, so any mismatch it finds ends the check before the
		// class and modeling system are tested.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FunctionSetRep other = (FunctionSetRep) obj;
		if (modelingSystem == null) {
			if (other.modelingSystem != null)
				return false;
		} else if (!modelingSystem.equals(other.modelingSystem))
			return false;
		return true;
	}

	@Override
	public String toString() {

		// The modeling system part is appended only when present, giving e.g. FunctionSetRep
		// [name=x] when it is null.
		return "FunctionSetRep [name=" + getName()
				+ (modelingSystem != null ? ", modelingSystem=" + modelingSystem : "") + "]";
	}
}
