package com.ralnoro.risk.common.rest.utils;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Helpers for reading and writing JSON fields by hand. The "If" readers give null when the field
 * is absent (or JSON null) and the "If" writers leave out a missing value. SAS dates count days and
 * SAS datetimes count seconds from 1 January 1960; they travel as ISO-8601 text, and a missing SAS
 * value is NaN.
 */
public class JsonUtils {

  private static final LocalDate SAS_EPOCH_DATE = new LocalDate(1960, 1, 1);
  private static final DateTime SAS_EPOCH = new DateTime(1960, 1, 1, 0, 0, DateTimeZone.UTC);
  private static final DateTimeFormatter ISO_DATE = ISODateTimeFormat.date();
  private static final DateTimeFormatter ISO_DATETIME = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);

  private static JsonNode field(JsonNode node, String field) {
    JsonNode child = node.get(field);
    // A JSON null counts as absent, so the readers give null rather than the text "null" or a
    // zero.
    return child == null || child.isNull() ? null : child;
  }

  public static String readStringIf(JsonNode node, String field) {
    JsonNode child = field(node, field);
    return child == null ? null : child.asText();
  }

  public static Boolean readBooleanIf(JsonNode node, String field) {
    JsonNode child = field(node, field);
    return child == null ? null : child.asBoolean();
  }

  public static Integer readIntegerIf(JsonNode node, String field) {
    JsonNode child = field(node, field);
    return child == null ? null : child.asInt();
  }

  public static Double readDoubleIf(JsonNode node, String field) {
    JsonNode child = field(node, field);
    return child == null ? null : child.asDouble();
  }

  /** The ISO date text of the field as a SAS date; NaN when absent. */
  public static Double readSASDateIf(JsonNode node, String field) {
    JsonNode child = field(node, field);
    if (child == null) {
      return Double.NaN;
    }
    // A number is taken as an already converted SAS date and only text is parsed. Empty text gives
    // null, not NaN.
    return child.isNumber() ? child.asDouble() : isoToSASDate(child.asText());
  }

  /** The ISO datetime text of the field as a SAS datetime; NaN when absent. */
  public static Double readSASDatetimeIf(JsonNode node, String field) {
    JsonNode child = field(node, field);
    if (child == null) {
      return Double.NaN;
    }
    if (child.isNumber()) {
      return child.asDouble();
    }
    DateTime time = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.UTC).parseDateTime(child.asText());
    // Text without an offset is read as UTC; for example 1960-01-02T00:00:00Z gives 86400.0.
    return (time.getMillis() - SAS_EPOCH.getMillis()) / 1000.0;
  }

  public static void writeStringIf(JsonGenerator jgen, String field, String value) throws IOException {
    if (value != null) {
      jgen.writeStringField(field, value);
    }
  }

  public static void writeBooleanIf(JsonGenerator jgen, String field, Boolean value) throws IOException {
    if (value != null) {
      jgen.writeBooleanField(field, value);
    }
  }

  public static void writeIntegerIf(JsonGenerator jgen, String field, Integer value) throws IOException {
    if (value != null) {
      jgen.writeNumberField(field, value);
    }
  }

  public static void writeDoubleIf(JsonGenerator jgen, String field, Double value) throws IOException {
    // NaN is the missing SAS value and has no JSON number form, so the field is left out.
    if (value != null && !value.isNaN()) {
      jgen.writeNumberField(field, value);
    }
  }

  public static void writeSASDateIf(JsonGenerator jgen, String field, Double sasDate) throws IOException {
    writeStringIf(jgen, field, sasDateToISO(sasDate));
  }

  public static void writeSASDatetimeIf(JsonGenerator jgen, String field, Double sasDatetime) throws IOException {
    if (sasDatetime != null && !sasDatetime.isNaN()) {
      // The value is rounded to whole milliseconds; for example 86400.5 prints
      // 1960-01-02T00:00:00.500Z.
      jgen.writeStringField(field, ISO_DATETIME.print(SAS_EPOCH.getMillis() + Math.round(sasDatetime * 1000)));
    }
  }

  /** A SAS date as ISO date text (yyyy-MM-dd); null for a missing date. */
  public static String sasDateToISO(Double sasDate) {
    if (sasDate == null || sasDate.isNaN()) {
      return null;
    }
    // floor keeps a fractional day in the day it starts in; for example 10.7 gives 1960-01-11 and
    // -0.5 gives 1959-12-31.
    return ISO_DATE.print(SAS_EPOCH_DATE.plusDays((int) Math.floor(sasDate)));
  }

  /** A SAS date as the milliseconds of its midnight (UTC). */
  public static long sasDateToISODate(Double sasDate) {
    // For example 0 gives -315619200000, which is midnight of 1 January 1960 UTC.
    return SAS_EPOCH.plusDays((int) Math.floor(sasDate)).getMillis();
  }

  /** ISO date (or datetime) text as a SAS date; null for null or empty text. */
  public static Double isoToSASDate(String iso) {
    if (iso == null || iso.trim().isEmpty()) {
      return null;
    }
    // The parsed offset is kept, so the date is the one written and is not shifted;
    // 2020-01-01T23:00-05:00 stays 2020-01-01.
    LocalDate date = ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(iso.trim()).toLocalDate();
    // For example 1960-01-11 gives 10.0 and 1959-12-31 gives -1.0.
    return (double) Days.daysBetween(SAS_EPOCH_DATE, date).getDays();
  }

  /** A Java date as ISO date text (yyyy-MM-dd) in the local time zone; null for null. */
  public static String javaDateToISO(Date date) {
    return date == null ? null : ISO_DATE.print(new LocalDate(date));
  }
}
