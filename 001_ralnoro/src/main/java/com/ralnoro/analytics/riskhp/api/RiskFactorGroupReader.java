/*
 * Builds a RiskFactorGroup from a JSON object in the layout RiskFactorGroupWriter produces. The
 * tree is read through the parser's codec, scalar fields are copied with JsonUtils helpers, the
 * two name arrays are appended to the group's lists, and links are mapped one by one to Link. The
 * item type is forced to riskFactorGroup, and the index lists stay empty because the JSON carries
 * none.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;

class RiskFactorGroupReader extends JsonDeserializer<RiskFactorGroup> {

	@Override
	public RiskFactorGroup deserialize(JsonParser parser, DeserializationContext context) 
			throws IOException, JsonProcessingException {

		try {

			ObjectCodec oc = parser.getCodec();
			JsonNode node = oc.readTree(parser);
			ObjectMapper mapper = new ObjectMapper();

			// The no-argument constructor supplies the empty, mutable name lists that are appended
			// to below.
			RiskFactorGroup riskFactorGroup = new RiskFactorGroup();
			riskFactorGroup.setItemType(ItemType.riskFactorGroup);

			// A null tree yields a group with only its item type set.
			if (node != null) {

				riskFactorGroup.setId(JsonUtils.readStringIf(node, "id"));
				riskFactorGroup.setName(JsonUtils.readStringIf(node, "name"));
				riskFactorGroup.setLabel(JsonUtils.readStringIf(node, "label"));
				riskFactorGroup.setRole(JsonUtils.readStringIf(node, "role"));
				riskFactorGroup.setGroup(JsonUtils.readStringIf(node, "group"));
				riskFactorGroup.setHasParent(JsonUtils.readBooleanIf(node, "hasParent"));
				riskFactorGroup.setHasDriverParent(JsonUtils.readBooleanIf(node, "hasDriverParent"));
				riskFactorGroup.setAssigned(JsonUtils.readBooleanIf(node, "assigned"));
				
				List<String> list = riskFactorGroup.getRiskFactorNames();
				Iterator<JsonNode> arrayIterator;
				JsonNode arrayNode = node.get("riskFactorNames");
				if (arrayNode != null) {
					arrayIterator = arrayNode.getElements();
					while (arrayIterator.hasNext()) {
						JsonNode elementNode = arrayIterator.next();
						list.add(elementNode.getTextValue());
					}
				}

				list = riskFactorGroup.getRiskFactorArrayNames();
				arrayNode = node.get("riskFactorArrayNames");
				if (arrayNode != null) {
					arrayIterator = arrayNode.getElements();
					while (arrayIterator.hasNext()) {
						JsonNode elementNode = arrayIterator.next();
						list.add(elementNode.getTextValue());
					}
				}

				// Absent links become an empty list. Each element is mapped by a fresh default
				// ObjectMapper, not the parser's codec.
				List<Link> links = new ArrayList<>();
				JsonNode linkNode = node.get("links");
				if (linkNode != null) {
					for (JsonNode childNode : linkNode) {
						links.add(mapper.readValue(childNode, Link.class));
					}
				}
				riskFactorGroup.setLinks(links);
			}

			return riskFactorGroup;
		} catch(IllegalArgumentException x) {

			throw x;
		} catch(IOException x) {

			throw x;
		} catch(Exception x) {

			throw new IOException(x.getMessage(), x);
		}
	}
}
