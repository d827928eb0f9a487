/*
 * Parses a JSON Patch document, which must be a top-level array, into a JsonPatch, turning each
 * element into an Operation and choosing a Java type for its "value". Date-like strings become
 * Timestamp or Date in the two formats JsonPatchWriter prints.
 */
package com.ralnoro.risk.common.rest;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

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

class JsonPatchReader extends JsonDeserializer<JsonPatch>
{
  private static DateTimeFormatter dateFormat     = ISODateTimeFormat.yearMonthDay();
  private static DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();

  @Override
  public JsonPatch deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException
  {    
    try
    {
      JsonPatch patch = new JsonPatch();
      
      ObjectCodec oc = parser.getCodec();
      JsonNode node = oc.readTree(parser);
      
      // Any other root, such as a single operation object, is rejected with an
      // IllegalArgumentException that has no message.
      if (!(node instanceof ArrayNode))
        throw new IllegalArgumentException();
      
      ArrayNode operationsNode = (ArrayNode)node;
      List<JsonPatch.Operation> ops = new ArrayList<JsonPatch.Operation>();
      for (JsonNode opNode : operationsNode)
      {
        // A missing "op" or "path" makes get return null and this call throw NullPointerException,
        // which the outer handler wraps in an IOException.
        String opText  = opNode.get("op").getTextValue();
        String path    = opNode.get("path").getTextValue();
        
        JsonNode fromNode  = opNode.get("from");
        JsonNode valueNode = opNode.get("value");
        
        // Op names match case-insensitively, so "Add" and "add" both give ADD; an unknown name
        // throws IllegalArgumentException, rethrown unwrapped.
        JsonPatch.OpCode opCode  = JsonPatch.OpCode.valueOf(opText.toUpperCase());

        // "from" wins over "value"; an absent value stays unset while JSON null sets it to null;
        // 32-bit integers become Integer, wider integers keep Jackson's Number, doubles become
        // Double, arrays and objects stay JsonNode. The (Object) casts pick the value constructor,
        // since a String or null argument would select the from constructor.
        if (fromNode != null)
          ops.add(new JsonPatch.Operation(opCode, path, fromNode.getTextValue()));       
        else
        if (valueNode == null)
          ops.add(new JsonPatch.Operation(opCode, path)); 
        else
        if (valueNode.isNull())
          ops.add(new JsonPatch.Operation(opCode, path, (Object)null));     
        else
        if (valueNode.isBoolean())
          ops.add(new JsonPatch.Operation(opCode, path, valueNode.asBoolean()));  
        else
        if (valueNode.isInt()) 
          ops.add(new JsonPatch.Operation(opCode, path, valueNode.getIntValue()));  
        else
        if (valueNode.isIntegralNumber())
          ops.add(new JsonPatch.Operation(opCode, path, (Object)valueNode.getNumberValue()));
        else
        if (valueNode.isDouble())
          ops.add(new JsonPatch.Operation(opCode, path, valueNode.getDoubleValue()));
        else
        if (valueNode.isArray() || valueNode.isObject())
          ops.add(new JsonPatch.Operation(opCode, path, valueNode));  
        else
        {
          String nodeText = valueNode.getTextValue();
          try
          {         
            // Text is tried first as a full ISO date-time, giving a Timestamp, then as a
            // year-month-day date, giving a Date; only when both parsers throw is it kept as a
            // String.
            DateTime dttm = dateTimeFormat.parseDateTime(nodeText);
            ops.add(new JsonPatch.Operation(opCode, path, new Timestamp(dttm.toDate().getTime())));          
          }
          catch (IllegalArgumentException x1)
          {
            try
            {
              DateTime dttm = dateFormat.parseDateTime(nodeText);
              ops.add(new JsonPatch.Operation(opCode, path, dttm.toDate()));
            }
            catch (IllegalArgumentException x2)
            {
              ops.add(new JsonPatch.Operation(opCode, path, (Object)nodeText));    
            }
          }
        }
      }
      
      patch.setOperations(ops);      
      return patch;
    }
    catch (IllegalArgumentException x)
    {
      throw x;
    }
    catch (IOException x)
    {
      throw x;
    }  
    catch (Exception x)
    {
      throw new IOException(x.getMessage(), x);
    }    
  }
}
