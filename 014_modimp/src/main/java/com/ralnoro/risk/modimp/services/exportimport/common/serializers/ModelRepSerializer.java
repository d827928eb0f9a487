package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.model.reps.ModelRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes a model for an export: its key alone when nested under a model group, else all its
 * fields and variables.
 * @see MipObjectMapper
 */
public class ModelRepSerializer extends MipDataSerializer<ModelRep>
{
   @Override
   public void serialize(ModelRep modelRep, JsonGenerator jgen, SerializerProvider provider)
         throws IOException, JsonProcessingException
   {
      this.jgen = jgen;

      // Key-only mode is set by ModelGroupRepSerializer while it writes the models under a group.
      if (keyFieldOnly)
      {
         // Write the model key info (currently only the ID)
         jgen.writeStartObject();
         // The ID is the only field a reference carries, so an importer has to match on it.
         jgen.writeNumberField("id", modelRep.getSk());
         jgen.writeEndObject();
      }
      else
      {
         jgen.writeStartObject();

         // The ID is written in both branches, so references and full records share the same key.
         jgen.writeNumberField("id", modelRep.getSk());
         jgen.writeStringField("modelId", modelRep.getModelId());
         jgen.writeStringField("name", modelRep.getName());
         jgen.writeStringField("description", modelRep.getDescription());
         jgen.writeStringField("developer", modelRep.getDeveloper());
         jgen.writeObjectField("formType", modelRep.getFormType());
         jgen.writeStringField("category", modelRep.getCategory());
         jgen.writeObjectField("constValue", modelRep.getConstValue());
         jgen.writeStringField("interval", modelRep.getInterval());
         jgen.writeStringField("baselineStrataVariableName", modelRep.getBaselineStrataVariableName());
         jgen.writeStringField("ageVariableName", modelRep.getAgeVariableName());
         // Object fields pass through the mapper. Under NON_EMPTY, null and empty values are left
         // out of the output.
         jgen.writeObjectField("hazardCurves", modelRep.getHazardCurves());
         jgen.writeStringField("fromState", modelRep.getFromState());
         jgen.writeStringField("toState", modelRep.getToState());
         jgen.writeObjectField("resultVariableFormType", modelRep.getResultVariableFormType());
         jgen.writeStringField("resultVariableName", modelRep.getResultVariableName());
         jgen.writeStringField("fitStatistics", modelRep.getFitStatistics());
         jgen.writeStringField("documentationLink", modelRep.getDocumentationLink());

         jgen.writeStringField("createdTimeStamp", modelRep.getCreatedTimeStamp());
         jgen.writeStringField("createdBy", modelRep.getCreatedBy());

         jgen.writeStringField("externalId", modelRep.getExternalId());
         jgen.writeObjectField("generatedCode", modelRep.getGeneratedCode());
         jgen.writeStringField("emModelFolder", modelRep.getEmModelFolder());

         // Variables are written by the registered VariableRep serializer.
         jgen.writeObjectField("variables", modelRep.getVariables());

         jgen.writeEndObject();
      }
   }
}
