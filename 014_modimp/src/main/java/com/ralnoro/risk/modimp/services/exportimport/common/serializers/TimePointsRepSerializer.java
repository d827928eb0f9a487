/*
 * Writes a TimePointsRep as a JSON object with two keys, unit and rangeExpressions, both handed to
 * the codec as objects so that their own types decide the format; null values are written as JSON
 * null rather than omitted.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.timebucket.rep.TimePointsRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Classe serializer para o objeto @{link TimePointsRep}.
 * @see MipObjectMapper
 */
public class TimePointsRepSerializer extends MipDataSerializer<TimePointsRep> {

	@Override
	public void serialize(TimePointsRep timePointsRep, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {

		this.jgen = jgen;

		jgen.writeStartObject();

		jgen.writeObjectField("unit", timePointsRep.getUnit());
		jgen.writeObjectField("rangeExpressions", timePointsRep.getRangeExpressions());

		jgen.writeEndObject();

	}

}
