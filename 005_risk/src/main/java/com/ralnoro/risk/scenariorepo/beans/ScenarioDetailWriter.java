/*
 * Writes a ScenarioDetails as one JSON object that ScenarioDetailReader reads back. Scalar fields
 * come first, then a periods array and a stresses array in which each variable's perturbations
 * hold one value per period in getPeriods order, so position alone ties values to periods.
 * Optional strings are left out when empty, and timestamps, a fixed version number and the link
 * list close the object.
 */
package com.ralnoro.risk.scenariorepo.beans;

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

class ScenarioDetailWriter extends JsonSerializer<ScenarioDetails> {
    private static DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

    public void serialize(ScenarioDetails scenario, JsonGenerator jsonGenerator,
            SerializerProvider serializerProvider) throws IOException {

        jsonGenerator.writeStartObject();
        // The id is always written as a string, e.g. 42 becomes "42"; the readers accept both a
        // number and a string.
        jsonGenerator.writeStringField("id", String.valueOf(scenario.getRestId()));
        jsonGenerator.writeStringField("name", scenario.getName());
        jsonGenerator.writeStringField("periodType", scenario.getPeriodType());
        
        // meta-data
        writeIf(jsonGenerator, "baselineId", scenario.getBaselineKey());
        writeIf(jsonGenerator, "label", scenario.getLabel());
        writeIf(jsonGenerator, "scenarioVersion", scenario.getVersion());
        writeIf(jsonGenerator, "description", scenario.getDescription());
        writeIf(jsonGenerator, "filename", scenario.getFilename());
        writeIf(jsonGenerator, "dataSourceName", scenario.getDataSourceName());
        writeIf(jsonGenerator, "dataSourceType", scenario.getDataSourceType().getCode());
        // dataSourceId is derived from the data source name and type, and ScenarioDetailReader
        // does not read it back.
        writeIf(jsonGenerator, "dataSourceId", CubeDetails.makeCubeId(scenario.getDataSourceName(), scenario.getDataSourceType()));
        jsonGenerator.writeBooleanField("readOnly", scenario.isReadOnly());
        jsonGenerator.writeBooleanField("deprecated", scenario.isDeprecated());

        jsonGenerator.writeArrayFieldStart("periods");
        for (Period period : scenario.getPeriods()) {

            jsonGenerator.writeStartObject();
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
            jsonGenerator.writeStringField("perturbType", scenario.getStress(variable).getPertType().toString());
            jsonGenerator.writeArrayFieldStart("perturbations");
            for (Period period : scenario.getPeriods()) {
                // One value per period in getPeriods order; the reader pairs them back by index.
                jsonGenerator.writeObject(scenario.getValue(variable, period));
            }
            jsonGenerator.writeEndArray();
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();

        // internal fields
        writeIf(jsonGenerator, "sourceId", scenario.getSourceKey());
        writeIf(jsonGenerator, "reason", scenario.getReason());
        jsonGenerator.writeStringField("modifiedBy", scenario.getUserModified());
        // Joda treats a null date as the current instant, so a missing modified date is printed as
        // the time of writing.
        jsonGenerator.writeStringField("modifiedTimeStamp", dateTimeFormat.print(new DateTime(scenario.getDateModified())));
        jsonGenerator.writeStringField("createdBy", scenario.getUserCreated());
        jsonGenerator.writeStringField("creationTimeStamp", dateTimeFormat.print(new DateTime(scenario.getDateCreated())));

        jsonGenerator.writeNumberField("version", 1);
        jsonGenerator.writeArrayFieldStart("links");
        // For ScenarioDetails this can include the PUT update link added by its getLinks.
        for (Link link : scenario.getLinks()) {
            jsonGenerator.writeObject(link);
        }
        jsonGenerator.writeEndArray();

        jsonGenerator.writeEndObject();
    }
    
    private void writeIf(JsonGenerator jsonGenerator, String field, String value) throws IOException {
        // Skips null and empty strings, so absent optional fields produce no key and read back as
        // "".
        if (!StringUtils.isEmpty(value)) {
            jsonGenerator.writeStringField(field, value);
        }
    }
    
    private void writeIf(JsonGenerator jsonGenerator, String field, Date value) throws IOException {
        if (value != null) {
        	// Prints year-month-day in the default time zone, dropping the time of day.
        	String dateStr = dateFormat.print(new LocalDate(value));
            jsonGenerator.writeStringField("date", dateStr);
        }
    }
}
