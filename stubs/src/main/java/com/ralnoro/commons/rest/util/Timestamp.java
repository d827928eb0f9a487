// Stand-in for the platform's REST timestamp helper: ISO-8601 text to and from dates.
package com.ralnoro.commons.rest.util;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public final class Timestamp {
    private static final DateTimeFormatter FORMAT = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC);

    private static final DateTimeFormatter HEADER_FORMAT = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'")
            .withZone(DateTimeZone.UTC).withLocale(Locale.US);

    private Timestamp() {
    }

    /** The date as ISO-8601 text in UTC, for example 2017-03-01T12:00:00.000Z. */
    public static String timestamp(Date date) {
        return FORMAT.print(date.getTime());
    }

    /** The time of the milliseconds since 1970 as ISO-8601 text. */
    public static String timestamp(long millis) {
        return timestamp(new Date(millis));
    }

    /** The time as an HTTP header date. */
    public static String headerTimestamp(Date time) {
        return headerTimestamp(new DateTime(time));
    }

    /** The time as an HTTP header date (RFC 1123), for example Wed, 01 Mar 2017 12:00:00 GMT. */
    public static String headerTimestamp(long millis) {
        return headerTimestamp(new DateTime(millis));
    }

    public static String headerTimestamp(DateTime time) {
        return HEADER_FORMAT.print(time);
    }

    /** Parses ISO-8601 text, with or without time and offset. */
    public static DateTime parseTimestampAsDateTime(String text) {
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text);
    }

    /** Parses ISO-8601 date text (yyyy-MM-dd, optionally with a time part) as the start of that day. */
    public static DateTime parseDateAsDateTime(String text) {
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text).withTimeAtStartOfDay();
    }
}
