/*
 * Builds a RiskFactorDriver from a JSON object. The parser's codec reads the whole object as a
 * tree, scalar fields are copied through JsonUtils helpers, three string arrays are appended to
 * the driver's own name lists, and each links element is mapped to a Link. The item type is always
 * set to riskFactorDriver, whatever type field the input carries. Failures other than
 * IllegalArgumentException and IOException are rewrapped as IOException, so callers see only the
 * exception types the deserializer signature declares.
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

class RiskFactorDriverReader extends JsonDeserializer<RiskFactorDriver> {

	@Override
	public RiskFactorDriver deserialize(JsonParser parser, DeserializationContext context) 
			throws IOException, JsonProcessingException {

		try {

			ObjectCodec oc = parser.getCodec();
			JsonNode node = oc.readTree(parser);
			// Links are parsed with this fresh default mapper rather than the parser's codec, so
			// settings of the mapper driving this read do not apply to them.
			ObjectMapper mapper = new ObjectMapper();

			RiskFactorDriver riskFactorDriver = new RiskFactorDriver();
			riskFactorDriver.setItemType(ItemType.riskFactorDriver);

			// With no tree, the result is a driver that has only its item type set.
			if (node != null) {

				riskFactorDriver.setId(JsonUtils.readStringIf(node, "id"));
				riskFactorDriver.setName(JsonUtils.readStringIf(node, "name"));
				riskFactorDriver.setLabel(JsonUtils.readStringIf(node, "label"));
				riskFactorDriver.setRole(JsonUtils.readStringIf(node, "role"));
				riskFactorDriver.setGroup(JsonUtils.readStringIf(node, "group"));
				riskFactorDriver.setHasParent(JsonUtils.readBooleanIf(node, "hasParent"));
				riskFactorDriver.setHasDriverParent(JsonUtils.readBooleanIf(node, "hasDriverParent"));
				riskFactorDriver.setAssigned(JsonUtils.readBooleanIf(node, "assigned"));
				
				// Elements are added to the list the getter returns, so that getter must give back
				// a live, mutable, non-null list. A missing array leaves the list as it was
				// constructed.
				List<String> list = riskFactorDriver.getRiskFactorNames();
				Iterator<JsonNode> arrayIterator;
				JsonNode arrayNode = node.get("riskFactorNames");
				if (arrayNode != null) {
					arrayIterator = arrayNode.getElements();
					while (arrayIterator.hasNext()) {
						JsonNode elementNode = arrayIterator.next();
						list.add(elementNode.getTextValue());
					}
				}

				list = riskFactorDriver.getRiskFactorArrayNames();
				arrayNode = node.get("riskFactorArrayNames");
				if (arrayNode != null) {
					arrayIterator = arrayNode.getElements();
					while (arrayIterator.hasNext()) {
						JsonNode elementNode = arrayIterator.next();
						list.add(elementNode.getTextValue());
					}
				}

				list = riskFactorDriver.getRiskFactorDriverNames();
				arrayNode = node.get("riskFactorDriverNames");
				if (arrayNode != null) {
					arrayIterator = arrayNode.getElements();
					while (arrayIterator.hasNext()) {
						JsonNode elementNode = arrayIterator.next();
						list.add(elementNode.getTextValue());
					}
				}

				// Links default to an empty list when the field is absent, so after a read that
				// gets this far getLinks is not null.
				List<Link> links = new ArrayList<>();
				JsonNode linkNode = node.get("links");
				if (linkNode != null) {
					for (JsonNode childNode : linkNode) {
						links.add(mapper.readValue(childNode, Link.class));
					}
				}
				riskFactorDriver.setLinks(links);
			}

			return riskFactorDriver;
		} catch(IllegalArgumentException x) {

			throw x;
		} catch(IOException x) {

			throw x;
		} catch(Exception x) {

			// Any other exception, such as one thrown by a setter, is wrapped with its message and
			// cause kept.
			throw new IOException(x.getMessage(), x);
		}
	}
}
