/*
 * Jackson serializer named on BaseAttributes. serialize passes the object, the generator and the
 * provider unchanged to the inherited write and adds no output of its own.
 */
package com.ralnoro.risk.workgroups.api.base;

import com.ralnoro.risk.workgroups.api.json.RWGJsonSerializer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

class BaseAttributesSerializer extends RWGJsonSerializer<BaseAttributes>
{
  
    @Override
    public void serialize (BaseAttributes wa, JsonGenerator jsonGenerator,
                           SerializerProvider provider) throws IOException,
                                                              JsonProcessingException
    {
        super.write (wa, jsonGenerator, provider);
    }
}
