package com.ralnoro.risk.workgroups.api.base;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 
 *          LocationAccess is a small object which can be included in other objects in the api (such as the 
 *          summary attributes) but provides an end user with additional information related to the context 
 *          of the object on the location.
 * 
 */
@ApiModel(description="The access settings for the data location per this user.")
public class LocationAccess
{
    @ApiModelProperty(value="Boolean indicating if this user has the ability to access the contents of this location.", readOnly=true)
    protected boolean readable;
    @ApiModelProperty(value="Boolean indicating if location exists.", readOnly=true)
    protected boolean exists;
    
    public LocationAccess  () {}
    public LocationAccess  (boolean readable, boolean exists)
    {
     this.readable = readable;
     this.exists   = exists;
    }
    public LocationAccess  (LocationAccess la)
    {
        // A null source gives the same state as reset: not readable and not existing.
        if (la == null)
        {
            readable = false;
            exists   = false;
        }
        else
        {
            this.readable = la.getReadable ();
            this.exists   = la.getExists ();
        }   
    }
    public void reset  ()
    {
        readable = false;
        exists   = false;
    }

    public boolean getReadable ()
    {
        return readable;
    }
    public void setReadable (boolean b)
    {
        this.readable = b;
    }
    public boolean getExists ()
    {
        return exists;
    }
    public void setExists (boolean b)
    {
        exists = b;
    }
}
