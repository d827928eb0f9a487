/*
 * Builds a CubeMetadata from a JSON tree: the root is read once, its top-level fields supply the
 * version, details, info, filters and links, and the arrays under "dataItems" are bound element by
 * element into typed lists. A missing section leaves the list created by the CubeMetadata
 * constructor in place. Failures other than IllegalArgumentException and IOException reach the
 * caller wrapped in an IOException.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;

class MetadataReader extends JsonDeserializer<CubeMetadata>
{
  @Override
  public CubeMetadata deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException
  {
    try
    {
      ObjectCodec oc = parser.getCodec();
      // Reads the whole object into a tree so fields can be looked up by name in any order instead
      // of streaming through tokens.
      JsonNode node = oc.readTree(parser);
      
      CubeMetadata metadata = new CubeMetadata();
      metadata.setVersion(parseIntIf(node,"version"));
      
      // Binds the root node itself, not a nested field, so CubeDetails takes its properties from
      // the top-level fields of the same document that holds "info", "dataItems" and "links".
      CubeDetails cubeDetails = new ObjectMapper().readValue(node, CubeDetails.class);
      metadata.setCubeDetails(cubeDetails);
      
      // A single "info" object becomes a one-element list through readCubeInfos.
      JsonNode info = node.get("info");
      if (info != null)
        metadata.setCubeInfos(readCubeInfos(info));
      
      JsonNode instrumentFilters = node.get("filters");
      if (instrumentFilters != null)
        metadata.setFilters(readFilters(instrumentFilters));
    
      // The five typed arrays live under "dataItems"; if that object is missing, none of the
      // corresponding setters run.
      JsonNode dataItems = node.get("dataItems");
      if (dataItems != null)
      {
        JsonNode instrumentVariables = dataItems.get("instrumentVariables");
        if (instrumentVariables != null)
          metadata.setInstrumentVariables(readInstrumentVariables(instrumentVariables));
      
        JsonNode riskFactors = dataItems.get("riskFactors");
        if (riskFactors != null)
          metadata.setRiskFactors(readRiskFactors(riskFactors));
      
        JsonNode riskFactorArrays = dataItems.get("riskFactorArrays");    
        if (riskFactorArrays != null)
          metadata.setRiskFactorArrays(readRiskFactorArrays(riskFactorArrays));
      
        JsonNode riskFactorGroups = dataItems.get("riskFactorGroups");    
        if (riskFactorGroups != null)
          metadata.setRiskFactorGroups(readRiskFactorGroups(riskFactorGroups));
      
        JsonNode riskFactorDrivers = dataItems.get("riskFactorDrivers");
        if (riskFactorDrivers != null)
          metadata.setRiskFactorDrivers(readRiskFactorDrivers(riskFactorDrivers));
      }
      
      ObjectMapper mapper = new ObjectMapper();
      List<Link> links = new ArrayList<Link>(); 
      JsonNode linkNode = node.get("links");
      // Each element of "links" is bound to a Link; without a "links" field the loop is skipped
      // and an empty list is set below.
      if (linkNode != null)
      for (JsonNode childNode : linkNode)
      {
        links.add(mapper.readValue(childNode, Link.class));
      }
    
      metadata.setLinks(links);
      return metadata;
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
      // Any other failure, such as a NullPointerException, reaches the caller as an IOException
      // keeping the original message and cause; NumberFormatException from parseIntIf is an
      // IllegalArgumentException and so passes through unwrapped.
      throw new IOException(x.getMessage(),x);
    }
  }
  
  private int parseIntIf(JsonNode node, String field)
  {
    JsonNode child = node.get(field);   
    if (child == null)
      return 0;
    
    // Accepts a JSON number or numeric text: 3 and "3" both give 3, a missing field gives 0, and
    // text that is not an integer throws NumberFormatException.
    return child.isNumber() ? child.getIntValue() : Integer.valueOf(child.getTextValue());
  }

  private List<CubeInfo> readCubeInfos(JsonNode node) throws IOException, JsonProcessingException
  {
    List<CubeInfo> cubeInfos = new ArrayList<CubeInfo>(0);
    
    // Returns at most one entry, because the node is bound as one CubeInfo rather than iterated.
    if (node != null)
    {
      CubeInfo cubeInfo = new ObjectMapper().readValue(node, CubeInfo.class);
      cubeInfos.add(cubeInfo);
    }
    
    return cubeInfos;    
  }
  
  /**
   * Each array element is bound as one map, kept in input order.
   */
  private List<Map<String,String>> readFilters(JsonNode arrayNode) throws IOException, JsonProcessingException
  {
    List<Map<String,String>> filters = new ArrayList<Map<String,String>>(0);
    
    if (arrayNode != null)
    for (JsonNode node : arrayNode)
    {
      @SuppressWarnings("unchecked")
      Map<String,String> filter = new ObjectMapper().readValue(node, Map.class);
      filters.add(filter);
    }
    
    return filters;    
  }
  
  private List<TypedVariable> readInstrumentVariables(JsonNode arrayNode) throws IOException, JsonProcessingException
  {
    List<TypedVariable> instrumentVariables = new ArrayList<TypedVariable>(0);
    
    if (arrayNode != null)
    for (JsonNode node : arrayNode)
    {
      TypedVariable instrumentVariable = new ObjectMapper().readValue(node, TypedVariable.class);
      instrumentVariables.add(instrumentVariable);
    }
    
    return instrumentVariables;    
  }

  /**
   * This and the readers below follow one pattern: iterate the array, bind each element to its
   * type with a new ObjectMapper, and keep input order; a failure on any element aborts the whole
   * deserialize call.
   */
  private List<RiskFactor> readRiskFactors(JsonNode arrayNode) throws IOException, JsonProcessingException
  {
    List<RiskFactor> riskFactors = new ArrayList<RiskFactor>(0);
    
    if (arrayNode != null)
    for (JsonNode node : arrayNode)
    {
      RiskFactor riskFactor = new ObjectMapper().readValue(node, RiskFactor.class);
      riskFactors.add(riskFactor);
    }
    
    return riskFactors;    
  }

  private List<RiskFactorArray> readRiskFactorArrays(JsonNode arrayNode) throws IOException, JsonProcessingException
  {
    List<RiskFactorArray> riskFactorArrays = new ArrayList<RiskFactorArray>(0);
    
    if (arrayNode != null)
    for (JsonNode node : arrayNode)
    {
      RiskFactorArray riskFactorArray = new ObjectMapper().readValue(node, RiskFactorArray.class);
      riskFactorArrays.add(riskFactorArray);
    }
    
    return riskFactorArrays;    
  }

  private List<RiskFactorGroup> readRiskFactorGroups(JsonNode arrayNode) throws IOException, JsonProcessingException
  {
    List<RiskFactorGroup> riskFactorGroups = new ArrayList<RiskFactorGroup>(0);
    
    if (arrayNode != null)
    for (JsonNode node : arrayNode)
    {
      RiskFactorGroup riskFactorGroup = new ObjectMapper().readValue(node, RiskFactorGroup.class);
      riskFactorGroups.add(riskFactorGroup);
    }
    
    return riskFactorGroups;    
  }

  private List<RiskFactorDriver> readRiskFactorDrivers(JsonNode arrayNode) throws IOException, JsonProcessingException
  {
    List<RiskFactorDriver> riskFactorDrivers = new ArrayList<RiskFactorDriver>(0);
    
    if (arrayNode != null)
    for (JsonNode node : arrayNode)
    {
      RiskFactorDriver riskFactorDriver = new ObjectMapper().readValue(node, RiskFactorDriver.class);
      riskFactorDrivers.add(riskFactorDriver);
    }
    
    return riskFactorDrivers;    
  }
}
