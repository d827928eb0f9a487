/*
 * Jackson serializer that writes a Restriction as a flat object holding its type, id and include
 * flag.
 */
package com.ralnoro.analytics.riskhp.api;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

class RestrictionWriter extends JsonSerializer<Restriction> {

    @Override
    public void serialize(Restriction value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {

        // These field names define the JSON shape clients see, so renaming one changes the wire
        // format.
        jgen.writeStartObject();
        jgen.writeStringField("type", value.getType());
        jgen.writeStringField("id", value.getId());
        jgen.writeBooleanField("include", value.getInclude());
        jgen.writeEndObject();

    }

}
