package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * This class generates a to-spec JSON file representing this ModelGroupRep instance. It represents the heart of the
 * functionality to harvest a model group from a MIP server. It must exist within a {@code MipObjectMapper} context.
 *
 */
public class ModelGroupRepSerializer extends MipDataSerializer<ModelGroupRep>
{
   @Override
   public void serialize(ModelGroupRep modelGroupRep, JsonGenerator jgen, SerializerProvider provider)
         throws IOException, JsonProcessingException
   {
      this.jgen = jgen;

      // Key-only mode is turned on by ModelGroupMappingRepSerializer, so a group referenced from a
      // map is written as its ID only.
      if (keyFieldOnly)
      {
         // Write the model group key info (currently only the ID)
         jgen.writeStartObject();
         jgen.writeNumberField("id", modelGroupRep.getId());
         jgen.writeEndObject();
      }
      else
      {
         // Get the master mapper so we can retrieve the model serializer to temporarily make it be in key field mode.
         MipObjectMapper mapper = (MipObjectMapper)jgen.getCodec();
         // The cast requires the codec to be a MipObjectMapper that holds a ModelRep serializer.
         ModelRepSerializer ser = (ModelRepSerializer) mapper.getMipSerializerForClass(ModelRep.class);
         // With this flag on, the models reached through modelGroupModels are written as IDs, and
         // the full models are exported separately.
         ser.setKeyFieldOnly(true);

         jgen.writeStartObject();

         jgen.writeNumberField("id", modelGroupRep.getId());
         jgen.writeStringField("name", modelGroupRep.getName());
         // writeNumberField takes a primitive, so the getter must not return null here.
         jgen.writeNumberField("modelCount", modelGroupRep.getModelCount());
         jgen.writeStringField("description", modelGroupRep.getDescription());
         // Like the model count, this call needs a non-null value.
         jgen.writeBooleanField("monteCarlo", modelGroupRep.isMonteCarlo());
         jgen.writeObjectField("kind", modelGroupRep.getKind());
         jgen.writeStringField("createdBy", modelGroupRep.getCreatedBy());
         jgen.writeStringField("modifiedBy", modelGroupRep.getModifiedBy());
         jgen.writeStringField("modifiedTimeStamp", modelGroupRep.getModifiedTimeStamp());
         jgen.writeObjectField("udl", modelGroupRep.getUdl());

         // The model group models contain model group model details that are written out with the model group (to maintain
         // transitions and associations)
         jgen.writeObjectField("modelGroupModels", modelGroupRep.getModelGroupModels());

         jgen.writeObjectField("transitionMatrices", modelGroupRep.getTransitionMatrices());

         jgen.writeEndObject();

         // Reset the model serializer to remove key field only mode.
         ser.setKeyFieldOnly(false);
      }
   }

}
