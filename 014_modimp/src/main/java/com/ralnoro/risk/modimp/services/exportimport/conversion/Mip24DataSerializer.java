/*
 * Base for the MIP serializers, holding a generator reference and a keyFieldOnly flag, false by
 * default, that can be set on the instance returned by getMipSerializerForClass.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;

/**
 * Abstract class for all serializers
 * @param <T> serializable object
 */
public abstract class Mip24DataSerializer<T> extends JsonSerializer<T> {

    protected JsonGenerator jgen;
    protected boolean keyFieldOnly = false;
    
    protected Mip24DataSerializer() {
    }
    
    public void setKeyFieldOnly(boolean keyFieldOnly) {
        this.keyFieldOnly = keyFieldOnly;
    }

}
