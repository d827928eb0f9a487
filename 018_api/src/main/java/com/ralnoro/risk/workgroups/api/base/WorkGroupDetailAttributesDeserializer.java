/*
 * Turns JSON into WorkGroupDetailAttributes by passing the parser and context to the shared parse
 * routine of RWGJsonDeserializer. createInstance returns a new, empty WorkGroupDetailAttributes
 * whatever node it receives.
 */
package com.ralnoro.risk.workgroups.api.base;

import com.ralnoro.risk.workgroups.api.json.RWGJsonDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class WorkGroupDetailAttributesDeserializer extends RWGJsonDeserializer<WorkGroupDetailAttributes> {
	@Override
	public WorkGroupDetailAttributes deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
		// The cast throws ClassCastException if parse returns any other BaseAttributes type.
		return (WorkGroupDetailAttributes) super.parse(parser, context);
	}

	@Override
	public BaseAttributes createInstance(JsonNode node) {
		return new WorkGroupDetailAttributes();
	}
}
