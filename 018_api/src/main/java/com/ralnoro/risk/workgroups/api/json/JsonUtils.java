package com.ralnoro.risk.workgroups.api.json;

import com.ralnoro.commons.rest.links.Link;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class JsonUtils {
	/***
	 * Write links as part of API object.
	 * 
	 * @param jsonGenerator
	 * @param fieldName
	 * @param links
	 * @throws IOException
	 */
	public static void writeLinks(JsonGenerator jsonGenerator, String fieldName, List<Link> links) throws IOException {
        // The field is always named "links"; the fieldName argument is not used for the array
        // name.
        jsonGenerator.writeArrayFieldStart("links");
        // A null list still yields an empty "links" array, so readers always find the field.
        if (links != null) {
            for (Link link : links) {
                jsonGenerator.writeObject(link);
            }
        } 
        jsonGenerator.writeEndArray();
	}

	/***
	 * Read a string from a JsonNode
	 * @param node
	 * @param field
	 * @param deflt
	 * @return
	 */
	public static String readString(JsonNode node, String field, String deflt) {
		JsonNode child = node.get(field);
		if (child == null) {
			return deflt;
		}
		// An explicit JSON null is treated like a missing field and yields the default.
		if (child.isNull()) {
			return deflt;
		}
		String value = child.asText();
		if (value == null) {
			return deflt;
		}
		// Present values come back trimmed, so " a " reads as "a"; the default is returned
		// untrimmed.
		return value.trim();

	}

	/***
	 * Write a Json string field to a jsonGenerator.
	 * 
	 * @param jsonGenerator
	 * @param field
	 * @param value
	 * @throws IOException
	 */
	public static void writeString(JsonGenerator jsonGenerator, String field, String value) throws IOException {
		if (value == null) {
			return;
		}
		// Blank or whitespace-only values are omitted entirely, so a round trip turns "  " into an
		// absent field.
		if (value.trim().length() == 0) {
			return;
		}
		jsonGenerator.writeStringField(field, value);
	}
	
	public static boolean readBoolean(JsonNode node, String field) {
		JsonNode child = node.get(field);
		if (child == null) {
			return false;
		}
		
		// Any present node, including a JSON null, goes through asBoolean, which yields false for
		// non-boolean content.
		return child.asBoolean();
	}

	/**
	 * Shared ISO-8601 formatter with milliseconds and offset, used by both readTimestamp and
	 * writeTimeStamp.
	 */
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

	/***
	 * Read a DateTime from a JsonNode.
	 * 
	 * @param node
	 * @param field
	 * @return
	 */
	public static Timestamp readTimestamp(JsonNode node, String field) {
		JsonNode child = node.get(field);
		if (child == null || child.getTextValue() == null) {
			return null;
		}
		// A present node without a textual value is treated like a missing field and yields null.
		DateTime dttm = dateTimeFormat.parseDateTime(child.getTextValue());
		return new Timestamp(dttm.toDate().getTime());

	}

	/***
	 * Write a timestamp into a json field.
	 * 
	 * @param jsonGenerator
	 * @param field
	 * @param value
	 * @throws IOException
	 */
	public static void writeTimeStamp(JsonGenerator jsonGenerator, String field, Timestamp value) throws IOException {
		if (value == null) {
			return;
		}
		jsonGenerator.writeStringField(field, dateTimeFormat.print(new DateTime(value)));
	}

	/***
	 * Read a int from a JsonNode.
	 * 
	 * @param node
	 * @param field
	 * @return
	 */
	public static Integer readInt(JsonNode node, String field, Integer deflt) {
		JsonNode child = node.get(field);
		if (child == null) {
			return deflt;
		}
		if (child.isNull()) {
			return deflt;
		}
		// With a default, non-numeric text falls back to it, e.g. "abc" with default 2 gives 2.
		if (deflt != null) {
			return child.asInt(deflt);
		}
		if (child.isNumber()) {
			return child.getIntValue();
		}
		// Without a default, non-numeric text throws NumberFormatException, e.g. "abc".
		return Integer.valueOf(child.asText());

	}	
}
