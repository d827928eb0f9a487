package com.ralnoro.risk.workgroups.api.base;

import io.swagger.annotations.ApiModelProperty;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 *          SolutionDetailAttributes provides the location of the data definition.
 */

@JsonDeserialize(using = SolutionDetailAttributesDeserializer.class)  
@JsonSerialize  (using = SolutionDetailAttributesSerializer.class)
public class SolutionDetailAttributes extends SolutionSummaryAttributes implements LocationDefinitionEnabled
{    
    // Hidden from JSON and the API model; its values are exposed instead through the flattened
    // location, type and grid path accessors below.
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
    
    // Never returns null; a missing definition is created on demand so the delegating accessors
    // can always call through it.
    @Override
    public LocationDefinition getLocationDefinition ()
    {
        if (locationDefinition == null) locationDefinition = new LocationDefinition ();
        return locationDefinition;
    }

    // A null argument is replaced by an empty definition, keeping the never-null rule.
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
    
}
