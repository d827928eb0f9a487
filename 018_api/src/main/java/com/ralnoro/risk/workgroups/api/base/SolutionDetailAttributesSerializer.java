/*
 * Jackson serializer named on SolutionDetailAttributes. serialize hands the object, the generator
 * and the provider unchanged to the inherited write, which produces the whole output.
 */
package com.ralnoro.risk.workgroups.api.base;

import com.ralnoro.risk.workgroups.api.json.RWGJsonSerializer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

class SolutionDetailAttributesSerializer extends RWGJsonSerializer<SolutionDetailAttributes>
{
  
    @Override
    public void serialize (SolutionDetailAttributes wa, JsonGenerator jsonGenerator,
                           SerializerProvider provider) throws IOException,
                                                              JsonProcessingException
    {
        super.write (wa, jsonGenerator, provider);
    }
}
