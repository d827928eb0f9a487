/*
 * Turns a JSON object into ScenarioDetails. It first sets the top-level metadata through the
 * Scenario setters, which clean the values. It then reads the periods array, and next the
 * stresses, whose perturbation arrays are matched to periods by position. After that it infers an
 * implicit period type, reads the rule-based variableStresses, and finally fills in a missing
 * label or name from the other. Small helpers read optional fields and supply defaults.
 * IOException and IllegalArgumentException reach the caller unchanged; any other exception is
 * wrapped in an IOException.
 */
package com.ralnoro.risk.scenariorepo.api;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.node.ArrayNode;
import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Reads scenario details, with periods and stresses, from JSON.
 */
class ScenarioDetailReader extends JsonDeserializer<ScenarioDetails> {

    /**
     * Full ISO date-time with offset, used for the audit timestamps.
     */
    private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
    /**
     * ISO year-month-day format, used for period and history dates outside the Casablanca zone.
     */
    private static DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();
    /**
     * Compared with the JVM default zone to choose how readDateIf parses dates.
     */
    private static TimeZone AFRICA_CASABLANCA = TimeZone.getTimeZone("Africa/Casablanca");

    @Override
    public ScenarioDetails deserialize(JsonParser parser, DeserializationContext context)
            throws IOException, JsonProcessingException
    {
        try {
            // read the root object
            ObjectCodec oc = parser.getCodec();
            // Reading the whole tree first lets fields be looked up by name in any order.
            JsonNode node = oc.readTree(parser);

            ScenarioDetails scenario = new ScenarioDetails();
            // The "id" may be a JSON number or a numeric string; a missing id gives 0.
            scenario.setRestId(parseIntIf(node, "id"));

            JsonNode nameNode = node.get("name");
            // Name is the only required top-level field; a missing name gives a localized
            // IOException.
            if (nameNode == null)
                throw new IOException( I18NResolver.getText("scenario.missing.name.txt") );
            scenario.setName( nameNode.getTextValue().trim() );

            // Missing text fields come back as "", which setVersion and setWorkGroupName then
            // store as null; an empty period type counts as implicit.
            scenario.setPeriodType(readStringIf(node, "periodType"));
            scenario.setBaselineKey(readStringIf(node, "baselineId"));
            scenario.setLabel(readStringIf(node, "label"));
            scenario.setVersion(readStringIf(node, "scenarioVersion"));
            scenario.setWorkGroupName(readStringIf(node, "workGroup"));

            scenario.setDescription(readStringIf(node, "description"));
            scenario.setFilename(readStringIf(node, "filename"));
            scenario.setDataSourceName(readStringIf(node, "dataSourceName"));

            scenario.setDataSourceType(DataSourceType.byCode(readStringIf(node, "dataSourceType")));
            scenario.setDataSourceArgs(readStringIf(node, "dataSourceArgs"));

            scenario.setReadOnly(readBooleanIf(node, "readOnly"));
            scenario.setDeprecated(readBooleanIf(node, "deprecated"));

            scenario.setSourceKey(readStringIf(node, "sourceId"));
            scenario.setReason(readStringIf(node, "reason"));

            scenario.setHistoryDate(readDateIf(node, "historyDate"));
            scenario.setTags(readStringIf(node, "tags"));
            scenario.setUserModified(readStringIf(node, "modifiedBy"));     // userModified info
            // The JSON carries only the user id, so the display name is filled in with the same
            // value.
            scenario.setUserModifiedName(scenario.getUserModified());
            scenario.setDateModified(readTimestampIf(node, "modifiedTimeStamp"));
            scenario.setUserCreated(readStringIf(node, "createdBy"));       // userCreated info
            scenario.setUserCreatedName(scenario.getUserCreated());
            scenario.setDateCreated(readTimestampIf(node, "creationTimeStamp"));

            ArrayNode periodNode = (ArrayNode)node.get("periods");
            // Without periods the method returns here, skipping stresses, variableStresses and the
            // label/name defaulting at the end.
            if (periodNode == null) {
                return scenario;
            }
            // periods first to index
            List<Period> periods = new ArrayList<Period>();
            for (JsonNode childNode : periodNode) {
                if (childNode == null)
                    throw new IOException( I18NResolver.getText("period.missing.periodType.txt"));
                // Horizon is required. A horizon of 0 or more builds a horizon-based period and
                // attaches the date (horizon 3 gives Period(type, 3)); a negative horizon builds a
                // date-based period instead.
                int hz = childNode.get("horizon").getIntValue();
                String type = readStringIf(childNode, "periodType");
                Date date   = readDateIf(childNode, "date"); // sql.date
                Period p;
                if (hz >= 0) {
                    p = new Period(type, hz);       // Scenario use hz
                    p.setDate(date);
                } else
                    p = new Period(type, date);     // Stress use date

                // The local list keeps array order so that perturbation index j maps to period j.
                periods.add(p);
                scenario.addPeriod(p);
            }

            // index stressed varnames
            for (JsonNode childNode : node.path("stresses")) {
                // Null entries are skipped; path() gives an empty iteration, not null, when
                // "stresses" is absent.
                if (childNode == null) {
                    continue;
                }

                String varname = childNode.get("variable").getTextValue();
                ArrayNode pertNode = (ArrayNode)childNode.get("perturbations");  // 0, 1%, 0,
                // Every stress needs at least one perturbation. The error message names the
                // scenario by label and version, or by name and version if there is no label.
                if (pertNode == null || pertNode.size()==0) {
                    throw new IOException(I18NResolver.getText("scenario.import.missing.perts.fmt", StringUtils.isEmpty(scenario.getLabel()) ? scenario.getNameVersion() : scenario.getLabelVersion()));
                }
                int j = 0;
                // With 3 periods, [0, 0.01, 0] sets values for periods 0, 1 and 2. Extra
                // perturbations cause an IndexOutOfBoundsException, which is wrapped in an
                // IOException below. With fewer perturbations, the later periods get no value.
                for (JsonNode valueNode : pertNode) {   // perts match periods by index
                    Period p = periods.get(j++);
                    double d = valueNode.asDouble();
                    scenario.setValue(varname, p, d);
                }
                // perturbType is required, and it is applied to the stress of the variable whose
                // values were just set.
                String pertType = childNode.get("perturbType").getTextValue();
                RiskFactorStress stress = scenario.getRiskFactorStress(varname);
                stress.setPertType( PerturbType.fromString(pertType) );
            }

            /*
             * If the scenario period type is implicit, guess it from the dates of the first two periods.
             */
            if (IntervalType.isImplicit(scenario.getPeriodType()) && periods.size() >1) {
                // Needs at least two periods; if no type can be guessed, the implicit type is
                // kept.
                IntervalType type = IntervalType.guess( periods.get(0).getDate(), periods.get(1).getDate() );
                if (type != null)
                    scenario.setPeriodType(type.name());
            }
            
            ArrayNode variableStressNode = (ArrayNode)node.get("variableStresses");
            // Optional section. ruleType and ruleValue may be missing (they come back as ""), but
            // perturbType and changeValue are required.
            if (variableStressNode != null) {
                for (JsonNode childNode : variableStressNode) {

                    String varname = childNode.get("variable").getTextValue();

                    String ruleType = readStringIf(childNode, "ruleType");      // rule type
                    String ruleValue = readStringIf(childNode, "ruleValue");    // the rule value
                    String pertType = childNode.get("perturbType").getTextValue();
                    String changeValue = childNode.get("changeValue").getTextValue();

                    scenario.setValue(varname, PerturbType.fromString(pertType), changeValue
                            , RuleType.fromString(ruleType), ruleValue);
                }
            }

            // An empty label takes the name. Otherwise an empty name (possible after trimming)
            // takes the truncated label.
            if (StringUtils.isEmpty(scenario.getLabel())) {
                scenario.setLabel(scenario.getName());                 // if not present use the name instead

            } else if (StringUtils.isEmpty(scenario.getName())) {
                scenario.setName(Utf8Util.truncate(scenario.getLabel()));
            }
            return scenario;

        } catch (IllegalArgumentException x) {
            // Rethrown unwrapped; this includes NumberFormatException from parseIntIf.
            throw x;
        } catch (IOException x) {
            throw x;
        } catch (Exception x) {
            // Anything else, such as a ClassCastException when "periods" is not an array, becomes
            // an IOException that keeps its message and cause.
            throw new IOException(x.getMessage(), x);
        }
    }

