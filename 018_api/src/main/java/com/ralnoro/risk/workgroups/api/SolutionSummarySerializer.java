/*
 * Jackson serializer that SolutionSummary names in its @JsonSerialize annotation; it is
 * package-private and holds no state.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.json.TopLevelObjSerializer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

class SolutionSummarySerializer extends TopLevelObjSerializer<SolutionSummary> {
    
    @Override
    public void serialize(final SolutionSummary value,
                          final JsonGenerator jsonGenerator,
                          final SerializerProvider provider) throws IOException, JsonProcessingException {
       
        // Passes the value, generator and provider straight to the inherited write, so the JSON
        // layout is decided in TopLevelObjSerializer.
        super.write( value, jsonGenerator, provider );
    }

}
