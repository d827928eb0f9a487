/*
 * Turns a scenario summary JSON object into a Scenario, reading the same scalar and audit fields
 * as the detail reader plus projectKey and scenarioKey, but no periods or stresses. Fields are
 * looked up in a tree read from the parser; missing text becomes "", missing dates null and
 * missing keys 0. Name and label then default to each other, and an empty filename is derived from
 * the name with each non-word character replaced by an underscore, so "Rate Shock-2" becomes
 * "Rate_Shock_2". Each links entry is finally bound to a StressLink.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.commons.rest.links.Link;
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
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Jackson implied scenario summary consumer.
 */
class ScenarioMetaReader extends JsonDeserializer<Scenario>
{
  private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
  
  @Override
  public Scenario deserialize( final JsonParser parser, final DeserializationContext context)
                                      throws IOException, JsonProcessingException
  {
    // Fresh mapper per call, used only to bind link entries.
    final ObjectMapper mapper = new ObjectMapper();
    final ObjectCodec oc = parser.getCodec();
    final JsonNode node = oc.readTree(parser);
    
    final Scenario scenario = new Scenario();
    // The two keys are read as JSON numbers, whereas id below is parsed from text.
    scenario.setProjectKey(readIntIf(node,"projectKey"));
    scenario.setScenarioKey(readIntIf(node,"scenarioKey"));
    scenario.setScenarioId( parseIntIf(node, "id"));
    // periodType, name, readOnly and deprecated have no null check, so the input must carry them.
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

    // fix up confused names and labels
    if ( StringUtils.isEmpty( scenario.getLabel()))
      scenario.setLabel( scenario.getName());
    else if ( StringUtils.isEmpty( scenario.getName()))
      scenario.setName( scenario.getLabel());

    // derive a filename
    if (StringUtils.isEmpty(scenario.getFilename()))
      scenario.setFilename( scenario.getName().replaceAll("\\W", "_"));

    // collect the given links
    final List< Link> links = new ArrayList<Link>();
    // links has no null check, so the array must be present.
    for (JsonNode childNode : node.get( "links")) {
      links.add( mapper.readValue( childNode, StressLink.class));
    }// for childNode

    scenario.setLinks( links);
    
    return scenario;
  }
  
  private int readIntIf( final JsonNode node, final String field)
  {
    final JsonNode child = node.get(field );
    // A missing field gives 0; a present one is read with getIntValue.
    return child == null ? 0 : child.getIntValue();
  }
  
  private String readStringIf( final JsonNode node, final String field)
  {
    final JsonNode child = node.get(field );
    // Missing text fields read as "" rather than null.
    return child == null ? "" : child.getTextValue();
  }
  
  private java.sql.Date readDateIf( final JsonNode node, final String field)
  {
    final JsonNode child = node.get(field );
    // Uses Joda's lenient DateTime string parsing, while timestamps go through the strict ISO
    // date-time formatter.
    return child == null ? null : new java.sql.Date( new DateTime(child.getTextValue()).getMillis());
  }
  
  private java.sql.Timestamp readTimestampIf( final JsonNode node, final String field)
  {
    final JsonNode child = node.get(field );
    if (child == null)
      return null;
    // The text must match the full date-time pattern, such as the writer's output; a missing field
    // gives null.
    final DateTime dttm = dateTimeFormat.parseDateTime(child.getTextValue());
    return new java.sql.Timestamp( dttm.toDate().getTime());
  }
  
  private int parseIntIf( final JsonNode node, final String field)
  {
    final JsonNode child = node.get(field );
    if ( child == null)
      return 0;
    // Missing id gives 0; otherwise the text is parsed as an int, e.g. "42" gives 42.
    return Integer.valueOf( child.getTextValue());
  }
}
