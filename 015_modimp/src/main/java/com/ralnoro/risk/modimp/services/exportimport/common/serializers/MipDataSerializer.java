/*
 * Base for the custom rep serializers, holding the last generator used and a keyFieldOnly flag
 * that other serializers switch on to ask for only the key field.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;

public abstract class MipDataSerializer<T> extends JsonSerializer<T> {
    protected JsonGenerator jgen;
    protected boolean keyFieldOnly = false;

    protected MipDataSerializer()
    {

    }
    
    public void setKeyFieldOnly(boolean keyFieldOnly)
    {
    	this.keyFieldOnly = keyFieldOnly;
    }
}
