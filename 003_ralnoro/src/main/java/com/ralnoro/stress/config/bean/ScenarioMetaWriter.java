/*
 * Writes a Scenario's metadata, without periods or stresses, as the JSON object ScenarioMetaReader
 * reads. It writes the numeric keys first, then id as a string and the scalar fields, with
 * optional strings written only when non-empty. After those come the audit fields, a fixed version
 * number and the links array, and then it closes the object. liKey is written here but
 * ScenarioMetaReader does not read it back.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.commons.rest.links.Link;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A Jackson JsonSerializer for the Scenario class.
 */
class ScenarioMetaWriter extends JsonSerializer<Scenario> {
	/**
	 * Full ISO date-time with milliseconds and offset, matching the reader's parser.
	 */
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

	@Override
	public void serialize(Scenario scenario, JsonGenerator jsonGenerator,
			SerializerProvider serializerProvider) throws IOException {

		jsonGenerator.writeStartObject();
		// Write ints.
		jsonGenerator.writeNumberField("projectKey", scenario.getProjectKey());
		jsonGenerator.writeNumberField("scenarioKey", scenario.getScenarioKey());
		jsonGenerator.writeStringField("liKey", scenario.getLiKey());

		// The int id is written as text, and the reader parses it back with Integer.valueOf.
		jsonGenerator.writeStringField("id", String.valueOf(scenario.getScenarioId()));
		jsonGenerator.writeStringField("name", scenario.getName());
		jsonGenerator.writeStringField("periodType", scenario.getPeriodType());
		jsonGenerator.writeStringField("scenarioVersion", scenario.getVersion());
		// Write Strings.
		writeIf(jsonGenerator, "baselineId", scenario.getBaselineId());
		writeIf(jsonGenerator, "label", scenario.getLabel());
		writeIf(jsonGenerator, "description", scenario.getDescription());
		writeIf(jsonGenerator, "filename", scenario.getFilename());
		writeIf(jsonGenerator, "dataSourceName", scenario.getDataSourceName());
		writeIf(jsonGenerator, "dataSourceType", scenario.getDataSourceType());
		// Write Booleans.
		jsonGenerator.writeBooleanField("readOnly", scenario.isReadOnly());
		jsonGenerator.writeBooleanField("deprecated", scenario.isDeprecated());

		writeIf(jsonGenerator, "sourceId", scenario.getSourceKey());
		writeIf(jsonGenerator, "reason", scenario.getReason());

		jsonGenerator.writeStringField("modifiedBy", scenario.getUserModified());
		// A null modification date prints as the current time, because Joda reads a null instant
		// as now.
		jsonGenerator.writeStringField("modifiedTimeStamp",
				dateTimeFormat.print(new DateTime(scenario.getDateModified())));
		jsonGenerator.writeStringField("createdBy", scenario.getUserCreated());
		jsonGenerator.writeStringField("creationTimeStamp",
				dateTimeFormat.print(new DateTime(scenario.getDateCreated())));
		// A constant format number, distinct from scenarioVersion and not read by
		// ScenarioMetaReader.
		jsonGenerator.writeNumberField("version", 1);

		// Now the links...
		jsonGenerator.writeArrayFieldStart("links");
		for (Link link : scenario.getLinks()) {
			jsonGenerator.writeObject(link);
		}
		jsonGenerator.writeEndArray();
		// End the top-level object to finish off...
		jsonGenerator.writeEndObject();
	}

	/**
	 * Null and empty strings are both left out, and the reader turns an absent field back into "".
	 */
	private void writeIf(JsonGenerator jsonGenerator, String field, String value) throws IOException {
		if (!StringUtils.isEmpty(value))
			jsonGenerator.writeStringField(field, value);
	}

}
