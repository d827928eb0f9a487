/*
 * Builds a RiskFactor from one JSON object by reading the whole object into a tree and copying
 * each known key into the matching setter through the JsonUtils read helpers. The keys are the
 * same ones RiskFactorWriter emits, so a written factor reads back field for field. The "links"
 * array is bound element by element to Link with a separate ObjectMapper. Failures reach the
 * caller only as IllegalArgumentException or IOException.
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
 * See {@link RiskFactor}.
 */
class RiskFactorReader extends JsonDeserializer<RiskFactor> {
    @Override
    public RiskFactor deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        try {
            ObjectCodec oc = jp.getCodec();
            // Reading the full tree first lets each field be looked up by name, so the order of
            // keys in the input does not matter.
            JsonNode node = oc.readTree(jp);

            // This mapper is used only to bind each link element; the scalar fields are read
            // straight from the tree.
            ObjectMapper mapper = new ObjectMapper();
        
            RiskFactor riskFactor = new RiskFactor();
            // The item type is set before the null check, so a null tree still yields a RiskFactor
            // whose only set field is its riskFactor item type.
            riskFactor.setItemType(ItemType.riskFactor);

            if (node != null) {
                riskFactor.setId(JsonUtils.readStringIf(node, "id"));
                riskFactor.setName(JsonUtils.readStringIf(node, "name"));
                riskFactor.setLabel(JsonUtils.readStringIf(node, "label"));
                riskFactor.setRole(JsonUtils.readStringIf(node, "role"));
                riskFactor.setGroup(JsonUtils.readStringIf(node, "group"));
                riskFactor.setHasParent(JsonUtils.readBooleanIf(node, "hasParent"));
                riskFactor.setHasDriverParent(JsonUtils.readBooleanIf(node, "hasDriverParent"));
                riskFactor.setAssigned(JsonUtils.readBooleanIf(node, "assigned"));
                riskFactor.setMaturity(JsonUtils.readDoubleIf(node, "maturity"));
                riskFactor.setMaturityProvided(JsonUtils.readDoubleIf(node, "maturityProvided"));
                riskFactor.setMaturityUnits(JsonUtils.readStringIf(node, "maturityUnits"));
                riskFactor.setBaseValue(JsonUtils.readDoubleIf(node, "baseValue"));
                riskFactor.setMeasurementLevel(JsonUtils.readIntegerIf(node, "measurementLevel"));
                riskFactor.setVolatilityByName(JsonUtils.readStringIf(node, "volatilityByName"));
                riskFactor.setVolatilityOfName(JsonUtils.readStringIf(node, "volatilityOfName"));
                riskFactor.setMarketState(JsonUtils.readBooleanIf(node, "marketState"));
                riskFactor.setCurrency(JsonUtils.readStringIf(node, "currency"));
                riskFactor.setFromcur(JsonUtils.readStringIf(node, "fromcur"));
            
                // Whenever the tree is present the links list is set and non-null: a missing
                // "links" key leaves it empty, and iterating the array node visits each element in
                // order.
                List<Link> links = new ArrayList<Link>();
                JsonNode linkNode = node.get("links");
                if (linkNode != null) {
                    for(JsonNode childNode : linkNode) {
                        links.add(mapper.readValue(childNode, Link.class));
                    }
                }
                riskFactor.setLinks(links);
            }

            return riskFactor;
        }
        catch(IllegalArgumentException x) {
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
