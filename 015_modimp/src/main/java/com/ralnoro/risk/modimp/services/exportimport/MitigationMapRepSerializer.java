/*
 * Writes a mitigation map as one JSON object holding its id, name, description and audit fields,
 * followed by its entries under "mapEntries". It never checks the inherited key-field-only flag,
 * so every field is written each time a map is serialized.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * This serializer generates a to-spec JSON file representing this MitigationMapRep instance.
 *
 */
public class MitigationMapRepSerializer extends MipDataSerializer<MitigationMapRep>
{
   @Override
   public void serialize(MitigationMapRep mitigationMapRep, JsonGenerator jgen, SerializerProvider provider)
         throws IOException, JsonProcessingException
   {
      this.jgen = jgen;

      jgen.writeStartObject();

      // Write the mitigation map data out to the stream.
      jgen.writeNumberField("id", mitigationMapRep.getId());
      jgen.writeStringField("name", mitigationMapRep.getName());
      jgen.writeStringField("description", mitigationMapRep.getDescription());
      jgen.writeStringField("createdBy", mitigationMapRep.getCreatedBy());
      jgen.writeStringField("modifiedBy", mitigationMapRep.getModifiedBy());
      jgen.writeStringField("modifiedTimeStamp", mitigationMapRep.getModifiedTimeStamp());
      // writeObjectField hands the entries to the generator's codec, the MipObjectMapper, so
      // entries whose class has a serializer registered there, such as MitigationMapItemRep, are
      // written by that serializer.
      jgen.writeObjectField("mapEntries", mitigationMapRep.getMapEntries());

      jgen.writeEndObject();
   }
}
