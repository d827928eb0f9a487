package com.ralnoro.risk.workgroups.api.base;

/**
 *          LocationDefinitionEnabled is interface which can be applied to any class definition which does not have
 *          a slot for the LocationDefinition. -- this is an alternative to the inheritance model. 
 */
public interface LocationDefinitionEnabled
{
    /**
     * Lets a class expose a LocationDefinition without inheriting a field for it.
     */
    public LocationDefinition getLocationDefinition ();
    
    public void setLocationDefinition (LocationDefinition b);
}
