/*
 * Reads a model group written in MIP 2.2 format; the conversion mapper registers it for
 * ModelGroup24 when the version is "2.2". After the scalar and audit fields it builds the UDL with
 * its output variables, then the member models and the transition matrices, each from an optional
 * array. Members are reduced to references: a model entry keeps only its override and the model
 * id.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Model24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroup24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelGroupModel24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.ModelTransitionMatrix24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.OutputVariable24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Udl24;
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
 * Model group deserializer
 */
public class Mip24ModelGroupRepDeserializer22 extends Mip2422DataDeserializer<ModelGroup24> {
    
    public Mip24ModelGroupRepDeserializer22() {        
        super();
    }
    
    @Override
    public ModelGroup24 deserialize(JsonParser parser, DeserializationContext ctxt) 
            throws IOException, JsonProcessingException {
        
        ObjectCodec oc = parser.getCodec();
        JsonNode node = oc.readTree(parser);
        
        ModelGroup24 modelGroupRep = new ModelGroup24();
        // The JSON field "id" becomes the sk; an absent id gives 0.
        modelGroupRep.setSk(parseIntIf(node, "id"));
    
        modelGroupRep.setName(readStringIf(node, "name"));
        // modelCount is copied from the JSON rather than counted from modelGroupModels, so the two
        // can differ.
        modelGroupRep.setModelCount(parseIntIf(node, "modelCount"));
        modelGroupRep.setDescription(readStringIf(node, "description"));
        // An absent monteCarlo reads as false.
        modelGroupRep.setMonteCarlo(readBooleanIf(node, "monteCarlo"));
    
        // An absent kind (null) and a JSON null ("") are skipped. Any other text must be an exact
        // ModelGroupKind name, or valueOf throws IllegalArgumentException.
        String checkString = readStringIf(node, "kind");
        if (StringUtils.isNotEmpty(checkString)) {
            modelGroupRep.setKind(ModelGroupKind.valueOf(checkString));
        }
        modelGroupRep.setCreatedBy(readStringIf(node, "createdBy"));
        modelGroupRep.setModifiedBy(readStringIf(node, "modifiedBy"));
        modelGroupRep.setUpdatedTime(readTimestampIf(node, "modifiedTimeStamp"));
        
        // The udl node is passed as found, and parseUdlRep always builds a Udl24, so the group
        // gets a UDL object even when it has no output variables.
        modelGroupRep.setUdl(parseUdlRep(node.get("udl")));
    
        // An absent or null modelGroupModels leaves the list unset, and an empty array gives an
        // empty list; otherwise entries keep their source order.
        JsonNode checkNode = node.get("modelGroupModels");
        if (checkNode != null && !checkNode.isNull()) {
        // Parse model group models
            ArrayNode modelsNode = (ArrayNode) checkNode;
            if (modelsNode != null && !modelsNode.isNull()) {
                List<ModelGroupModel24> modelGroupModelReps = new ArrayList<ModelGroupModel24>();
                for (JsonNode childNode:  modelsNode) {
                    ModelGroupModel24 modelGroupModelRep = parseModelGroupModelRep(childNode);
                    modelGroupModelReps.add(modelGroupModelRep);
                }
                modelGroupRep.setModelGroupModels(modelGroupModelReps);
            }
        }
        
        // Same rule as for the models: absent or null leaves the transition matrices unset, and a
        // value that is not an array fails the cast.
        checkNode = node.get("transitionMatrices");
       if (checkNode != null && !checkNode.isNull()) {
       // Parse transition matrices
           ArrayNode transitionMatricesNode = (ArrayNode) checkNode;
           if (transitionMatricesNode != null && !transitionMatricesNode.isNull()) {
               List<ModelTransitionMatrix24> transitionMatrixReps = new ArrayList<ModelTransitionMatrix24>();
               for (JsonNode childNode:  transitionMatricesNode) {
                   ModelTransitionMatrix24 transitionMatrixRep = parseModelTransionMatrixRep(childNode);
                   transitionMatrixReps.add(transitionMatrixRep);
               }
               modelGroupRep.setTransitionMatrices(transitionMatrixReps);
           }
       }
    
        return modelGroupRep;
    }

    private Udl24 parseUdlRep(JsonNode node) {
        Udl24 udlRep = new Udl24();
        // The 2.2 field "text" holds the UDL source and becomes the code; an absent field gives
        // null.
        udlRep.setCode(readStringIf(node, "text"));
        
        // Output variables are optional; when present, each element is converted in order.
        JsonNode checkNode = node.get("outputVars");
        if (checkNode != null && !checkNode.isNull()) {
        // Parse output variables
            ArrayNode outputVarsNode = (ArrayNode) checkNode;
            if (outputVarsNode != null && !outputVarsNode.isNull()) {
                List<OutputVariable24> outputVariableReps = new ArrayList<OutputVariable24>();
                for (JsonNode childNode:  outputVarsNode) {
                    OutputVariable24 outputVariableRep = parseOutputVarRep(childNode);
                    outputVariableReps.add(outputVariableRep);
                }
                udlRep.setOutputVariables(outputVariableReps);
            }
        }
        
        return udlRep;
    }

    private ModelGroupModel24 parseModelGroupModelRep(JsonNode node) {
        ModelGroupModel24 modelGroupModelRep = new ModelGroupModel24();
        // The override is read through a double, so an absent field or a JSON null gives null, and
        // a value like 0.25 becomes 0.25.
        modelGroupModelRep.setOverride(parseBigDecimalIf(node, "override"));
        
        JsonNode modelNode = node.get("model");
        
        // Only the id of the nested model is kept, as a bare Model24 reference.
        Model24 modelRep = new Model24();
        modelRep.setSk(parseIntIf(modelNode, "id"));
        modelGroupModelRep.setModel(modelRep);
        
        return modelGroupModelRep;
    }
    
    private ModelTransitionMatrix24 parseModelTransionMatrixRep(JsonNode node) {
        ModelTransitionMatrix24 modelTransitionMatrixRep = new ModelTransitionMatrix24();
        modelTransitionMatrixRep.setName(readStringIf(node, "name"));
        
        List<String> toStates = new ArrayList<String>();
        // The loop expects toStates to be an array of state names.
        ArrayNode toStatesNode = (ArrayNode) node.get("toStates");
        
        for (JsonNode childNode:  toStatesNode) {
            // asText gives the text of a string node and the printed form of other nodes, so 3
            // becomes "3"; the states keep their array order.
            String toState = childNode.asText();
            toStates.add(toState);
        }
        modelTransitionMatrixRep.setToStates(toStates);
        return modelTransitionMatrixRep;
    }
}
