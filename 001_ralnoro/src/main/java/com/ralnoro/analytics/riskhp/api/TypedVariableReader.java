/*
 * Builds a TypedVariable from one JSON object. It reads type, an optional subtype, the identifying
 * strings and group, rebuilds a Format when a "format" key is present, and binds each "links"
 * element to Link. The keys match those TypedVariableWriter emits. IllegalArgumentException and
 * IOException pass through unchanged, and any other exception is wrapped in an IOException.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * See {@link TypedVariable}.
 */
class TypedVariableReader extends JsonDeserializer<TypedVariable> {
    @Override
    public TypedVariable deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        try {
            ObjectCodec oc = jp.getCodec();
            JsonNode node = oc.readTree(jp);
            ObjectMapper mapper = new ObjectMapper();
        
            TypedVariable typedVariable = new TypedVariable();

            // Going through setType means a missing or blank "type" becomes ItemType.none.
            typedVariable.setType(JsonUtils.readStringIf(node, "type"));
            String subType = JsonUtils.readStringIf(node, "subType");
            // The subtype is set only when the key yields a non-null string; otherwise the default
            // from Variable is left in place.
            if (subType != null) {
                typedVariable.setItemSubType(ItemSubType.fromString(subType));
            }
            typedVariable.setId(JsonUtils.readStringIf(node, "id"));
            typedVariable.setName(JsonUtils.readStringIf(node, "name"));
            typedVariable.setLabel(JsonUtils.readStringIf(node, "label"));
            typedVariable.setClassVariableId(JsonUtils.readStringIf(node, "classVariableId"));            
            typedVariable.setGroup(JsonUtils.readStringIf(node, "group"));

            JsonNode format = node.get("format");
            // The "format" key is only a marker of presence; its own value is never read. The
            // Format is rebuilt from the sibling "dataType" and "dataLength" keys. For example, a
            // dataType of "X" with no dataLength gives new Format("X", 0). If "format" is present
            // but "dataType" is missing, get returns null, and the resulting NullPointerException
            // surfaces as an IOException.
            if (format != null) {
                String dataType = node.get("dataType").asText();
                Integer length = JsonUtils.readIntegerIf(node, "dataLength");        
                typedVariable.setFormat(new Format(dataType, (length == null) ? 0 : length.intValue()));
            }
            
            // A missing "links" key leaves an empty list rather than null.
            List<Link> links = new ArrayList<Link>();
            JsonNode linkNode = node.get("links");
            if (linkNode != null) {
                for(JsonNode childNode : linkNode) {
                    links.add(mapper.readValue(childNode, Link.class));
                }
            }
            typedVariable.setLinks(links);
            
            return typedVariable;
        }
        catch(IllegalArgumentException x) {
            // JsonProcessingException is an IOException, so it also takes the pass-through branch.
            throw x;
        }
        catch(IOException x) {
            throw x;
        }
        catch(Exception x) {
            throw new IOException(x.getMessage(), x);
        }
    }
}
