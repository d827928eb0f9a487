/*
 * Writes an output variable as a flat JSON object: name and label as strings; rollup type,
 * computation type and array length through the generator's object writing; then two boolean
 * flags.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.OutputVariable24;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

public class OutputVariable24Serializer extends Mip24DataSerializer<OutputVariable24> {

	@Override
	public void serialize(OutputVariable24 outputVariable, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {

		this.jgen = jgen;

		jgen.writeStartObject();

		jgen.writeStringField("name", outputVariable.getName());
		jgen.writeStringField("label", outputVariable.getLabel());
		jgen.writeObjectField("rollupType", outputVariable.getRollupType());
		jgen.writeObjectField("computationType", outputVariable.getComputationType());
		jgen.writeObjectField("arrayLength", outputVariable.getArrayLength());

		// Both flags are written on every call, including when false.
		jgen.writeBooleanField("monetary", outputVariable.isMonetary());
		jgen.writeBooleanField("foreignExchange", outputVariable.isForeignExchange());

		jgen.writeEndObject();
	}
}
