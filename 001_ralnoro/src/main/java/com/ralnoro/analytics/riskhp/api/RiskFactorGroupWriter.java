/*
 * Writes a RiskFactorGroup as a JSON object. Type, id and name are always written, while label,
 * role, group and the three flags go through JsonUtils conditional writers. The two name arrays
 * follow, then links if there are any. Index lists are not written.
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

class RiskFactorGroupWriter extends JsonSerializer<RiskFactorGroup> {

	@Override
	public void serialize(RiskFactorGroup riskFactorGroup, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {

		jsonGenerator.writeStartObject();
		// getItemType is dereferenced, so a group without an item type cannot be written.
		jsonGenerator.writeStringField("type", riskFactorGroup.getItemType().toString());
		jsonGenerator.writeStringField("id", riskFactorGroup.getId());
		jsonGenerator.writeStringField("name", riskFactorGroup.getName());
		
		JsonUtils.writeStringIf(jsonGenerator, "label", riskFactorGroup.getLabel());
		JsonUtils.writeStringIf(jsonGenerator, "role", riskFactorGroup.getRole());
		JsonUtils.writeStringIf(jsonGenerator, "group", riskFactorGroup.getGroup());
		JsonUtils.writeBooleanIf(jsonGenerator, "hasParent", riskFactorGroup.getHasParent());
		JsonUtils.writeBooleanIf(jsonGenerator, "hasDriverParent", riskFactorGroup.getHasDriverParent());
		JsonUtils.writeBooleanIf(jsonGenerator, "assigned", riskFactorGroup.getAssigned());
		
		// Both name arrays appear even when empty. A null list from either getter would make the
		// loop fail.
		jsonGenerator.writeArrayFieldStart("riskFactorNames");
		for (String obj : riskFactorGroup.getRiskFactorNames()) {

			jsonGenerator.writeString(obj);
		}
		jsonGenerator.writeEndArray();

		jsonGenerator.writeArrayFieldStart("riskFactorArrayNames");
		for (String obj : riskFactorGroup.getRiskFactorArrayNames()) {

			jsonGenerator.writeString(obj);
		}
		jsonGenerator.writeEndArray();


		List<Link> links = riskFactorGroup.getLinks();
		// A null or empty link list leaves out the field entirely, and the reader turns that back
		// into an empty list.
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
