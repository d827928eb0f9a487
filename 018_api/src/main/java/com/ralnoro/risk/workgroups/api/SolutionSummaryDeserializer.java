/*
 * Jackson deserializer that SolutionSummary names in its @JsonDeserialize annotation; the
 * inherited parse does the reading, and this class only picks the concrete object to create.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.json.TopLevelObjDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class SolutionSummaryDeserializer extends TopLevelObjDeserializer<SolutionSummary> {

    @Override
    public SolutionSummary deserialize(final JsonParser parser,
                                           final DeserializationContext context) throws IOException, JsonProcessingException {

        // The cast throws ClassCastException if parse returns anything other than a
        // SolutionSummary.
        return (SolutionSummary) super.parse( parser, context );
    }

    @Override
    public BaseAttributes createInstance( JsonNode profileNode ) {
        // The node is ignored; every call returns a new summary at API version 2 whose media type
        // starts as MEDIA_TYPE.
        return new SolutionSummary();
    }
}
