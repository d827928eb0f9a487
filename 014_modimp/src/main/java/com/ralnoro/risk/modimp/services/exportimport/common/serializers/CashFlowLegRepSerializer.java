/*
 * Writes a CashFlowLegRep as a JSON object holding only its name, so wherever a leg is nested
 * through this mapper it appears as a one-key object and its other properties are left out.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Classe serializer para o objeto @{link CashFlowLegRep}.
 * @see MipObjectMapper
 */

public class CashFlowLegRepSerializer extends MipDataSerializer<CashFlowLegRep> {

	@Override
	public void serialize(CashFlowLegRep cashFlowLegRep, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {

		this.jgen = jgen;

		jgen.writeStartObject();

		jgen.writeStringField("name", cashFlowLegRep.getName());

		jgen.writeEndObject();

	}


}
