package com.ralnoro.commons.html.wip.util;

import com.ralnoro.apps.vahub.midtier.services.HubAppInfoServiceInterface2;
import com.ralnoro.flex.services.HubAppInfoServiceInterface;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * Utility class for querying Hub Spring service for a list of available applications
 */
public class HubAppInfoServiceUtil {

  private static Logger logger = Logger.getLogger(HubAppInfoServiceUtil.class);
  // Cache the JSON to be returned
  private static String availableAppsJSON = null;
  private static String publicTypeMappingsJSON = null;

  // Hub queries
  private static List<Map<String, String>> hubAvailableAppsServiceResults = null;
  private static int hubResultsVersion = 0;

  /**
   * Prefers the v2 service, asking for version "2" data in the request locale. It falls back to v1
   * only when the v2 bean cannot be obtained. A failure to get the v1 bean throws from getBean.
   */
  private static void initHubAvailableAppsServiceResults(HttpServletRequest req) {
    WebApplicationContext wac = ContextLoader.getCurrentWebApplicationContext();

    HubAppInfoServiceInterface2 hubAppInfoService2 = null;
    try {
      hubAppInfoService2 = wac.getBean(
          "vaHubAppInfoService2", HubAppInfoServiceInterface2.class);
    } catch (Exception e) {
      // Not having vaHubAppInfoService2 bean is okay as a fallback to version 1 exists
      hubAppInfoService2 = null;
    }

    if (hubAppInfoService2 == null) {
      System.out.println("Unable to find vaHubAppInfoService2.  We'll try falling back to v1 vaHubAppInfoService");
      HubAppInfoServiceInterface hubAppInfoService = wac.getBean(
          "vaHubAppInfoService", HubAppInfoServiceInterface.class);
      if (hubAppInfoService == null) {
        System.out.println("Unable to query Hub for available application switcher applications.");
        // Returns without clearing any results from earlier calls, so callers may still use those.
        return;
      }

      // Make a call to the Hub Service webapp and get the list of available
      // applications
      hubAvailableAppsServiceResults = hubAppInfoService.getAvailableApplications(req.getLocale().toString());
    } else {
      String s = req.getLocale().toString();
      hubAvailableAppsServiceResults = hubAppInfoService2.getAvailableApplications2(s, "2");
    }
  }

