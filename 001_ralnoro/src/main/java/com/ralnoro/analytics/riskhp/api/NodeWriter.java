/*
 * Jackson serializer for VariableTree.Node that writes only the node's variable, so a node appears
 * in JSON exactly as its variable would.
 */
package com.ralnoro.analytics.riskhp.api;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

class NodeWriter extends JsonSerializer<VariableTree.Node> {

	@Override
	public void serialize(VariableTree.Node value, JsonGenerator jgen,
			SerializerProvider provider) throws IOException,
			JsonProcessingException {
		
		value.getLinks();
		// Hands the variable to the generator's codec, so the variable's own serializer decides
		// the output.
		jgen.writeObject(value.getVariable());
		
	}

}
