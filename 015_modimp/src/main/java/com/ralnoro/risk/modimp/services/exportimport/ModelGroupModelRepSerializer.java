package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * This class is responsible for serializing instances of ModelGroupModelRep (aka, the relationship between a model
 * and its model group).
 *
 */
public class ModelGroupModelRepSerializer extends MipDataSerializer<ModelGroupModelRep>
{
   /**
    * Nothing is toggled here, so how the model is written depends on the caller's setting. Under
    * ModelGroupRepSerializer the model is written as its ID only.
    */
   @Override
   public void serialize(ModelGroupModelRep modelGroupModelRep, JsonGenerator jgen, SerializerProvider provider)
         throws IOException, JsonProcessingException
   {
      this.jgen = jgen;
      jgen.writeStartObject();

      jgen.writeObjectField("override", modelGroupModelRep.getOverride());

      // The model group is not written, since this is serialized as part of its model group; only the model is.
      jgen.writeObjectField("model", modelGroupModelRep.getModel());

      jgen.writeEndObject();
   }
}
