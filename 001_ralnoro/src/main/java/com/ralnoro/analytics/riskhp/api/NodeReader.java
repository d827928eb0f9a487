package com.ralnoro.analytics.riskhp.api;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.utils.JsonUtils;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * This node reader will ensure that the node is properly linked to the item
 */
class NodeReader extends JsonDeserializer<VariableTree.Node>
  {
  /**
   * Builds a tree node from JSON by choosing the concrete variable class from the "type" property,
   * then copies its links onto the node.
   */
  @Override
  public VariableTree.Node deserialize(JsonParser jp, DeserializationContext context) throws IOException,
      JsonProcessingException
    {
    try
      {
      ObjectMapper mapper = new ObjectMapper();
      ObjectCodec oc = jp.getCodec();
      // The whole subtree is read once so it can be looked at for its type and then mapped a
      // second time.
      JsonNode node = oc.readTree(jp);
  
      // Get the node type
      ItemType t = ItemType.fromString(JsonUtils.readStringIf(node, HPRiskRestAPI.TYPE));
  
      // Get the corresponding variable type for this node type
      Variable var = null;
      
      // Use a struct mapping class to retrieve the json and load into a new Variable object
      switch(t)
      {
        // A type that is not listed here leaves var null, and the method returns null for that
        // node.
        case riskFactorArray:
          var = mapper.readValue(node, new TypeReference<RiskFactorArray>(){});
          break;
        case riskFactorDriver:
          var = mapper.readValue(node, new TypeReference<RiskFactorDriver>(){});
          break;
        case riskFactorGroup:
          var = mapper.readValue(node, new TypeReference<RiskFactorGroup>(){});
          break;
        case riskFactor:
          var = mapper.readValue(node, new TypeReference<RiskFactor>(){});
          break;
        case instrumentVariable:
          // Instrument variables are read as TypedVariable, not InstrumentVariable, so no
          // portfolio index is filled in.
          var = mapper.readValue(node, new TypeReference<TypedVariable>(){});
          break;
        default:
          break;
      }
        
      if(var == null)
        {
        // Unsupported node type
        return null;
        }
  
      // Now add in the deserialized node
      VariableTree.Node n = new VariableTree.Node(t, var);
  
      // Re-link any variable tree related members
      List<Link> links = var.getLinks();
  
      // Fix up any relative paths
      n.setLinks(LinkUtils.rewriteLinks(links));
  
      // Locate just the self link and set it for the node too
      n.setSelfLink(LinkUtils.findLink(var.getLinks(), "self"));
  
      // The self link comes from the variable's own links as they were before rewriting.
      return n;
      }
    catch(IllegalArgumentException x)
      {
      // Propagate the original exception
      throw x;
      }
    catch(IOException x)
      {
      // Rethrown as is so the cause is not wrapped twice; only other checked and runtime errors
      // are wrapped below.
      throw x;
      }
    catch(Exception x)
      {
      // Any other failure is wrapped so the method keeps to the IOException contract of Jackson.
      throw new IOException(x.getMessage(), x);
      }
    }
  } // NodeReader
