/*
 * Jackson serializer named by SolutionDetailsGroup's @JsonSerialize annotation; it is
 * package-private and adds no logic of its own.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.json.RWGJsonSerializer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

class SolutionDetailsGroupSerializer extends RWGJsonSerializer<SolutionDetailsGroup> {

    @Override
    public void serialize(final SolutionDetailsGroup value,
                          final JsonGenerator jsonGenerator,
                          final SerializerProvider provider) throws IOException, JsonProcessingException {

        // All output comes from the inherited write with the same value, generator and provider,
        // so any change to the JSON shape belongs in RWGJsonSerializer.
        super.write( value, jsonGenerator, provider );
    }
}
