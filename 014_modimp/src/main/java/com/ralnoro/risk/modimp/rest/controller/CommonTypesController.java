/*
 * Serves the fixed lists of enumerated values used by models and runs over REST, one list per
 * supported type. A static table maps each type name from the URI to its enum class. When the
 * class loads, the table is walked to register a collection link with the root controller for
 * every entry. At request time, the path variable is checked against the same table. The items are
 * then fetched from the model service and returned as a collection with a self link and a fixed
 * ETag.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.modimp.rest.RestURIConstants;
import com.ralnoro.risk.modimp.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.ComputationType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowBucketType;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowInterval;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.DistributionMethod;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.util.Messages;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ResponseHeader;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * This {@code Controller} exposes the enumerated types used by models and their implementations as collections of
 * named entities.
 * 
 * The items of a type can be retrieved with, for example:
 * 
 * GET /types/cashFlowInterval/items
 * 
 * A collection link for each type is registered with the root controller, using the type name followed by "s" as the
 * link name.
 */
@SuppressWarnings("javadoc")
@Controller
@RequestMapping
@Api(description = "Common Types", tags = { "Types" })
public class CommonTypesController {
  // the key is the type name used in the URI and the map value is the enum class whose constants are the items
  static Map<String, Class<? extends Enum<?>>> ENUM_URI_MAP = createEnumUrlMap();
  // Injected by Spring and used only at request time. The static link registration below runs
  // before any instance exists and does not use it.
  @Autowired
  private MipModelService mipModelService;

  static {
    // for each of the types in the ENUM_URI_MAP, creates a static
    // collection link
    for (Map.Entry<String, Class<? extends Enum<?>>> entry : ENUM_URI_MAP.entrySet()) {
      // The static block relies on ENUM_URI_MAP already being set. Static initializers run in
      // textual order, so moving this block above the field declaration would iterate a null map.
      // HashMap iteration leaves the registration order unspecified.
      String key = entry.getKey();
      // Each link uses the same URI that getNamedEntities maps, so the advertised links resolve
      // back to this controller.
      RootController.addCollectionLink(HttpMethod.GET,
          getLinkName(key), getTypeUri(key),
          "application/vnd.sas.risk.modimp.named.entity+json");
    }
  }

  @ApiOperation(value = "List type items",
      notes = "Returns items in given type. Supported types: {modelFormType, }",
      httpMethod = "GET")
  @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = HttpHeaders.ETAG,
                                                                             response = String.class,
                                                                             description = "\"constant\""))
  @RequestMapping(value = "/types/{type}/items", method = {RequestMethod.GET, RequestMethod.HEAD},
                  produces = { "application/vnd.sas.collection+json" , MediaType.APPLICATION_JSON_VALUE })
  @ResponseBody
  public ResponseEntity<ResourceCollection<NamedEntityRep>> getNamedEntities(
      @ApiParam(value = "The type of named entities to return",
                allowableValues = "modelFormType, dateInterval, cashFlowInterval, rollupType, computationType"
                    + ", modelGroupKind, riskDataObjectType, debugOptionLevel, distributionMethod, cashFlowAnalysisType, cashFlowAnalysisDuration",
                required = true)
      @PathVariable("type") String type) {
    // Names outside the table, including ones that differ only in case, end the request as not
    // found. The rejected name is passed as the message argument.
    if (!ENUM_URI_MAP.containsKey(type)) {
      throw new MimNotFoundException(MimErrorType.BAD_ID,
          Messages.getString("CommonTypesController.Error.UnknownType.txt"), Arrays.asList(type)); //$NON-NLS-1$
    }
    Class<? extends Enum<?>> enumClass = ENUM_URI_MAP.get(type);
    List<NamedEntityRep> items;
    // Model forms are fetched through their own service call. Every other enum class goes through
    // the generic named-entity lookup.
    if (enumClass.equals(ModelFormType.class)) {
      items = mipModelService.getModelForms();
    } else {
      items = mipModelService.getNamedEntities(enumClass);
    }
    // The complete item list from the service is wrapped as is, and the requested type name is
    // passed along with the named-entity media types.
    ResourceCollection<NamedEntityRep> typeItems =
        new ResourceCollection<NamedEntityRep>(items, 0, -1, items.size(), null, RestURIConstants.NAMED_ENTITY_MEDIA_TYPES,
            type);
    // The self link is built from the type name, so it matches the URI that was requested.
    LinkUtils.addSelfLink(typeItems, getTypeUri(type), "application/vnd.sas.risk.modimp.named.entity");
    HttpHeaders httpHeaders = new HttpHeaders();
    // Every type and every request gets the same entity tag. The value is wrapped in double quotes
    // because HTTP entity tags must be quoted strings.
    httpHeaders.setETag("\"constant\"");
    return new ResponseEntity<ResourceCollection<NamedEntityRep>>(typeItems, httpHeaders, HttpStatus.OK);
  }

  // The returned map is read-only, so any call to put on ENUM_URI_MAP fails. New types can only be
  // added inside this method, before the wrapper is applied.
  @SuppressWarnings({ "deprecation" })
  private static Map<String, Class<? extends Enum<?>>> createEnumUrlMap() {
    HashMap<String, Class<? extends Enum<?>>> map = new HashMap<String, Class<? extends Enum<?>>>();
    // Each key is the path segment clients use. For example, "cashFlowInterval" maps to
    // CashFlowInterval, so GET /types/cashFlowInterval/items lists that enum's items.
    map.put("modelFormType", ModelFormType.class);
    map.put("dateInterval", Interval.class);
    map.put("cashFlowInterval", CashFlowInterval.class);
    map.put("rollupType", OutVarRollUpType.class);
    map.put("computationType", ComputationType.class);
    map.put("modelGroupKind", ModelGroupKind.class);
    map.put("riskDataObjectType", RiskDataObjectType.class);
    map.put("debugOptionLevel", DebugOptionsRep.Level.class);
    map.put("distributionMethod", DistributionMethod.class);
    map.put("bucketType", CashFlowBucketType.class);
    map.put("cashFlowAnalysisType", CashFlowAnalysisRep.CashFlowAnalysisType.class);
    map.put("cashFlowAnalysisDuration", CashFlowAnalysisRep.CashFlowAnalysisDuration.class);
    map.put("mipProgramType", MipProgramType.class);
    return Collections.unmodifiableMap(map);
  }

  // For example, "rollupType" becomes the link name "rollupTypes".
  private static String getLinkName(String type) {
    return type + "s";
  }

  // For example, "modelGroupKind" becomes "/types/modelGroupKind/items", which fits the {type}
  // pattern on getNamedEntities.
  static String getTypeUri(String type) {
    return String.format("/types/%s/items", type);
  }
}
