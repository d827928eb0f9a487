/*
 * Represents one value from a limited set as a pair of a type and its type name, with a fixed
 * media type version. Either constructor can create it, and toString prints the two strings.
 */
package com.ralnoro.risk.modimp.rest.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Represents an item in the limited set of possible values")
public class NamedEntityRep
{
	/**
	 * Used as the default value of version and in the text of its API property.
	 */
	public static final int API_VERSION	= 1;

	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.named.entity";

	// Content type for this representation
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	/**
	 * Defaults to API_VERSION and is writable through setVersion.
	 */
	@ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
	private Integer version = API_VERSION;

	@ApiModelProperty(value = "Named entity type", required = true)
	private String type;

	@ApiModelProperty(value = "Named entity type name", required = true)
	private String typeName;

	/**
	 * Leaves type and typeName null; the fields can be filled in through the setters.
	 */
	public NamedEntityRep()
	{
		super();
	}

	/**
	 * Both values are stored as given and are not checked for null.
	 */
	public NamedEntityRep(String type, String typeName)
	{
		super();
		this.type = type;
		this.typeName = typeName;
	}

	public Integer getVersion()
	{
		return version;
	}

	public void setVersion(Integer version)
	{
		this.version = version;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public void setTypeName(String typeName)
	{
		this.typeName = typeName;
	}

	@Override
	public String toString()
	{
		// Prints only type and typeName, leaving out version: for example "NamedEntityRep [type=A,
		// typeName=Alpha]".
		return "NamedEntityRep [type=" + type + ", typeName=" + typeName + "]";
	}
	
	

}
