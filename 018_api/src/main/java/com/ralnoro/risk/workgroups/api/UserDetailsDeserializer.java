/*
 * Jackson deserializer that UserDetails names in its @JsonDeserialize annotation; reading is done
 * by the inherited parse, and this class only chooses the object to create.
 */
package com.ralnoro.risk.workgroups.api;

import com.ralnoro.risk.workgroups.api.base.BaseAttributes;
import com.ralnoro.risk.workgroups.api.json.TopLevelObjDeserializer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;

class UserDetailsDeserializer extends TopLevelObjDeserializer<UserDetails> {

    @Override
    public UserDetails deserialize(final JsonParser parser,
                                           final DeserializationContext context) throws IOException, JsonProcessingException {

        // The cast throws ClassCastException if parse returns anything other than a UserDetails.
        return (UserDetails) super.parse( parser, context );
    }

    @Override
    public BaseAttributes createInstance( JsonNode profileNode ) {
        // The node is ignored; every call returns a new UserDetails at API version 2 with an empty
        // groups list and media type MEDIA_TYPE.
        return new UserDetails();
    }
}
