/*
 * Jackson deserializer bound to UserSolutionDetails through @JsonDeserialize;
 * RWGJsonDeserializer.parse does the reading and deserialize narrows its result.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.json.RWGJsonDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class UserSolutionDetailsDeserializer extends RWGJsonDeserializer<UserSolutionDetails>  {
	
	@Override
	public UserSolutionDetails deserialize(JsonParser parser, DeserializationContext context)
			throws IOException, JsonProcessingException {
		
		return (UserSolutionDetails) super.parse(parser, context);
	}


	@Override
	public BaseAttributes createInstance( JsonNode json ) {
		// Ignores the JSON node and returns a new instance built with API_VERSION each time, the
		// type deserialize casts to.
		return new UserSolutionDetails();
	}
}
