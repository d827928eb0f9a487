/*
 * Writes a MipProgramRep as a JSON object whose content depends on two things: the inherited
 * keyFieldOnly flag, which cuts the output down to the id, and the program's MipProgramType, whose
 * supports-flags decide which optional fields appear.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Classe serializer para o objeto @{link MipProgramRep}.
 * @see MipObjectMapper
 */
public class MipProgramRepSerializer extends MipDataSerializer<MipProgramRep> {

	@Override
	public void serialize(MipProgramRep programRep, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {

		this.jgen = jgen;

		jgen.writeStartObject();

		// The id from getSk is written in every case, so even a key-only or untyped program yields
		// an object with an id key.
		jgen.writeNumberField("id", programRep.getSk());

		if	(!keyFieldOnly) {
			MipProgramType programType = programRep.getType();

			// With no type, the common fields are skipped as well, so a program whose getType
			// returns null serializes exactly as in key-only mode.
			if (programType != null) {

				jgen.writeStringField("name", programRep.getName());
				jgen.writeStringField("description", programRep.getDescription());
				jgen.writeObjectField("type", programType);
				jgen.writeStringField("code", programRep.getCode());
				jgen.writeStringField("createdBy", programRep.getCreatedBy());
				jgen.writeStringField("modifiedBy", programRep.getModifiedBy());
				jgen.writeStringField("modifiedTimeStamp", programRep.getModifiedTimeStamp());
				jgen.writeStringField("developer", programRep.getDeveloper());

				// Each optional field is gated by its own type flag. For example, a type that
				// supports ordering but not rollup writes a sequence key and no rollup key at all,
				// rather than rollup false.
				if (programType.isOrderSupported())
					jgen.writeObjectField("sequence", programRep.getSequence());

				if (programType.isRollupFlagSupported())
					jgen.writeBooleanField("rollup", programRep.isRollup());

				if (programType.isBacktestingMetricFlagSupported())
					jgen.writeBooleanField("backtestingMetric", programRep.getBacktestingMetric());

				// functionSets requires both the type flag and hasFunctionSets, whereas
				// outputVariables below is written whenever the type supports it, even when the
				// value is null.
				if (programType.isFunctionSetSupported() && programRep.hasFunctionSets())
					jgen.writeObjectField("functionSets", programRep.getFunctionSets());

				if (programType.isOutputVariableSupported())
					jgen.writeObjectField("outputVariables", programRep.getOutputVariables());

			}
		}

		jgen.writeEndObject();

	}

}
