/*
 * Turns JSON into WorkGroupSummaryAttributes by passing the parser and context to the shared parse
 * routine of RWGJsonDeserializer. createInstance returns a new, empty WorkGroupSummaryAttributes
 * whatever node it receives.
 */
package com.ralnoro.risk.workgroups.api.base;

import com.ralnoro.risk.workgroups.api.json.RWGJsonDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class WorkGroupSummaryAttributesDeserializer extends RWGJsonDeserializer<WorkGroupSummaryAttributes> {
	@Override
	public WorkGroupSummaryAttributes deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
		// The cast throws ClassCastException if parse returns any other BaseAttributes type.
		return (WorkGroupSummaryAttributes) super.parse(parser, context);
	}

	@Override
	public BaseAttributes createInstance(JsonNode node) {
		return new WorkGroupSummaryAttributes();
	}
}
