/*
 * Serializes an ExportSummary into one JSON object. It writes location, locationType, fileName and
 * statusMessage only when they are non-empty, then writes the scenariosExported and links arrays
 * only when they hold items, so a summary with nothing set becomes {}.
 */
package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.commons.rest.links.Link;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

class ExportSummaryWriter extends JsonSerializer<ExportSummary> {

    public void serialize(ExportSummary exportSummary, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();

        // A null location type becomes an empty string, so writeIf leaves the field out.
        String locationType = exportSummary.getLocationType() == null ? "" : exportSummary.getLocationType().toString();

        writeIf(jsonGenerator, "location", exportSummary.getLocation());
        writeIf(jsonGenerator, "locationType", locationType);
        writeIf(jsonGenerator, "fileName", exportSummary.getFileName());

        writeIf(jsonGenerator, "statusMessage", exportSummary.getStatusMessage());

        List<ScenarioDetails> details = exportSummary.getScenariosExported();
        // Null and empty lists are treated alike: neither writes the array field.
        if (!(details == null || details.size() == 0)) {
            jsonGenerator.writeArrayFieldStart("scenariosExported");
            // Each element goes through the generator's own object serialization.
            for (ScenarioDetails scenarioDetails : details)
                jsonGenerator.writeObject(scenarioDetails);
            jsonGenerator.writeEndArray();
        }
        List<Link> links = exportSummary.getLinks();
        if (!(links == null || links.size() == 0)) {
            jsonGenerator.writeArrayFieldStart("links");
            for (Link link : exportSummary.getLinks())
                jsonGenerator.writeObject(link);
            jsonGenerator.writeEndArray();
        }

        jsonGenerator.writeEndObject();

    }

    /**
     * Skips only null and empty values; a whitespace-only value such as " " is still written.
     */
    private void writeIf(JsonGenerator jsonGenerator, String field, String value) throws IOException {
        if (!StringUtils.isEmpty(value)) jsonGenerator.writeStringField(field, value);
    }
}
