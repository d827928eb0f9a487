package com.ralnoro.risk.modimp.services.directory.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * FunctionSetRep class is a java bean that represents individual function set profile
 */
@ApiModel(description = "Provides set of functions to be used in the code")
public class FunctionSetRep extends DataRepBase {
	/**
	 * This is the single supported media type version; getVersion returns it until setVersion
	 * changes it.
	 */
	public final static int API_VERSION = 1;
	
	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.function.set";
	public static final String MEDIA_TYPE_JSON = "application/vnd.sas.risk.modimp.function.set+json";

	@ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
	private Integer version = API_VERSION;

	@ApiModelProperty("Functions contained in the function set")
	private Collection<FunctionRep> functions;
	
	/**
	 * Part of the identity of a function set: equals and hashCode both use this field.
	 */
	@ApiModelProperty("Modeling system this function set belongs to")
	private ModelingSystemRep modelingSystem;
	
	/**
	 * Filled in by the framework when the rep is built, as setLinks notes, and not set by callers.
	 */
	@ApiModelProperty(value = "Links", readOnly = true)
    private List<Link> links;

	/**
	 * Constructor
	 */
	public FunctionSetRep() { }

	/**
	 * Constructor
	 * 
	 * @param name The name of the function set
	 */
	public FunctionSetRep(String name) {
		setName(name);
	}

	/**
	 * Constructor
	 * 
	 * @param name           The name of the function set
	 * @param modelingSystem The modeling system this function set belongs to
	 */
	public FunctionSetRep(String name, ModelingSystemRep modelingSystem) {
		// The name goes through the inherited setter, so any rules the base class applies to names
		// still hold.
		setName(name);
		this.modelingSystem = modelingSystem;
	}
	
	/**
	 * @return the functions contained in the function set
	 */
	public Collection<FunctionRep> getFunctions() {
		return functions;
	}
	
	/**
	 * Set the collection of functions for this function set.
	 * 
	 * @param functions The list of function to be associated with this function set
	 */
	public void setFunctions(Collection<FunctionRep> functions) {
		this.functions = functions;
	}

	/**
	 * @return the modelingSystem
	 */
	public ModelingSystemRep getModelingSystem() {
		return modelingSystem;
	}

	/**
	 * @param modelingSystem the modelingSystem to set
	 */
	public void setModelingSystem(ModelingSystemRep modelingSystem) {
		this.modelingSystem = modelingSystem;
	}
	
	/**
	 * For some internal logic, this method returns the modeling system id.
	 * 
	 * @return The modeling system id, or null if no modeling system is set.
	 */
	@JsonIgnore
	@ApiModelProperty(hidden = true)
	public Integer getModelingSystemId() {
		// Null-safe, so callers can get the id without checking for a modeling system first.
		return modelingSystem != null ? modelingSystem.getSk() : null;
	}

	/**
	 * Set version of function set.
	 * 
	 * @param version Version of function set.
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Get version of function set.
	 * @return version of function set.
	 */
	public Integer getVersion() {
		return version;
	}

	/**
	 * Required by framework, do not call.
	 * @param links The links of the rep.
	 */
    public void setLinks(List<Link> links) {
        this.links = links;
    }

    /**
     * @return the links of the rep.
     */
    public List<Link> getLinks() {
        return links;
    }

	/**
	 * Returns a hash code for this object, combining the base hash code with the modeling system.
	 * @return hash code
	 */
	@Override
	public int hashCode() {
		// 31 is the usual multiplier; a missing modeling system adds 0, so it hashes the same as
		// the base hash times 31.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((modelingSystem == null) ? 0 : modelingSystem.hashCode());
		return result;
	}

	/**
	 * Returns true if and only if the specified object is equal to this function set by the base comparison
	 * and belongs to the same modeling system. Null modeling systems are considered equal.
	 * 
	 * @param obj The other FunctionSetRep instance to check for equality.
	 * @return true if and only if the base comparison matches and both belong to the same modeling system.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Called before the class check, so super.equals must itself handle a null or foreign obj
		// and return false for it; otherwise the getClass call below would fail.
		if (!super.equals(obj)) {
			return false;
		}
		// An exact class match keeps equals symmetric with subclasses, which may have their own
		// fields.
		if (getClass() != obj.getClass()) {
			return false;
		}

		FunctionSetRep other = (FunctionSetRep) obj;
		// Two reps that both have no modeling system count as equal here.
		if (modelingSystem == null) {
			if (other.modelingSystem != null) {
				return false;
			}
		} else if (!modelingSystem.equals(other.modelingSystem)) {
			return false;
		}

		return true;
	}
	
    /**
     * Returns a string representation of the object which is the function
     * set's name and, if set, its modeling system.
     * @return a string representation of the object.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // The modeling system part is added only when it is set, so a set with no modeling system
        // prints as "FunctionSetRep [name=x]".
        sb.append("FunctionSetRep [name=").append(getName()).append(modelingSystem != null ? ", modelingSystem=" + modelingSystem : "").append("]");
        return sb.toString();
    }
}
