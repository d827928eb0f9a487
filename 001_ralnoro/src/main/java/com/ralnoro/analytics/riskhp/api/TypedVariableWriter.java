/*
 * Writes a TypedVariable as one JSON object under the keys TypedVariableReader reads. Type, id and
 * name are always written, while the subtype, the optional strings, the format trio and the links
 * are written only when present. The reader rebuilds a Format from dataType and dataLength, so the
 * pairing of those keys here has to stay in step with it.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * See {@link TypedVariable}.
 */
class TypedVariableWriter extends JsonSerializer<TypedVariable> {
    @Override
    public void serialize(TypedVariable typedVariable, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        
        // The item type must be non-null, because toString is called on it directly.
        jsonGenerator.writeStringField("type", typedVariable.getItemType().toString());
        
        ItemSubType subType = typedVariable.getItemSubType();
        // A null or none subtype is left out, and on read the subtype then keeps its default.
        if (subType != null && subType != ItemSubType.none) {
            jsonGenerator.writeStringField("subType", subType.toString());
        }

        jsonGenerator.writeStringField("id", typedVariable.getId());
        jsonGenerator.writeStringField("name", typedVariable.getName());

        // The keys here must keep matching the reader's setters; a renamed key is silently dropped
        // on read.
        JsonUtils.writeStringIf(jsonGenerator, "label", typedVariable.getLabel());
        JsonUtils.writeStringIf(jsonGenerator, "classVariableId", typedVariable.getClassVariableId());
        JsonUtils.writeStringIf(jsonGenerator, "group", typedVariable.getGroup());

        Format format = typedVariable.getFormat();
        if (format != null) {
            int type = format.getType();
            int length = format.getLength();

            jsonGenerator.writeStringField("dataType", Format.getSASDataType(type));
            // dataLength is written only for type code 0. For any other code the reader finds no
            // length and builds the Format with length 0. The "format" string written below is
            // what makes the reader rebuild a Format at all.
            if (type == 0) {
                jsonGenerator.writeNumberField("dataLength", length);
            }

            jsonGenerator.writeStringField("format", Format.getSASFormat(type, length));
        }

        List<Link> links = typedVariable.getLinks();
        // Both a null and an empty list leave the "links" key out, and the reader turns that back
        // into an empty list.
        if (CollectionUtils.isNotEmpty(links)) {
            jsonGenerator.writeArrayFieldStart("links");
            
            for (Link link : links) {
                jsonGenerator.writeObject(link);
            }
            
            jsonGenerator.writeEndArray();
        }
        
        jsonGenerator.writeEndObject();
    }
}
