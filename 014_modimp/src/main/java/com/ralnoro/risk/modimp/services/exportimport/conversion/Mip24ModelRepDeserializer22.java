/*
 * Rebuilds a Model24 from one JSON object in the schema version 24 format by reading the whole
 * object into a tree and copying named fields onto the new instance. Scalar fields go through the
 * inherited readStringIf, parseIntIf, parseBigDecimalIf and readTimestampIf helpers. Enum-valued
 * fields are converted with valueOf only when their text is non-empty. The nested hazardCurves
 * object is handled by parseHazardCurvesRep, and each element of the variables array by the
 * inherited parseVariableRep. Fields absent from the JSON are simply never set, so they keep
 * whatever the Model24 constructor gives them.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.HazardAgeBasedValues24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.HazardCurves24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Model24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Variable24;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.node.ArrayNode;

/** Custom Jackson data binding deserializer for Model representation
 * 	in MIP schema version 24.
 */
public class Mip24ModelRepDeserializer22 extends Mip2422DataDeserializer<Model24>
{	
	@Override
	public Model24 deserialize(JsonParser parser, DeserializationContext ctxt)
			throws IOException, JsonProcessingException
	{
		// Reading the whole object into a tree first lets fields be looked up by name regardless
		// of the order they appear in the input.
		ObjectCodec oc = parser.getCodec();
        JsonNode node = oc.readTree(parser);
        
        Model24 modelRep = new Model24();
        
        modelRep.setSk(parseIntIf(node, "id"));
		modelRep.setModelId(readStringIf(node, "modelId"));
		modelRep.setName(readStringIf(node, "name"));
		modelRep.setDescription(readStringIf(node, "description"));	
		modelRep.setDeveloper(readStringIf(node, "developer"));
		String checkString = readStringIf(node, "formType");
		// StringUtils.isNotEmpty is false for both null and "", so either leaves formType unset. A
		// non-empty value must match a ModelFormType constant name exactly, case included, or
		// valueOf throws IllegalArgumentException and the whole model fails to deserialize.
		if (StringUtils.isNotEmpty(checkString))
		{
			modelRep.setFormType(ModelFormType.valueOf(checkString));
		}
		modelRep.setCategory(readStringIf(node, "category"));
		modelRep.setConstValue(parseBigDecimalIf(node, "constValue"));
		modelRep.setInterval(readStringIf(node, "interval"));	
		modelRep.setBaselineStrataVariableName(readStringIf(node, "baselineStrataVariableName"));
		modelRep.setAgeVariableName(readStringIf(node, "ageVariableName"));
		JsonNode hazardCurvesNode = node.get("hazardCurves");
		// A missing key and an explicit JSON null both leave hazardCurves unset; only a present,
		// non-null node is parsed.
		if (hazardCurvesNode != null && !hazardCurvesNode.isNull())
		{
			HazardCurves24 hazardCurvesRep = parseHazardCurvesRep(hazardCurvesNode);
			modelRep.setHazardCurves(hazardCurvesRep);
		}
		modelRep.setFromState(readStringIf(node, "fromState"));
		modelRep.setToState(readStringIf(node, "toState"));		
		// As with formType, an empty or missing value leaves the result variable form type unset;
		// a non-empty value must name a ModelResultVariableForm constant.
		checkString = readStringIf(node, "resultVariableFormType");
		if (StringUtils.isNotEmpty(checkString))
		{
			modelRep.setResultVariableFormType(ModelResultVariableForm.valueOf(checkString));
		}
		modelRep.setResultVariableName(readStringIf(node, "resultVariableName"));		
		modelRep.setFitStatistics(readStringIf(node, "fitStatistics"));		
		
		modelRep.setDocumentationLink(readStringIf(node, "documentationLink"));
		modelRep.setCreatedTime(readTimestampIf(node, "createdTimeStamp"));
		modelRep.setCreatedBy(readStringIf(node, "createdBy"));
		// Variables are read only when the value is a JSON array; any other type under "variables"
		// is ignored without error.
		if (node.get("variables") != null && node.get("variables").isArray())
		{
			ArrayNode varsNode = (ArrayNode) node.get("variables");        	
	        if (varsNode != null && !varsNode.isNull() )
	        {
	        	List<Variable24> varReps = new ArrayList<Variable24>();
		        for (JsonNode childNode : varsNode)
		        {
		        	Variable24 varRep = parseVariableRep(childNode);
		        	varReps.add(varRep);
		        }
		        // An empty array yields an empty list, not an unset field; element order is kept
		        // as in the input.
		        modelRep.setVariables(varReps);
	        }
		}
		return modelRep;        
	}
	
	/**
	 * Builds HazardCurves24 from two optional parts: "header" becomes a list of strings, and
	 * "allAgeBasedHazardValues" becomes an array with one HazardAgeBasedValues24 per element, each
	 * carrying its age and its list of hazard values.
	 */
	private HazardCurves24 parseHazardCurvesRep(JsonNode node)
	{
		HazardCurves24 hazardCurvesRep = new HazardCurves24();
		JsonNode checkNode = node.get("header");
		if (checkNode != null && !checkNode.isNull() )
		{
			// When present and non-null, "header" must be a JSON array; any other node type fails
			// this cast with ClassCastException.
			ArrayNode headerNode = (ArrayNode) checkNode;
			if (headerNode != null && !headerNode.isNull())
			{
				List<String> headers = new ArrayList<String>();
		        for (JsonNode childNode : headerNode)
		        {
		        	// asText gives the text form of any node type, so a numeric header such as 5
		        	// becomes "5".
		        	String header = childNode.asText();
		        	headers.add(header);
		        }
		        hazardCurvesRep.setHeader(headers);
			}			
		}		
		List<HazardAgeBasedValues24> ageBasedValuesReps = null;
		checkNode = node.get("allAgeBasedHazardValues");
		if (checkNode != null && !checkNode.isNull() )
		{
			ArrayNode valuesNode = (ArrayNode) checkNode;
			if (valuesNode != null && !valuesNode.isNull())
			{
				ageBasedValuesReps = new ArrayList<HazardAgeBasedValues24>();
				HazardAgeBasedValues24 ageBasedValueRep = null;
				for (JsonNode childNode : valuesNode)
		        {
					ageBasedValueRep = new HazardAgeBasedValues24();
					ageBasedValueRep.setAge(parseIntIf(childNode, "age"));
					ArrayNode hazardValuesNode = (ArrayNode) childNode.get("hazardValues");
					// An element without "hazardValues" still gets added with only its age set.
					if (hazardValuesNode != null)
					{
						List<BigDecimal> hazardValues = new ArrayList<BigDecimal>();
						for (JsonNode valueNode : hazardValuesNode)
				        {	
							// BigDecimal.valueOf goes through Double.toString, so 0.1 becomes
							// exactly 0.1 rather than the longer binary expansion that new
							// BigDecimal(double) would give.
							BigDecimal hazardValue = BigDecimal.valueOf(valueNode.asDouble());
							hazardValues.add(hazardValue);
				        }
						ageBasedValueRep.setHazardValues(hazardValues);				        				        
					}	
					ageBasedValuesReps.add(ageBasedValueRep);
		        }				
			}
		}
		// The list is non-null only when "allAgeBasedHazardValues" was present; an empty JSON
		// array gives a zero-length array, while a missing key leaves the field unset.
		if (ageBasedValuesReps != null)
		{
			hazardCurvesRep.setAllAgeBasedHazardValues(ageBasedValuesReps.toArray(new HazardAgeBasedValues24[ageBasedValuesReps.size()]));
		}
		return hazardCurvesRep;
	}
}
