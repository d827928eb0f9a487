/*
 * Writes a RiskFactor as one JSON object under the same keys RiskFactorReader reads, so a round
 * trip maps each field back to itself. The item type, id and name are always written. The other
 * scalars go through the JsonUtils write helpers, and links are written as an array only when
 * there are any.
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
 * Type to write out Risk Factor type.
 */
class RiskFactorWriter extends JsonSerializer<RiskFactor> {
    @Override
    public void serialize(RiskFactor riskFactor, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        
        // The item type must be set, because toString is called on it directly. A null id or name
        // is written as a JSON null rather than being left out.
        jsonGenerator.writeStringField("type", riskFactor.getItemType().toString());
        jsonGenerator.writeStringField("id", riskFactor.getId());
        jsonGenerator.writeStringField("name", riskFactor.getName());

        // The key names here must stay in step with the reader's; renaming one on either side
        // silently drops that field on read.
        JsonUtils.writeStringIf(jsonGenerator, "label", riskFactor.getLabel());
        JsonUtils.writeStringIf(jsonGenerator, "role", riskFactor.getRole());
        JsonUtils.writeStringIf(jsonGenerator, "group", riskFactor.getGroup());
        JsonUtils.writeBooleanIf(jsonGenerator, "hasParent", riskFactor.getHasParent());
        JsonUtils.writeBooleanIf(jsonGenerator, "hasDriverParent", riskFactor.getHasDriverParent());
        JsonUtils.writeBooleanIf(jsonGenerator, "assigned", riskFactor.getAssigned());
        JsonUtils.writeDoubleIf(jsonGenerator, "maturity", riskFactor.getMaturity());
        JsonUtils.writeDoubleIf(jsonGenerator, "maturityProvided", riskFactor.getMaturityProvided());
        JsonUtils.writeStringIf(jsonGenerator, "maturityUnits", riskFactor.getMaturityUnits());
        JsonUtils.writeDoubleIf(jsonGenerator, "baseValue", riskFactor.getBaseValue());
        JsonUtils.writeIntegerIf(jsonGenerator, "measurementLevel", riskFactor.getMeasurementLevel());
        JsonUtils.writeStringIf(jsonGenerator, "volatilityByName", riskFactor.getVolatilityByName());
        JsonUtils.writeStringIf(jsonGenerator, "volatilityOfName", riskFactor.getVolatilityOfName());
        JsonUtils.writeBooleanIf(jsonGenerator, "marketState", riskFactor.getMarketState());
        JsonUtils.writeStringIf(jsonGenerator, "currency", riskFactor.getCurrency());
        JsonUtils.writeStringIf(jsonGenerator, "fromcur", riskFactor.getFromcur());

        List<Link> links = riskFactor.getLinks();
        // CollectionUtils.isNotEmpty is false for both a null and an empty list, so neither
        // produces a "links" key. On read, a missing key comes back as an empty list.
        if (CollectionUtils.isNotEmpty(links)) {
            jsonGenerator.writeArrayFieldStart("links");
            for (Link link : links) {
                // Each Link is handed to the generator's codec, which writes it as a nested object
                // in the array.
                jsonGenerator.writeObject(link);
            }
            jsonGenerator.writeEndArray();
        }
        
        jsonGenerator.writeEndObject();
    }
}
