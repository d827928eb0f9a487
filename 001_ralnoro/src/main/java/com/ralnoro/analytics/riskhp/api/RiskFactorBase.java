/*
 * Extends Variable with a risk factor's role and group and three flags: hasParent, hasDriverParent
 * and assigned. RiskFactor and RiskFactorArray build on it, and their JSON readers and writers
 * copy these fields by name. toString adds role, group and the two parent flags to Variable's
 * description.
 */
package com.ralnoro.analytics.riskhp.api;

public class RiskFactorBase extends Variable
{
    private static final long serialVersionUID = -6977059112606627378L;

    private String role;              // role of the risk factors

    private String group;             // group that the risk factors belongs to

    private boolean hasParent;        // if true, this risk factor has a parent

    private boolean hasDriverParent;  // if true, this risk factor has a driver parent

    /**
     * Not set by any constructor, so it starts false, and toString leaves it out.
     */
    private boolean assigned;

    /** Constructor */
    public RiskFactorBase()
    {
        // Leaves role and group null, unlike the short constructor, which sets them to empty
        // strings.
        super();
    }

    /** Constructor */
    public RiskFactorBase( ItemType itemType,
                       String name,
                       String label,
                       int index )
    {
        // Delegates with empty strings for role and group.
        this( itemType, name, label, "", "", index );
    }

    /** Constructor */
    public RiskFactorBase( ItemType itemType,
                       String name,
                       String label,
                       String role,
                       String group,
                       int index )
    {
        super( itemType, name, label, index );

        this.role = role;
        this.group = group;
        // Both parent flags start false, and callers set them after construction.
        this.hasParent = false;
        this.hasDriverParent = false;
    }


    public String getRole()
    {
        return role;
    }

    public void setRole( String role )
    {
        this.role = role;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup( String group )
    {
        this.group = group;
    }

    public boolean getHasParent()
    {
        return hasParent;
    }

    public void setHasParent( boolean hasParent )
    {
        this.hasParent = hasParent;
    }

    public boolean getHasDriverParent()
    {
        return hasDriverParent;
    }

    public void setHasDriverParent( boolean hasDriverParent )
    {
        this.hasDriverParent = hasDriverParent;
    }

    public boolean getAssigned()
    {
        return assigned;
    }

    public void setAssigned( boolean assigned )
    {
        this.assigned = assigned;
    }


    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( super.toString() );
        sb.append( " role=" + this.role );
        sb.append( " group=" + this.group );
        String hasParentStr = hasParent ? "true" : "false";
        sb.append( " hasParent=" + hasParentStr );
        String hasDriverParentStr = hasDriverParent ? "true" : "false";
        sb.append( " hasDriverParent=" + hasDriverParentStr );
        return sb.toString();
    }


}//RiskFactorBase
