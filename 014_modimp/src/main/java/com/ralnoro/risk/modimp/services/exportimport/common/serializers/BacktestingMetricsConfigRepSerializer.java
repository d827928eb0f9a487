/*
 * Writes a BacktestingMetricsConfigRep as a JSON object with three keys in fixed order: the
 * boolean sendToMrmFlag, then metrics and outputVariables, whose values are handed to the
 * generator's codec so that any serializer registered there for their types is applied.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Classe serializer para o objeto @{link BacktestingMetricsConfigRep}.
 * @see MipObjectMapper
 */
public class BacktestingMetricsConfigRepSerializer extends MipDataSerializer<BacktestingMetricsConfigRep> {


	@Override
	public void serialize(BacktestingMetricsConfigRep backtestingMetricsConfigRep,
			JsonGenerator jgen, SerializerProvider provider) throws IOException,
			JsonProcessingException {

		this.jgen = jgen;

		jgen.writeStartObject();

		jgen.writeBooleanField("sendToMrmFlag", backtestingMetricsConfigRep.isSendToMrmFlag());

		// writeObjectField writes a JSON null when the getter returns null, because the mapper's
		// NON_EMPTY inclusion rule only filters properties Jackson serializes itself, not fields
		// written by hand here.
		jgen.writeObjectField("metrics", backtestingMetricsConfigRep.getMetrics());

		jgen.writeObjectField("outputVariables", backtestingMetricsConfigRep.getOutputVariables());

		jgen.writeEndObject();

	}
}
