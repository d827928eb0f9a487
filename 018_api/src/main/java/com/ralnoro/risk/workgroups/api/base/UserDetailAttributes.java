package com.ralnoro.risk.workgroups.api.base;

import io.swagger.annotations.ApiModelProperty;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 *          User attributes which are to be utilized for persistence and tranformation to json,
 *          including whether the membership in the group is direct.
 */
@JsonDeserialize(using = UserDetailAttributesDeserializer.class)  
@JsonSerialize  (using = UserDetailAttributesSerializer.class)
public class UserDetailAttributes extends UserSummaryAttributes
{    
    // False by default, so a user is reported as indirect unless it is set.
    @ApiModelProperty(value="Indicates if a user is directly assigned to this group or is a member of a group which is a member of this group.", required=false)
    private boolean directMembership;
         
    public boolean isDirectMembership() 
    {
		return directMembership;
	}
    
    public void setDirectMembership(boolean directMembership) 
    {
		this.directMembership = directMembership;
	}
      
    public UserDetailAttributes ()
    {
    };
    
    // Passes the version on, but the base constructor ignores it, so version stays at 2.
    public UserDetailAttributes (int version)
    {
        super (version);
    }
}
