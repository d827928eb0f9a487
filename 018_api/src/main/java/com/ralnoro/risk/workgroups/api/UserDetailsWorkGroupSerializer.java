/*
 * Jackson serializer bound to UserDetailsWorkGroup through @JsonSerialize; serialize passes the
 * value, generator and provider unchanged to RWGJsonSerializer.write, which produces all output.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.json.RWGJsonSerializer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

class UserDetailsWorkGroupSerializer extends RWGJsonSerializer<UserDetailsWorkGroup>{

	@Override
	public void serialize(UserDetailsWorkGroup value, JsonGenerator jsonGenerator, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		
		super.write(value, jsonGenerator, provider);
	}


}
