/*
 * Cube item holder whose id is derived rather than set on its own. The five-argument constructor
 * sets the fields and then asks computeId, which delegates to Base36.encodeId, for the id. The
 * setters for name and item type leave id as it was, so a caller who changes either must set the
 * id again, for example with setId(computeId(type, name)).
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item of a risk cube (risk factor, statistic, instrument variable...): its type, id, name,
 * label, position and links. The id is the item type's code followed by the base 36 name.
 */
public class Variable implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Both kinds start as none, so a Variable built by the no-argument constructor begins with
     * non-null kinds.
     */
    private ItemType itemType = ItemType.none;
    private ItemSubType itemSubType = ItemSubType.none;
    private String id;
    private String name;
    private String label;
    private String description;
    private int index;
    private List<Link> links = new ArrayList<Link>();

    public Variable()
    {
    }

    public Variable( ItemType itemType, String name, String label, int index )
    {
        // Items without a sub-kind go through the full constructor with ItemSubType.none, so their
        // id is computed the same way.
        this( itemType, ItemSubType.none, name, label, index );
    }

    public Variable( ItemType itemType, ItemSubType itemSubType, String name, String label, int index )
    {
        this.itemType = itemType;
        this.itemSubType = itemSubType;
        this.name = name;
        this.label = label;
        this.index = index;
        this.id = computeId( itemType, name );
    }

    /**
     * Static, so the id of an item can be worked out from its type and name without building a
     * Variable.
     */
    public static String computeId( ItemType itemType, String name )
    {
        return Base36.encodeId( itemType, name );
    }

    public ItemType getItemType()
    {
        return itemType;
    }

    public void setItemType( ItemType itemType )
    {
        this.itemType = itemType;
    }

    public ItemSubType getItemSubType()
    {
        return itemSubType;
    }

    public void setItemSubType( ItemSubType itemSubType )
    {
        this.itemSubType = itemSubType;
    }

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel( String label )
    {
        this.label = label;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex( int index )
    {
        this.index = index;
    }

    public List<Link> getLinks()
    {
        return links;
    }

    public void setLinks( List<Link> links )
    {
        // A null list is replaced by a new empty one, so getLinks returns a list whatever was
        // passed here.
        this.links = links == null ? new ArrayList<Link>() : links;
    }

    @Override
    public String toString()
    {
        // Description and links are left out of this text.
        return "itemType=" + itemType + " itemSubType=" + itemSubType + " id=" + id + " name=" + name
            + " label=" + label + " index=" + index;
    }
}
