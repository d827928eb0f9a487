/*
 * Writes a mitigation map item as an object with its type and its method, and reduces the method
 * to its key field.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

public class MitigationMapItemRepSerializer extends MipDataSerializer<MitigationMapItemRep>
{

    @Override
    public void serialize(MitigationMapItemRep mitigationMapItemRep, JsonGenerator jgen,
            SerializerProvider provider) throws IOException, JsonProcessingException {

        // The codec must be a MipObjectMapper, or this cast throws ClassCastException. The lookup
        // returns the same MipProgramRepSerializer instance that the mapper registered with
        // Jackson, so setting its flag here changes how the nested method is written.
        MipObjectMapper mapper = (MipObjectMapper)jgen.getCodec();
        MipProgramRepSerializer ser = (MipProgramRepSerializer)mapper.getMipSerializerForClass(MipProgramRep.class);

        // Only the key field of the method is written inside a map item
        ser.setKeyFieldOnly(true);

        this.jgen = jgen;
        jgen.writeStartObject();
        jgen.writeStringField("type", mitigationMapItemRep.getType());
        jgen.writeObjectField("method", mitigationMapItemRep.getMethod());
        jgen.writeEndObject();

        // Turning the flag back off restores full output for programs written elsewhere through
        // this mapper.
        ser.setKeyFieldOnly(false);
        
    }

}
