/*
 * Serializes a ScenarioDetails into one JSON object holding the scenario's metadata, its period
 * list, its stress matrix, the optional variable stresses and its links. Every field is written in
 * a fixed order through the one JsonGenerator, so each write has to stay between its matching
 * start and end calls or the output becomes malformed. Optional text and date fields go through
 * the writeIf overloads, which leave the field out entirely instead of writing null or an empty
 * string. The metadata fields and their order match the metadata-only ScenarioMetaWriter.
 */
package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.commons.rest.links.Link;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;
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
 * JSON serializer for {@link ScenarioDetails}, both metadata and matrix.
 *
 */
class ScenarioDetailWriter extends JsonSerializer<ScenarioDetails>
{
    /**
     * Shared static Joda formatters. yearMonthDay prints a plain yyyy-MM-dd date, and dateTime
     * prints a full ISO timestamp with milliseconds and zone offset; Joda formatters are
     * immutable, so sharing them across threads needs no locking.
     */
    private static DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();
    private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
    /**
     * Compared with the JVM default zone in the Date overload of writeIf to choose the 12-hour
     * shift path.
     */
    private static TimeZone AFRICA_CASABLANCA = TimeZone.getTimeZone("Africa/Casablanca");

    @SuppressWarnings("boxing")
    @Override
    public void serialize(ScenarioDetails scenario, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException
    {
        jsonGenerator.writeStartObject();

        // The numeric REST id goes out as text, so id 42 is written as "42" rather than as a JSON
        // number.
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
        writeIf(jsonGenerator, "dataSourceType", scenario.getDataSourceType().getCode());
        writeIf(jsonGenerator, "dataSourceArgs", scenario.getDataSourceArgs());
        writeIf(jsonGenerator, "dataSourceId", scenario.getCubeId());

        jsonGenerator.writeBooleanField("readOnly", scenario.isReadOnly());
        jsonGenerator.writeBooleanField("deprecated", scenario.isDeprecated());

        // collections
        jsonGenerator.writeArrayFieldStart("periods");
        // Periods are written in list order, and each perturbations array below walks the same
        // list, so element i of every perturbations array belongs to element i of periods.
        for(Period period: scenario.getPeriods())
        {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeNumberField("horizon", period.getHorizon());
            jsonGenerator.writeStringField("periodType", period.getPeriodType());
            // A period without a date gets no date field at all.
            writeIf(jsonGenerator, "date", period.getDate());
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();

        jsonGenerator.writeArrayFieldStart("stresses");
        for(String variable: scenario.getRiskFactors())
        {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("variable", variable);
            // perturbType comes from this risk factor's matrix entry, looked up through
            // getRiskFactorStress.
            jsonGenerator.writeStringField("perturbType", scenario.getRiskFactorStress(variable).getPertType().toString());
            jsonGenerator.writeArrayFieldStart("perturbations");
            for(Period period: scenario.getPeriods())
            {
                // One number per period, read through getValue(variable, period), so every row has
                // exactly as many numbers as there are periods.
                jsonGenerator.writeNumber(scenario.getValue(variable, period));
            }
            jsonGenerator.writeEndArray();
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();

        List<VariableStress> variableStresses = scenario.getVariableStresses();
        // The whole variableStresses field is left out when the list is null or empty, whereas
        // periods and stresses are written even as empty arrays.
        if(CollectionUtils.isNotEmpty(variableStresses))
        {
            jsonGenerator.writeArrayFieldStart("variableStresses");
            for(VariableStress stress: variableStresses)
            {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("variable", stress.getVariable());
                RuleType ruleType = stress.getRuleType();
                // ruleType and ruleValue are written only for rule types that RuleType.hasFilter
                // accepts; for other rule types both fields are left out.
                if(RuleType.hasFilter(ruleType))
                {
                    jsonGenerator.writeStringField("ruleType", ruleType.toString());
                    jsonGenerator.writeStringField("ruleValue", stress.getRuleValue());
                }
                jsonGenerator.writeStringField("perturbType", stress.getPertType().toString());
                jsonGenerator.writeStringField("changeValue", stress.getChangeValue());
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();
        }

        // save/history
        writeIf(jsonGenerator, "sourceId", scenario.getSourceKey());
        writeIf(jsonGenerator, "reason", scenario.getReason());
        writeIf(jsonGenerator, "historyDate", scenario.getHistoryDate());
        writeIf(jsonGenerator, "tags", scenario.getTags());

        // save/history
        jsonGenerator.writeStringField("modifiedBy", scenario.getUserModified());
        jsonGenerator.writeStringField("modifiedByName", scenario.getUserModifiedName());
        // Both timestamps are printed as full ISO date-times in the JVM default zone, including
        // the offset.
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
            // Each Link is handed whole to the generator's codec through writeObject instead of
            // being written field by field here.
            jsonGenerator.writeObject(link);
        }
        jsonGenerator.writeEndArray();

        jsonGenerator.writeEndObject();
    }

    /**
     * Writes the field only when the value is neither null nor empty; whitespace-only text is
     * still written.
     */
    private void writeIf(JsonGenerator jsonGenerator, String field, String value) throws IOException
    {
        if(!StringUtils.isEmpty(value))
        {
            jsonGenerator.writeStringField(field, value);
        }
    }

    /**
     * Writes a date as yyyy-MM-dd, or leaves the field out when the value is null. Normally the
     * calendar date is taken in the JVM default zone. When that zone is Africa/Casablanca, the
     * instant is first moved forward 12 hours: a value at local 23:00 becomes 11:00 and prints as
     * the next day's date, while a value at local midnight becomes noon and prints as the same
     * day.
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
