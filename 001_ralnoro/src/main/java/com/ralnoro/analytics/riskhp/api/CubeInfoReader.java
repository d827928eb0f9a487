/*
 * Turns a JSON object into a CubeInfo by reading it as a tree and copying each field through its
 * setter. The string tokens for cube, join and analysis type are mapped back to the integer
 * constants that CubeInfoWriter writes for them. Unknown or absent tokens fall back to the zero
 * constants, and a missing alignment becomes "S".
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Custom reader for deserializing JSON to {@code CubeInfo} objects.
 */
class CubeInfoReader extends JsonDeserializer<CubeInfo>
{
  
  @Override
  public CubeInfo deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException
  {
    try {
      ObjectCodec oc = parser.getCodec();
      JsonNode node = oc.readTree(parser);
      // If the codec yields no tree, this instance is returned untouched, so its ints are zero,
      // its strings null, and even alignment stays null rather than "S".
      CubeInfo cubeInfo = new CubeInfo();
      if (node != null) {
        cubeInfo.setName(JsonUtils.readStringIf(node, "name"));
        cubeInfo.setLabel(JsonUtils.readStringIf(node, "label"));
        cubeInfo.setCubeType(readCubeType(node));
        cubeInfo.setJoinType(readJoinType(node));
        // The analysis type token also gives the cube's type when the JSON names no "type".
        String analysisType = JsonUtils.readStringIf(node, "analysisType");
        cubeInfo.setAnalysisType(readAnalysisType(analysisType));
        // defaultIfEmpty treats an empty "type" string like a null one, so the fallback applies in
        // both cases; if neither value is set the type stays empty or null.
        cubeInfo.setType(StringUtils.defaultIfEmpty(JsonUtils.readStringIf(node, "type"), analysisType));
        cubeInfo.setSasServerDate(JsonUtils.readSASDatetimeIf(node, "sasServerDate"));
        cubeInfo.setSasCreationDate(JsonUtils.readSASDatetimeIf(node, "sasCreationDate"));
        cubeInfo.setSasExpirationDate(JsonUtils.readSASDatetimeIf(node, "sasExpirationDate"));
        cubeInfo.setSasAlertDate(JsonUtils.readSASDatetimeIf(node, "sasAlertDate"));
        cubeInfo.setRunDate(JsonUtils.readSASDateIf(node, "runDate"));
        cubeInfo.setNumSubCubes(JsonUtils.readIntegerIf(node, "numSubCubes"));
        cubeInfo.setNumSamples(JsonUtils.readIntegerIf(node, "numSamples"));
        cubeInfo.setPositions(JsonUtils.readIntegerIf(node, "positions"));
        cubeInfo.setCurrency(JsonUtils.readStringIf(node, "currency"));
        String alignment = JsonUtils.readStringIf(node, "alignment");
        // Only a null alignment gets the "S" default; an empty string is kept as it is.
        if (alignment == null) {
          alignment = "S";
        }
        cubeInfo.setAlignment(alignment);
        cubeInfo.setFilterPageSize(JsonUtils.readIntegerIf(node, "filterPageSize"));
      }
      return cubeInfo;
    }
    catch (IllegalArgumentException x) {
      throw x;
    }
    catch (IOException x) {
      throw x;
    }
    catch (Exception x) {
      throw new IOException(x.getMessage(), x);
    }
  }
  
  private int readCubeType(JsonNode node) {
    int cubeType = CubeInfo.CUBETYPE_UNKNOWN;
    String _cubeType = JsonUtils.readStringIf(node, "cubeType");
    // Matching ignores case and is null-safe, so "PORTFOLIO" gives CUBETYPE_PORTFOLIO. The
    // writer's "unknown", a missing field or any other text leaves CUBETYPE_UNKNOWN.
    if (StringUtils.equalsIgnoreCase(_cubeType, "priceByState"))
      cubeType = CubeInfo.CUBETYPE_PRICE_BYSTATE;
    else if (StringUtils.equalsIgnoreCase(_cubeType, "portfolio"))
      cubeType = CubeInfo.CUBETYPE_PORTFOLIO;
    else if (StringUtils.equalsIgnoreCase(_cubeType, "priceByPosition"))
      cubeType = CubeInfo.CUBETYPE_PRICE_BYPOS;
    return cubeType;
  }
  
  /**
   * The writer's tokens back to their numbers; a missing or unrecognized token gives ANALYSISTYPE_NONE.
   */
  private int readAnalysisType(String token) {
    // The two arrays are parallel: tokens[i] maps to types[i], so a new type must go into both at
    // the same index, in step with the writer's switch. String.equalsIgnoreCase is false for a
    // null token, so a null token reaches the fallback.
    String[] tokens = { "aggregation", "covariance", "montecarlo", "historical", "scenario", "deltanormal" };
    int[] types = { CubeInfo.ANALYSISTYPE_AGGREGATION, CubeInfo.ANALYSISTYPE_COVARIANCE, CubeInfo.ANALYSISTYPE_MONTECARLO,
        CubeInfo.ANALYSISTYPE_HISTORICAL, CubeInfo.ANALYSISTYPE_SCENARIO, CubeInfo.ANALYSISTYPE_DELTANORMAL };
    for (int i = 0; i < tokens.length; i++)
      if (tokens[i].equalsIgnoreCase(token))
        return types[i];
    return CubeInfo.ANALYSISTYPE_NONE;
  }
  
  private int readJoinType(JsonNode node) {
    int joinType = CubeInfo.JOINTYPE_NONE;
    String _joinType = JsonUtils.readStringIf(node, "joinType");
    // The writer's "none" token, like any unrecognized value, keeps JOINTYPE_NONE; "SIDEBYSIDE"
    // also matches because case is ignored.
    if (StringUtils.equalsIgnoreCase(_joinType, "aggregate"))
      joinType = CubeInfo.JOINTYPE_AGGREGATE;
    else if (StringUtils.equalsIgnoreCase(_joinType, "sideBySide"))
        joinType = CubeInfo.JOINTYPE_SIDEBYSIDE;
    return joinType;
  }
  
}
