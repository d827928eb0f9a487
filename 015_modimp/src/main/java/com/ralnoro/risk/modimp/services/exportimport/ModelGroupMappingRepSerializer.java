package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * This serializer generates a to-spec JSON file representing this ModelGroupMapRep instance.
 *
 */
public class ModelGroupMappingRepSerializer extends MipDataSerializer<ModelGroupMapRep>
{
   @Override
   public void serialize(ModelGroupMapRep modelGroupMappingRep, JsonGenerator jgen, SerializerProvider provider)
         throws IOException, JsonProcessingException
   {
      this.jgen = jgen;

      // Get the master mapper so we can retrieve the model group serializer to temporarily make it be in key field mode.
      MipObjectMapper mapper = (MipObjectMapper)jgen.getCodec();
      // This requires the mapper to be a MipObjectMapper with a ModelGroupRep serializer. Without
      // it the cast throws ClassCastException, or the flag call throws NullPointerException.
      ModelGroupRepSerializer ser = (ModelGroupRepSerializer) mapper.getMipSerializerForClass(ModelGroupRep.class);
      // Key-only mode stays on until the reset below, so the model groups referenced in the map
      // entries are written as IDs.
      ser.setKeyFieldOnly(true);

      jgen.writeStartObject();

      // Write the model group mapping data out to the stream.
      jgen.writeNumberField("id", modelGroupMappingRep.getId());
      jgen.writeStringField("name", modelGroupMappingRep.getName());
      jgen.writeStringField("description", modelGroupMappingRep.getDescription());
      jgen.writeObjectField("kind", modelGroupMappingRep.getKind());
      jgen.writeStringField("createdBy", modelGroupMappingRep.getCreatedBy());
      jgen.writeStringField("modifiedBy", modelGroupMappingRep.getModifiedBy());
      jgen.writeStringField("modifiedTimeStamp", modelGroupMappingRep.getModifiedTimeStamp());

      // Map entries can go into the listing just like typical children arrays.
      jgen.writeObjectField("mapEntries", modelGroupMappingRep.getMapEntries());

      jgen.writeEndObject();

      // Reset the model group serializer to remove key field only mode.
      ser.setKeyFieldOnly(false);
   }
}
