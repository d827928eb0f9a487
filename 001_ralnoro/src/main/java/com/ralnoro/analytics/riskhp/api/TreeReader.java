/*
 * Reads a VariableTree from JSON. Name and label go into a new CubeInfo, run date, cube id and
 * version go straight onto the tree, and the "links" array is bound as a list of Link. The links
 * are passed through LinkUtils.rewriteLinks, and the self link is then picked from the result.
 * Exceptions follow the same pass-through-or-wrap rule as the other readers.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Type to read the Variable Tree.
 */
class TreeReader extends JsonDeserializer<VariableTree> {

    @Override
    public VariableTree deserialize(JsonParser jsonParser, DeserializationContext ctx) throws IOException, JsonProcessingException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectCodec oc = jsonParser.getCodec();
            JsonNode node = oc.readTree(jsonParser);
            
            VariableTree tree = new VariableTree();
            
            // Name and label are kept on a CubeInfo object rather than on the tree itself.
            CubeInfo cubeInfo = new CubeInfo();
            cubeInfo.setName(JsonUtils.readStringIf(node, "name"));
            cubeInfo.setLabel(JsonUtils.readStringIf(node, "label"));
            tree.setCubeInfo(cubeInfo);

            tree.setRunDate(JsonUtils.readStringIf(node, "runDate"));
            tree.setCubeId(JsonUtils.readStringIf(node, "cubeId"));
                        
            tree.setVersion(JsonUtils.readIntegerIf(node, "version"));

            JsonNode linksNode = node.get("links");
            // The TypeReference keeps the List's element type at run time, so the mapper binds
            // each array element as a Link.
            List<Link> links = mapper.readValue(linksNode, new TypeReference<List<Link>>(){});
            tree.setLinks(LinkUtils.rewriteLinks(links));
            // The self link is looked up in the rewritten links, not the raw ones, by the "self"
            // relation and this vnd.sas.risk variable-tree media type.
            tree.setSelfLink(LinkUtils.findLink(tree.getLinks(), "self",
                    "application/vnd.sas.risk.variable.tree+json;charset=utf-8"));
                        
            return tree;
        }
        catch(IllegalArgumentException x) {
            // IllegalArgumentException and IOException, including JsonProcessingException, are
            // rethrown as is. Anything else, such as a NullPointerException, is wrapped in an
            // IOException with the same message and cause.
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
