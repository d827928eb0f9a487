/*
 * Holds one data location: its location text, a type string, an optional grid path and a map of
 * extra options. populate copies another definition into this one and gives it its own options
 * map. The four-argument constructor and setOptions keep the map they are given rather than
 * copying it. Both reset and populate(null) set all four fields to null.
 */
package com.ralnoro.risk.workgroups.api.base;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

/** 
 * 
 *          LocationDefinition represents a generic definition of a data location inluding the type,
 *          location and the options.
 */
public class LocationDefinition
{
    @ApiModelProperty(value="Solution data location for this group.", required=false)
    protected String location;
    @ApiModelProperty(value="Type of location defined in solution location, such as ABSOLUTE_PATH.", required=false)
    protected String type;     
    @ApiModelProperty(value="Additional options required to interact with location.", required=false) 
    protected Map<String, String> options;
    @ApiModelProperty(value="If this solution has a grid path associated with it, returns the grid path", required=false) 
    protected String gridPath;

    public LocationDefinition () 
    {
    }
    
    /**
     * The options map is stored itself, so later changes to it by the caller show here.
     */
    public LocationDefinition (String location, String type, String gridPath, Map<String, String> options)
    {
        this.location = location;
        this.type     = type;
        this.gridPath = gridPath;
        this.options  = options;
    }
    /**
     * A null info clears all four fields, the same as reset. The options are copied into a new
     * HashMap, so later changes to info's map do not reach this one. A null map on info stays null
     * here.
     */
    public void populate (LocationDefinition info)
    {
        if (info == null)
        {
            location = null;
            type     = null;
            gridPath = null;
            options  = null;
            return;
        }
        location = info.location;
        type     = info.type;
        gridPath = info.gridPath;
        if (info.options == null)
            options  = null;
        else
        {
            options = new HashMap <String, String>();
            options.putAll (info.options);
        }
    }
    public void reset ()
    {
        location = null;
        type     = null;
        gridPath = null;
        options  = null;
    }
    public void setLocation (String location)
    {
        this.location = location;
    }
    
    public String getLocation ()
    {
        return this.location;
    }
    
    public void setType (String locationType)
    {
        this.type = locationType;
    }
    public String getType ()
    {
        return this.type;
    }
    
    public Map <String, String> getOptions ()
    {
        return options;
    }
    
    public void setOptions (Map <String, String>  s)
    {
        options = s;
    }
    
    public String getGridPath ()
    {
        return gridPath;
    }
    
    public void setGridPath (String g)
    {
        gridPath = g;
    }
}
