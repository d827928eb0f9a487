/*
 * Writes the link between a model group and a model as an object whose two override fields are
 * optional and whose model is always present.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

public class ModelGroupModelRepSerializer extends MipDataSerializer<ModelGroupModelRep>
{

    @Override
    public void serialize(ModelGroupModelRep modelGroupModelRep, JsonGenerator jgen, SerializerProvider provider)
        throws IOException, JsonProcessingException
    {

        this.jgen = jgen;
        jgen.writeStartObject();
        // Each override field is left out entirely when null rather than written as JSON null, so
        // a missing key in the output means the value was null.
        if (modelGroupModelRep.getOverride() != null)
        {
            jgen.writeObjectField("override", modelGroupModelRep.getOverride());
        }
        if (modelGroupModelRep.getOverrideMethod() != null) {
            jgen.writeStringField("overrideMethod", modelGroupModelRep.getOverrideMethod());
        }
        // The model is written through the codec, so the mapper's registered ModelRepSerializer
        // handles it when it is a ModelRep.
        jgen.writeObjectField("model", modelGroupModelRep.getModel());
        jgen.writeEndObject();
    }

}
