/*
 * Builds a plain Scenario, without periods or stresses, from the JSON object ScenarioMetaWriter
 * produces. deserialize reads the input as a tree and copies the key, scalar and audit fields
 * through helpers that substitute 0, "" or null for absent fields. It then defaults name, label
 * and filename from one another and binds each links element to a Link. periodType, name,
 * readOnly, deprecated and links are read without a presence check, so the input must carry them.
 * Unlike ScenarioDetailReader, it cleans non-word characters out of the filename default.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.commons.rest.links.Link;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A Jackson JsonDeserializer for the Scenario class.
 */
class ScenarioMetaReader extends JsonDeserializer<Scenario> {
	/**
	 * The same full ISO date-time pattern ScenarioMetaWriter prints, so its timestamps parse here.
	 */
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

	@Override
	public Scenario deserialize(JsonParser parser, DeserializationContext context) throws IOException,
			JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper(); // for links only.
		ObjectCodec oc = parser.getCodec();
		JsonNode node = oc.readTree(parser);

		// Now read values.
		Scenario scenario = new Scenario();

		// The writer emits the keys as JSON numbers, so they are read as ints; an absent key gives
		// 0.
		scenario.setProjectKey(readIntIf(node, "projectKey"));
		scenario.setScenarioKey(readIntIf(node, "scenarioKey"));

		// id arrives as a string, unlike the keys, and is parsed from its text.
		scenario.setScenarioId(parseIntIf(node, "id"));
		scenario.setPeriodType(node.get("periodType").getTextValue());
		scenario.setName(node.get("name").getTextValue());
		scenario.setBaselineId(readStringIf(node, "baselineId"));
		scenario.setLabel(readStringIf(node, "label"));
		scenario.setVersion(readStringIf(node, "scenarioVersion"));
		scenario.setDescription(readStringIf(node, "description"));
		scenario.setFilename(readStringIf(node, "filename"));
		scenario.setDataSourceName(readStringIf(node, "dataSourceName"));
		scenario.setDataSourceType(readStringIf(node, "dataSourceType"));
		scenario.setReadOnly(node.get("readOnly").asBoolean());
		scenario.setDeprecated(node.get("deprecated").asBoolean());
		scenario.setSourceKey(readStringIf(node, "sourceId"));
		scenario.setReason(readStringIf(node, "reason"));

		scenario.setUserModified(readStringIf(node, "modifiedBy"));
		scenario.setDateModified(readTimestampIf(node, "modifiedTimeStamp"));
		scenario.setUserCreated(readStringIf(node, "createdBy"));
		scenario.setDateCreated(readTimestampIf(node, "creationTimeStamp"));

		// Handle defaulting of name and label.
		if (StringUtils.isEmpty(scenario.getLabel()))
			scenario.setLabel(scenario.getName());
		else if (StringUtils.isEmpty(scenario.getName()))
			scenario.setName(scenario.getLabel());
		// Each character other than a letter, digit or underscore becomes an underscore, so the
		// name "Q1 Stress-A" gives the filename "Q1_Stress_A". This runs after the name and label
		// defaulting, so input with only a label still yields a filename.
		if (StringUtils.isEmpty(scenario.getFilename()))
			scenario.setFilename(scenario.getName().replaceAll("\\W", "_"));

		// Process links collection.
		List<Link> links = new ArrayList<Link>();
		// links is fetched with get, so it must be present; an empty array gives an empty list.
		for (JsonNode childNode : node.get("links")) {
			links.add(mapper.readValue(childNode, Link.class));
		}
		scenario.setLinks(links);

		return scenario;
	}

	/**
	 * Reads a JSON number directly, unlike parseIntIf, which parses text.
	 */
	private int readIntIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		return (child == null) ? 0 : child.getIntValue();
	}

	/**
	 * Returns "" for a missing field, so the isEmpty defaults above treat absent and empty fields
	 * alike.
	 */
	private String readStringIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		return (child == null) ? "" : child.getTextValue();
	}

	/**
	 * Returns null when the field is absent; otherwise the text must be a full ISO date-time with
	 * milliseconds.
	 */
	private Timestamp readTimestampIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		if (child == null)
			return null;
		DateTime dttm = dateTimeFormat.parseDateTime(child.getTextValue());
		return new Timestamp(dttm.toDate().getTime());
	}

	private int parseIntIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		if (child == null)
			return 0;
		// Integer.valueOf throws NumberFormatException for text that is not a decimal int.
		return Integer.valueOf(child.getTextValue());
	}
}
