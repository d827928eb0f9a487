/*
 * Turns a JSON object back into a CubeDetails by reading it as a tree, copying the named string
 * fields, then the nested data sources and the links. Each data source entry is read through a new
 * ObjectMapper, which follows the @JsonDeserialize annotation back into this reader, so nesting is
 * handled recursively. newId is never read, so it stays null on the result.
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
import org.codehaus.jackson.type.TypeReference;

class CubeDetailsReader extends JsonDeserializer<CubeDetails> {

    @Override
    public CubeDetails deserialize(JsonParser parser, DeserializationContext context)
            throws IOException, JsonProcessingException {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            ObjectCodec oc = parser.getCodec();
            JsonNode node = oc.readTree(parser);

            // Add simple string properties
            CubeDetails cubeDetails = new CubeDetails();
            if (node != null) {
                cubeDetails.setId(JsonUtils.readStringIf(node, "id"));
                cubeDetails.setName(JsonUtils.readStringIf(node, "name"));
                cubeDetails.setLabel(JsonUtils.readStringIf(node, "label"));
                cubeDetails.setType(JsonUtils.readStringIf(node, "type"));
                cubeDetails.setApplication(JsonUtils.readStringIf(node, "application"));
                cubeDetails.setWorkGroup(JsonUtils.readStringIf(node, "workGroup"));
                cubeDetails.setRelPath(JsonUtils.readStringIf(node, "relPath"));
                cubeDetails.setLastModifiedTimeStamp(JsonUtils.readStringIf(node, "lastModifiedTimeStamp"));
            }

            // A missing dataSources key leaves the field null rather than an empty list; a missing
            // links key leaves the initial empty list.
            JsonNode dataSourcesNode = node.get("dataSources");
            if (dataSourcesNode != null) {
                List<CubeDetails> sources = new ArrayList<CubeDetails>();
                for (JsonNode dsNode : dataSourcesNode) {
                    sources.add(mapper.readValue(dsNode, CubeDetails.class));
                }
                cubeDetails.setDataSources(sources);
            }

            // Add a list of links
            JsonNode linksNode = node.get("links");
            if (linksNode != null) {
                // The TypeReference keeps the element type, so entries bind as Link objects rather
                // than maps.
                List<Link> links = mapper.readValue(linksNode, new TypeReference<List<Link>>(){});
                cubeDetails.setLinks(links);
            }

            return cubeDetails;

        } catch (IllegalArgumentException x) {
            // IllegalArgumentException and IOException pass through unchanged; any other exception
            // is wrapped in an IOException that keeps its message and cause.
            throw x; // Don't translate caught IllegalArgumentException
        } catch (IOException x) {
            throw x; // Don't translate caught IOException
        } catch (Exception x) {
            throw new IOException(x.getMessage(), x); // Translate to IOException
        }
    }

}
