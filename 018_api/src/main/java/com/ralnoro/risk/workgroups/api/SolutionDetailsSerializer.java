/*
 * Jackson serializer that SolutionDetails names in its @JsonSerialize annotation; being
 * package-private, it is reached through that annotation or from this package.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.json.TopLevelObjSerializer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

class SolutionDetailsSerializer extends TopLevelObjSerializer<SolutionDetails> {
    
    @Override
    public void serialize(final SolutionDetails value,
                          final JsonGenerator jsonGenerator,
                          final SerializerProvider provider) throws IOException, JsonProcessingException {
       
        // Delegates unchanged to TopLevelObjSerializer.write, so the JSON layout is decided there.
        super.write( value, jsonGenerator, provider );
    }

}
