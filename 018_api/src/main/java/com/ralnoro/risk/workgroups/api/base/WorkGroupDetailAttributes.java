/*
 * Extends the work group summary with storage location data kept in a single LocationDefinition.
 * The location, location type and grid path properties have no fields of their own; they read and
 * write that one object. getLocationDefinition lazily creates an empty definition when the field
 * is null, and the setter replaces null with a new empty one. As a result, none of the flat
 * accessors can dereference null.
 */
package com.ralnoro.risk.workgroups.api.base;

import io.swagger.annotations.ApiModelProperty;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonDeserialize(using = WorkGroupDetailAttributesDeserializer.class)
@JsonSerialize(using = WorkGroupDetailAttributesSerializer.class)
public class WorkGroupDetailAttributes extends WorkGroupSummaryAttributes implements LocationDefinitionEnabled {
	@ApiModelProperty(hidden = true)
	protected LocationDefinition locationDefinition	= new LocationDefinition();
	
	/**
	 * Constructor
	 */
	public WorkGroupDetailAttributes () {}
	public WorkGroupDetailAttributes (int version) {
		super(version);
	}

	/**
	 * Get location information about where this group is stored.
	 * 
	 * @return	location information; an empty definition is created if none is set
	 */
	@Override
	public LocationDefinition getLocationDefinition() {
		// The field is protected, so a subclass could set it to null; this guard still hands every
		// caller a usable object.
		if ( locationDefinition == null )
			locationDefinition	= new LocationDefinition();
		return locationDefinition;
	}

	/**
	 * Set location information where this group is stored.
	 * 
	 * @param	location
	 * 				location information
	 */
	@Override
	public void setLocationDefinition( LocationDefinition location ) {
		if ( location == null )
			location = new LocationDefinition();
		
		// The passed object itself is stored. Later calls to setLocation, setLocationType or
		// setGridPath change that same object, so the caller sees those changes.
		this.locationDefinition	= location;
	}
	
	@ApiModelProperty(value = "Data location for this group.")
	public String getLocation() {
		return getLocationDefinition().getLocation();
	}
	public void setLocation(String location) {
		getLocationDefinition().setLocation(location);
	}

	@ApiModelProperty(value = "Type of location defined in solution location, such as ABSOLUTE_PATH.")
	public String getLocationType() {
		return getLocationDefinition().getType();
	}
	public void setLocationType(String type) {
		getLocationDefinition().setType(type);
	}

	@ApiModelProperty(value = "If this solution has a grid path associated with it, returns the grid path")
	public String getGridPath() {
		return getLocationDefinition().getGridPath();
	}
	public void setGridPath(String gridPath) {
		getLocationDefinition().setGridPath(gridPath);
	}
}
