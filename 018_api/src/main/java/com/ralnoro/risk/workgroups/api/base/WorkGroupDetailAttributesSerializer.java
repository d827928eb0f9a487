/*
 * Writes a WorkGroupDetailAttributes value as JSON by passing the value, generator and provider
 * unchanged to the shared write routine of RWGJsonSerializer, adding nothing of its own.
 */
package com.ralnoro.risk.workgroups.api.base;

import com.ralnoro.risk.workgroups.api.json.RWGJsonSerializer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

class WorkGroupDetailAttributesSerializer extends RWGJsonSerializer<WorkGroupDetailAttributes> {
	@Override
	public void serialize(
			WorkGroupDetailAttributes value,
			JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		super.write(value, jgen, provider);
	}
}
