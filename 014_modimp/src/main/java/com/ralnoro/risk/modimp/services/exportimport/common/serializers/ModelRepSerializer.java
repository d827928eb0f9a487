package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.model.reps.ModelRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes a model for an export through the export's own ModelRepSerializer: its key alone when
 * nested under a model group, else all its fields and variables.
 * @see MipObjectMapper
 */
public class ModelRepSerializer extends MipDataSerializer<ModelRep>
{
   private final com.ralnoro.risk.modimp.services.exportimport.ModelRepSerializer writer =
         new com.ralnoro.risk.modimp.services.exportimport.ModelRepSerializer();

   @Override
   public void serialize(ModelRep modelRep, JsonGenerator jgen, SerializerProvider provider) throws IOException
   {
      // Each serializer has its own wrapped writer, and its key-only setting is copied from this
      // serializer before every model.
      writer.setKeyFieldOnly(keyFieldOnly);
      writer.serialize(modelRep, jgen, provider);
   }
}
