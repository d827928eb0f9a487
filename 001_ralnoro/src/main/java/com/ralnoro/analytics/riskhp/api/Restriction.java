package com.ralnoro.analytics.riskhp.api;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A restriction of a statistic to one item: the item's type and id, and whether the item is
 * included or excluded.
 */
@JsonSerialize(using=RestrictionWriter.class)
public class Restriction implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Only a serializer is named, so reading JSON into this class uses Jackson's bean handling.
     * That needs the no-argument constructor and the setters.
     */
    private String type;
    private String id;
    /**
     * False until set, which means excluded.
     */
    private boolean include;

    public Restriction()
    {
    }

    public Restriction( String type, String id, boolean include )
    {
        this.type = type;
        this.id = id;
        this.include = include;
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public boolean getInclude()
    {
        return include;
    }

    public void setInclude( boolean include )
    {
        this.include = include;
    }
}
