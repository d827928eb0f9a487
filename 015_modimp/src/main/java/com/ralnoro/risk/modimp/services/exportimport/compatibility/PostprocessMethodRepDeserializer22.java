/*
 * Turns one JSON object into a MipProgramRep for a postprocess method. Scalar fields go through
 * the inherited read and parse helpers, codeText becomes the code, and each outputVars element
 * becomes an OutputVariableRep via parseOutputVarRep.
 */
package com.ralnoro.risk.modimp.services.exportimport.compatibility;

import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.node.ArrayNode;

public class PostprocessMethodRepDeserializer22 extends Mip22DataDeserializer<MipProgramRep> {
    
    protected MipProgramRep postprocessMethodRep;

    @Override
    public MipProgramRep deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        ObjectCodec oc = parser.getCodec();
        JsonNode node = oc.readTree(parser);
        
        MipProgramRep ppmRep = new MipProgramRep();
        ppmRep.setId(parseIntIf(node,"id"));
        // The name comes from the postprocessMethodId key, since no name key is read.
        ppmRep.setName(readStringIf(node,"postprocessMethodId"));
        ppmRep.setDescription(readStringIf(node,"description"));
        ppmRep.setSequence(parseIntegerIf(node,"sequence"));        
        ppmRep.setCreatedBy(readStringIf(node,"createdBy"));
        ppmRep.setModifiedBy(readStringIf(node,"modifiedBy"));
        // The modifiedTimeStamp key feeds the updated time.
        ppmRep.setUpdatedTime(readTimestampIf(node,"modifiedTimeStamp"));
        
        ppmRep.setCode(readStringIf(node,"codeText"));
        
        JsonNode checkNode = node.get("outputVars");
        // An absent or JSON-null outputVars key leaves the output variables unset. A present
        // non-array value fails at the ArrayNode cast with ClassCastException. Elements keep their
        // array order.
        if (checkNode!=null && !!!checkNode.isNull()) {
        	ArrayNode outVarsNode = (ArrayNode) node.get("outputVars");           
        	List<OutputVariableRep> varReps = new ArrayList<OutputVariableRep>();
        	for(JsonNode childNode : outVarsNode){
        		OutputVariableRep ovRep = parseOutputVarRep(childNode);
        		varReps.add(ovRep);
            }
        	ppmRep.setOutputVariables(varReps);
        	return ppmRep;
        } 

        return ppmRep;
    }
}
