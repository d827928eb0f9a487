/*
 * Writes a Folder as one JSON object: the version, name, label and resourceMediaType fields come
 * first, then an optional "resources" array and an optional "folders" array. Each resource and
 * child folder is handed to the generator's writeObject, so how those entries look depends on the
 * serializers that the codec picks for them.
 */
package com.ralnoro.analytics.riskhp.api;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

class FolderWriter extends JsonSerializer<Folder>
  {
  @Override
  public void serialize(Folder folder,
                        JsonGenerator jsonGen,
                        SerializerProvider serializerProvider) throws IOException
    {
    jsonGen.writeStartObject();
    
    jsonGen.writeNumberField("version", folder.getVersion());
    jsonGen.writeStringField("name", folder.getName());
    jsonGen.writeStringField("label", folder.getLabel());
    jsonGen.writeStringField("resourceMediaType", folder.getResourceMediaType());

    List<Object> resources = folder.getResources();
    // A null or empty list leaves the "resources" key out entirely, rather than writing an empty
    // array, so a reader must treat a missing key as no resources; "folders" below works the same
    // way.
    if (resources != null && resources.size() > 0)
      {
      jsonGen.writeArrayFieldStart("resources");
      for (Object obj : resources)
        {
        // Each resource is written by its runtime type, so cube details, maps and lists all
        // serialize through the generator's codec.
        jsonGen.writeObject(obj);
        }
      jsonGen.writeEndArray();
      }

    List<Folder> folders = folder.getFolders();
    if (folders != null && folders.size() > 0)
      {
      jsonGen.writeArrayFieldStart("folders");
      for (Folder f : folders)
        {
        jsonGen.writeObject(f);
        }
      jsonGen.writeEndArray();
      }

    jsonGen.writeEndObject();
    }
  }
