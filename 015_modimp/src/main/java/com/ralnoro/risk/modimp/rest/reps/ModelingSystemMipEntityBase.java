/*
 * Abstract base for REST representations of items that may belong to a modeling system. It holds
 * the owning ModelingSystemRep and a developer string. Derived getters read the system's id, name
 * and version through that rep, returning null when none is attached. They are hidden from JSON
 * and Swagger, so clients see the nested modelingSystem object instead. Subclasses must supply
 * getName.
 */
package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;

import io.swagger.annotations.ApiModelProperty;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class ModelingSystemMipEntityBase extends SecuredMipEntityBase
{

    /**
     * Documented as read-only in the API; a null value means the item belongs to no modeling
     * system.
     */
    @ApiModelProperty(
            value = "Modeling system this item belongs to or null",
            readOnly = true)            
    private ModelingSystemRep modelingSystem;

    @ApiModelProperty(value = "Developer name(s)")
    private String developer;

    /**
     * @return the modelingSystem
     */
    public ModelingSystemRep getModelingSystem()
    {
        return modelingSystem;
    }

    /**
     * @param modelingSystem the modelingSystem to set
     */
    public void setModelingSystem(ModelingSystemRep modelingSystem)
    {
        this.modelingSystem = modelingSystem;
    }

    /**
     * @return the developer
     */
    public String getDeveloper()
    {
        return developer;
    }

    /**
     * @param authorName the developer to set
     */
    public void setDeveloper(String authorName)
    {
        this.developer = authorName;
    }

    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public Integer getModelingSystemId()
    { 
        // The id comes from the rep's getSk; it is null when no system is attached, so callers
        // must not unbox it blindly.
        return modelingSystem != null ? modelingSystem.getSk() : null;
    }

    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public String getModelingSystemName()
    { 
        return modelingSystem != null ? modelingSystem.getName() : null;
    }

    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public String getModelingSystemVersion()
    { 
        return modelingSystem != null ? modelingSystem.getEntityVersion() : null;
    }

    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public boolean isPartOfModelingSystem()
    { 
        // True exactly when a rep is attached, even if that rep's id or name is itself null.
        return modelingSystem != null ? true : false;
    }

    public abstract String getName();

}
