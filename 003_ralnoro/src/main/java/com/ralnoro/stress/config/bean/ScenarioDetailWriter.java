/*
 * Writes a ScenarioDetails bean as the JSON object that ScenarioDetailReader reads back. Scalar
 * fields come first, with optional strings written only when non-empty. Then come the periods
 * array, one stresses entry per variable, the audit fields, a fixed version number and the links.
 * Periods and each perturbations list both iterate getPeriods in the same order, which lets the
 * reader pair values with periods by index. Generator calls must stay balanced: each object or
 * array started is closed before its parent ends.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.scenarios.Period;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A Jackson JsonSerializer for the ScenarioDetails class.
 */
class ScenarioDetailWriter extends JsonSerializer<ScenarioDetails> {
	/**
	 * Plain year-month-day form for period dates; the reader's readDateIf accepts it.
	 */
	private static DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();
	/**
	 * Full ISO date-time with milliseconds and offset, matching readTimestampIf in the reader.
	 */
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

	@Override
	public void serialize(ScenarioDetails scenario, JsonGenerator jsonGenerator,
			SerializerProvider serializerProvider) throws IOException {

		jsonGenerator.writeStartObject();
		// The int id is written as a string, which is why the readers parse id from text.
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

		jsonGenerator.writeArrayFieldStart("periods");
		for (Period period : scenario.getPeriods()) {
			jsonGenerator.writeStartObject();
			// horizon is always written and date only when set, so the reader chooses between the
			// horizon and date Period constructors from horizon alone.
			jsonGenerator.writeNumberField("horizon", period.getHorizon());
			jsonGenerator.writeStringField("periodType", period.getPeriodType());
			writeIf(jsonGenerator, "date", period.getDate());
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();

		jsonGenerator.writeArrayFieldStart("stresses");
		for (String variable : scenario.getVariables()) {
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("variable", variable);
			// The stress and its perturb type must be non-null. The reader passes this text to
			// PerturbType.valueOf, so it must match a constant name.
			jsonGenerator.writeStringField("perturbType", scenario.getStress(variable).getPertType().toString());
			jsonGenerator.writeArrayFieldStart("perturbations");
			// Writes one value per period, in the order of the periods array above; writeObject
			// emits each double as a JSON number.
			for (Period period : scenario.getPeriods()) {
				jsonGenerator.writeObject(scenario.getValue(variable, period));
			}
			jsonGenerator.writeEndArray();
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();

		writeIf(jsonGenerator, "sourceId", scenario.getSourceKey());
		writeIf(jsonGenerator, "reason", scenario.getReason());

		jsonGenerator.writeStringField("modifiedBy", scenario.getUserModified());
		// A null date prints as the current time, since Joda treats a null instant as now.
		jsonGenerator.writeStringField("modifiedTimeStamp",
				dateTimeFormat.print(new DateTime(scenario.getDateModified())));
		jsonGenerator.writeStringField("createdBy", scenario.getUserCreated());
		jsonGenerator.writeStringField("creationTimeStamp",
				dateTimeFormat.print(new DateTime(scenario.getDateCreated())));
		// A constant format number, separate from scenarioVersion; neither reader reads it back.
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
	 * Both null and empty strings are skipped. The reader turns an absent field back into "", so
	 * the round trip keeps these values.
	 */
	private void writeIf(JsonGenerator jsonGenerator, String field, String value) throws IOException {
		if (!StringUtils.isEmpty(value))
			jsonGenerator.writeStringField(field, value);
	}

	/**
	 * Prints the value as a local date in yyyy-MM-dd form, dropping any time of day.
	 */
	private void writeIf(JsonGenerator jsonGenerator, String field, Date value) throws IOException {
		if (value != null)
			jsonGenerator.writeStringField("date", dateFormat.print(new LocalDate(value)));
	}

}
