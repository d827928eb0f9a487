package com.ralnoro.risk.common.rest.utils;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads and writes the fields of the JSON representations. A "...If" reader gives null (strings,
 * integers), false (booleans) or NaN (doubles, SAS dates) for a field that is absent or null; a
 * "...If" writer writes the field only when the value is not that.
 *
 * SAS dates count days, and SAS datetimes seconds, from 1960-01-01; both travel as ISO 8601
 * strings (dates as yyyy-MM-dd, datetimes in UTC).
 */
public class JsonUtils {

    private static final LocalDate SAS_EPOCH = new LocalDate(1960, 1, 1);
    private static final DateTime SAS_EPOCH_UTC = new DateTime(1960, 1, 1, 0, 0, DateTimeZone.UTC);
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;
    private static final DateTimeFormatter ISO_DATE = ISODateTimeFormat.date();
    private static final DateTimeFormatter ISO_DATETIME = ISODateTimeFormat.dateTime().withZoneUTC();

    private static JsonNode field(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() ? null : value;
    }

    public static String readStringIf(JsonNode node, String field) {
        JsonNode value = field(node, field);
        return value == null ? null : value.asText();
    }

    public static boolean readBooleanIf(JsonNode node, String field) {
        JsonNode value = field(node, field);
        return value != null && value.asBoolean();
    }

    public static Integer readIntegerIf(JsonNode node, String field) {
        JsonNode value = field(node, field);
        return value == null ? null : Integer.valueOf(value.asInt());
    }

    public static double readDoubleIf(JsonNode node, String field) {
        JsonNode value = field(node, field);
        return value == null ? Double.NaN : value.asDouble();
    }

    public static double readSASDateIf(JsonNode node, String field) {
        Double date = isoToSASDate(readStringIf(node, field));
        return date == null ? Double.NaN : date.doubleValue();
    }

    public static double readSASDatetimeIf(JsonNode node, String field) {
        String text = readStringIf(node, field);
        if (text == null || text.length() == 0) {
            return Double.NaN;
        }
        return (ISO_DATETIME.parseMillis(text) - SAS_EPOCH_UTC.getMillis()) / 1000.0;
    }

    public static void writeStringIf(JsonGenerator jsonGenerator, String field, String value) throws IOException {
        if (value != null) {
            jsonGenerator.writeStringField(field, value);
        }
    }

    public static void writeBooleanIf(JsonGenerator jsonGenerator, String field, boolean value) throws IOException {
        if (value) {
            jsonGenerator.writeBooleanField(field, value);
        }
    }

    public static void writeIntegerIf(JsonGenerator jsonGenerator, String field, Integer value) throws IOException {
        if (value != null) {
            jsonGenerator.writeNumberField(field, value.intValue());
        }
    }

    public static void writeDoubleIf(JsonGenerator jsonGenerator, String field, Double value) throws IOException {
        if (value != null && !value.isNaN()) {
            jsonGenerator.writeNumberField(field, value.doubleValue());
        }
    }

    public static void writeSASDateIf(JsonGenerator jsonGenerator, String field, Double value) throws IOException {
        writeStringIf(jsonGenerator, field, sasDateToISO(value));
    }

    public static void writeSASDatetimeIf(JsonGenerator jsonGenerator, String field, Double value) throws IOException {
        if (value != null && !value.isNaN()) {
            jsonGenerator.writeStringField(field,
                ISO_DATETIME.print(SAS_EPOCH_UTC.getMillis() + Math.round(value.doubleValue() * 1000)));
        }
    }

    /** A SAS date as yyyy-MM-dd, or null for null or NaN. */
    public static String sasDateToISO(Double sasDate) {
        if (sasDate == null || sasDate.isNaN()) {
            return null;
        }
        return ISO_DATE.print(SAS_EPOCH.plusDays((int) Math.floor(sasDate.doubleValue())));
    }

    /** The SAS date of an ISO date (yyyy-MM-dd, or a datetime whose date part counts), or null for null or "". */
    public static Double isoToSASDate(String iso) {
        if (iso == null || iso.length() == 0) {
            return null;
        }
        LocalDate date = ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseLocalDate(iso);
        long millis = date.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis()
            - SAS_EPOCH.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
        return Double.valueOf(millis / MILLIS_PER_DAY);
    }

    /** A Java date as yyyy-MM-dd, in the time zone of this machine; null for null. */
    public static String javaDateToISO(Date date) {
        return date == null ? null : ISO_DATE.print(new LocalDate(date));
    }
}
