package com.ralnoro.risk.workgroups.api.base;

import java.util.Iterator;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 *  This is an interface which can be utilized by any object which has containment with respect
 *  to groups. This will more than likely be implemented by a classes such as the WorkGroupDetailsAttributes.
 */
public interface GroupContainer
{
    /**
     * All members are ignored by Jackson so that the container methods are not taken as JSON
     * properties of the implementing class.
     */
    @JsonIgnore
    public void addGroup (WorkGroupDetailAttributes order);
    
    @JsonIgnore
    public boolean removeGroup (WorkGroupDetailAttributes group);
    
    @JsonIgnore
    public WorkGroupDetailAttributes getGroup (String name);
    
    @JsonIgnore
    public String[] getGroupNames ();
    
    @JsonIgnore
    public Iterator <WorkGroupDetailAttributes> getGroupIterator ();
    
    /**
     * Lets shared code allocate the implementer's own group subtype.
     */
    @JsonIgnore
    public WorkGroupDetailAttributes createGroupInstance ();
}
