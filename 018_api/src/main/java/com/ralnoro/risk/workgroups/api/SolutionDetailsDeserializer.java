/*
 * Jackson deserializer that SolutionDetails names in its @JsonDeserialize annotation; it leaves
 * the reading to the inherited parse method and only supplies the empty object type to fill.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.json.TopLevelObjDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class SolutionDetailsDeserializer extends TopLevelObjDeserializer<SolutionDetails> {

    @Override
    public SolutionDetails deserialize(final JsonParser parser,
                                           final DeserializationContext context) throws IOException, JsonProcessingException {

        // The cast throws ClassCastException if parse returns anything other than a
        // SolutionDetails.
        return (SolutionDetails) super.parse( parser, context );
    }

    @Override
    public BaseAttributes createInstance( JsonNode profileNode ) {
        // The node is ignored, so each call yields a new object from the no-argument constructor,
        // at API version 2 with an empty groups list.
        return new SolutionDetails();
    }
}
