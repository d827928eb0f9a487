/*
 * Holds the identifying fields shared by the API's JSON objects: id, name, display name,
 * description, links and a JSON format version. The class is bound to its own Jackson serializer
 * and deserializer classes. Subclasses add their own fields on top and inherit the version
 * handling. setVersionFromMediaType reads a version number out of a media type string, and each
 * setter stores its value as given.
 */
package com.ralnoro.risk.workgroups.api.base;

import com.ralnoro.commons.rest.links.Link;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 *          A top level class which contains a standard set of attributes that can be shared by all
 *          RWG api classes requiring this level of information. 
 */
@JsonDeserialize(using = BaseAttributesDeserializer.class)
@JsonSerialize  (using = BaseAttributesSerializer.class)
public class BaseAttributes
{
    @ApiModelProperty(value="Object Identifier.", required=true)
    protected String id;
    @ApiModelProperty(value="Object Name.", required=true)
    protected String name;
    @ApiModelProperty(value="Display Name. This should be utilize by the client if not blank." )
    protected String displayName;
    @ApiModelProperty(value="Description of this objects contents.")
    protected String description;    
    @ApiModelProperty(value="Links", readOnly=true)
    protected List<Link> links;
    // Objects built without a version argument start at 2, while setVersionFromMediaType falls
    // back to 1 when it finds no usable version.
    @ApiModelProperty(value="Version of the json object.")
    protected Integer version = 2; 
   
    // Every field starts null except version, which keeps its default of 2.
    public BaseAttributes () { };
    
    // Stores the given version in place of the default of 2.
    public BaseAttributes (int version)
    {
        this.version = version;
    }
    
    // Copies id, display name, name, description and version from bd, which must not be null.
    // Links are not copied, so the new object has a null link list.
    public BaseAttributes (BaseAttributes bd)
    {
        setId (bd.getId ());
        setDisplayName (bd.getDisplayName ());
        setName        (bd.getName ());
        setDescription (bd.getDescription ());
        setVersion     (bd.getVersion ());
    }
    
    // The version stays at its default of 2, and description and links stay null.
    public BaseAttributes (String id, String name, String displayName)
    {
        this.id          = id;
        this.name        = name;
        this.displayName = displayName;
    }
    
    // Unboxes the Integer field. It starts at 2 and setVersion only stores int values, so it is
    // not null through the methods shown.
    public int getVersion ()
    {
        return version;
    }
    
    public void setVersion (int version)
    {
        this.version = version;
    }
    
    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public String getDisplayName ()
    {
        return displayName;
    }

    public void setDisplayName (String displayName)
    {
        this.displayName = displayName;
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }
   

     
    public String getDescription ()
    {
        return description;
    }

    public void setDescription (String description)
    {
        this.description = description;
    }

    public List<Link> getLinks ()
    {
        return links;
    }

    // Keeps the caller's list itself, so later changes to that list show through getLinks.
    public void setLinks (List<Link> slinks)
    {
        this.links = slinks;
    }
    
    // A null link is ignored. The list is created on first use, so getLinks returns null until a
    // link is added or a list is set.
    public void addLink (Link link)
    {
        if (link == null) return;
        if (links == null) links = new ArrayList<Link>();
        links.add(link);
    }
    
    // JsonIgnore stops Jackson from treating this as a property setter. The version becomes 1 when
    // the media type is null or blank, has no version= tag, has nothing after the tag, or its
    // value does not parse as an integer.
    @JsonIgnore 
    protected void setVersionFromMediaType (String mediaType)
    {
      int    newVersion  = 1;    
      
       if ((mediaType != null) && (mediaType.trim().length() != 0))
       {
           // Lower-casing makes the tag search case-insensitive, so 'application/json;Version=3'
           // is searched as 'application/json;version=3'.
           String slice = mediaType.toLowerCase().trim();
           
           String versionTag = "version=";
           int idx = slice.indexOf (versionTag);
           if (idx != -1)
           { 
               // Moves idx past 'version=' to the first character of the value. The bounds check
               // stops a tag at the very end of the string from reaching substring.
               idx += versionTag.length();
               if (idx < slice.length()) // slice to where you need to be and look for ;
               {
                   slice = slice.substring (idx); // slice to where the versions are.
                   idx = slice.indexOf (";");
                   // Takes the text up to the next ';', or to the end if there is none, so
                   // 'version=3;q=1' gives '3' and 'version=4' gives '4'.
                   String versionStr = (idx == -1 ? slice : slice.substring (0, idx));
                   
                   try
                   {
                       // Text such as ' 3' (left by 'version= 3') or '3.0' fails to parse here,
                       // and the version stays 1.
                       newVersion = Integer.parseInt (versionStr);
                   }
                   catch (Exception w)
                   {
                       // not going to address this as the version will remain at the default.
                   }
               }
           }
       }
       // A version is always stored, overwriting any earlier value, even when no version was
       // found.
       setVersion (newVersion);
    }   
    
    // True for a null collection or one of size zero.
    protected boolean isEmpty (Collection c)
    {
        return (c == null || c.size () == 0);
    }
};
