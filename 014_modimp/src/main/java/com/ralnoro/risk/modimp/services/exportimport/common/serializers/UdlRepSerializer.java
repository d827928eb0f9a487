/*
 * Writes a UDL as a JSON object holding its code and its output variables. The code is left out
 * when the hidden flag has been set. Callers must call setHidden before serialize, because the
 * flag stays as set across calls.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import java.io.IOException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes a model group's UDL; the code of a hidden model group's UDL is left out.
 */
public class UdlRepSerializer extends MipDataSerializer<UdlRep> {

    /**
     * Starts false, so a fresh serializer writes the code until setHidden(true) is called.
     */
    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * For hidden false the output is {"code":...,"outputVariables":...}; for hidden true it is
     * only {"outputVariables":...}.
     */
    @Override
    public void serialize(UdlRep udlRep, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        this.jgen = jgen;
        jgen.writeStartObject();
        // Only the code field depends on the flag; the output variables are written in both cases.
        if (!hidden) {
            jgen.writeStringField("code", udlRep.getCode());
        }
        // Hands the whole list to the generator in one call instead of writing each element here.
        jgen.writeObjectField("outputVariables", udlRep.getOutputVariables());
        jgen.writeEndObject();
    }
}
