/*
 * Jackson deserializer named on SolutionDetailAttributes. createInstance supplies a new, empty
 * SolutionDetailAttributes and ignores the node. deserialize casts the result of the inherited
 * parse to SolutionDetailAttributes, so that parse must return an object of this type.
 */
package com.ralnoro.risk.workgroups.api.base;

import com.ralnoro.risk.workgroups.api.json.RWGJsonDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class SolutionDetailAttributesDeserializer extends RWGJsonDeserializer<SolutionDetailAttributes>
{
    @Override
    public SolutionDetailAttributes deserialize (JsonParser parser, DeserializationContext context)
                                       throws IOException,  JsonProcessingException
    {
        return (SolutionDetailAttributes) super.parse (parser, context);
    }

    @Override
    public BaseAttributes createInstance (JsonNode node)
    {
        return new SolutionDetailAttributes ();
    }
}
