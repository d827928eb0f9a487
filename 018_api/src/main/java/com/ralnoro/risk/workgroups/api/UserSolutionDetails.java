/*
 * Models one solution as seen by a user. It holds the inherited solution attributes, an optional
 * map of name-value properties, and a LocationAccess holder whose readable and exists flags are
 * exposed as canAccessLocation and locationExists. The no-argument constructor fixes the version
 * at API_VERSION. JSON goes through the paired serializer and deserializer.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.LocationAccess;
import com.ralnoro.risk.workgroups.api.base.LocationAccessEnabled;
import com.ralnoro.risk.workgroups.api.base.SolutionDetailAttributes;

import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonDeserialize (using = UserSolutionDetailsDeserializer.class)
@JsonSerialize (using = UserSolutionDetailsSerializer.class)
public class UserSolutionDetails extends SolutionDetailAttributes implements LocationAccessEnabled {
	
	private static final int API_VERSION = 2;

	// Every location accessor below dereferences this holder, so it must stay non-null for them to
	// work.
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	protected LocationAccess locationAccess = new LocationAccess();
		
	@ApiModelProperty(value = "A listing of name-value pairs describing solution defined properties.", readOnly=true)
	private Map<String, String> properties = null;

	public UserSolutionDetails() { 		
		super( API_VERSION );
	}
	

	// Lets callers pick a version other than API_VERSION, which is 2.
	public UserSolutionDetails(int version ) {
		super(version);	
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public LocationAccess getLocationAccess() {
		return locationAccess;
	}

	@Override
	public void setLocationAccess(LocationAccess locationAccess) {
		this.locationAccess = locationAccess;		
	}
	
	@ApiModelProperty(value = "Boolean indicating if this user has the ability to access the contents of this location.", readOnly = true)
	public boolean getCanAccessLocation() {
		return this.getLocationAccess().getReadable();
	}

	public void setCanAccessLocation(boolean readable) {
		this.getLocationAccess().setReadable(readable);
	}
	
	@ApiModelProperty(value = "Boolean indicating if location exists.", readOnly = true)
	public boolean getLocationExists() {
		return this.getLocationAccess().getExists();
	}


	public void setLocationExists(boolean exists) {
		this.getLocationAccess().setExists(exists);		
	}

}
