/*
 * Writes a UDL entity as a JSON object with its code string and its output variables, the latter
 * passed as one object field so the codec picks how they are written.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Udl24;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

public class Udl24Serializer extends Mip24DataSerializer<Udl24> {

	@Override
	public void serialize(Udl24 udlRep, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {

		this.jgen = jgen;

		jgen.writeStartObject();

		jgen.writeStringField("code", udlRep.getCode());
		jgen.writeObjectField("outputVariables", udlRep.getOutputVariables());

		jgen.writeEndObject();
	}
}
