/*
 * Adds a solution's twelve-byte code and the name of its subdirectory in the work group area to
 * the shared base fields. The type is bound to its own Jackson serializer and deserializer. The
 * version constructor passes its argument to BaseAttributes, and the no-argument constructor keeps
 * the default of 2. SolutionUtil compares both added fields when it matches solutions.
 */
package com.ralnoro.risk.workgroups.api.base;

import io.swagger.annotations.ApiModelProperty;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 *          SolutionSummaryAttributes is a subset of the detail atributes capturing an overall 
 *          definition of the solution.
 */
@JsonDeserialize(using = SolutionSummaryAttributesDeserializer.class)  
@JsonSerialize  (using = SolutionSummaryAttributesSerializer.class)
public class SolutionSummaryAttributes extends BaseAttributes
{
    // SolutionUtil compares this code, trimmed and ignoring case, as the last field tried in a
    // match.
    @ApiModelProperty(value="The SAS twelve byte code associated with the solution.", required=true)
    protected String twelveByte;
    @ApiModelProperty(value="The subdirectory which is created in the work group area for this solution.", required=false)
    protected String directoryName;

    public SolutionSummaryAttributes () {};
    public SolutionSummaryAttributes (int version)
    {
        super (version);
    }
    
    public String getTwelveByte ()
    {
        return twelveByte;
    }
    
    public void setTwelveByte (String twelveByte)
    {
        this.twelveByte = twelveByte;
    }
    
    public String getDirectoryName ()
    {
        return directoryName;
    }
    
    public void setDirectoryName (String directoryName)
    {
        this.directoryName = directoryName;
    }
}
