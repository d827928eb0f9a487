/*
 * Turns JSON into UserSummaryAttributes by passing the parser and context to the shared parse
 * routine of RWGJsonDeserializer. createInstance returns a new, empty UserSummaryAttributes
 * whatever node it is given.
 */
package com.ralnoro.risk.workgroups.api.base;

import com.ralnoro.risk.workgroups.api.json.RWGJsonDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class UserSummaryAttributesDeserializer extends RWGJsonDeserializer<UserSummaryAttributes> {
	@Override
	public UserSummaryAttributes deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {
		// The cast throws ClassCastException if parse returns any other BaseAttributes type.
		return (UserSummaryAttributes) super.parse(parser, context);
	}

	@Override
	public BaseAttributes createInstance(JsonNode node) {
		return new UserSummaryAttributes();
	}
}
