/*
 * Writes one variable as a flat JSON object with a fixed key order: identity, type settings,
 * constant, parent links, expressions and numeric parameters. Most non-string values go through
 * writeObjectField, so the generator's codec decides their JSON form.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.model.reps.VariableRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Serializes a VariableRep
 */
public class VariableRepSerializer extends MipDataSerializer<VariableRep> {

  @Override
  public void serialize(VariableRep variableRep, JsonGenerator jgen, SerializerProvider serializerProvider)
      throws IOException, JsonProcessingException {
    // Stores the generator in the field inherited from MipDataSerializer, as the output-variable
    // serializer does.
    this.jgen = jgen;

    jgen.writeStartObject();
    // The key is id, but the value written is the sk.
    jgen.writeNumberField("id", variableRep.getSk());
    jgen.writeStringField("name", variableRep.getName());
    jgen.writeStringField("description", variableRep.getDescription());
    jgen.writeObjectField("variableType", variableRep.getVariableType());
    jgen.writeObjectField("calculationType", variableRep.getCalculationType());
    jgen.writeObjectField("dataType", variableRep.getDataType());
    jgen.writeObjectField("funcType", variableRep.getFuncType());
    jgen.writeObjectField("constValue", variableRep.getConstValue());
    jgen.writeBooleanField("global", variableRep.isGlobal());
    jgen.writeStringField("parentVariableName", variableRep.getParentVariableName());
    // Each parent is written twice, once by name and once by id. The second parent's keys are
    // spelled differently: parentVariableName2 for the name and parentVariable2Id for the id.
    jgen.writeObjectField("parentVariableId", variableRep.getParentVariableId());
    jgen.writeStringField("parentVariableName2", variableRep.getParentVariableName2());
    jgen.writeObjectField("parentVariable2Id", variableRep.getParentVariable2Id());
    jgen.writeStringField("binValue", variableRep.getBinValue());
    jgen.writeStringField("textExpression", variableRep.getTextExpression());
    jgen.writeStringField("textExpression2", variableRep.getTextExpression2());
    jgen.writeObjectField("lagCount", variableRep.getLagCount());
    jgen.writeObjectField("knotValue1", variableRep.getKnotValue1());
    jgen.writeObjectField("knotValue2", variableRep.getKnotValue2());
    jgen.writeObjectField("coefficient", variableRep.getCoefficient());
    jgen.writeObjectField("pwlGroupId", variableRep.getPwlGroupId());
    jgen.writeStringField("ageIndexByExp", variableRep.getAgeIndexByExp());

    // Closes the object opened by writeStartObject. Without it the generator would be left
    // unbalanced for the next value.
    jgen.writeEndObject();

  }
}
