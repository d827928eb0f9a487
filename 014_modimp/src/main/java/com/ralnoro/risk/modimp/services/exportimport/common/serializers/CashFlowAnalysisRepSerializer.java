/*
 * Writes a CashFlowAnalysisRep as a JSON object of four keys in fixed order (duration,
 * timeBucketScheme, cashFlowLegs, includeAllCashFlowLegs), each passed to the codec as an object
 * field.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Classe serializer para o objeto @{link CashFlowAnalysisRep}.
 * @see MipObjectMapper
 */

public class CashFlowAnalysisRepSerializer extends MipDataSerializer<CashFlowAnalysisRep> {

	@Override
	public void serialize(CashFlowAnalysisRep cashFlowAnalysisRep, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {

		this.jgen = jgen;

		jgen.writeStartObject();

		jgen.writeObjectField("duration", cashFlowAnalysisRep.getDuration());
		// Goes through the codec, so on a MipObjectMapper a TimeBucketSchemeRep value is written
		// by TimeBucketSchemeRepSerializer, and each CashFlowLegRep in the next field shrinks to
		// its name alone.
		jgen.writeObjectField("timeBucketScheme", cashFlowAnalysisRep.getTimeBucketScheme());
		jgen.writeObjectField("cashFlowLegs", cashFlowAnalysisRep.getCashFlowLegs());
		jgen.writeObjectField("includeAllCashFlowLegs", cashFlowAnalysisRep.getIncludeAllCashFlowLegs());

		jgen.writeEndObject();

	}

}
