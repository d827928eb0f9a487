/*
 * Serializes an MSAConfiguration into one JSON object using Jackson. The object holds packageName,
 * then an "items" array with one object per entry, then the baseline fields, outputDataSet and
 * version. Optional values go through the write…FieldIf helpers, which leave a key out rather than
 * writing null. If the item list is null, the array is skipped and a warning is logged. The
 * generator is flushed after the closing brace.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.risk.scenariorepo.api.PerturbType;
import com.ralnoro.risk.scenariorepo.api.VariableType;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class MSAConfigurationWriter  extends JsonSerializer<MSAConfiguration> {
	private static final Log log = LogFactory.getLog(MSAConfigurationWriter.class);

	public MSAConfigurationWriter() {
	}

	@Override
	public void serialize(MSAConfiguration config, JsonGenerator json, SerializerProvider serializationProvider)
			throws IOException, JsonProcessingException {
		json.writeStartObject();

		json.writeStringField("packageName", config.getPackageName());

		// A null item list leaves the "items" key out entirely, while an empty list still writes
		// "items": [].
		if (config.getItems() == null) {
			log.warn("Cannot serialize an empty object");
		} else {

			json.writeArrayFieldStart("items");
			for (MSAConfigurationEntry item : config.getItems()) {
				json.writeStartObject();
				writeStringFieldIf(json, "scenarioName", item.getScenarioName());
				writeStringFieldIf(json, "sourceName", item.getName());
				// The variable type is written as its numeric code, but perturbType below is
				// written as its enum constant name.
				writeVariableTypeFieldIf(json, "sourceType", item.getType());
				writePerturbTypeFieldIf(json, "perturbType", item.getPerturbType());
				writeDoubleFieldIf(json, "shockValue", item.getValue());
				writeIntegerFieldIf(json, "fadeIn", item.getFadeIn());
				writeIntegerFieldIf(json, "fadeOut", item.getFadeOut());
				writeDoubleFieldIf(json, "cap", item.getCap());
				writeDoubleFieldIf(json, "floor", item.getFloor());

				json.writeEndObject();
			}
			json.writeEndArray();
		}

		writeStringFieldIf(json, "baselineDataSet", config.getBaselineDataSet());
		writeStringFieldIf(json, "baselineId", config.getBaselineId());
		writeStringFieldIf(json, "baselineVersion", config.getBaselineVersion());
		writeStringFieldIf(json, "baselineName", config.getBaselineName());
		writeStringFieldIf(json, "outputDataSet", config.getOutputDataSet());
		writeIntegerFieldIf(json, "version", config.getVersion());

		json.writeEndObject();
		// Flushing pushes any buffered output to the underlying target once the object is closed.
		json.flush();
	}

	/**
	 * Both null and empty strings are skipped, so a field with value "" never appears in the
	 * output.
	 */
	private void writeStringFieldIf(JsonGenerator json, String name, String value) throws IOException {
		if (value != null && !value.equals(""))
			json.writeStringField(name, value);
	}

	private void writeVariableTypeFieldIf(JsonGenerator json, String name, VariableType type) throws IOException {
		if (type != null)
			json.writeNumberField(name, type.getCode());
	}

	private void writePerturbTypeFieldIf(JsonGenerator json, String name, PerturbType perturbType) throws IOException {
		if (perturbType != null)
			json.writeStringField(name, perturbType.name());
	}

	private void writeDoubleFieldIf(JsonGenerator json, String name, Double value) throws IOException {
		if (value != null)
			json.writeNumberField(name, value);
	}

	/**
	 * The numeric helpers check only for null, so a value of zero is still written.
	 */
	private void writeIntegerFieldIf(JsonGenerator json, String name, Integer value) throws IOException {
		if (value != null)
			json.writeNumberField(name, value);
	}

}