    private String readStringIf(JsonNode node, String field) {
        JsonNode child = node.get(field);
        // A missing field, or a non-text node (where getTextValue is null), gives "".
        return child==null ? "" : StringUtils.defaultIfEmpty(child.getTextValue(), "");
    }

    private boolean readBooleanIf(JsonNode node, String field) {
        JsonNode child = node.get(field);
        return child == null ? false : child.getBooleanValue();
    }

    /**
     * Return the java sql Date.
     * In the Africa/Casablanca time zone the value is shifted by 12 hours before the day is taken.
     */
    private Date readDateIf(JsonNode node, String field) {
        JsonNode child = node.get(field);
        // A missing field gives null, so the scenario's date is left unset.
        if (child == null)
            return null;
        // In the Casablanca zone, the value is parsed as a full date-time in the default zone and
        // shifted forward 12 hours. Only the year, month and day are then kept, at local midnight.
        if (TimeZone.getDefault().equals(AFRICA_CASABLANCA)) {
            DateTime dttm = new DateTime(child.getTextValue());
            DateTime adj = dttm.withFieldAdded(DurationFieldType.hours(), 12);
            Calendar cal =  new GregorianCalendar(adj.getYear(), adj.getMonthOfYear() -1, adj.getDayOfMonth(), 0, 0, 0);
            return new Date(cal.getTimeInMillis());
        }
        // Otherwise the value is parsed as a year-month-day local date and converted at midnight
        // in the default zone.
        LocalDate local = dateFormat.parseLocalDate(child.getTextValue());
        return new Date(local.toDate().getTime());
    }

    private Timestamp readTimestampIf(JsonNode node, String field) {
        JsonNode child = node.get(field);
        if (child == null) {
            return null;
        }
        // Requires a full ISO date-time; a parse failure throws IllegalArgumentException, which is
        // passed to the caller unchanged.
        DateTime dttm = dateTimeFormat.parseDateTime(child.getTextValue());
        return new Timestamp(dttm.toDate().getTime());
    }

    private int parseIntIf(JsonNode node, String field) {
        JsonNode child = node.get(field);
        if (child == null)
            return 0;
        // Accepts a number node or numeric text; text such as "abc" throws NumberFormatException.
        return child.isNumber() ? child.getIntValue() : Integer.valueOf(child.getTextValue());
    }


}
