/*
 * Writes a FunctionSetRep as a JSON object with its name as a string and its version as an object
 * field, so the version's own type, through the codec, decides how it is rendered; no other
 * property of the set is written.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Classe serializer para o objeto @{link FunctionSetRep}.
 * @see MipObjectMapper
 */
public class FunctionSetRepSerializer extends MipDataSerializer<FunctionSetRep> {

	@Override
	public void serialize(FunctionSetRep functionSetRep, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {

		this.jgen = jgen;

		jgen.writeStartObject();

		jgen.writeStringField("name", functionSetRep.getName());
		jgen.writeObjectField("version", functionSetRep.getVersion());

		jgen.writeEndObject();

	}
}
