/*
 * Jackson serializer named on SolutionSummaryAttributes. serialize hands the object, the generator
 * and the provider unchanged to the inherited write, which produces the whole output.
 */
package com.ralnoro.risk.workgroups.api.base;

import com.ralnoro.risk.workgroups.api.json.RWGJsonSerializer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

class SolutionSummaryAttributesSerializer extends RWGJsonSerializer<SolutionSummaryAttributes>
{
  
    @Override
    public void serialize (SolutionSummaryAttributes wa, JsonGenerator jsonGenerator,
                           SerializerProvider provider) throws IOException,
                                                              JsonProcessingException
    {
        super.write (wa, jsonGenerator, provider);
    }
}
