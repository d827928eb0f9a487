/*
 * Jackson deserializer bound to UserDetailsWorkGroup through its @JsonDeserialize annotation;
 * parsing is handed to RWGJsonDeserializer.parse and the result is narrowed to the group type.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.json.RWGJsonDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class UserDetailsWorkGroupDeserializer extends RWGJsonDeserializer<UserDetailsWorkGroup>  {
	
	@Override
	public UserDetailsWorkGroup deserialize(JsonParser parser, DeserializationContext context)
			throws IOException, JsonProcessingException {
		
		return (UserDetailsWorkGroup) super.parse(parser, context);
	}


	@Override
	public BaseAttributes createInstance( JsonNode json ) {
		// Ignores the JSON node and returns a fresh default-constructed group on every call,
		// matching the type that deserialize casts to.
		return new UserDetailsWorkGroup();
	}
}
