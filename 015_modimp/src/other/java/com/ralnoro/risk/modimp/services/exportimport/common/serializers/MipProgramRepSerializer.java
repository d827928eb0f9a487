/*
 * Writes a program rep either as its key field alone or in full, with the optional fields chosen
 * by what the program's type supports. Serializers that embed programs set the keyFieldOnly flag
 * from outside. Because MipObjectMapper shares one instance, the flag affects every program
 * written through that mapper while it is set.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

public class MipProgramRepSerializer extends MipDataSerializer<MipProgramRep>
{

    @Override
    public void serialize(MipProgramRep programRep, JsonGenerator jgen, SerializerProvider provider) throws IOException,
        JsonProcessingException
    {
        this.jgen = jgen;
        jgen.writeStartObject();
        // The id from getSk is always written, so key-only output has the form {"id": n}.
        jgen.writeNumberField("id", programRep.getSk());
        if (!this.keyFieldOnly)
        {
            MipProgramType programType = programRep.getType();
            // A program with no type is also written as id only, the same as in key-only mode.
            if (programType != null)
            {
                jgen.writeStringField("name", programRep.getName());
                jgen.writeStringField("description", programRep.getDescription());
                jgen.writeObjectField("type", programType);
                jgen.writeStringField("code", programRep.getCode());
                jgen.writeStringField("createdBy", programRep.getCreatedBy());
                jgen.writeStringField("modifiedBy", programRep.getModifiedBy());
                jgen.writeStringField("modifiedTimeStamp", programRep.getModifiedTimeStamp());
                jgen.writeStringField("developer", programRep.getDeveloper());
                // Each optional field depends on a separate capability of the type. For example, a
                // type that supports ordering but not the rollup flag gets "sequence" and no
                // "rollup".
                if (programType.isOrderSupported()) {
                    jgen.writeObjectField("sequence", programRep.getSequence());
                }
                if (programType.isRollupFlagSupported()) {
                    jgen.writeBooleanField("rollup", programRep.isRollup());
                }
                if (programType.isFunctionSetSupported())
                {
                    // functionSets needs both type support and hasFunctionSets, so a supporting
                    // type with no function sets leaves the key out.
                    if (programRep.hasFunctionSets())
                    {
                        jgen.writeObjectField("functionSets", programRep.getFunctionSets());
                    }
                }
                if (programType.isOutputVariableSupported()) {
                    jgen.writeObjectField("outputVariables", programRep.getOutputVariables());
                }
            }
        }

        jgen.writeEndObject();
    }
}
