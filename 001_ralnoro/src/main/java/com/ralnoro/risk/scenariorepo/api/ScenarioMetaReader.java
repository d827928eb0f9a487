/*
 * Builds a metadata-only Scenario from JSON, reading the field names that the metadata writer
 * emits. The whole object is first read into a JsonNode tree, then each field is copied through
 * small readers that turn a missing field into "", false, 0 or null instead of failing. Only a
 * missing name is rejected outright. After reading, label and name fill in for each other when one
 * is empty, and exceptions other than IllegalArgumentException and IOException are rethrown
 * wrapped in an IOException.
 */
package com.ralnoro.risk.scenariorepo.api;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * JSON deserializer for {@link Scenario}.
 */
class ScenarioMetaReader extends JsonDeserializer<Scenario>
{
    /**
     * Same formatters and zone check as the writers use.
     */
    private static DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();
    private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
    private static TimeZone AFRICA_CASABLANCA = TimeZone.getTimeZone("Africa/Casablanca");

    @Override
    public Scenario deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException
    {
        try
        {
            ObjectCodec codec = parser.getCodec();
            JsonNode node = codec.readTree(parser);
            Scenario scenario = new Scenario();
            // A missing id becomes 0; the id may arrive either as a JSON number or as numeric
            // text.
            scenario.setRestId(parseIntIf(node, "id"));
            JsonNode nameNode = node.get("name");
            if(nameNode == null)
            {
                // Only an absent name fails here. A present name is trimmed, so an all-blank name
                // becomes empty and is then derived from the label below.
                throw new IOException(I18NResolver.getText("scenario.missing.name.txt"));
            }
            scenario.setName(nameNode.getTextValue().trim());
            scenario.setPeriodType(readStringIf(node, "periodType"));

            // baseline and scenario properties
            scenario.setBaselineKey(readStringIf(node, "baselineId"));
            scenario.setLabel(readStringIf(node, "label"));
            scenario.setVersion(readStringIf(node, "scenarioVersion"));
            scenario.setWorkGroupName(readStringIf(node, "workGroup"));
            scenario.setDescription(readStringIf(node, "description"));
            scenario.setFilename(readStringIf(node, "filename"));
            scenario.setDataSourceName(readStringIf(node, "dataSourceName"));
            scenario.setDataSourceArgs(readStringIf(node, "dataSourceArgs"));
            // A missing dataSourceType reaches byCode as an empty string.
            scenario.setDataSourceType(DataSourceType.byCode(readStringIf(node, "dataSourceType")));
            scenario.setReadOnly(readBooleanIf(node, "readOnly"));
            scenario.setDeprecated(readBooleanIf(node, "deprecated"));

            // save/history
            scenario.setSourceKey(readStringIf(node, "sourceId"));
            scenario.setReason(readStringIf(node, "reason"));
            scenario.setHistoryDate(readDateIf(node, "historyDate"));
            scenario.setTags(readStringIf(node, "tags"));
            scenario.setUserModified(readStringIf(node, "modifiedBy"));
            // The display names are not read from JSON; they are copied from the user ids, so any
            // modifiedByName or createdByName in the input is ignored.
            scenario.setUserModifiedName(scenario.getUserModified());
            scenario.setDateModified(readTimestampIf(node, "modifiedTimeStamp"));
            scenario.setUserCreated(readStringIf(node, "createdBy"));
            scenario.setUserCreatedName(scenario.getUserCreated());
            scenario.setDateCreated(readTimestampIf(node, "creationTimeStamp"));

            // With an empty label, the name is copied into it. Only when the label is set but the
            // name is empty is the name derived from the label through Utf8Util.truncate.
            if(StringUtils.isEmpty(scenario.getLabel()))
            {
                scenario.setLabel(scenario.getName());
            }
            else if(StringUtils.isEmpty(scenario.getName()))
            {
                scenario.setName(Utf8Util.truncate(scenario.getLabel()));
            }

            return scenario;
        }
        catch(IllegalArgumentException x)
        {
            // Joda parse failures and the NumberFormatException from Integer.valueOf are
            // IllegalArgumentExceptions, so they also pass through unwrapped.
            throw x; // specific validation messages pass on through
        }
        catch(IOException x) // pass on through
        {
            throw x;
        }
        catch(Exception x)
        {
            // Anything else is wrapped, so callers see only IOException or
            // IllegalArgumentException.
            throw new IOException(x.getMessage(), x);
        }
    }

    private String readStringIf(JsonNode node, String field)
    {
        JsonNode child = node.get(field);
        // A missing field, or a node whose text is null or empty, reads as "", never as null.
        return child == null ? "" : StringUtils.defaultIfEmpty(child.getTextValue(), "");
    }

    private boolean readBooleanIf(JsonNode node, String field)
    {
        JsonNode child = node.get(field);
        return child == null ? false : child.getBooleanValue();
    }

    /**
     * Returns a java.sql.Date at midnight of the calendar day in the default zone, or null when
     * the field is absent. Outside Africa/Casablanca the text must be a plain yyyy-MM-dd date.
     */
    private Date readDateIf(JsonNode node, String field)
    {
        JsonNode child = node.get(field);
        if(child == null)
        {
            return null;
        }

        if(TimeZone.getDefault().equals(AFRICA_CASABLANCA))
        {
            // In that zone the text is parsed as a general ISO instant and moved forward 12 hours,
            // and only its year, month and day are kept: a value at 13:00 becomes 01:00 and yields
            // the next day's midnight.
            DateTime dttm = new DateTime(child.getTextValue());
            DateTime adj = dttm.withFieldAdded(DurationFieldType.hours(), 12);
            // GregorianCalendar months start at 0, hence getMonthOfYear() - 1.
            Calendar cal = new GregorianCalendar(adj.getYear(), adj.getMonthOfYear() - 1, adj.getDayOfMonth(), 0, 0, 0);
            return new Date(cal.getTimeInMillis());
        }
        else
        {
            LocalDate local = dateFormat.parseLocalDate(child.getTextValue());
            return new Date(local.toDate().getTime());
        }
    }

    private Timestamp readTimestampIf(JsonNode node, String field)
    {
        JsonNode child = node.get(field);
        if(child == null)
        {
            return null;
        }

        // The text must be a full ISO date-time; text in any other form throws
        // IllegalArgumentException out of deserialize.
        DateTime dttm = dateTimeFormat.parseDateTime(child.getTextValue());
        return new Timestamp(dttm.toDate().getTime());
    }

    private int parseIntIf(JsonNode node, String field)
    {
        JsonNode child = node.get(field);
        if(child == null) return 0;
        // A non-numeric node is parsed from its text, and text that is not an integer throws
        // NumberFormatException.
        return child.isNumber() ? child.getIntValue() : Integer.valueOf(child.getTextValue());
    }
}
