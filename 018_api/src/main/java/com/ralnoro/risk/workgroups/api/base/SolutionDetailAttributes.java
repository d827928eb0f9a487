/*
 * Gives a solution summary a data location by holding a LocationDefinition and exposing its fields
 * as flat properties. These are the location, the location type, the grid path, and the options as
 * JSON text. The definition object itself is hidden from JSON and the API model. Every flat
 * accessor goes through getLocationDefinition, which recreates the definition if it is null. The
 * same class also acts as the LocationDefinitionEnabled holder.
 */
package com.ralnoro.risk.workgroups.api.base;

import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;

/**
 *          SolutionDetailAttributes provides the location of the data definition.
 */

@JsonDeserialize(using = SolutionDetailAttributesDeserializer.class)  
@JsonSerialize  (using = SolutionDetailAttributesSerializer.class)
public class SolutionDetailAttributes extends SolutionSummaryAttributes implements LocationDefinitionEnabled, LocationInfo
{    
    // Created when the object is built; the getter and setter keep it non-null from then on.
    @JsonIgnore
    @ApiModelProperty(hidden=true)
    protected LocationDefinition locationDefinition = new LocationDefinition ();  

    public SolutionDetailAttributes ()
    {
    };
    public SolutionDetailAttributes (int version)
    {
        super (version);
    }
    
    @Override
    public LocationDefinition getLocationDefinition ()
    {
        if (locationDefinition == null) locationDefinition = new LocationDefinition ();
        return locationDefinition;
    }

    // A null argument is replaced by an empty definition, which clears every location field. A
    // non-null definition is stored itself, so later changes to it show through the flat
    // properties.
    @Override
    public void setLocationDefinition (LocationDefinition location)
    {
        if (location == null) location = new LocationDefinition ();
        locationDefinition = location;
    }
    
    @ApiModelProperty(value="Solution data location for this group.", required=false)
    public String getLocation ()
    {
        return getLocationDefinition().getLocation ();
    }
    
    public void setLocation (String location)
    {
        getLocationDefinition().setLocation (location );
    }
    @ApiModelProperty(value="Type of location defined in solution location, such as ABSOLUTE_PATH.", required=false)
    public String getLocationType ()
    {
        return getLocationDefinition().getType ();
    }
    public void setLocationType (String s)
    {
        getLocationDefinition().setType (s);
    } 
    @ApiModelProperty(value="If this solution has a grid path associated with it, returns the grid path", required=false)
    public String getGridPath ()
    {
        return getLocationDefinition().getGridPath ();
    }
    
    public void setGridPath (String g)
    {
        getLocationDefinition().setGridPath (g);
    }
    
    /**
     * The location options as JSON text of a map of names to values; null when there are none.
     */
    public String getLocationOptions ()
    {
        // Writes the map with a new Jackson ObjectMapper, so a map of mode to fast becomes
        // {"mode":"fast"}. An IOException is rethrown unchecked as IllegalStateException.
        Map<String, String> options = getLocationDefinition().getOptions ();
        if (options == null) return null;
        try
        {
            return new ObjectMapper ().writeValueAsString (options);
        }
        catch (IOException e)
        {
            throw new IllegalStateException (e);
        }
    }

    /**
     * Sets the location options from JSON text of a map of names to values; null or blank text
     * clears them.
     */
    public void setLocationOptions (String s)
    {
        if (s == null || s.trim ().length () == 0)
        {
            getLocationDefinition().setOptions (null);
            return;
        }
        try
        {
            // The anonymous TypeReference gives Jackson the String-to-String map type to build.
            // Text that is not a JSON object, such as [1,2], raises an IOException, which is
            // rethrown as IllegalArgumentException carrying the text.
            Map<String, String> options = new ObjectMapper ().readValue (s, new TypeReference<Map<String, String>> () {});
            getLocationDefinition().setOptions (options);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException ("Location options are not a JSON object: " + s, e);
        }
    }
}
