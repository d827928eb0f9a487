/*
 * Writes a VariableTree as one JSON object with name, optional label, run date, cube id, links
 * when there are any, and version. The keys match those TreeReader looks up, and the reader works
 * on a tree, so the order of keys does not matter.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

class TreeWriter extends JsonSerializer<VariableTree> {
    @Override
    public void serialize(VariableTree tree, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        
        // Name, runDate and cubeId are always written; a null value becomes a JSON null.
        jsonGenerator.writeStringField("name", tree.getName());
        JsonUtils.writeStringIf(jsonGenerator, "label", tree.getLabel());

        jsonGenerator.writeStringField("runDate", tree.getRunDate());
        jsonGenerator.writeStringField("cubeId", tree.getCubeId());
        
        List<Link> links = tree.getLinks();
        // The links list must be non-null, since size() is called on it directly. An empty list
        // leaves the "links" key out.
        if (links.size() > 0) {
            jsonGenerator.writeArrayFieldStart("links");

            for (Link link : links) {
                jsonGenerator.writeObject(link);
            }

            jsonGenerator.writeEndArray();
        }

        // The version is always written last, after the links array.
        jsonGenerator.writeNumberField("version", tree.getVersion());        
        jsonGenerator.writeEndObject();
    }
}
