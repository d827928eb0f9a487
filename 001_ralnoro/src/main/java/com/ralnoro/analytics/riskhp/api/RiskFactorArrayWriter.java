/*
 * Jackson serializer that writes a RiskFactorArray as a JSON object whose field names match those
 * read by RiskFactorArrayReader. Optional fields go through JsonUtils helpers. riskFactorNames is
 * always written as an array, and links are written only when present.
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

class RiskFactorArrayWriter extends JsonSerializer<RiskFactorArray> {

    @Override
    public void serialize( RiskFactorArray value, JsonGenerator jgen, SerializerProvider provider )
            throws IOException {

        jgen.writeStartObject();
        // type comes from the item type's toString. The reader ignores it and sets the type
        // itself.
        jgen.writeStringField( "type", value.getItemType().toString() );
        // id and name are written unconditionally, unlike the fields after them.
        jgen.writeStringField( "id", value.getId() );
        jgen.writeStringField( "name", value.getName() );
        JsonUtils.writeStringIf( jgen, "label", value.getLabel() );
        JsonUtils.writeStringIf( jgen, "role", value.getRole() );
        JsonUtils.writeStringIf( jgen, "group", value.getGroup() );
        JsonUtils.writeBooleanIf( jgen, "hasParent", value.getHasParent() );
        JsonUtils.writeBooleanIf( jgen, "hasDriverParent", value.getHasDriverParent() );
        JsonUtils.writeBooleanIf( jgen, "assigned", value.getAssigned() );
        JsonUtils.writeBooleanIf( jgen, "hasMaturity", value.getHasMaturity());
        JsonUtils.writeBooleanIf( jgen, "isImplicit", value.getIsImplicit() );
        JsonUtils.writeStringIf( jgen, "currency", value.getCurrency() );
        JsonUtils.writeStringIf( jgen, "fromcur", value.getFromcur() );

        // Written even when empty. A null names list would throw NullPointerException in the loop.
        jgen.writeArrayFieldStart( "riskFactorNames" );
        for ( String obj : value.getRiskFactorNames() )
        {
            jgen.writeString( obj );
        }
        jgen.writeEndArray();

        List<Link> links = value.getLinks();
        // Left out entirely when the list is null or empty, so a reader sees no links field and
        // not an empty array.
        if ( CollectionUtils.isNotEmpty( links ) )
        {
            jgen.writeArrayFieldStart( "links" );
            for ( Link link : links )
            {
                jgen.writeObject( link );
            }
            jgen.writeEndArray();
        }

        jgen.writeEndObject();

    }//serialize

}//RiskFactorArrayWriter
