/*
 * Reads a model group mapping written in MIP 2.2 format; the conversion mapper registers it for
 * ModelGroupMap24 when the version is "2.2". The whole object is read as a tree and its scalar and
 * audit fields are copied across. Each map entry then becomes a ProductModelGroup24 whose model
 * group carries only its id.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroup24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroupMap24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ProductModelGroup24;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.node.ArrayNode;

/**
 * Model group mapping deserializer
 */
public class Mip24ModelGroupMappingRepDeserializer22 extends Mip2422DataDeserializer<ModelGroupMap24> {    
    
    public Mip24ModelGroupMappingRepDeserializer22() {        
        super();
    }
    
    @Override
    public ModelGroupMap24 deserialize(JsonParser parser, DeserializationContext ctxt) 
            throws IOException, JsonProcessingException {
        
        ObjectCodec oc = parser.getCodec();
        JsonNode node = oc.readTree(parser);
        
        ModelGroupMap24 modelGroupMappingRep = new ModelGroupMap24();
        // The JSON field "id" becomes the sk; an absent id gives 0.
        modelGroupMappingRep.setSk(parseIntIf(node, "id"));
        modelGroupMappingRep.setName(readStringIf(node, "name"));
        modelGroupMappingRep.setDescription(readStringIf(node, "description"));        
    
        // An absent kind gives null and a JSON null gives "", and both are skipped. Any other text
        // must match a ModelGroupKind name exactly, or valueOf throws IllegalArgumentException.
        String checkString = readStringIf(node, "kind");
        if (StringUtils.isNotEmpty(checkString)) {
            modelGroupMappingRep.setKind(ModelGroupKind.valueOf(readStringIf(node, "kind")));
        }
        
        modelGroupMappingRep.setCreatedBy(readStringIf(node, "createdBy"));
        modelGroupMappingRep.setModifiedBy(readStringIf(node, "modifiedBy"));
        // The 2.2 field modifiedTimeStamp fills updatedTime; no creation time is read.
        modelGroupMappingRep.setUpdatedTime(readTimestampIf(node, "modifiedTimeStamp"));

        // An absent or null mapEntries leaves the entries unset rather than an empty list, while
        // an empty array gives an empty list. A value that is not an array fails the cast with
        // ClassCastException.
        JsonNode checkNode = node.get("mapEntries");
        if (checkNode != null && !checkNode.isNull()) {
        // Parse map entries
            ArrayNode mapEntriesNode = (ArrayNode) checkNode;
            if (mapEntriesNode != null && !mapEntriesNode.isNull()) {
                List<ProductModelGroup24> productModelGroupModelReps = new ArrayList<ProductModelGroup24>();
                for (JsonNode childNode:  mapEntriesNode) {
                    ProductModelGroup24 modelGroupModelRep = parseProductModelGroupRep(childNode);
                    productModelGroupModelReps.add(modelGroupModelRep);
                }
                modelGroupMappingRep.setMapEntries(productModelGroupModelReps);
            }
        }
        
        return modelGroupMappingRep;
    }

    /**
     * Keeps only the entry key and the id of the referenced group, as a bare ModelGroup24; any
     * other group fields in the entry are ignored.
     */
    private ProductModelGroup24 parseProductModelGroupRep(JsonNode node) {
        ProductModelGroup24 modelGroupModelRep = new ProductModelGroup24();
        modelGroupModelRep.setMapEntryKey(readStringIf(node, "mapEntryKey"));
        
        JsonNode modelGroupNode = node.get("modelGroup");
        
        ModelGroup24 modelGroupRep = new ModelGroup24();
        modelGroupRep.setSk(parseIntIf(modelGroupNode, "id"));
        modelGroupModelRep.setModelGroup(modelGroupRep);
        
        return modelGroupModelRep;
    }

}
