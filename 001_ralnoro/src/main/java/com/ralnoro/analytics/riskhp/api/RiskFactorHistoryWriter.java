/*
 * Writes a RiskFactorHistory as its version, its dates converted with JsonUtils.sasDateToISO, and
 * per-name value arrays in ascending date order without their dates. Reading pairs values with
 * dates by position, so this layout round-trips only when each name has a value for every date.
 * Dates [1, 2, 3] with data {1: 10, 3: 30} write values [10, 30], which read back as {1: 10, 2:
 * 30}.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

class RiskFactorHistoryWriter extends JsonSerializer<RiskFactorHistory> {

	@Override
	public void serialize(RiskFactorHistory rfHistory, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
		
		jsonGenerator.writeStartObject();
		jsonGenerator.writeNumberField("version", rfHistory.getVersion());
		
		jsonGenerator.writeArrayFieldStart("dates");
		List<Double> dates = rfHistory.getDates();
		// Sorts the history's own list in place, so writing changes the object's date order as a
		// side effect.
		Collections.sort(dates);
		for (Double date: dates) {
			jsonGenerator.writeString(JsonUtils.sasDateToISO(date));
		}
		jsonGenerator.writeEndArray();
		
		jsonGenerator.writeArrayFieldStart("history");
		for (Map.Entry<String, TreeMap<Double, Double>> entry : rfHistory.getData().entrySet()) {		
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("name", entry.getKey());
			TreeMap<Double, Double> values = entry.getValue();
			jsonGenerator.writeArrayFieldStart("values");
			for (Map.Entry<Double, Double> valueEntry : values.entrySet()) {
				jsonGenerator.writeNumber(valueEntry.getValue());
			}
			jsonGenerator.writeEndArray();
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();

		jsonGenerator.writeEndObject();
	}
}
