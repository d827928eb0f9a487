/*
 * Jackson deserializer bound to WorkGroupDetails through @JsonDeserialize;
 * TopLevelObjDeserializer.parse does the reading and deserialize narrows its result.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.json.TopLevelObjDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class WorkGroupDetailsDeserializer extends TopLevelObjDeserializer<WorkGroupDetails>  {
	
	@Override
	public WorkGroupDetails deserialize(JsonParser parser, DeserializationContext context)
			throws IOException, JsonProcessingException {
		
		return (WorkGroupDetails) super.parse(parser, context);
	}


	@Override
	public BaseAttributes createInstance( JsonNode json ) {
		// Ignores the JSON node and returns a new WorkGroupDetails built with API_VERSION, the
		// type deserialize casts to.
		return new WorkGroupDetails();
	}
}
