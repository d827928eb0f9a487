/*
 * Supplies tree-based field readers for the MIP deserializers. Each helper looks up a field by
 * name on a JsonNode and turns an absent field, and for most of them a JSON null, into a fixed
 * default instead of failing. The model group deserializers read the whole object as a tree and
 * then call these helpers once per field.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.commons.rest.links.Link;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Abstract class for all deserializers
 * @param <T> deserialized object
 */
public abstract class Mip24DataDeserializer<T> extends JsonDeserializer<T> {

    /**
     * Joda formatters are immutable, so one static ISO date-time parser serves all deserializers
     * and threads.
     */
    private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
    
    /**
     * An absent field gives null. A present field that is not text, including a JSON null, gives
     * "", because getTextValue returns null for non-text nodes and defaultIfEmpty replaces that
     * null.
     */
    protected String readStringIf(JsonNode node, String field) {
        JsonNode child = node.get(field);
        return (child == null) ? null : StringUtils.defaultIfEmpty(child.getTextValue(),"");
    }
    
    /**
     * An absent field gives false, and so does a non-boolean value such as the string "true".
     */
    protected boolean readBooleanIf(JsonNode node, String field) {
        JsonNode child = node.get(field);
        if (child != null) { 
            return child.getBooleanValue();
        } else {
            return false;
        }
        
    }    
    
    protected Timestamp readTimestampIf(JsonNode node, String field) {
        JsonNode child = node.get(field);

        // A present JSON null is treated like an absent field.
        if (child == null || child.isNull()) {
            return null;
        }
                
        // Text that is not an ISO date-time makes Joda throw IllegalArgumentException; otherwise
        // the parsed instant becomes the Timestamp's milliseconds.
        DateTime dttm = dateTimeFormat.parseDateTime(child.getTextValue());
        return new Timestamp(dttm.toDate().getTime());
    }  
    
    /**
     * An absent field gives 0, where parseIntegerIf gives null. A number node is read directly,
     * text such as "42" is parsed, and non-numeric text throws NumberFormatException.
     */
    protected int parseIntIf(JsonNode node, String field) {
        JsonNode child = node.get(field);
        if ( child == null ) {
            return 0;
        } else {
            return child.isNumber() ? child.getIntValue() : Integer.valueOf(child.getTextValue());
        }
    }
    
    protected Integer parseIntegerIf(JsonNode node, String field) {
        JsonNode child = node.get(field);
        if (child == null || child.isNull()) {
            return null;
        } else {
            return child.isNumber() ? child.getIntValue() : Integer.valueOf(child.getTextValue());
        }
    }
    
    /**
     * The value goes through a double, so a number like 0.1 comes back as 0.1 via Double.toString,
     * but a long decimal string loses digits beyond double precision.
     */
    protected BigDecimal parseBigDecimalIf(JsonNode node, String field) {
        JsonNode child = node.get(field);
        if (child == null || child.isNull()) {
            return null;
        } else {
            return child.isNumber() ? BigDecimal.valueOf(child.getDoubleValue()) : 
                BigDecimal.valueOf(Double.valueOf(child.getTextValue()));
        }
    }
    
    /**
     * Expects an array. Each element is turned back into JSON text and read by the given mapper as
     * a Link, so that mapper's modules and naming strategy apply, and the links keep the array
     * order.
     */
    protected List<Link> parseLinks(JsonNode linksNode, Mip24ConversionObjectMapper mapper) 
            throws JsonParseException, JsonMappingException, IOException {
        ArrayNode linkNodes = (ArrayNode) linksNode;
        List<Link> links = new ArrayList<Link>();
        TypeReference<Link> typeRef = new TypeReference<Link>() {};
        
        for (JsonNode childNode: linkNodes ) {
            Link ovRep = mapper.readValue(childNode.toString(), typeRef);
            links.add(ovRep);
        }
        
        return links;        
    }
    
}
