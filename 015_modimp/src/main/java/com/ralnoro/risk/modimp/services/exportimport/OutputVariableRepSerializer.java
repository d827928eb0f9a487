/*
 * Writes one output variable as a flat JSON object with a fixed key order. Name and label are
 * written as strings, rollup type, computation type and array length as objects, and the two flags
 * as booleans.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Serializes an OutputVariableRep
 */
public class OutputVariableRepSerializer extends MipDataSerializer<OutputVariableRep> {

  @Override
  public void serialize(OutputVariableRep outputVariable, JsonGenerator jgen,
                        SerializerProvider serializerProvider) throws IOException, JsonProcessingException {

    // Keeps the generator in the field inherited from MipDataSerializer before writing anything.
    this.jgen  = jgen;
    jgen.writeStartObject();
    jgen.writeStringField("name", outputVariable.getName());
    jgen.writeStringField("label", outputVariable.getLabel());
    jgen.writeObjectField("rollupType", outputVariable.getRollupType());
    // The key is compType, not the getter's name, so a reader of the export must look for
    // compType.
    jgen.writeObjectField("compType", outputVariable.getComputationType());
    jgen.writeObjectField("arrayLength", outputVariable.getArrayLength());
    jgen.writeBooleanField("monetary", outputVariable.isMonetary());
    jgen.writeBooleanField("foreignExchange", outputVariable.isForeignExchange());
    jgen.writeEndObject();

  }
}
