/*
 * Mutable record tying an identity group to its name and to the groups nested under it;
 * ToolIdentityGroups fills all three fields directly.
 */
package com.ralnoro.risk.workgroups.core.obj;

import com.ralnoro.services.information.metadata.IdentityGroupInterface;

import java.util.ArrayList;
import java.util.List;

public class GroupHolder {

    public String name;
    
    /**
     * Identity group object
     */
    public IdentityGroupInterface igi;
    
    public List<IdentityGroupInterface> indirectGroups = new ArrayList<IdentityGroupInterface>();	
}
