package com.ralnoro.analytics.riskhp.api;

import java.io.Serializable;

/**
 * What the risk computing server knows of one stored resource: its name (with and without the
 * type extension), label, type, place (application, work group, relative path) and time of last
 * change.
 */
public class ResourceInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String label;
    /**
     * The type and the other fields stay null until set. Nothing here checks that the type agrees
     * with the name's extension.
     */
    private ResourceType type;
    private String application;
    private String workGroup;
    private String relPath;
    /**
     * Stays 0 until setLastModified is called.
     */
    private long lastModified;

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    /** The name without its type extension ("rates.cube" gives "rates"). */
    public String getNameNoExtension()
    {
        // Only the part after the last dot is cut: "a.b.cube" gives "a.b", ".cube" gives "" and
        // "rates" stays "rates". A null name gives null.
        int dot = name == null ? -1 : name.lastIndexOf( '.' );
        return dot < 0 ? name : name.substring( 0, dot );
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel( String label )
    {
        this.label = label;
    }

    public ResourceType getType()
    {
        return type;
    }

    public void setType( ResourceType type )
    {
        this.type = type;
    }

    public String getApplication()
    {
        return application;
    }

    public void setApplication( String application )
    {
        this.application = application;
    }

    public String getWorkGroup()
    {
        return workGroup;
    }

    public void setWorkGroup( String workGroup )
    {
        this.workGroup = workGroup;
    }

    public String getRelPath()
    {
        return relPath;
    }

    public void setRelPath( String relPath )
    {
        this.relPath = relPath;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public void setLastModified( long lastModified )
    {
        this.lastModified = lastModified;
    }
}
