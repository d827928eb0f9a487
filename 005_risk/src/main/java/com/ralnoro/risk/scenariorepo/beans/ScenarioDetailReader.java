/*
 * Turns one JSON scenario document into a ScenarioDetails in a single pass over a tree read
 * through the parser's codec. Top-level fields go through the readXxxIf helpers, which turn a
 * missing key into "", false, null or 0 instead of failing. The periods array then becomes a local
 * list, and each stress's perturbations are matched to that list by position and stored through
 * setValue. Last come two fixes: a guessed period type when the stored one is implicit, and
 * filling whichever of label and name is empty from the other.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.risk.scenariorepo.jdbc.JdbcUtil;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.node.ArrayNode;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

class ScenarioDetailReader extends JsonDeserializer<ScenarioDetails> {
	/**
	 * Parses the full ISO date-time form with fractional seconds and offset, the same form the
	 * writers print timestamps in.
	 */
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

    public ScenarioDetails deserialize(JsonParser parser, DeserializationContext context)
            throws IOException, JsonProcessingException {

        ObjectCodec oc = parser.getCodec();
        JsonNode node = oc.readTree(parser);

        ScenarioDetails scenario = new ScenarioDetails();
        scenario.setRestId(parseIntIf(node, "id"));
        // "name" has no missing-key fallback: if the key is absent, get returns null and this line
        // throws NullPointerException.
        scenario.setName(node.get("name").getTextValue());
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
        
        // periods
        ArrayNode periodNode = (ArrayNode) node.get("periods");
        // Without a periods array no stresses are read, and the period-type and label/name fixes
        // below are skipped.
        if (periodNode == null)
            return scenario;

        List<Period> periods = new ArrayList<Period>();
        for (JsonNode childNode : periodNode) {

            int hz = childNode.get("horizon").getIntValue();
            String type = readStringIf(childNode, "periodType");
            Date date = readDateIf(childNode, "date");

            Period p;
            // A positive horizon builds a horizon-based period that also keeps its date; zero or a
            // negative horizon builds a period keyed by date alone.
            if (hz > 0) {
                p = new Period(type, hz);
                p.setDate(date);
            } else {
                p = new Period(type, date);
            }
            periods.add(p);
        }

        // stresses
        for (JsonNode childNode : node.path("stresses")) {
            // "variable", "perturbations" and "perturbType" have no fallbacks, so each stress
            // entry must carry all three.
            String varname = childNode.get("variable").getTextValue();
            ArrayNode pertNode = (ArrayNode) childNode.get("perturbations");
            int j = 0;
            for (JsonNode valueNode : pertNode) {
                // The j-th perturbation belongs to the j-th entry of the periods array; e.g.
                // perturbations [0.5, 1.0] set this variable's values for the first two periods.
                Period p = periods.get(j++);
                double d = valueNode.asDouble();
                scenario.setValue(varname, p, d);
            }
            String pertType = childNode.get("perturbType").getTextValue();
            Stress stress = scenario.getStress(varname);
            stress.setPertType(PerturbType.fromString(pertType));
        }

        // adjust period type if it was not saved
        if (IntervalType.isImplicit(scenario.getPeriodType()) && periods.size() > 1) {
            // the interval type is implicit; guess it from the first two period dates.
            IntervalType type = IntervalType.guess(periods.get(0).getDate(), periods.get(1).getDate());
            // guess may return null, and then the period type stays as read.
            if (type != null) {
                scenario.setPeriodType(type.name());
            }
        }
        // ensure we have valid label & name
        if (StringUtils.isEmpty(scenario.getLabel())) {
        	// The label falls back to the name; a name is built from the label only when the label
        	// is present and the name is empty, so a document with both empty keeps both empty.
        	scenario.setLabel(scenario.getName());
        } else if (StringUtils.isEmpty(scenario.getName())) {
        	scenario.setName(Scenario.buildName(scenario.getLabel()));
        }
        return scenario;
    }

    private String readStringIf(JsonNode node, String field) {
    	JsonNode child = node.get(field);
    	// Returns "" for a missing key and for null or empty text alike, so callers never get
    	// null.
    	return child == null ? "" : StringUtils.defaultIfEmpty(child.getTextValue(), "");
    }
    
    private boolean readBooleanIf(JsonNode node, String field) {
    	JsonNode child = node.get(field);
    	return child == null ? false : JdbcUtil.booleanValue(child.getTextValue());
    }
    
    private Date readDateIf(JsonNode node, String field) {
    	JsonNode child = node.get(field);
    	// Joda's DateTime string constructor accepts ISO forms such as the bare year-month-day
    	// that ScenarioDetailWriter prints; only the millisecond instant is kept.
    	return child == null ? null : new Date(new DateTime(child.getTextValue()).getMillis());
    }
    
    private Timestamp readTimestampIf(JsonNode node, String field) {
    	JsonNode child = node.get(field);
    	if (child == null) return null; 
        DateTime dttm = dateTimeFormat.parseDateTime(child.getTextValue());
    	return new Timestamp(dttm.toDate().getTime());
    }

    private int parseIntIf(JsonNode node, String field) {
    	JsonNode child = node.get(field);
    	if (child == null) {
    		return 0;
    	}
		// Takes a JSON number or a numeric string, e.g. 7 or "7" both give 7; a non-numeric string
		// throws NumberFormatException.
		return child.isNumber() ? child.getIntValue() : Integer.valueOf(child.getTextValue());
	}

}
