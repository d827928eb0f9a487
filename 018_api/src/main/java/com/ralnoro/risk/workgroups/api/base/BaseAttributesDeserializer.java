/*
 * Jackson deserializer named on BaseAttributes. deserialize passes the parser and context to the
 * inherited parse and returns its result. createInstance returns a new, empty BaseAttributes
 * without reading the node.
 */
package com.ralnoro.risk.workgroups.api.base;

import com.ralnoro.risk.workgroups.api.json.RWGJsonDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class BaseAttributesDeserializer extends RWGJsonDeserializer<BaseAttributes>
{
    @Override
    public BaseAttributes deserialize (JsonParser parser, DeserializationContext context)
                                       throws IOException,  JsonProcessingException
    {
        return super.parse (parser, context);
    }

    @Override
    public BaseAttributes createInstance (JsonNode node)
    {
        return new BaseAttributes ();
    }
}
