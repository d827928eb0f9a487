/*
 * Serializes a Scenario's metadata into one JSON object, with the same metadata fields in the same
 * order as the details serializer but no periods, stresses or variable stresses. Optional text and
 * dates are left out when empty or null through the writeIf overloads. The id, name, periodType,
 * both flags, the user fields and both timestamps are written unconditionally. The Date overload
 * applies the same 12-hour shift as the details serializer when the JVM default zone is
 * Africa/Casablanca.
 */
package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.commons.rest.links.Link;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * JSON serializer for {@link Scenario}, metadata only.
 */
class ScenarioMetaWriter extends JsonSerializer<Scenario>
{
    private static DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();
    private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
    private static TimeZone AFRICA_CASABLANCA = TimeZone.getTimeZone("Africa/Casablanca");

    @SuppressWarnings("boxing")
    @Override
    public void serialize(Scenario scenario, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException
    {
        jsonGenerator.writeStartObject();
        // The id goes out as text, so 7 becomes "7"; the reader accepts either a number or text.
        jsonGenerator.writeStringField("id", String.valueOf(scenario.getRestId()));
        jsonGenerator.writeStringField("name", scenario.getName());
        jsonGenerator.writeStringField("periodType", scenario.getPeriodType());

        // basic scenario properties
        writeIf(jsonGenerator, "baselineId", scenario.getBaselineKey());
        writeIf(jsonGenerator, "label", scenario.getLabel());
        writeIf(jsonGenerator, "scenarioVersion", scenario.getVersion());
        writeIf(jsonGenerator, "workGroup", scenario.getWorkGroupName());
        writeIf(jsonGenerator, "description", scenario.getDescription());
        writeIf(jsonGenerator, "filename", scenario.getFilename());
        writeIf(jsonGenerator, "dataSourceName", scenario.getDataSourceName());
        // The data source type is written by its code, which the reader maps back through
        // DataSourceType.byCode.
        writeIf(jsonGenerator, "dataSourceType", scenario.getDataSourceType().getCode());
        writeIf(jsonGenerator, "dataSourceArgs", scenario.getDataSourceArgs());
        writeIf(jsonGenerator, "dataSourceId", scenario.getCubeId());

        jsonGenerator.writeBooleanField("readOnly", scenario.isReadOnly());
        jsonGenerator.writeBooleanField("deprecated", scenario.isDeprecated());

        // save/history
        writeIf(jsonGenerator, "sourceId", scenario.getSourceKey());
        writeIf(jsonGenerator, "reason", scenario.getReason());
        writeIf(jsonGenerator, "historyDate", scenario.getHistoryDate());
        writeIf(jsonGenerator, "tags", scenario.getTags());
        // Both display names are written, although the reader rebuilds them from modifiedBy and
        // createdBy.
        jsonGenerator.writeStringField("modifiedBy", scenario.getUserModified());
        jsonGenerator.writeStringField("modifiedByName", scenario.getUserModifiedName());
        // Full ISO timestamps with offset in the default zone, in the same format the reader
        // parses with its dateTime formatter.
        jsonGenerator.writeStringField("modifiedTimeStamp", dateTimeFormat.print(new DateTime(scenario.getDateModified())));
        jsonGenerator.writeStringField("createdBy", scenario.getUserCreated());
        jsonGenerator.writeStringField("createdByName", scenario.getUserCreatedName());
        jsonGenerator.writeStringField("creationTimeStamp", dateTimeFormat.print(new DateTime(scenario.getDateCreated())));

        // version
        jsonGenerator.writeNumberField("version", 2);

        // links
        jsonGenerator.writeArrayFieldStart("links");
        for(Link link : scenario.getLinks())
        {
            // Each link is handed whole to the generator's codec.
            jsonGenerator.writeObject(link);
        }
        jsonGenerator.writeEndArray();

        jsonGenerator.writeEndObject();
    }

    /**
     * Skips null and empty strings, so the reader sees a missing field and restores it as "".
     */
    private void writeIf(JsonGenerator jsonGenerator, String field, String value) throws IOException
    {
        if(StringUtils.isNotEmpty(value))
        {
            jsonGenerator.writeStringField(field, value);
        }
    }

    /**
     * Prints yyyy-MM-dd, or leaves the field out when the value is null. When the default zone is
     * Africa/Casablanca, the instant is first moved 12 hours forward, so 18:00 local prints the
     * next day's date; in any other zone the date is taken directly. The reader applies the same
     * 12-hour move when it parses.
     */
    private void writeIf(JsonGenerator jsonGenerator, String field, Date value) throws IOException
    {
        if(value != null)
        {
            if(TimeZone.getDefault().equals(AFRICA_CASABLANCA))
            {
                // shift by 12 hours before taking the calendar date
                Date adj = new Date(value.getTime() + 43200000L);
                jsonGenerator.writeStringField(field, dateFormat.print(new LocalDateTime(adj)));
            }
            else
            {
                jsonGenerator.writeStringField(field, dateFormat.print(new LocalDate(value)));
            }
        }
    }
}
