/*
 * Writes a MipProgram24 as one JSON object whose contents depend on the inherited keyFieldOnly
 * flag and on the program's type. The "id" field is always written. Enclosing serializers such as
 * the mitigation map item serializer switch keyFieldOnly on, so that nested programs come out as
 * just {"id": n}. In full mode the type's capability flags decide whether sequence, rollup and
 * outputVariables appear.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MipProgram24;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/** Custom Jackson data binding serializer for MIP program representation
 *	in MIP schema version 24.
 */
public class MipProgram24Serializer extends Mip24DataSerializer<MipProgram24>
{
	@Override
	public void serialize(MipProgram24 programRep, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException
	{
		this.jgen = jgen;
		jgen.writeStartObject();
		jgen.writeNumberField("id", programRep.getSk());
		
		// With keyFieldOnly set, the output is exactly {"id": sk}.
		if (! keyFieldOnly)
		{
			MipProgramType programType = programRep.getType();
			
			// A program whose type is null is written as {"id": sk} even in full mode, because
			// every other field depends on the type.
			if (programType != null)
			{
				jgen.writeStringField("name",  programRep.getName());
				jgen.writeStringField("description",  programRep.getDescription());		
				jgen.writeObjectField("type",  programType);		
				jgen.writeStringField("code",  programRep.getCode());
				jgen.writeStringField("createdBy", programRep.getCreatedBy());
				jgen.writeStringField("modifiedBy", programRep.getModifiedBy());
				jgen.writeStringField("modifiedTimeStamp", programRep.getModifiedTimeStamp());	
				jgen.writeStringField("developer", programRep.getDeveloper());
				
				// Each optional field is written only when the program type says it supports it.
				// For example, a type that supports ordering but not rollup or outputs adds
				// "sequence" and nothing else.
				if (programType.isOrderSupported())
				{
					jgen.writeObjectField("sequence", programRep.getSequence());	
				}

				if (programType.isRollupFlagSupported())
				{
					jgen.writeBooleanField("rollup", programRep.isRollup());
				}
							
				if (programType.isOutputVariableSupported())
				{				
					jgen.writeObjectField("outputVariables", programRep.getOutputVariables());
				}
			}
		}			
		jgen.writeEndObject();
	}	
}
