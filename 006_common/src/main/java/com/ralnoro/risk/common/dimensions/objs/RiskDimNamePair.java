/*
 * Pairs a name with the name it maps to, and offers static helpers that search or flatten arrays
 * of such pairs. Every search helper runs through the four-argument getNamePair. That method scans
 * from a start index, compares without regard to case, and treats a null argument as a wildcard.
 * The fields are public, so callers can change a pair directly as well as through the setters.
 */
package com.ralnoro.risk.common.dimensions.objs;

import java.io.Serializable;

public class RiskDimNamePair implements Serializable
{
    /**
     * Both fields are public and can be null. toString, equals and hashCode all check for null
     * before they use them.
     */
    public String _name;
    public String _mappedToName;

    public RiskDimNamePair()
    {
    }
    public RiskDimNamePair(String name, String mappedToName)
    {
        _name           = name;
        _mappedToName   = mappedToName;
    }

    /**
     * Maps the name to itself, so toString prints only the name. For example, new
     * RiskDimNamePair("A") prints "A".
     */
    public RiskDimNamePair(String name)
    {
        _name           = name;
        _mappedToName   = _name;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getMappedToName()
    {
        return _mappedToName;
    }

    public void setMappedToName(String mappedToName)
    {
        _mappedToName = mappedToName;
    }

    /**
     * Prints the name alone when it equals the mapped name, and "name=mapped" otherwise. For
     * example, ("A","B") prints "A=B". A null name gives an empty string, even when a mapped name
     * is set.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        if (_name != null)
        {
            sb.append(_name);

            if (!_name.equals(_mappedToName))
            {
                sb.append("=");
                sb.append(_mappedToName);
            }
        }
        return sb.toString();
    }

    /**
     * The comparison here is case sensitive, unlike the getNamePair searches. A null field on this
     * pair is skipped, so ("A",null) equals ("A","B"), but ("A","B") does not equal ("A",null).
     */
    public boolean equals(Object o) 
    {
        RiskDimNamePair np;
        String name;
        String mappedToName;

        if (o == this)
            return true;

        if (!(o instanceof RiskDimNamePair)) 
            return false;

        np = (RiskDimNamePair)o;

        name            = getName();
        mappedToName    = getMappedToName();

        if (name != null && !name.equals(np.getName()))
            return false;

        if (mappedToName != null && !mappedToName.equals(np.getMappedToName()))
            return false;

        return true;
    }
    /**
     * Combines the two fields as 31*hash(name)+hash(mapped), counting a null as 0. For example,
     * ("A",null) gives 31*65 = 2015.
     */
    public int hashCode() 
    {
        return 31 * (_name != null ? _name.hashCode() : 0)
            + (_mappedToName != null ? _mappedToName.hashCode() : 0);
    }

    /**
     * Searches for a pair whose name and mapped name both match, ignoring case. If the given pair
     * has a null field, that field matches any value.
     */
    public static boolean contatins(
        RiskDimNamePair[] namePairs, 
        RiskDimNamePair namPair)
    {
        return getNamePair(namePairs, namPair.getName(), namPair.getMappedToName(), 0) != null;
    }

    public static boolean containsName(
        RiskDimNamePair[] namePair, 
        String name)
    {
        return getNamePair(namePair, name) != null;
    }

    public static boolean containsMapping(
        RiskDimNamePair[] namePair, 
        String mappedToName)
    {
        // Passes a null name, so only the mapped name is compared. The search starts from index 0.
        return getNamePair(namePair, null, mappedToName, 0) != null;
    }

    public static RiskDimNamePair getNamePair(
        RiskDimNamePair[] namePair, 
        String name)
    {
        return getNamePair(namePair, name, 0);
    }

    public static RiskDimNamePair getNamePair(
        RiskDimNamePair[] namePair, 
        String name,
        int start)
    {
        return getNamePair(namePair, name, null, start);
    }

    /**
     * Returns the first pair at or after start whose name and mapped name match
     * (case insensitive); a null argument matches any value.
     */
    public static RiskDimNamePair getNamePair(
        RiskDimNamePair[] namePair, 
        String name,
        String mappedToName,
        int start)
    {
        // A null array finds nothing. A start index at or beyond the length also returns null,
        // because the loop body never runs.
        if (namePair == null)
            return null;

        // Returns the first match only. To find later duplicates, call again with start set to one
        // past the index of the previous hit.
        for (int i = start; i < namePair.length; i++)
        {
            if ((name == null || name.equalsIgnoreCase(namePair[i].getName()))
            &&  (mappedToName == null || mappedToName.equalsIgnoreCase(namePair[i].getMappedToName())))
            {
                return namePair[i];
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty array, when the input is null or has no elements. Each output
     * slot lines up with the pair at the same index.
     */
    public static String[] getNames(RiskDimNamePair[] namePair)
    {
        int     length = namePair != null ? namePair.length : 0;
        String  names[];

        if (length == 0)
            return null;

        names = new String[length];

        for (int i = 0; i < length; i++)
            names[i] = namePair[i].getName();

        return names;
    }

    public static String[] getMappedToNames(RiskDimNamePair[] namePair)
    {
        int     length = namePair != null ? namePair.length : 0;
        String  mappedTonames[];

        if (length == 0)
            return null;

        mappedTonames = new String[length];

        for (int i = 0; i < length; i++)
            mappedTonames[i] = namePair[i].getMappedToName();

        return mappedTonames;
    }

}
