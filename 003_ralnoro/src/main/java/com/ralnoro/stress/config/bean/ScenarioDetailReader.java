/*
 * Turns the JSON form of a scenario with details into a ScenarioDetails bean, the reverse of
 * ScenarioDetailWriter. deserialize reads the whole input into a tree and copies the scalar fields
 * through small helpers that tolerate absent fields. It then rebuilds the periods list and pairs
 * each stress's perturbation values with those periods by position. Name, label and filename are
 * defaulted from one another, and the links array is bound to Link objects by a separate mapper.
 * At the top level, periodType, name, readOnly, deprecated and links are read without a presence
 * check, so the input must carry them.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.scenarios.Period;
import com.ralnoro.risk.scenarios.PerturbType;
import com.ralnoro.risk.scenarios.Stress;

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
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A Jackson JsonDeserializer for the ScenarioDetails class.
 */
class ScenarioDetailReader extends JsonDeserializer<ScenarioDetails> {
	/**
	 * Full ISO date-time with milliseconds and offset, the same pattern both writers print, so
	 * their timestamps parse here.
	 */
	private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

	@Override
	public ScenarioDetails deserialize(JsonParser parser, DeserializationContext context)
			throws IOException, JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper(); // for links only.
		ObjectCodec oc = parser.getCodec();
		JsonNode node = oc.readTree(parser);
		// Now read values.
		ScenarioDetails scenario = new ScenarioDetails();

		// The writers emit id as a JSON string, so it is parsed from text; an absent id gives 0.
		scenario.setScenarioId(parseIntIf(node, "id"));
		// This runs before any period is added, so the cascade in ScenarioDetails.setPeriodType
		// reaches no periods here. Later, setValue checks each period's own type against this
		// value.
		scenario.setPeriodType(node.get("periodType").getTextValue());
		scenario.setName(node.get("name").getTextValue());
		scenario.setBaselineId(readStringIf(node, "baselineId"));
		scenario.setLabel(readStringIf(node, "label"));
		scenario.setVersion(readStringIf(node, "scenarioVersion"));
		scenario.setDescription(readStringIf(node, "description"));
		scenario.setFilename(readStringIf(node, "filename"));
		scenario.setDataSourceName(readStringIf(node, "dataSourceName"));
		scenario.setDataSourceType(readStringIf(node, "dataSourceType"));
		scenario.setReadOnly(node.get("readOnly").asBoolean());
		scenario.setDeprecated(node.get("deprecated").asBoolean());
		scenario.setSourceKey(readStringIf(node, "sourceId"));
		scenario.setReason(readStringIf(node, "reason"));

		scenario.setUserModified(readStringIf(node, "modifiedBy"));
		scenario.setDateModified(readTimestampIf(node, "modifiedTimeStamp"));
		scenario.setUserCreated(readStringIf(node, "createdBy"));
		scenario.setDateCreated(readTimestampIf(node, "creationTimeStamp"));

		// The local periods list keeps the same order as addPeriod, because perturbation values
		// below are matched to periods by index.
		ArrayNode periodNode = (ArrayNode) node.get("periods");
		if (periodNode == null)
			return scenario; // no periods..
		List<Period> periods = new ArrayList<Period>();
		for (JsonNode childNode : periodNode) {
			int hz = childNode.get("horizon").getIntValue();
			String type = childNode.get("periodType").getTextValue();
			Date date = readDateIf(childNode, "date");
			Period p;
			// A positive horizon builds a horizon-based period and keeps any date alongside it.
			// Zero or a negative horizon falls back to a date-based period, whose date is null if
			// the field is absent.
			if (hz > 0) {
				p = new Period(type, hz);
				p.setDate(date);
			} else
				p = new Period(type, date);
			periods.add(p);
			scenario.addPeriod(p);
		}

		// A missing stresses array reads as empty.
		for (JsonNode childNode : node.path("stresses")) {
			String varname = childNode.get("variable").getTextValue();
			ArrayNode pertNode = (ArrayNode) childNode.get("perturbations");
			int j = 0;
			// The i-th perturbation belongs to the i-th period. An array longer than periods
			// throws IndexOutOfBoundsException, and a shorter one sets no value for the remaining
			// periods.
			for (JsonNode valueNode : pertNode) {
				Period p = periods.get(j++);
				double d = valueNode.asDouble();
				scenario.setValue(varname, p, d);
			}
			String pertType = childNode.get("perturbType").getTextValue();
			Stress stress = scenario.getStress(varname);
			// perturbType must match a PerturbType constant name exactly, or valueOf throws
			// IllegalArgumentException.
			stress.setPertType(PerturbType.valueOf(pertType));
		}

		// Handle defaulting of name and label.
		if (StringUtils.isEmpty(scenario.getLabel()))
			scenario.setLabel(scenario.getName());
		else if (StringUtils.isEmpty(scenario.getName()))
			scenario.setName(scenario.getLabel());
		// This runs after the name and label defaulting, so input carrying only the label "Base"
		// ends with name and filename "Base". The name is copied as is, unlike ScenarioMetaReader,
		// which replaces non-word characters.
		if (StringUtils.isEmpty(scenario.getFilename()))
			scenario.setFilename(scenario.getName());

		// Process links collection.
		List<Link> links = new ArrayList<Link>();
		// links is read with get rather than path, so the field must be present; each element is
		// bound separately by the local mapper.
		for (JsonNode childNode : node.get("links")) {
			links.add(mapper.readValue(childNode, Link.class));
		}
		scenario.setLinks(links);

		return scenario;
	}

	/**
	 * Returns "" rather than null for a missing field, which lets the isEmpty defaulting treat
	 * absent and empty fields alike.
	 */
	private String readStringIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		return (child == null) ? "" : child.getTextValue();
	}

	/**
	 * Accepts the yyyy-MM-dd text ScenarioDetailWriter prints, using Joda's DateTime string
	 * constructor, and keeps only its millisecond instant as a java.sql.Date.
	 */
	private Date readDateIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		return (child == null) ? null : new Date(new DateTime(child.getTextValue()).getMillis());
	}

	/**
	 * A missing field gives null. Otherwise the text must be a full ISO date-time, or
	 * parseDateTime throws IllegalArgumentException.
	 */
	private Timestamp readTimestampIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		if (child == null)
			return null;
		DateTime dttm = dateTimeFormat.parseDateTime(child.getTextValue());
		return new Timestamp(dttm.toDate().getTime());
	}

	private int parseIntIf(JsonNode node, String field) {
		JsonNode child = node.get(field);
		if (child == null)
			return 0;
		// Integer.valueOf throws NumberFormatException for text that is not a decimal int.
		return Integer.valueOf(child.getTextValue());
	}
}
