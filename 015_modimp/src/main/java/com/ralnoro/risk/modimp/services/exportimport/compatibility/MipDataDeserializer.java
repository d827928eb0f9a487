/*
 * Supplies field readers for Jackson 1 tree nodes that tolerate absent keys. Each looks up one
 * child of the given node and returns a default when the key is absent: null for the String,
 * Timestamp, Integer and BigDecimal readers, 0 for int, and false for boolean. The numeric readers
 * accept either a number node or numeric text.
 */
package com.ralnoro.risk.modimp.services.exportimport.compatibility;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.JsonDeserializer;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Common methods used to extract data from a JSON file.
 */
public abstract class MipDataDeserializer<T> extends JsonDeserializer<T> {

	/**
	 * Joda formatters are immutable, so one static instance serves every call and subclass.
	 */
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat
			.dateTime();

	/**
	 * An absent key gives null, but a present key whose node is not textual (number, boolean, JSON
	 * null) gives "" since getTextValue returns null for it.
	 */
	protected String readStringIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		return child == null ? null : StringUtils.defaultIfEmpty(
				child.getTextValue(), "");
	}

	/**
	 * getBooleanValue returns false for non-boolean nodes, so the text "true" also reads as false.
	 */
	protected boolean readBooleanIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		if (child != null) {
			return child.getBooleanValue();
		} else {
			return false;
		}
	}

	/**
	 * A JSON null node gives null, like the null handling in
	 * the numeric readers.
	 */
	protected Timestamp readTimestampIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		if (child == null || child.isNull()) {
			return null;
		}
		// The text must match the ISO date-time form with milliseconds and offset that this
		// formatter prints, otherwise parseDateTime throws IllegalArgumentException.
		DateTime dttm = dateTimeFormat.parseDateTime(child.getTextValue());
		return new Timestamp(dttm.toDate().getTime());
	}

	protected int parseIntIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		if (child == null) {
			return 0;
		} else {
			return child.isNumber() ? child.getIntValue() : Integer.valueOf(
					child.getTextValue()).intValue();
		}
	}

	protected Integer parseIntegerIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		if (child == null || child.isNull()) {
			return null;
		} else {
			// A fractional number node is truncated by getIntValue, so 3.7 gives 3, while the text
			// "3.7" fails in Integer.valueOf with NumberFormatException.
			return child.isNumber() ? child.getIntValue() : Integer.valueOf(
					child.getTextValue()).intValue();
		}
	}

	protected BigDecimal parseBigDecimalIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		if (child == null || child.isNull()) {
			return null;
		} else {
			return child.isNumber() ? BigDecimal.valueOf(child.getDoubleValue())
					: BigDecimal.valueOf(Double.valueOf(child.getTextValue())
							.doubleValue());
		}
	}

}
