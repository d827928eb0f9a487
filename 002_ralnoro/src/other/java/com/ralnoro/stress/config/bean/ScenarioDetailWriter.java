/*
 * Writes a ScenarioDetails as one JSON object in the shape ScenarioDetailReader reads back. Scalar
 * fields come first, with the writeIf overloads dropping empty strings and null dates, then a
 * periods array and a stresses array whose perturbations follow the same period order, then audit
 * fields, a constant version and the links. Timestamps use the same ISO date-time pattern the
 * reader parses, while plain dates are written as year-month-day.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.scenarios.Period;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Jackson implied scenario detail generator.
 */
class ScenarioDetailWriter extends JsonSerializer< ScenarioDetails>
{
  /**
   * Date-only pattern for period and history dates; the full pattern below is for the two audit
   * timestamps.
   */
  private static DateTimeFormatter dateFormat = ISODateTimeFormat.yearMonthDay();
  private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
  
  @Override
  public void serialize( final ScenarioDetails scenario,
                         final JsonGenerator jsonGenerator,
                         final SerializerProvider serializerProvider)
                             throws IOException
  {
    jsonGenerator.writeStartObject();
    // Written as a string, e.g. 7 becomes "7", which the reader parses back from text.
    jsonGenerator.writeStringField( "id", String.valueOf( scenario.getScenarioId()));
    jsonGenerator.writeStringField( "name", scenario.getName());
    jsonGenerator.writeStringField( "periodType", scenario.getPeriodType());
    jsonGenerator.writeStringField( "scenarioVersion", scenario.getVersion());
    writeIf( jsonGenerator, "baselineId", scenario.getBaselineId());
    writeIf( jsonGenerator, "label", scenario.getLabel());
    writeIf( jsonGenerator, "description", scenario.getDescription());
    writeIf( jsonGenerator, "filename", scenario.getFilename());
    writeIf( jsonGenerator, "dataSourceName", scenario.getDataSourceName());
    writeIf( jsonGenerator, "dataSourceType", scenario.getDataSourceType());
    jsonGenerator.writeBooleanField( "readOnly", scenario.isReadOnly());
    jsonGenerator.writeBooleanField( "deprecated", scenario.isDeprecated());

    // array of periods
    jsonGenerator.writeArrayFieldStart( "periods");
    for (final Period period : scenario.getPeriods()) {
      jsonGenerator.writeStartObject();
      jsonGenerator.writeNumberField( "horizon", period.getHorizon());
      jsonGenerator.writeStringField( "periodType", period.getPeriodType());
      // Goes through the Date overload of writeIf, so a null date omits the key and any time of
      // day is dropped.
      writeIf( jsonGenerator, "date", period.getDate());
      jsonGenerator.writeEndObject();
    } // for period
    jsonGenerator.writeEndArray();
    
    // array of stresses
    jsonGenerator.writeArrayFieldStart( "stresses");
    for (final String variable : scenario.getVariables()) {
      jsonGenerator.writeStartObject();
      jsonGenerator.writeStringField( "variable", variable);
      jsonGenerator.writeStringField( "perturbType",
                                      scenario.getStress(variable).getPertType().toString());
      // perturbation values in periods collection
      jsonGenerator.writeArrayFieldStart( "perturbations");
      // One value per period in getPeriods order, so the reader can match values to periods by
      // index.
      for (final Period period : scenario.getPeriods()) {
        jsonGenerator.writeObject( scenario.getValue(variable, period));
      }
      jsonGenerator.writeEndArray();
      jsonGenerator.writeEndObject();
    }
    jsonGenerator.writeEndArray();

    // administrative fields
    writeIf( jsonGenerator, "sourceId", scenario.getSourceKey());
    writeIf( jsonGenerator, "reason", scenario.getReason());
    writeIf( jsonGenerator, "historyDate", scenario.getLastHistoryDate());
    jsonGenerator.writeStringField( "modifiedBy", scenario.getUserModified());
    jsonGenerator.writeStringField( "modifiedTimeStamp", 
                                    dateTimeFormat.print( new DateTime( scenario.getDateModified())));
    jsonGenerator.writeStringField( "createdBy", scenario.getUserCreated());
    jsonGenerator.writeStringField( "creationTimeStamp", 
                                    dateTimeFormat.print( new DateTime( scenario.getDateCreated())));
    // A fixed format marker, separate from scenarioVersion; neither reader here reads it.
    jsonGenerator.writeNumberField("version", 1);
    
    jsonGenerator.writeArrayFieldStart("links");
    for (final Link link: scenario.getLinks()) {
      jsonGenerator.writeObject(link);
    }
    jsonGenerator.writeEndArray();

    jsonGenerator.writeEndObject();
  }
  
  private void writeIf( final JsonGenerator jsonGenerator, final String field, final String value)
      throws IOException
  {
    // StringUtils.isEmpty is true for null and "", so both omit the key, and the reader then
    // restores them as "".
    if ( !StringUtils.isEmpty( value))
    {
      jsonGenerator.writeStringField( field, value);
    }
  }
  
  private void writeIf( final JsonGenerator jsonGenerator, final String field, final java.util.Date value)
      throws IOException
  {
    if ( value != null)
    {
      // LocalDate takes the instant in the default time zone, so only year, month and day survive.
      jsonGenerator.writeStringField( field, dateFormat.print( new LocalDate( value)));
    }
  }

}
