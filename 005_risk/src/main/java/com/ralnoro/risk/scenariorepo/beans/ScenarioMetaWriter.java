/*
 * Writes a Scenario's metadata as one JSON object that ScenarioMetaReader reads back, with no
 * periods, stresses or dataSourceId. Optional strings are left out when empty, timestamps are
 * printed in full ISO date-time form, and a fixed version and the scenario's links close the
 * object.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.commons.rest.links.Link;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

class ScenarioMetaWriter extends JsonSerializer<Scenario> {
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

    public void serialize(Scenario scenario, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        
    	jsonGenerator.writeStartObject();
        // Written as a string, e.g. 0 becomes "0"; the reader parses it back to an int.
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
        jsonGenerator.writeBooleanField("readOnly", scenario.isReadOnly());
        jsonGenerator.writeBooleanField("deprecated", scenario.isDeprecated());
        writeIf(jsonGenerator, "sourceId", scenario.getSourceKey());
        writeIf(jsonGenerator, "reason", scenario.getReason());  
        // modifiedBy and createdBy are written whatever their value, unlike the fields that go
        // through writeIf.
        jsonGenerator.writeStringField("modifiedBy", scenario.getUserModified());
        // A null date becomes the current instant under Joda's DateTime(Object) rules.
        jsonGenerator.writeStringField("modifiedTimeStamp", dateTimeFormat.print(new DateTime(scenario.getDateModified())));
        jsonGenerator.writeStringField("createdBy", scenario.getUserCreated());
        jsonGenerator.writeStringField("creationTimeStamp", dateTimeFormat.print(new DateTime(scenario.getDateCreated())));

        // The format version is 1 in every object.
        jsonGenerator.writeNumberField("version", 1);
        jsonGenerator.writeArrayFieldStart("links");
        for (Link link : scenario.getLinks()) {
            jsonGenerator.writeObject(link);
        }
        jsonGenerator.writeEndArray();
        jsonGenerator.writeEndObject();
    }
    
    private void writeIf(JsonGenerator jsonGenerator, String field, String value) throws IOException {
        // Null and empty strings produce no key at all.
        if (StringUtils.isNotEmpty(value)) {
            jsonGenerator.writeStringField(field, value);
        }
    }
    
}
