/*
 * Copies the common fields of work-group, solution, user and location objects between Jackson 1.x
 * tree nodes and a streaming JsonGenerator. Each read method pulls named keys from a JsonNode into
 * setters, and the matching write method emits the same keys from getters, so written output reads
 * back. Several writers drop a key whose value is null or empty, and the readers then keep a
 * default. The only state is a lazily created ObjectMapper, used to bind link entries and to
 * pretty-print a node inside error messages.
 */
package com.ralnoro.risk.workgroups.api.json;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.workgroups.api.SolutionDetailsGroup;
import com.ralnoro.risk.workgroups.api.UserSolutionDetails;
import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.base.LocationAccess;
import com.ralnoro.risk.workgroups.api.base.LocationAccessEnabled;
import com.ralnoro.risk.workgroups.api.base.LocationDefinition;
import com.ralnoro.risk.workgroups.api.base.LocationDefinitionEnabled;
import com.ralnoro.risk.workgroups.api.base.SolutionSummaryAttributes;
import com.ralnoro.risk.workgroups.api.base.UserDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.WorkGroupSummaryAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

public class SimpleJsonBase {

	/**
	 * Null until the first getObjectMapper or setObjectMapper call, so code here reads it through
	 * the getter.
	 */
	protected ObjectMapper objectMapper;

	/**
	 * The id is the one required field: a missing key, or text that is empty or only whitespace,
	 * fails with an IOException carrying the whole node pretty-printed. The other strings are read
	 * with null as the default, e.g. {"id":"g1"} leaves name, displayName and description null.
	 */
	public void readBaseAttributesFields(BaseAttributes ba, JsonNode node)
			throws IOException {
		JsonNode id = node.get("id");
		if (id == null) {
			throw new IOException(
					" The json text does not contain the id field for the work group entity. "
							+ "The id field is a required field. The json structure is invalid. "
							+ " JsonNode=" + getObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(node));
		}
		// asText turns a numeric id such as 42 into "42", so non-string ids pass.
		String idText = id.asText();
		if (idText == null || idText.trim().length() == 0) {
			throw new IOException(
					" The json text does not contain the id for the work group entity. "
							+ "The id field is a required field. The json structure is invalid. "
							+ " JsonNode=" + getObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(node));
		}

		ba.setId(idText);
		ba.setName(JsonUtils.readString(node, "name", null));
		ba.setDisplayName(JsonUtils.readString(node, "displayName", null));
		ba.setDescription(JsonUtils.readString(node, "description", null));
		readLinks(ba, node);
	}

	/**
	 * Always installs a new list before looking at the node, so after a read the links are empty
	 * rather than null when the key is missing. The value is cast to ArrayNode, so links is
	 * expected to be a JSON array; each element is bound to Link by the mapper.
	 */
	public void readLinks(BaseAttributes ba, JsonNode node) throws IOException {
		ArrayNode linkNode = (ArrayNode) node.get("links");
		List<Link> links = new ArrayList<Link>();
		ba.setLinks(links);

		if (linkNode == null){
			return;
		}
		ObjectMapper objectMapper = getObjectMapper();
		for (JsonNode childNode : linkNode) {
			Link link = objectMapper.readValue(childNode, Link.class);
			links.add(link);
		}
	}

	public void writeBaseAttributesFields(BaseAttributes ba,
			JsonGenerator jsonGenerator) throws IOException {

		// Unlike the other three strings, id goes straight to writeStringField rather than through
		// JsonUtils.writeString.
		jsonGenerator.writeStringField("id", ba.getId());
		JsonUtils.writeString(jsonGenerator, "name", ba.getName());
		JsonUtils.writeString(jsonGenerator, "displayName", ba.getDisplayName());
		JsonUtils.writeString(jsonGenerator, "description",
				ba.getDescription());
		writeLinks(ba, jsonGenerator);
	}

	public void writeLinks(BaseAttributes ba, JsonGenerator jsonGenerator)
			throws IOException {
		List<Link> links = ba.getLinks();
		// A null or empty list writes no links key; readLinks turns that back into an empty list.
		if (links == null || links.size() == 0) {
			return;
		}
		JsonUtils.writeLinks(jsonGenerator, "links", ba.getLinks());
	}

	public void readWorkGroupSummaryAttributesFields(
			WorkGroupSummaryAttributes ba, JsonNode node) throws IOException {

		ba.setCreationTimeStamp(JsonUtils.readString(node,
				"creationTimeStamp", null));
		ba.setModifiedTimeStamp(JsonUtils.readString(node,
				"modifiedTimeStamp", null));
		ba.setDefaultPublicGroup(JsonUtils.readBoolean(node,
				"defaultPublicGroup"));
		ba.setRecommendedPrimaryGroup(JsonUtils.readBoolean(node,
				"recommendedPrimaryGroup"));
	}

	public void writeWorkGroupSummaryAttributesFields(
			WorkGroupSummaryAttributes ba, JsonGenerator jsonGenerator)
			throws IOException {

		JsonUtils.writeString(jsonGenerator, "creationTimeStamp",
				ba.getCreationTimeStamp());
		JsonUtils.writeString(jsonGenerator, "modifiedTimeStamp",
				ba.getModifiedTimeStamp());
		// Both flags are written on every call, whatever their value.
		jsonGenerator.writeBooleanField("defaultPublicGroup",
				ba.isDefaultPublicGroup());
		jsonGenerator.writeBooleanField("recommendedPrimaryGroup",
				ba.isRecommendedPrimaryGroup());

	}

