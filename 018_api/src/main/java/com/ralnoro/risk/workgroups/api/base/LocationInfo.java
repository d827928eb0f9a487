package com.ralnoro.risk.workgroups.api.base;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Getters and setters for where a group or solution keeps its data. Location options are kept out
 * of JSON in both directions.
 */
public interface LocationInfo {
    public void setLocation(String s);

    public String getLocation();

    /**
     * Type of the location, such as ABSOLUTE_PATH.
     */
    public void setLocationType(String s);

    public String getLocationType();

    /**
     * Place to store miscellaneous location options.
     */
    @JsonIgnore
    public String getLocationOptions();

    /**
     * Place to store miscellaneous location options.
     */
    @JsonIgnore
    public void setLocationOptions(String s);

    /**
     * Grid path is serialized as usual, unlike location options.
     */
    public String getGridPath();

    public void setGridPath(String s);

}
