/*
 * Jackson deserializer that builds a RiskFactorArray from a JSON object tree. It copies scalar
 * fields by name, appends riskFactorNames entries to the instance's own list and maps each links
 * element to a Link, then returns the instance. Exceptions other than IllegalArgumentException and
 * IOException are wrapped in an IOException, so callers handle only those two types.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;

class RiskFactorArrayReader extends JsonDeserializer<RiskFactorArray>
{
    @Override
    public RiskFactorArray deserialize( JsonParser jp,
                                        DeserializationContext ctxt )
        throws IOException, JsonProcessingException {

        try
        {
        ObjectCodec oc = jp.getCodec();
        // Reading the whole tree first lets fields be looked up by name in any order.
        JsonNode node = oc.readTree( jp );
        // A separate mapper, not the parser's codec, turns each links element into a Link.
        ObjectMapper mapper = new ObjectMapper();

        RiskFactorArray riskFactorArray = new RiskFactorArray();
        // The item type is fixed here, and any type field in the JSON is not read.
        riskFactorArray.setItemType( ItemType.riskFactorArray );

        // If the tree is null, the result has only its item type set, with empty names and its
        // links left untouched.
        if ( null != node )
        {
            riskFactorArray.setId( JsonUtils.readStringIf( node, "id" ) );
            riskFactorArray.setName( JsonUtils.readStringIf( node, "name" ) );
            riskFactorArray.setLabel( JsonUtils.readStringIf( node, "label" ) );
            riskFactorArray.setRole( JsonUtils.readStringIf( node, "role" ) );
            riskFactorArray.setGroup( JsonUtils.readStringIf( node, "group" ) );
            riskFactorArray.setHasParent( JsonUtils.readBooleanIf( node, "hasParent" ) );
            riskFactorArray.setHasDriverParent( JsonUtils.readBooleanIf( node, "hasDriverParent" ) );
            riskFactorArray.setAssigned( JsonUtils.readBooleanIf(node, "assigned") );
            riskFactorArray.setHasMaturity( JsonUtils.readBooleanIf( node, "hasMaturity" ) );
            riskFactorArray.setIsImplicit( JsonUtils.readBooleanIf( node, "isImplicit" ) );
            riskFactorArray.setCurrency( JsonUtils.readStringIf( node, "currency" ) );
            riskFactorArray.setFromcur( JsonUtils.readStringIf( node, "fromcur" ) );

            // riskFactorNames
            List<String> riskFactorNames = riskFactorArray.getRiskFactorNames();
            // Appends to the list made by the default constructor. getTextValue returns null for
            // an element that is not a JSON string, so nulls can enter the list.
            JsonNode arrayNode = node.get("riskFactorNames");
            if ( arrayNode != null )
            {
            	Iterator<JsonNode> arrayIterator = arrayNode.getElements();
	            while ( arrayIterator.hasNext() )
	            {
	            	riskFactorNames.add( arrayIterator.next().getTextValue() );
	            }
            }

            // links processing
            List<Link> links = new ArrayList<Link>();
            JsonNode linkNode = node.get("links");
            if ( linkNode != null )
            {
            	for ( JsonNode childNode : linkNode )
            	{
                	// Each element must fit Link's bean shape; otherwise readValue throws an
                	// IOException, which is rethrown as it is.
                	links.add( mapper.readValue( childNode, Link.class ) );
            	}
            }
            // An empty list is set when links is absent, so getLinks is not null after a
            // successful read of a non-null tree.
            riskFactorArray.setLinks( links );
        }
        return riskFactorArray;
        }
        catch( IllegalArgumentException x )
        {
        	// Rethrown unchanged so argument errors keep their type.
        	throw x;
        }
        catch( IOException x )
        {
        	throw x;
        }
        catch( Exception x )
        {
        	// Any other exception, such as a NullPointerException, becomes an IOException that
        	// keeps the message and the cause.
        	throw new IOException( x.getMessage(), x );
        }
    }
}
