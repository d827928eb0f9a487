/*
 * Rebuilds a MipProgram24 from a post-process method object in the schema version 24 format. The
 * whole object is read into a tree, and its older field names are copied onto program properties.
 * For example, "postprocessMethodId" becomes the program name, "codeText" becomes the code, and
 * "modifiedTimeStamp" becomes the updated time. Each element of "outputVars" is converted with the
 * inherited parseOutputVarRep.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.MipProgram24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.OutputVariable24;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.node.ArrayNode;

/** Custom Jackson data binding deserializer for Postprocess method (or program) representation
 *	in MIP schema version 24.
 */
public class Mip24PostprocessMethodRepDeserializer22 extends
		Mip2422DataDeserializer<MipProgram24> 
{
	protected MipProgram24 postprocessMethodRep;
	
	@Override
	public MipProgram24 deserialize(JsonParser parser, DeserializationContext ctxt)
			throws IOException, JsonProcessingException
			{
				ObjectCodec oc = parser.getCodec();
				JsonNode node = oc.readTree(parser);
				
				MipProgram24 ppmRep = new MipProgram24();
				
				ppmRep.setSk(parseIntIf(node, "id"));
				// The identifier string from the JSON is stored as the program name; no separate
				// id field receives it.
				ppmRep.setName(readStringIf(node, "postprocessMethodId"));
				ppmRep.setDescription(readStringIf(node, "description"));
				ppmRep.setSequence(parseIntegerIf(node, "sequence"));
				ppmRep.setCreatedBy(readStringIf(node, "createdBy"));
				ppmRep.setModifiedBy(readStringIf(node, "modifiedBy"));
				ppmRep.setUpdatedTime(readTimestampIf(node, "modifiedTimeStamp"));
				ppmRep.setCode(readStringIf(node, "codeText"));
				
				JsonNode checkNode = node.get("outputVars");
			    // A missing or JSON-null "outputVars" leaves the output variables unset. When
			    // present, it must be an array, or the cast below throws ClassCastException.
			    if (checkNode != null && !checkNode.isNull() )
			    {
			        ArrayNode outVarsNode = (ArrayNode) checkNode;
			        List<OutputVariable24> varReps = new ArrayList<OutputVariable24>();
			        for (JsonNode childNode : outVarsNode)
			        {
			        	OutputVariable24 ovRep = parseOutputVarRep(childNode);
			        	varReps.add(ovRep);
			        }
			        // An empty array yields an empty list, and the input order of the variables is
			        // kept.
			        ppmRep.setOutputVariables(varReps);
				}
				
				return ppmRep;							
			}
}
