/*
 * Writes a JsonPatch as a JSON array with one object per operation, emitting "from" and "value"
 * only when they were set, so an unset value is omitted while an explicit null is written as null.
 */
package com.ralnoro.risk.common.rest;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

class JsonPatchWriter extends JsonSerializer<JsonPatch>
{
  private static DateTimeFormatter dateFormat     = ISODateTimeFormat.yearMonthDay();
  private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
  
  @Override
  public void serialize(JsonPatch patch, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException
  {
    jsonGenerator.writeStartArray();
    for (JsonPatch.Operation op : patch.getOperations())
    {
      jsonGenerator.writeStartObject();
      
      jsonGenerator.writeStringField("op", op.getOp().toString().toLowerCase());
      jsonGenerator.writeStringField("path", op.getPath());
      
      if (op._fromSet)
        jsonGenerator.writeStringField("from", op.getFrom());

      if (op._valueSet)
      {
        // Timestamp is tested before Date because it is a Date subclass; a Timestamp prints as a
        // full ISO date-time and any other Date as a year-month-day date, the two forms
        // JsonPatchReader turns back into these types.
        if (op.getValue() instanceof Timestamp)
          jsonGenerator.writeStringField("value", dateTimeFormat.print(new DateTime((Timestamp)op.getValue())));
        else
        if (op.getValue() instanceof Date)
          jsonGenerator.writeStringField("value", dateFormat.print(new LocalDate((Date)op.getValue())));
        else
          jsonGenerator.writeObjectField("value", op.getValue());
      }
        
      jsonGenerator.writeEndObject();
    }
    jsonGenerator.writeEndArray();
  }  
}
