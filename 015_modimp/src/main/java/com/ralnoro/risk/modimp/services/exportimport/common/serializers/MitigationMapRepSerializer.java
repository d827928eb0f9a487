/*
 * Writes a mitigation map as a flat JSON object with its id, its descriptive and audit fields and
 * its map entries, in that fixed order.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

public class MitigationMapRepSerializer extends MipDataSerializer<MitigationMapRep>
{

    @Override
    public void serialize(MitigationMapRep mitigationMapRep, JsonGenerator jgen, SerializerProvider provider) throws IOException,
        JsonProcessingException {

        this.jgen = jgen;
        jgen.writeStartObject();
        // The id field is filled from getSk.
        jgen.writeNumberField("id", mitigationMapRep.getSk());
        jgen.writeStringField("name", mitigationMapRep.getName());
        jgen.writeStringField("description", mitigationMapRep.getDescription());
        jgen.writeStringField("createdBy", mitigationMapRep.getCreatedBy());
        jgen.writeStringField("modifiedBy", mitigationMapRep.getModifiedBy());
        jgen.writeStringField("modifiedTimeStamp", mitigationMapRep.getModifiedTimeStamp());
        jgen.writeStringField("developer", mitigationMapRep.getDeveloper());
        // Entries are written through the generator's codec, so each one uses whatever serializer
        // the mapper has registered for its class. A MitigationMapItemRep entry, for example, goes
        // through MitigationMapItemRepSerializer and has its method cut down to the key field.
        jgen.writeObjectField("mapEntries", mitigationMapRep.getMapEntries());
        jgen.writeEndObject();
    }
    
}
