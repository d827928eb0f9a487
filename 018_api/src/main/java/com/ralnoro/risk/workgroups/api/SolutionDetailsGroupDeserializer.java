/*
 * Jackson deserializer named by SolutionDetailsGroup's @JsonDeserialize annotation; unlike the
 * SolutionDetails, SolutionSummary and UserDetails deserializers it extends RWGJsonDeserializer
 * rather than TopLevelObjDeserializer.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.json.RWGJsonDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class SolutionDetailsGroupDeserializer extends RWGJsonDeserializer<SolutionDetailsGroup> {

    @Override
    public SolutionDetailsGroup deserialize(final JsonParser parser,
                                            final DeserializationContext context) throws IOException, JsonProcessingException {

        // The cast throws ClassCastException if parse hands back a different type.
        return (SolutionDetailsGroup) super.parse( parser, context );
    }

    @Override
    public BaseAttributes createInstance( JsonNode profileNode ) {
        // The node is ignored; each call returns a new group at API version 2, with an empty user
        // list and its own fresh LocationDefinition.
        return new SolutionDetailsGroup();
    }
}
