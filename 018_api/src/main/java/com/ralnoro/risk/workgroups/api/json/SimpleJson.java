/*
 * Extends SimpleJsonBase with the field handling of the current JSON format: a "version" number
 * for MediaTypeEnabled objects, createdBy and modifiedBy strings for work groups, and nested
 * "locationAccess", "locationDefinition" and "solutionLocationDefinition" objects. The read
 * overrides for location access and solution location use the inherited reading when their nested
 * object is absent. Location options travel as a string holding JSON, encoded and decoded with an
 * ObjectMapper that is created on first use.
 */
package com.ralnoro.risk.workgroups.api.json;

import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.base.LocationAccess;
import com.ralnoro.risk.workgroups.api.base.LocationAccessEnabled;
import com.ralnoro.risk.workgroups.api.base.LocationDefinition;
import com.ralnoro.risk.workgroups.api.base.LocationDefinitionEnabled;
import com.ralnoro.risk.workgroups.api.base.MediaTypeEnabled;
import com.ralnoro.risk.workgroups.api.base.WorkGroupSummaryAttributes;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class SimpleJson extends SimpleJsonBase {
	@Override
	public void readBaseAttributesFields(BaseAttributes ba, JsonNode node) throws IOException {
		if (ba instanceof MediaTypeEnabled) {
			// The default of 2 goes through readInt's asInt path, so a missing or null field and
			// text that is not a number both give version 2.
			ba.setVersion(JsonUtils.readInt(node, "version", 2));
		}
		super.readBaseAttributesFields(ba, node);
	}
	
	@Override
	public void writeBaseAttributesFields(BaseAttributes ba, JsonGenerator jsonGenerator) throws IOException {
		if (ba instanceof MediaTypeEnabled) {
			// Written before the inherited base fields, so "version" comes first in the object.
			jsonGenerator.writeNumberField("version",  ba.getVersion());
		}
		super.writeBaseAttributesFields(ba, jsonGenerator);
	}

	/** **
	 * Read a work group summary attributes either back to WorkGroupSummary or WorkGroupDetail
	 * 
	 * @param ba
	 * @param node
	 * @throws IOException
	 */
	@Override
	public void readWorkGroupSummaryAttributesFields(WorkGroupSummaryAttributes ba, JsonNode node) throws IOException {
		super.readWorkGroupSummaryAttributesFields(ba, node);
		// A missing or null field sets null, and other values are trimmed.
		ba.setCreatedBy(JsonUtils.readString(node, "createdBy", null));
		ba.setModifiedBy(JsonUtils.readString(node, "modifiedBy", null));
	}

	@Override
	public void writeWorkGroupSummaryAttributesFields(WorkGroupSummaryAttributes ba, JsonGenerator jsonGenerator)
			throws IOException {
		super.writeWorkGroupSummaryAttributesFields(ba, jsonGenerator);
		JsonUtils.writeString(jsonGenerator, "createdBy", ba.getCreatedBy());
		JsonUtils.writeString(jsonGenerator, "modifiedBy", ba.getModifiedBy());
	}
	
	@Override
	public void readLocationAccess(LocationAccessEnabled la, JsonNode node) throws IOException {
		JsonNode laNode = node.get("locationAccess");
		LocationAccess laV = la.getLocationAccess();
		if (laNode != null) {
			// Inside the nested object, a missing "exists" or "readable" reads as false.
			laV.setExists(JsonUtils.readBoolean(laNode, "exists"));
			laV.setReadable(JsonUtils.readBoolean(laNode, "readable"));
			
		} else {
			super.readLocationAccess(la, node);
		}
		
	}
	
	@Override
	public void writeLocationAccess(LocationAccessEnabled ba, JsonGenerator jsonGenerator) throws IOException {
		super.writeLocationAccess(ba, jsonGenerator);
		
	}
	
	@Override
	public void readLocationDefinition(LocationDefinitionEnabled ba,
			JsonNode node) throws IOException {
		super.readLocationDefinition(ba, node);
		
		LocationDefinition la = ba.getLocationDefinition();
		JsonNode laNode = node.get("locationDefinition");
		// With no nested "locationDefinition", the options are looked for at the top level of the
		// node.
		if (laNode == null) {
			super.readLocationDefinition(ba, node);
			JsonNode locationOptions = node.get("locationOptions");
			// Options may arrive as a string holding JSON; for example "{\"k\":\"v\"}" is parsed
			// into a tree with field k, which readMap turns into a one-entry map. Blank or
			// non-text values are passed to readMap unchanged.
			if (locationOptions != null && locationOptions.isTextual() && locationOptions.getTextValue().trim().length() > 0) {
				locationOptions = this.getObjectMapper().readTree(locationOptions.getTextValue());
			}
			Map<String, String> properties = this.readMap(locationOptions);
			// An empty or null map leaves any options already on the definition as they were.
			if (properties != null && properties.size() > 0) {
				la.setOptions(properties);
			}
			
		} else {			
			// Missing subfields set null, so the nested form replaces all three values.
			la.setGridPath(JsonUtils.readString(laNode, "gridPath", null));
			la.setLocation(JsonUtils.readString(laNode, "location", null));
			la.setType(JsonUtils.readString(laNode, "type", null));
			JsonNode locationOptions = laNode.get("locationOptions");
			Map<String, String> properties = this.readMap(locationOptions);
			if (properties != null && properties.size() > 0) {
				la.setOptions(properties);
			}
		}
		
		
	}
	
	@Override
	public void writeLocationDefinition(LocationDefinitionEnabled ba, JsonGenerator jsonGenerator)
			throws IOException {
		super.writeLocationDefinition(ba, jsonGenerator);
		LocationDefinition la = ba.getLocationDefinition();
		Map<String, String> options = la == null ? null : la.getOptions();
		if (options != null && options.size() > 0) {
			// The options map is written as a JSON string, not a nested object; this is the text
			// form that the read side parses back.
			jsonGenerator.writeStringField("locationOptions", this.getObjectMapper().writeValueAsString(options));
		}
		
		
	}
	
	@Override
	public void readSolutionLocation(SolutionDetailsGroup sdg, JsonNode node) throws IOException {
		if (sdg == null) {
			return;
		}
		JsonNode locationNode = node.get("solutionLocationDefinition");
		if (locationNode != null) {
			LocationDefinition solutionLocation = sdg.getSolutionLocationDefinition();
			// The definition is created on demand, so reading works even when the object had none.
			if (solutionLocation == null) {
				solutionLocation = new LocationDefinition();
				sdg.setSolutionLocationDefinition(solutionLocation);				
			}
			// Only location and type are read here; a missing subfield sets null.
			solutionLocation.setLocation(JsonUtils.readString(locationNode, "location", null));
			solutionLocation.setType(JsonUtils.readString(locationNode, "type", null));
		} else {
			super.readSolutionLocation(sdg, node);
		}
		
	}
	
	@Override
	public void writeSolutionLocation(LocationDefinition solutionLocation, JsonGenerator jsonGenerator)
			throws IOException {
		// A null location writes only what the base class writes; blank location or type values
		// are left out by writeString, which can give an empty object.
		super.writeSolutionLocation(solutionLocation, jsonGenerator);
		if (solutionLocation != null) {
			jsonGenerator.writeObjectFieldStart("solutionLocationDefinition");
			JsonUtils.writeString(jsonGenerator, "location", solutionLocation.getLocation());
			JsonUtils.writeString(jsonGenerator, "type", solutionLocation.getType());
			jsonGenerator.writeEndObject();
		}
	}
	
	@Override
	public ObjectMapper getObjectMapper() {
		// One mapper is created lazily and reused for every options read and write by this helper.
		if (objectMapper == null) {
			objectMapper = new ObjectMapper();
		}
		return objectMapper;
	}
	
	@Override
	public void setObjectMapper(ObjectMapper o) {
		objectMapper = o;
	}	
}
