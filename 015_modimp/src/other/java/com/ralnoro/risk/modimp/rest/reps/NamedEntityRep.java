package com.ralnoro.risk.modimp.rest.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Simple type and type name pair used as an item in a limited set of values.
 */
@ApiModel(description = "Represents an item in the limited set of possible values")
public class NamedEntityRep
{
    /**
     * Media type version stamped into every new instance through the version field.
     */
    public static final int API_VERSION = 1;

    public static final String MEDIA_TYPE =   "application/vnd.sas.modimp.named.entity";

    /**
     * Full JSON media type, for example "application/vnd.sas.modimp.named.entity+json".
     */
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    /**
     * The version of the media type.  Generally speaking, developers should
     * not have to set this value.
     */
    @ApiModelProperty(
        value = "Media type version. Supported values in the set {1}.",
        readOnly = true
    )
    private Integer version = API_VERSION;
    
    /**
     * Create an instance.
     */
    public NamedEntityRep()
    {
    }

    /**
     * Create an instance with a type and a type name.
     */
    public NamedEntityRep(String type, String typeName)
    {
        // Fields are assigned as given; null values are not rejected even though both are marked
        // required in the API model.
        this.type = type;
        this.typeName = typeName;
    }

    @ApiModelProperty(value = "Named entity type", required = true)
    private String type;

    @ApiModelProperty(value = "Named entity type name", required = true)
    private String typeName;
    
    /**
     * @return Returns media type version for the representation
     */
    public Integer getVersion()
    {
        return version;
    }

    /**
     * @param version - Sets the version.
     */
    public void setVersion(Integer version)
    {
        this.version = version;
    }

    /**
     * Returns the type of this item
     * @return the type
     */
    public String getType()
    {
        return type;
    }

    /**
     * Sets the type of this item
     * @param type the type to set
     */
    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Returns the type name of this item
     * @return the typeName
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Sets the typeName of this item
     * @param typeName the typeName to set
     */
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
  
    /**
     * Returns string representation of this object for debugging purposes
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Version is left out of this debugging text.
        return "NamedEntityRep [type=" + type
                           + ", typeName=" + typeName + "]";
    }
}
