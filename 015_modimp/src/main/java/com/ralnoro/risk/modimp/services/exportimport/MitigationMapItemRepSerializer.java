package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * This is the serializer for MitigationMapItemRep instances.
 *
 */
public class MitigationMapItemRepSerializer extends MipDataSerializer<MitigationMapItemRep>
{

   /**
    * This method generates the JSON to represent the mitigation map item.
    *
    * @param mitigationMapItemRep The mitigation map item to write to the JSON stream.
    * @param jgen The {@code JsonGenerator} to use to generate the contents.
    * @param provider The {@code SerializerProvider} used to drive the serialization.
    */
   @Override
   public void serialize(MitigationMapItemRep mitigationMapItemRep, JsonGenerator jgen, SerializerProvider provider)
         throws IOException, JsonProcessingException
   {
      // Get the master mapper so we can retrieve the program serializer to temporarily make it be in key field mode.
      MipObjectMapper mapper = (MipObjectMapper)jgen.getCodec();
      // This cast requires the generator's codec to be a MipObjectMapper. Under a plain
      // ObjectMapper it throws ClassCastException.
      MipProgramRepSerializer ser = (MipProgramRepSerializer) mapper.getMipSerializerForClass(MipProgramRep.class);
      // The flag is set on the shared instance, so every program written until it is reset gets
      // only its ID.
      ser.setKeyFieldOnly(true);
      this.jgen = jgen;

      jgen.writeStartObject();

      // The type identifies whether this is a preprocess or postprocess method association.
      jgen.writeStringField("type", mitigationMapItemRep.getType());

      // The method is written with only its ID so the importer can look it up in the target.
      jgen.writeObjectField("method", mitigationMapItemRep.getMethod());
      jgen.writeEndObject();

      // Reset the program serializer to revert to serializing every field.
      ser.setKeyFieldOnly(false);
   }
}
