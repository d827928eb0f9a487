/*
 * Turns one scenario JSON object into a ScenarioDetails by reading it as a tree, then copying
 * scalar fields through small readers that return "" for missing text and null for missing dates.
 * The periods array is read next and kept in order, because each stress's perturbations are
 * matched to periods by position. Name and label then default to each other, the filename defaults
 * to the name, and each links entry is bound to a StressLink. The expected shape is what
 * ScenarioDetailWriter emits.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.scenarios.Period;
import com.ralnoro.risk.scenarios.PerturbType;
import com.ralnoro.risk.scenarios.Stress;
import com.ralnoro.stress.rest.util.StressLink;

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
 * Jackson implied scenario detail parser.
 */
class ScenarioDetailReader extends JsonDeserializer< ScenarioDetails>
{
  /**
   * Full ISO date-time pattern with milliseconds and offset, used only for the two audit
   * timestamps; Joda formatters are immutable, so one static instance is shared across calls.
   */
  private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
  
  @Override
  public ScenarioDetails deserialize( final JsonParser parser, final DeserializationContext context)
                                      throws IOException, JsonProcessingException
  {
    // Fresh mapper per call, used only to bind links entries to StressLink.
    final ObjectMapper mapper = new ObjectMapper();
    final ObjectCodec oc = parser.getCodec();
    final JsonNode node = oc.readTree(parser);
    
    final ScenarioDetails scenario = new ScenarioDetails();
    scenario.setScenarioId( parseIntIf(node, "id"));
    // periodType, name, readOnly and deprecated are read without a null check, so the input must
    // carry them.
    scenario.setPeriodType( node.get( "periodType").getTextValue());
    scenario.setName( node.get( "name").getTextValue());
    scenario.setBaselineId( readStringIf(node, "baselineId"));
    scenario.setLabel( readStringIf( node, "label"));
    scenario.setVersion( readStringIf( node, "scenarioVersion"));
    scenario.setDescription( readStringIf( node, "description"));
    scenario.setFilename( readStringIf( node, "filename"));
    scenario.setDataSourceName( readStringIf( node, "dataSourceName"));
    scenario.setDataSourceType( readStringIf( node, "dataSourceType"));
    scenario.setReadOnly( node.get( "readOnly").asBoolean());
    scenario.setDeprecated( node.get( "deprecated").asBoolean());
    scenario.setSourceKey( readStringIf( node, "sourceId"));
    scenario.setReason( readStringIf( node, "reason"));
    scenario.setLastHistoryDate( readDateIf( node, "historyDate"));
    scenario.setUserModified( readStringIf( node, "modifiedBy"));
    scenario.setDateModified( readTimestampIf( node, "modifiedTimeStamp"));
    scenario.setUserCreated( readStringIf( node, "createdBy"));
    scenario.setDateCreated( readTimestampIf( node, "creationTimeStamp"));   
    
    // Without a periods array the method returns here, so stresses, the name, label and filename
    // defaults and the links are all skipped.
    final ArrayNode periodNode = (ArrayNode) node.get( "periods");
    if ( periodNode == null)
      return scenario;
    
    final List< Period> periods = new ArrayList<Period>();
    for (JsonNode childNode : periodNode) {
      int hz = childNode.get( "horizon").getIntValue();
      final String type = childNode.get( "periodType").getTextValue();
      final java.sql.Date date = readDateIf( childNode, "date");
      final Period p;
      // A positive horizon builds a horizon-based period and still attaches the date; zero or less
      // builds a date-based one, so horizon 3 gives Period(type, 3) and horizon 0 gives
      // Period(type, date).
      if (hz > 0) {
        p = new Period( type, hz);
        p.setDate(date);
      }
      else {
        p = new Period( type, date);
      }
      periods.add(p);
      scenario.addPeriod(p);
    } // for childNode

    // a missing stresses array reads as empty.
    for (JsonNode childNode : node.path( "stresses")) {
      String varname = childNode.get( "variable").getTextValue();
      ArrayNode pertNode = (ArrayNode) childNode.get( "perturbations");
      int j = 0;
      // Value j belongs to period j, so [0.5, 1.0] sets 0.5 on the first period and 1.0 on the
      // second; more values than periods makes periods.get throw.
      for (JsonNode valueNode : pertNode) {
        final Period p = periods.get(j++);
        final double d = valueNode.asDouble();
        scenario.setValue( varname, p, d);
      }
      // The perturbation type is set after the values, on the stress looked up by variable name.
      final String pertType = childNode.get( "perturbType").getTextValue();
      final Stress stress = scenario.getStress( varname);
      stress.setPertType( PerturbType.valueOf( pertType));
    } // for childNode
    
    // fix up confused names and labels
    if ( StringUtils.isEmpty( scenario.getLabel()))
      scenario.setLabel( scenario.getName());
    else if ( StringUtils.isEmpty( scenario.getName()))
      scenario.setName( scenario.getLabel());

    // derive a filename
    if (StringUtils.isEmpty(scenario.getFilename()))
      scenario.setFilename( scenario.getName());

    // collect the given links
    final List< Link> links = new ArrayList<Link>();
    // links has no null check, so the array must be present.
    for (JsonNode childNode : node.get( "links")) {
      links.add( mapper.readValue( childNode, StressLink.class));
    }// for childNode

    scenario.setLinks( links);
    
    return scenario;
  }
  
  private String readStringIf( final JsonNode node, final String field)
  {
    final JsonNode child = node.get(field );
    // A missing field becomes "" rather than null; a present non-text value gives null from
    // getTextValue.
    return child == null ? "" : child.getTextValue();
  }
  
  private java.sql.Date readDateIf( final JsonNode node, final String field)
  {
    final JsonNode child = node.get(field );
    // Parsed with Joda's lenient DateTime string constructor, keeping the same instant as a
    // java.sql.Date.
    return child == null ? null : new java.sql.Date( new DateTime(child.getTextValue()).getMillis());
  }
  
  private java.sql.Timestamp readTimestampIf( final JsonNode node, final String field)
  {
    final JsonNode child = node.get(field );
    if (child == null)
      return null;
    // Unlike readDateIf, this uses the strict formatter, so the text needs full date, time,
    // milliseconds and offset, as the writer prints.
    final DateTime dttm = dateTimeFormat.parseDateTime(child.getTextValue());
    return new java.sql.Timestamp( dttm.toDate().getTime());
  }
  
  private int parseIntIf( final JsonNode node, final String field)
  {
    final JsonNode child = node.get(field );
    if ( child == null)
      return 0;
    // The id arrives as text, e.g. "42" gives 42; a missing field gives 0.
    return Integer.valueOf( child.getTextValue());
  }
}
