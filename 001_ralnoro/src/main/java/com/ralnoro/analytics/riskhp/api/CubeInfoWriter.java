/*
 * Writes a CubeInfo as one JSON object, turning the cube, join and analysis type constants into
 * the string tokens that CubeInfoReader parses. It also adds a derived "staleness" number,
 * computed from the server, expiration and alert dates. The server date is used only for that
 * comparison and is not written as a field of its own.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Custom serializer for serializing {@code CubeInfo} objects to JSON.
 */
class CubeInfoWriter extends JsonSerializer<CubeInfo>
{

  @Override
  public void serialize(CubeInfo cubeInfo, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
    jsonGenerator.writeStartObject();
    jsonGenerator.writeStringField("name", cubeInfo.getName());
    jsonGenerator.writeStringField("label", cubeInfo.getLabel());
    // Any cube type other than the three listed constants, including CUBETYPE_UNKNOWN, is written
    // as "unknown", which the reader maps back to CUBETYPE_UNKNOWN.
    String cubeType = "unknown";
    switch (cubeInfo.getCubeType()) {
    case CubeInfo.CUBETYPE_PRICE_BYSTATE: cubeType = "priceByState"; break;
    case CubeInfo.CUBETYPE_PORTFOLIO: cubeType = "portfolio"; break;
    case CubeInfo.CUBETYPE_PRICE_BYPOS: cubeType = "priceByPosition"; break;
    }
    jsonGenerator.writeStringField("cubeType", cubeType);
    String joinType = "none";
    switch (cubeInfo.getJoinType()) {
    case CubeInfo.JOINTYPE_AGGREGATE: joinType = "aggregate"; break;
    case CubeInfo.JOINTYPE_SIDEBYSIDE: joinType = "sideBySide"; break;
    }
    jsonGenerator.writeStringField("joinType", joinType);
    String analysisType = "none";
    switch (cubeInfo.getAnalysisType()) {
    case CubeInfo.ANALYSISTYPE_AGGREGATION: analysisType = "aggregation"; break;
    case CubeInfo.ANALYSISTYPE_COVARIANCE: analysisType = "covariance"; break;
    case CubeInfo.ANALYSISTYPE_MONTECARLO: analysisType = "montecarlo"; break;
    case CubeInfo.ANALYSISTYPE_HISTORICAL: analysisType = "historical"; break;
    case CubeInfo.ANALYSISTYPE_SCENARIO: analysisType = "scenario"; break;
    case CubeInfo.ANALYSISTYPE_DELTANORMAL: analysisType = "deltanormal"; break;
    default: analysisType = "none"; break;
    }
    if (!analysisType.equals("none")) {
      jsonGenerator.writeStringField("analysisType", analysisType);
    }
    JsonUtils.writeSASDatetimeIf(jsonGenerator, "sasCreationDate", cubeInfo.getSasCreationDate());
    
    // The date is kept boxed so the NaN test below can use it; the later comparisons against 0 and
    // the server date unbox it, so they compare numbers, not references.
    Double expirationDate = cubeInfo.getSasExpirationDate();
    JsonUtils.writeSASDatetimeIf(jsonGenerator, "sasExpirationDate", expirationDate);
    
    Double alertDate = cubeInfo.getSasAlertDate();
    JsonUtils.writeSASDatetimeIf(jsonGenerator, "sasAlertDate", alertDate);
    
    // "staleness" reflects the cube's staleness condition relative to the server date
    if (!(expirationDate.isNaN() && alertDate.isNaN())) {
      Double serverDate = cubeInfo.getSasServerDate();
      // Staleness is 0, 1 or 2 and is written only when the expiration or alert date is a number.
      // With expiration 100 and alert 90, a server date of 105 gives 2, 95 gives 1 and 85 gives 0.
      // An expiration of exactly 0 gives 0, and any comparison with NaN is false.
      double staleness = 0; // not stale
      if (expirationDate != 0) {
        if (serverDate > expirationDate) {
          staleness = 2;   // past (expired) expiration date
        }
        else if (serverDate > alertDate) {
          staleness = 1;   // past alert date
        }
      }
      // staleness is a double, so it is written as a floating-point JSON number.
      jsonGenerator.writeNumberField("staleness", staleness);
    }
    
    JsonUtils.writeSASDateIf(jsonGenerator, "runDate", cubeInfo.getRunDate());
    jsonGenerator.writeNumberField("numSubCubes", cubeInfo.getNumSubCubes());
    jsonGenerator.writeNumberField("numSamples", cubeInfo.getNumSamples());
    jsonGenerator.writeNumberField("positions", cubeInfo.getPositions());
    jsonGenerator.writeStringField("currency", cubeInfo.getCurrency());
    jsonGenerator.writeStringField("alignment", cubeInfo.getAlignment());
    jsonGenerator.writeNumberField("filterPageSize", cubeInfo.getFilterPageSize());
    jsonGenerator.writeEndObject();
  }

}
