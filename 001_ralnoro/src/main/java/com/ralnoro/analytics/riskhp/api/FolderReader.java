/*
 * Builds a Folder from a JSON tree by copying its scalar fields directly. The "resources" array
 * becomes a list whose element type depends on "resourceMediaType", and the "folders" array
 * becomes child Folders, each parsed by its own ObjectMapper.
 */
package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Custom reader for deserializing JSON to {@code Folder} objects.
 */
class FolderReader extends JsonDeserializer<Folder>
{

  @Override
  public Folder deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException
  {
    try {
      ObjectCodec oc = parser.getCodec();
      JsonNode node = oc.readTree(parser);
      Folder folder = new Folder();
      folder.setVersion(JsonUtils.readIntegerIf(node, "version"));
      folder.setName(JsonUtils.readStringIf(node, "name"));
      folder.setLabel(JsonUtils.readStringIf(node, "label"));
      String resourceMediaType = JsonUtils.readStringIf(node, "resourceMediaType");
      folder.setResourceMediaType(resourceMediaType);
      JsonNode resources = node.get("resources");
      // A list is set only when its field is present, so an absent array leaves the Folder's
      // default in place, while an empty array yields an empty list.
      if (resources != null) {
        folder.setResources(readResources(resourceMediaType, resources));
      }
      JsonNode folders = node.get("folders");
      if (folders != null) {
        folder.setFolders(readFolders(folders));
      }
      return folder;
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

  private List<Object> readResources(String resourceMediaType, JsonNode arrayNode) throws IOException, JsonProcessingException {
    List<Object> resources = new ArrayList<Object>(0);
    if (arrayNode != null) {
      // Only this exact, case-sensitive media type turns elements into CubeDetails. With any other
      // media type, or a null one, each element becomes a plain Jackson value such as a Map, List,
      // String or number.
      boolean cubes = "application/vnd.sas.risk.cube.summary+json;charset=utf-8".equals(resourceMediaType);
      for (JsonNode node : arrayNode) {
        Object resource = null;
        if (cubes) {
          CubeDetails cubeDetails = new ObjectMapper().readValue(node, CubeDetails.class);
          resource = cubeDetails;
        }
        else {
          resource = new ObjectMapper().readValue(node, Object.class);
        }
        resources.add(resource);
      }
    }
    return resources;
  }
  
  private List<Folder> readFolders(JsonNode arrayNode) throws IOException, JsonProcessingException {
    List<Folder> folders = new ArrayList<Folder>(0);
    if (arrayNode != null) {
      for (JsonNode node : arrayNode) {
        // Each child is read as a Folder by a fresh ObjectMapper, so nested folders go through the
        // mapper's Folder deserialization at every level.
        Folder folder = new ObjectMapper().readValue(node, Folder.class);
        folders.add(folder);
      }
    }
    return folders;
  }
  
}
