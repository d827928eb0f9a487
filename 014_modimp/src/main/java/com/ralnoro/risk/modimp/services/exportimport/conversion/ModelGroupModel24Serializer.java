/*
 * Writes a model-group-model entity as one JSON object holding an optional override and the model,
 * with both values passed to the generator's object writing.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroupModel24;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

public class ModelGroupModel24Serializer extends Mip24DataSerializer<ModelGroupModel24> {

	@Override
	public void serialize(ModelGroupModel24 modelGroupModelRep, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {

		// Keeps the generator in the inherited field so base-class code that uses this.jgen writes
		// to the same output.
		this.jgen = jgen;

		jgen.writeStartObject();

		// The override key is left out entirely when null, whereas model is always written, as
		// JSON null if absent.
		if (modelGroupModelRep.getOverride() != null) {
			jgen.writeObjectField("override", modelGroupModelRep.getOverride());
		}

		jgen.writeObjectField("model", modelGroupModelRep.getModel());

		jgen.writeEndObject();
	}
}
