/*
 * Writes a RiskFactorDriver as one JSON object in the field layout RiskFactorDriverReader reads
 * back. Type, id and name are always written, the optional scalars go through JsonUtils, the three
 * name arrays are always written, and links appear only when there are any.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

class RiskFactorDriverWriter extends JsonSerializer<RiskFactorDriver> {

	@Override
	public void serialize(RiskFactorDriver riskFactorDriver, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {

		jsonGenerator.writeStartObject();
		// getItemType must not return null, since toString is called on its result.
		jsonGenerator.writeStringField("type", riskFactorDriver.getItemType().toString());
		jsonGenerator.writeStringField("id", riskFactorDriver.getId());
		jsonGenerator.writeStringField("name", riskFactorDriver.getName());
		
		JsonUtils.writeStringIf(jsonGenerator, "label", riskFactorDriver.getLabel());
		JsonUtils.writeStringIf(jsonGenerator, "role", riskFactorDriver.getRole());
		JsonUtils.writeStringIf(jsonGenerator, "group", riskFactorDriver.getGroup());
		JsonUtils.writeBooleanIf(jsonGenerator, "hasParent", riskFactorDriver.getHasParent());
		JsonUtils.writeBooleanIf(jsonGenerator, "hasDriverParent", riskFactorDriver.getHasDriverParent());
		JsonUtils.writeBooleanIf(jsonGenerator, "assigned", riskFactorDriver.getAssigned());
		
		// Each name array is written even when empty, so the reader always finds it. The list
		// getters must not return null, or the loop fails.
		jsonGenerator.writeArrayFieldStart("riskFactorNames");
		for (String obj : riskFactorDriver.getRiskFactorNames()) {

			jsonGenerator.writeString(obj);
		}
		jsonGenerator.writeEndArray();

		jsonGenerator.writeArrayFieldStart("riskFactorArrayNames");
		for (String obj : riskFactorDriver.getRiskFactorArrayNames()) {

			jsonGenerator.writeString(obj);
		}
		jsonGenerator.writeEndArray();

		jsonGenerator.writeArrayFieldStart("riskFactorDriverNames");
		for (String obj : riskFactorDriver.getRiskFactorDriverNames()) {

			jsonGenerator.writeString(obj);
		}
		jsonGenerator.writeEndArray();

		List<Link> links = riskFactorDriver.getLinks();
		// A null or empty link list leaves out the field, and the reader then yields an empty
		// list, so both cases read back the same.
		if (CollectionUtils.isNotEmpty(links)) {
			jsonGenerator.writeArrayFieldStart("links");

			for (Link link : links) {
				jsonGenerator.writeObject(link);
			}
			jsonGenerator.writeEndArray();
		}

		jsonGenerator.writeEndObject();
	}
}
