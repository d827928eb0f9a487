package com.ralnoro.risk.workgroups.api.base;

/**
 *          LocationAccessEnabled is interface which can be applied to any class definition which does not have
 *          a slot for the LocationAccess. -- this is an alternative to the inheritance model. 
 */
public interface LocationAccessEnabled
{
    /**
     * Lets a class expose LocationAccess without inheriting a field for it.
     */
    public LocationAccess getLocationAccess ();
    
    public void setLocationAccess (LocationAccess b);
}
