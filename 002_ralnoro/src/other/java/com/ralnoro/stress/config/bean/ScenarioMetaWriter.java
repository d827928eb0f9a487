/*
 * Turns a Scenario into a fixed-order JSON object for Jackson 1.x. serialize writes the required
 * fields unconditionally and sends optional text and date fields through the two writeIf
 * overloads, which drop a key when it has no value. Timestamps are printed with the shared ISO
 * formatters, and the object ends with the scenario's links as an array. The method opens and
 * closes its own object, so the generator must be at a point where a value is allowed.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.commons.rest.links.Link;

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
 * Jackson 1.x implementation of a custom Writer for Scenario json component of
 * scenario POJO
 */
class ScenarioMetaWriter extends JsonSerializer<Scenario> {

    /**
     * Joda formatters are immutable and thread-safe, so one static instance serves every call;
     * dateTime prints a full ISO timestamp with milliseconds and zone offset.
     */
    private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
    /**
     * Prints only the calendar date, as yyyy-MM-dd.
     */
    private static DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();

    /**
     * @see org.codehaus.jackson.map.JsonSerializer#serialize(java.lang.Object,
     *      org.codehaus.jackson.JsonGenerator,
     *      org.codehaus.jackson.map.SerializerProvider)
     */
    @Override
    public void serialize(Scenario scenario, JsonGenerator jsonGenerator,
            SerializerProvider serializerProvider) throws IOException {

        jsonGenerator.writeStartObject();

        jsonGenerator.writeNumberField("projectKey", scenario.getProjectKey());
        jsonGenerator.writeNumberField("scenarioKey", scenario.getScenarioKey());
        jsonGenerator.writeStringField("liKey", scenario.getLiKey());
        // Passed through String.valueOf so the id is emitted as a JSON string, while the keys
        // above it are numbers.
        jsonGenerator.writeStringField("id", String.valueOf(scenario.getScenarioId()));
        jsonGenerator.writeStringField("name", scenario.getName());
        jsonGenerator.writeStringField("periodType", scenario.getPeriodType());
        jsonGenerator.writeStringField("scenarioVersion", scenario.getVersion());
        // From here on, optional fields go through writeIf, so a missing value leaves the key out
        // rather than writing null.
        writeIf(jsonGenerator, "baselineId", scenario.getBaselineId());
        writeIf(jsonGenerator, "label", scenario.getLabel());
        writeIf(jsonGenerator, "description", scenario.getDescription());
        writeIf(jsonGenerator, "filename", scenario.getFilename());
        writeIf(jsonGenerator, "dateSourceName", scenario.getDataSourceName());
        writeIf(jsonGenerator, "dataSourceType", scenario.getDataSourceType());
        jsonGenerator.writeBooleanField("readOnly", scenario.isReadOnly()); // boolean
        jsonGenerator.writeBooleanField("deprecated", scenario.isDeprecated()); // boolean
        writeIf(jsonGenerator, "sourceId", scenario.getSourceKey());
        writeIf(jsonGenerator, "reason", scenario.getReason());
        writeIf(jsonGenerator, "historyDate", scenario.getLastHistoryDate()); // date
                                                                              // "yyyy-MM-dd"
        jsonGenerator.writeStringField("modifiedBy", scenario.getUserModified());
        // The Date is wrapped in a DateTime in the default time zone, so the printed offset
        // follows the server's zone.
        jsonGenerator.writeStringField("modifiedTimeStamp",
                dateTimeFormat.print(new DateTime(scenario.getDateModified())));
        jsonGenerator.writeStringField("createdBy", scenario.getUserCreated());
        jsonGenerator.writeStringField("creationTimeStamp",
                dateTimeFormat.print(new DateTime(scenario.getDateCreated())));
        // Fixed at 1 as the version of this JSON shape; the scenario's own version goes in
        // scenarioVersion.
        jsonGenerator.writeNumberField("version", 1); // integer

        // array of link objects
        jsonGenerator.writeArrayFieldStart("links");
        // Each link goes to the generator's codec; an empty collection gives "links": [].
        for (Link link : scenario.getLinks()) {
            jsonGenerator.writeObject(link);
        }
        jsonGenerator.writeEndArray();

        jsonGenerator.writeEndObject();
    }

    private void writeIf(JsonGenerator jsonGenerator, String field, String value)
            throws IOException {
        // isEmpty skips both null and "", but a blank " " is still written.
        if (!StringUtils.isEmpty(value)) {
            jsonGenerator.writeStringField(field, value);
        }
    }

    private void writeIf(JsonGenerator jsonGenerator, String field, Date value)
            throws IOException {
        if (value != null) {
            // Making a LocalDate drops the time of day, and the default zone decides which
            // calendar day is printed.
            jsonGenerator.writeStringField(field, dateFormat.print(new LocalDate(value)));
        }
    }

}
