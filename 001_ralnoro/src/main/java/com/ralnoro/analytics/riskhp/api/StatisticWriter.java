/*
 * Writes a Statistic as one JSON object: item type, id, lowercased statistic category, optional
 * subtype, name, optional label and, when a Format is present, its data type, length and format
 * string. Display and restrictions are not written.
 */
package com.ralnoro.analytics.riskhp.api;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

class StatisticWriter extends JsonSerializer<Statistic> {
    @Override
    public void serialize(Statistic statistic, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        
        jsonGenerator.writeStringField("type", statistic.getItemType().toString());
        jsonGenerator.writeStringField("id", statistic.getId());
        
        // The enum name is lowercased, so SYSTEM becomes "system". A null type throws here.
        jsonGenerator.writeStringField("statisticType", statistic.getType().toString().toLowerCase());
        
        ItemSubType subType = statistic.getItemSubType();
        // The subtype key is left out when the subtype is null or none.
        if (subType != null && subType != ItemSubType.none) {
            jsonGenerator.writeStringField("subType", subType.toString());
        }
        
        jsonGenerator.writeStringField("name", statistic.getName());
        // writeIf skips both null and empty labels, because StringUtils.isEmpty is true for
        // either.
        writeIf(jsonGenerator, "label", statistic.getLabel());

        Format format = statistic.getFormat();
        if (format != null) {
            int type = format.getType();
            int length = format.getLength();

            jsonGenerator.writeStringField("dataType", Format.getSASDataType(type));
            // dataLength is emitted only for type code 0. For every other code, only the data type
            // and the format string derived from the code and length are written.
            if (type == 0) {
                jsonGenerator.writeNumberField("dataLength", length);
            }

            jsonGenerator.writeStringField("format", Format.getSASFormat(type, length));
        }

        jsonGenerator.writeEndObject();
    }

    private void writeIf(JsonGenerator jsonGenerator, String field, String s) throws IOException {
        if (!StringUtils.isEmpty(s)) {
            jsonGenerator.writeStringField(field, s);
        }
    }
}
