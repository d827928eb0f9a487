package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * This class writes a MipProgramRep instance out to the current JSON generator's output stream. It has the ability to
 * optionally only generate the ID field, or to generate the contents.
 *
 */
public class MipProgramRepSerializer extends MipDataSerializer<MipProgramRep>
{
   /**
    * Write the contents of the MipProgramRep to the JSON writer.
    * @param programRep The MipProgramRep instance to write to JSON.
    * @param jgen The current JSON writer.
    * @param provider The current Jackson serializer.
    */
   @Override
   public void serialize(MipProgramRep programRep, JsonGenerator jgen, SerializerProvider provider)
         throws IOException, JsonProcessingException
   {
      // The generator is stored on the base class for use by its other methods during this call.
      this.jgen = jgen;

      jgen.writeStartObject();

      // Always write the ID for bookkeeping purposes.
      jgen.writeNumberField("id", programRep.getId());

      // keyFieldOnly is set by the mitigation map item serializer so that a nested method
      // reference holds only its ID.
      if (!keyFieldOnly)
      {
         jgen.writeStringField("name", programRep.getName());
         jgen.writeStringField("description", programRep.getDescription());
         // Object fields go through the mapper, so nested values use any serializer it has
         // registered for them. Null and empty values are left out because of the NON_EMPTY
         // inclusion.
         jgen.writeObjectField("type", programRep.getType());
         jgen.writeStringField("codeText", programRep.getCode());
         jgen.writeStringField("createdBy", programRep.getCreatedBy());
         jgen.writeStringField("modifiedBy", programRep.getModifiedBy());
         jgen.writeStringField("modifiedTimeStamp", programRep.getModifiedTimeStamp());
         jgen.writeObjectField("sequence", programRep.getSequence());
         jgen.writeObjectField("outputVars", programRep.getOutputVariables());
      }

      jgen.writeEndObject();
   }
}
