/*
 * Names one object to put into an archive by its type and its id within that type. The type
 * defaults to the empty string.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

public class ArchiveCreateRequestObj {
    public String objectType = "";
    public int idWithinType;
    
    public ArchiveCreateRequestObj() {}
    
    public ArchiveCreateRequestObj(String type, int id) {
        this.objectType = type;
        this.idWithinType = id;
    }
    
    public String getObjectType() {
        return objectType;
    }
    public void setObjectType(String s) {
        // Stores null as the empty string and trims other values. The two-argument constructor
        // stores the type as given.
        this.objectType = (s == null)? "" : s.trim();
    }
    
    public int getIdWithinType() {
        return idWithinType;
    }
    public void setIdWithinType(int idWithinType) {
        this.idWithinType = idWithinType;
    }
    
    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
