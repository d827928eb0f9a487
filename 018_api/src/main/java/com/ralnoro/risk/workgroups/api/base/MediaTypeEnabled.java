package com.ralnoro.risk.workgroups.api.base;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 *          MediaTypeEnabled is interface which can be applied to any class which enables the application to 
 *          eventually be able to determine the media type to utilize for the serialization/deserialization.
 */
public interface MediaTypeEnabled
{
    /**
     * Ignored by Jackson so the media type never appears as a JSON property.
     */
    @JsonIgnore
    public String getMediaType();
    
    @JsonIgnore
    public void setMediaType(String mediaType);
}
