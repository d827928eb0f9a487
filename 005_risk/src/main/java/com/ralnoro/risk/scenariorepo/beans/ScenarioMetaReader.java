/*
 * Turns a JSON scenario document into a plain Scenario with metadata only; any periods or stresses
 * in the document are ignored. Each field goes through helpers that turn a missing key into "",
 * false, null or 0, then label and name are filled from each other when one is empty. Unlike
 * ScenarioDetailReader, it trims the name and also accepts JSON booleans.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.risk.scenariorepo.jdbc.JdbcUtil;

import java.io.IOException;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

class ScenarioMetaReader extends JsonDeserializer<Scenario> {
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

    public Scenario deserialize(JsonParser parser, DeserializationContext context) 
    		throws IOException, JsonProcessingException {
    	
        ObjectCodec oc = parser.getCodec();
        JsonNode node = oc.readTree(parser);

        Scenario scenario = new Scenario();
        scenario.setRestId(parseIntIf(node, "id"));
        // "name" must be present; its value is trimmed, so " a " is stored as "a".
        scenario.setName(node.get("name").getTextValue().trim());
        scenario.setPeriodType(readStringIf(node, "periodType"));
        
        // metadata
        scenario.setBaselineKey(readStringIf(node, "baselineId"));
        scenario.setLabel(readStringIf(node, "label"));
        scenario.setVersion(readStringIf(node, "scenarioVersion"));
        scenario.setDescription(readStringIf(node, "description"));
        scenario.setFilename(readStringIf(node, "filename"));
        scenario.setDataSourceName(readStringIf(node, "dataSourceName"));
        scenario.setDataSourceType(DataSourceType.byCode(readStringIf(node, "dataSourceType")));
        scenario.setReadOnly(readBooleanIf(node, "readOnly"));
        scenario.setDeprecated(readBooleanIf(node, "deprecated"));
        scenario.setSourceKey(readStringIf(node, "sourceId"));
        scenario.setReason(readStringIf(node, "reason"));
        scenario.setUserModified(readStringIf(node, "modifiedBy"));
        scenario.setDateModified(readTimestampIf(node, "modifiedTimeStamp"));
        scenario.setUserCreated(readStringIf(node, "createdBy"));
        scenario.setDateCreated(readTimestampIf(node, "creationTimeStamp"));
		
        // A name of only spaces trims to "" and, when a label is present, is rebuilt from the
        // label.
        if (StringUtils.isEmpty(scenario.getLabel())) {
        	scenario.setLabel(scenario.getName());
        } else if (StringUtils.isEmpty(scenario.getName())) {
        	scenario.setName(Scenario.buildName(scenario.getLabel()));
        }
        
        return scenario;
    }
    
    private String readStringIf(JsonNode node, String field) {
    	JsonNode child = node.get(field);
    	return child == null ? "" : StringUtils.defaultIfEmpty(child.getTextValue(), "");
    }
    
    private boolean readBooleanIf(JsonNode node, String field) {
    	JsonNode child = node.get(field);
    	// A JSON true or false is taken directly, other values go to JdbcUtil.booleanValue as
    	// text, and a missing key gives false.
    	return child == null ? false : child.isBoolean() ? child.getBooleanValue() : JdbcUtil.booleanValue(child.getTextValue());
    }
    
    private Timestamp readTimestampIf(JsonNode node, String field) {
    	JsonNode child = node.get(field);
    	if (child == null) return null; 
        // The text must be in the full ISO date-time form the writers print; other text makes
        // parseDateTime throw IllegalArgumentException.
        DateTime dttm = dateTimeFormat.parseDateTime(child.getTextValue());
    	return new Timestamp(dttm.toDate().getTime());
    }

    private int parseIntIf(JsonNode node, String field) {
    	JsonNode child = node.get(field);
    	if (child == null) {
    		return 0;
    	}
		// A number or a numeric string, e.g. "7" gives 7; a missing key gives 0.
		return child.isNumber() ? child.getIntValue() : Integer.valueOf(child.getTextValue());
	}

}
