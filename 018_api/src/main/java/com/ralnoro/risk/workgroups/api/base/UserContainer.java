package com.ralnoro.risk.workgroups.api.base;

import java.util.Iterator;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 *  This is an interface which can be utilized by any object which has containment with respect
 *  to users. This will more than likely be implemented by a classes such as the 
 *  WorkGroupDetailsAttributes.
 */
public interface UserContainer
{
    /**
     * All members are ignored by Jackson so the container methods are not read as JSON properties.
     */
    @JsonIgnore
    public void addUser (UserSummaryAttributes user);
    
    @JsonIgnore
    public boolean removeUser (UserSummaryAttributes user);
    
    @JsonIgnore
    public UserSummaryAttributes getUser (String name);
    
    @JsonIgnore
    public String[] getUserNames ();
    
    @JsonIgnore
    public Iterator <UserSummaryAttributes> getUserIterator ();
    
    /** Enables allocation of the derived user definition.
     */
    @JsonIgnore
    public UserSummaryAttributes createUserInstance ();
}
