/*
 * Jackson serializer that UserDetails names in its @JsonSerialize annotation; package-private and
 * stateless.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.json.TopLevelObjSerializer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

class UserDetailsSerializer extends TopLevelObjSerializer<UserDetails> {
    
    @Override
    public void serialize(final UserDetails value,
                          final JsonGenerator jsonGenerator,
                          final SerializerProvider provider) throws IOException, JsonProcessingException {
       
        // Delegates unchanged to the inherited write, so the JSON layout of UserDetails is decided
        // in TopLevelObjSerializer.
        super.write( value, jsonGenerator, provider );
    }

}
