/*
 * Data holder for one node of a folder tree: each Folder keeps its own resources and a list of
 * child Folder objects, so a whole tree hangs from one root. The JSON form is written and read by
 * FolderWriter and FolderReader, not by bean introspection. Both lists start empty and their
 * getters hand out the live lists, so callers build the tree by adding to them in place.
 */
package com.ralnoro.analytics.riskhp.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A folder of the risk computing server's resources: its resources (cube details when the
 * resource media type is the cube summary type) and its sub-folders.
 */
@JsonSerialize(using=FolderWriter.class)
@JsonDeserialize(using=FolderReader.class)
public class Folder implements Serializable
{
    /**
     * Fixed so Java serialization does not derive an id from the shape of the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starts at 1 for each new Folder until setVersion changes it.
     */
    private int version = 1;
    private String name;
    private String label;
    private String resourceMediaType;
    /**
     * Elements are plain Object because what they hold depends on resourceMediaType; the empty
     * list means a folder with no resources has a list, not null.
     */
    private List<Object> resources = new ArrayList<Object>(0);
    private List<Folder> folders = new ArrayList<Folder>(0);

    public int getVersion()
    {
        return version;
    }

    public void setVersion( int version )
    {
        this.version = version;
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

    public String getResourceMediaType()
    {
        return resourceMediaType;
    }

    public void setResourceMediaType( String resourceMediaType )
    {
        this.resourceMediaType = resourceMediaType;
    }

    public List<Object> getResources()
    {
        return resources;
    }

    public void setResources( List<Object> resources )
    {
        this.resources = resources;
    }

    public List<Folder> getFolders()
    {
        return folders;
    }

    public void setFolders( List<Folder> folders )
    {
        this.folders = folders;
    }
}