  public static synchronized String getAvailableApps(HttpServletRequest req) {
    initHubAvailableAppsServiceResults(req);

    // The error reply is not strict JSON: it has an unquoted key and single quotes.
    if (hubAvailableAppsServiceResults == null) {
      // Error querying Hub Service
      return "{ results: 'Error querying Hub for available apps' }";
    }

    JSONArray appsJSON = new JSONArray();

    // Any failure part way stops the loop. The apps gathered so far are still returned, so the
    // output can be partial.
    try {
      // Iterate over the Hub entries and extract the list of app IDs
      for (Map<String, String> hubEntry : hubAvailableAppsServiceResults) {

        String type = hubEntry.get("mapType");

        if (type.equalsIgnoreCase("appInfo")) {
          // Application
          // For this view, don't include applications that are children
          // of application groups/categories.
          if (!hubEntry.containsKey("parentNodeId") || hubEntry.get("parentNodeId") == null) {
            JSONObject appJSON = createAppJSON(hubEntry);
            appsJSON.put(appJSON);
          }
        } else if (type.equalsIgnoreCase("appGroupInfo")) {
          // Application group/category
          JSONObject groupJSON = createGroupJSON(hubEntry);
          // Empty groups and non-root groups are left out at the top level. Non-root groups appear
          // only when nested under a parent.
          if ((groupJSON.getJSONArray("children")).length() > 0 && groupJSON.getBoolean("isRoot")) {
            appsJSON.put(groupJSON);
          }
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      logger.error("UserDetails JSON: " + e);
    }

    availableAppsJSON = appsJSON.toString();

    return availableAppsJSON;
  }

  /**
   * Node ids are matched case-insensitively. The first match wins.
   */
  private static Map<String, String> findHubEntry(String nodeId) {
    for (Map<String, String> hubEntry : hubAvailableAppsServiceResults) {
      if (hubEntry.containsKey("nodeId") && hubEntry.get("nodeId").equalsIgnoreCase(nodeId)) {
        return hubEntry;
      }
    }

    // If nodeId is not found, we presume this is a bad thing and return null
    return null;
  }

  private static JSONObject createGroupJSON(Map<String, String> hubEntry) throws JSONException,
      JsonGenerationException, JsonMappingException, IOException {
    // Round-trips the map through Jackson to copy every field. The string flags "true"/"false"
    // below become booleans.
    JSONObject groupJSON = new JSONObject(new ObjectMapper().writeValueAsString(hubEntry));
    if (groupJSON.has("isRoot")) {
      groupJSON.put("isRoot", ((String) groupJSON.get("isRoot")).equalsIgnoreCase("true"));
    }
    if (groupJSON.has("isHidden")) {
      groupJSON.put("isHidden", ((String) groupJSON.get("isHidden")).equalsIgnoreCase("true"));
    }

    // A group with no "childNodeIds" gets no children. Child ids that are not found are
    // skipped.
    String childNodeIdList = hubEntry.get("childNodeIds");
    String[] childNodeIds = childNodeIdList == null ? new String[0] : childNodeIdList.split(",");
    JSONArray childrenJSON = new JSONArray();

    // Recurses into child groups. A cycle in the group links would recurse without end.
    for (int i = 0; i < childNodeIds.length; i++) {
      String childNodeId = childNodeIds[i].trim();
      Map<String, String> childHubEntry = findHubEntry(childNodeId);
      if (childHubEntry == null) {
        continue;
      }
      String type = childHubEntry.get("mapType");

      if (type.equalsIgnoreCase("appInfo")) {
        // Application
        childrenJSON.put(createAppJSON(childHubEntry));
      } else if (type.equalsIgnoreCase("appGroupInfo")) {
        // Application group/category
        JSONObject tempGroupJSON = createGroupJSON(childHubEntry);
        if (tempGroupJSON.getJSONArray("children").length() > 0) {
          childrenJSON.put(tempGroupJSON);
        }
      }
    }

    groupJSON.put("children", childrenJSON);
    return groupJSON;
  }

  private static JSONObject createAppJSON(Map<String, String> hubEntry) throws JSONException,
      JsonGenerationException, JsonMappingException, IOException {
    JSONObject appJSON = new JSONObject(new ObjectMapper().writeValueAsString(hubEntry));
    if (appJSON.has("isHome")) {
      appJSON.put("isHome", ((String) appJSON.get("isHome")).equalsIgnoreCase("true"));
    } else if (appJSON.has("statusFlags")) {
      if (appJSON.get("statusFlags").toString().equalsIgnoreCase("2"))
        appJSON.put("isHome", true);
      else
        appJSON.put("isHome", false);
    }
    if (appJSON.has("isRoot")) {
      appJSON.put("isRoot", ((String) appJSON.get("isRoot")).equalsIgnoreCase("true"));
    }
    if (appJSON.has("isHidden")) {
      appJSON.put("isHidden", ((String) appJSON.get("isHidden")).equalsIgnoreCase("true"));
    }
    return appJSON;
  }

  public static synchronized String getPublicTypeSupportingApps(HttpServletRequest req) {
    initHubAvailableAppsServiceResults(req);

    if (hubAvailableAppsServiceResults == null) {
      // Error querying Hub Service
      return "{ results: 'Error querying Hub for public type supporting apps' }";
    }

    JSONObject publicTypesJSON = new JSONObject();

    try {
      // Iterate over the Hub entries and extract the array of app IDs
      // for each public type
      for (Map<String, String> hubEntry : hubAvailableAppsServiceResults) {

        String type = hubEntry.get("mapType");

        // Groups entries by mdType, giving each type a list of apps that support it, in the order
        // of the hub entries.
        if (type.equalsIgnoreCase("mdTypeInfo")) {
          // Metadata type
          String publicType = hubEntry.get("mdType");

          JSONArray supportingAppsJSON;
          if (publicTypesJSON.has(publicType)) {
            // Get the current array of supporting apps
            supportingAppsJSON = (JSONArray) publicTypesJSON.get(publicType);
          } else {
            // Create a new array of supporting apps
            supportingAppsJSON = new JSONArray();
          }

          // Add a new public type app to the array
          JSONObject publicTypeAppInfo = new JSONObject();
          // A null appId or verbLabel leaves the key out, since JSONObject.put removes the key
          // when the value is null.
          publicTypeAppInfo.put("appId", hubEntry.get("appId"));
          publicTypeAppInfo.put("verbLabel", hubEntry.get("verbLabel"));

          if (hubEntry.get("iconName") != null) {
            publicTypeAppInfo.put("iconName", hubEntry.get("iconName"));
          }
          supportingAppsJSON.put(publicTypeAppInfo);

          // Put the updated list back in the public type mapping
          publicTypesJSON.put(publicType, supportingAppsJSON);
        }
      }

    } catch (Exception e) {
      // On failure the types collected so far are still returned.
      logger.error("UserDetails JSON: " + e);
    }

    return publicTypesJSON.toString();
  }
}
