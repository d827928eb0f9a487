/*
 * Jackson serializer bound to WorkGroupSummary through @JsonSerialize; serialize forwards its
 * arguments unchanged to TopLevelObjSerializer.write.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.json.TopLevelObjSerializer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

class WorkGroupSummarySerializer extends TopLevelObjSerializer<WorkGroupSummary>{

	@Override
	public void serialize(WorkGroupSummary value, JsonGenerator jsonGenerator, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		
		super.write(value, jsonGenerator, provider);
	}


}
