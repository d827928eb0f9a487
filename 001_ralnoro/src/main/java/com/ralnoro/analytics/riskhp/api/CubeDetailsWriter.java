/*
 * Writes a CubeDetails as one JSON object: newId followed by its decoded parts, then the plain
 * string fields, a short form of each data source, and the links. Data sources are written by hand
 * with only id, type, label and links, not through this serializer again, so their own nested
 * sources and path fields are left out. An empty or null data source list or link list produces no
 * field at all.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

class CubeDetailsWriter extends JsonSerializer<CubeDetails> {

    @Override
    public void serialize(CubeDetails cubeDetails, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        jsonGenerator.writeStartObject();

        // Write out the newId and its decoded parts
        jsonGenerator.writeStringField("newId", cubeDetails.getNewId());
        // A newId from the ResourceInfo constructor always has three delimiters, so this gives
        // four parts with empty ones kept; a null or empty newId gives an empty array and no
        // decoded fields. Empty parts, such as an absent workGroup, are skipped.
        String[] decoded = Base36.decodeCubeId(cubeDetails.getNewId());
        if (decoded != null && decoded.length > 0) {
            for (int i = 0; i < decoded.length; i++) {
                String element = decoded[i];
                if (element != null && !element.isEmpty()) {
                    if (i == 0) {
                        jsonGenerator.writeStringField("decodedName", element);
                    } else if (i == 1) {
                        jsonGenerator.writeStringField("decodedApplication", element);
                    } else if (i == 2) {
                        jsonGenerator.writeStringField("decodedWorkGroup", element);
                    } else if (i == 3) {
                        jsonGenerator.writeStringField("decodedRelPath", element);
                    } else {
                        // Reached only for a fifth part, which decodeCubeId leaves as the
                        // undecoded remainder after the fourth delimiter.
                        jsonGenerator.writeStringField("decoded[" + i + "]", element);
                    }
                }
            }
        }

        jsonGenerator.writeStringField("id", cubeDetails.getId());
        jsonGenerator.writeStringField("name", cubeDetails.getName());
        jsonGenerator.writeStringField("label", cubeDetails.getLabel());
        jsonGenerator.writeStringField("type", cubeDetails.getType());
        jsonGenerator.writeStringField("application", cubeDetails.getApplication());
        jsonGenerator.writeStringField("workGroup", cubeDetails.getWorkGroup());
        // Unlike the neighbouring fields, relPath is written through JsonUtils.writeStringIf
        // rather than writeStringField.
        JsonUtils.writeStringIf(jsonGenerator, "relPath", cubeDetails.getRelPath());
        jsonGenerator.writeStringField("lastModifiedTimeStamp", cubeDetails.getLastModifiedTimeStamp());

        // Write out datasource array if list is populated
        List<CubeDetails> dataSources = cubeDetails.getDataSources();
        if (dataSources != null && dataSources.size() > 0) {
            jsonGenerator.writeArrayFieldStart("dataSources");

            for (CubeDetails instance : dataSources) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("id", instance.getId());
                jsonGenerator.writeStringField("type", instance.getType());
                jsonGenerator.writeStringField("label", instance.getLabel());
                writeLinks(jsonGenerator, instance);
                jsonGenerator.writeEndObject();
            }

            jsonGenerator.writeEndArray();
        }

        // Write out the links
        writeLinks(jsonGenerator, cubeDetails);

        jsonGenerator.writeEndObject();
    }

    /**
     * Omits the links field entirely when the list is null or empty; each Link is serialized
     * through the generator's codec.
     */
    private void writeLinks(JsonGenerator jsonGenerator, CubeDetails cubeDetails) throws JsonGenerationException,
            IOException {
        // Write out the links
        List<Link> links = cubeDetails.getLinks();
        if (links != null && links.size() > 0) {
            jsonGenerator.writeArrayFieldStart("links");
            for (Link link : links) {
                jsonGenerator.writeObject(link);
            }
            jsonGenerator.writeEndArray();
        }
    }

}