	/**
	 * Fills the LocationAccess already held by la, so it must not be null; canAccessLocation maps
	 * to readable and locationExists to exists.
	 */
	public void readLocationAccess(LocationAccessEnabled la, JsonNode node)
			throws IOException {

		LocationAccess laV = la.getLocationAccess();
		laV.setReadable(JsonUtils.readBoolean(node, "canAccessLocation"));
		laV.setExists(JsonUtils.readBoolean(node, "locationExists"));

	}

	public void writeLocationAccess(LocationAccessEnabled ba,
			JsonGenerator jsonGenerator) throws IOException {
		LocationAccess la = ba.getLocationAccess();
		jsonGenerator.writeBooleanField("locationExists", la.getExists());
		jsonGenerator.writeBooleanField("canAccessLocation", la.getReadable());

	}

	/**
	 * Uses the existing definition without the null check the writer has; the key locationType
	 * maps to the type property.
	 */
	public void readLocationDefinition(LocationDefinitionEnabled ba,
			JsonNode node) throws IOException {

		LocationDefinition la = ba.getLocationDefinition();
		la.setGridPath(JsonUtils.readString(node, "gridPath", null));
		la.setLocation(JsonUtils.readString(node, "location", null));
		la.setType(JsonUtils.readString(node, "locationType", null));

	}

	public void writeLocationDefinition(LocationDefinitionEnabled ba,
			JsonGenerator jsonGenerator) throws IOException {
		LocationDefinition la = ba.getLocationDefinition();
		if (la == null){
			return;
		}
		JsonUtils.writeString(jsonGenerator, "location", la.getLocation());
		JsonUtils.writeString(jsonGenerator, "locationType", la.getType());
		JsonUtils.writeString(jsonGenerator, "gridPath", la.getGridPath());

	}

	public void readSolutionSummaryAttributesFields(
			SolutionSummaryAttributes ba, JsonNode node) throws IOException {

		ba.setTwelveByte(JsonUtils.readString(node, "twelveByte", null));
		ba.setDirectoryName(JsonUtils.readString(node, "directoryName", null));

	}

	public void writeSolutionSummaryAttributesFields(
			SolutionSummaryAttributes ba, JsonGenerator jsonGenerator)
			throws IOException {

		JsonUtils.writeString(jsonGenerator, "twelveByte", ba.getTwelveByte());
		JsonUtils.writeString(jsonGenerator, "directoryName",
				ba.getDirectoryName());
	}

	public void readUserDetailsAttributesFields(UserDetailAttributes ba, JsonNode node) throws IOException {

		ba.setDirectMembership(JsonUtils.readBoolean(node, "directMembership"));
		
	}

	public void writeUserDetailsAttributesFields(UserDetailAttributes ba, JsonGenerator jsonGenerator) throws IOException{
		jsonGenerator.writeBooleanField("directMembership", ba.isDirectMembership());
	}

	/**
	 * Creates and attaches a definition when the group has none, then sets location and type from
	 * solutionLocation and solutionLocationType; gridPath is left as it was.
	 */
	public void readSolutionLocation(SolutionDetailsGroup sdg, JsonNode procNode) throws IOException {
		LocationDefinition solutionLocation = sdg.getSolutionLocationDefinition();
		if (solutionLocation == null){
			solutionLocation = new LocationDefinition();
			sdg.setSolutionLocationDefinition(solutionLocation);
		}
		solutionLocation.setLocation(JsonUtils.readString(procNode,
				"solutionLocation", null));
		solutionLocation.setType(JsonUtils.readString(procNode,
				"solutionLocationType", null));
	}

	/**
	 * Takes the definition itself; null writes nothing, and gridPath is never written here.
	 */
	public void writeSolutionLocation(LocationDefinition solutionLocation,
			JsonGenerator jsonGenerator) throws IOException {
		if (solutionLocation != null) {
			JsonUtils.writeString(jsonGenerator, "solutionLocation",
					solutionLocation.getLocation());
			JsonUtils.writeString(jsonGenerator, "solutionLocationType",
					solutionLocation.getType());
		}
	}

	public void writeUserSolutionDetailsFields(
			UserSolutionDetails ba, JsonGenerator jsonGenerator) throws IOException {
		
		Map<String, String> properties = ba.getProperties();
		if (properties != null && properties.size() > 0){
			jsonGenerator.writeObjectField("properties", properties);
		}
		
	}
	
	public void readUserSolutionDetailsFields(UserSolutionDetails ba, JsonNode node) throws IOException {

		// An absent key or a node with no fields leaves the properties untouched, matching the
		// writer, which omits an empty map.
		JsonNode gnode = node.get("properties");
		if (gnode == null){
			return;
		}
		Map<String, String> properties = readMap(gnode);
		if (properties != null && properties.size() > 0){
			ba.setProperties(properties);
		}
	}
	
	
	/**
	 * Builds a flat map from the node's field names, reducing each value with asText, so
	 * {"a":5,"b":true} gives a to "5" and b to "true". Key order is not kept because a HashMap is
	 * used; only a null node returns null.
	 */
	protected Map<String, String> readMap(JsonNode mapNode){
		if (mapNode == null){
			return null;
		}
		Map<String,String> map = new HashMap<String,String>();
		Iterator<String> fieldNames = mapNode.getFieldNames();
		while (fieldNames.hasNext()){
			String field = fieldNames.next();
			String value = mapNode.get(field).asText();
			map.put(field, value);
		}
		return map;
	}
	
	/**
	 * Created on first use; a mapper given through setObjectMapper is used by later calls instead.
	 */
	public ObjectMapper getObjectMapper() {
		if (objectMapper == null) {
			objectMapper = new ObjectMapper();
		}
		return objectMapper;
	}

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}
}
