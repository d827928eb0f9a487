/*
 * Turns one JSON object into a ModelRep. It reads the whole object as a tree and copies each
 * scalar field by JSON key through the inherited readStringIf, parseIntIf, parseBigDecimalIf and
 * readTimestampIf helpers. Two enum fields are matched to constants by exact name. The nested
 * hazardCurves object goes to parseHazardCurvesRep, and each element of the variables array goes
 * through parseVariableRep. Because the input is read as a tree first, its fields may appear in
 * any order.
 */
package com.ralnoro.risk.modimp.services.exportimport.compatibility;

import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modimp.services.model.reps.HazardAgeBasedValuesRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardCurvesRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;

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

/**
 * Holds no fields of its own, and each deserialize call builds a new ModelRep from its input only.
 */
public class ModelRepDeserializer22 extends Mip22DataDeserializer<ModelRep> {
    
    @Override
    public ModelRep deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        ObjectCodec oc = parser.getCodec();
        // Reading the object as a tree lets each field be looked up by key rather than walking
        // tokens in the order they arrive.
        JsonNode node = oc.readTree(parser);
        
        ModelRep modelRep = new ModelRep(); 
        
        modelRep.setId(parseIntIf(node,"id"));
        modelRep.setModelId(readStringIf(node,"modelId"));
        modelRep.setName(readStringIf(node,"name"));
        modelRep.setDescription(readStringIf(node,"description"));
        modelRep.setDeveloper(readStringIf(node,"developer"));
        
        String checkString = readStringIf(node,"formType");
        if (StringUtils.isNotEmpty(checkString)) {
            // valueOf needs the exact enum constant name, so any other non-empty text throws
            // IllegalArgumentException and aborts the whole object. Empty or absent text leaves
            // formType unset.
            modelRep.setFormType(ModelFormType.valueOf(checkString));
        }        
        modelRep.setCategory(readStringIf(node,"category"));
        
        modelRep.setConstValue(parseBigDecimalIf(node,"constValue"));
        
        modelRep.setRiskFactorFormVariableId(parseIntIf(node,"riskFactorFormVariableId"));
        modelRep.setRiskFactorFormVariableName(readStringIf(node,"riskFactorFormVariableName"));
        
        modelRep.setInterval(readStringIf(node,"interval"));
        modelRep.setBaselineStrataVariableName(readStringIf(node,"baselineStrataVariableName"));
        modelRep.setAgeVariableName(readStringIf(node,"ageVariableName"));
        
        JsonNode hazardCurvesNode = node.get("hazardCurves");        
        // An absent key and an explicit JSON null both count as no hazard curves, and the field
        // stays unset.
        if (hazardCurvesNode!=null && !!!hazardCurvesNode.isNull()) {
        	HazardCurvesRep hazardCurvesRep = parseHazardCurvesRep(hazardCurvesNode);
        	modelRep.setHazardCurves(hazardCurvesRep);
        }  
        
        modelRep.setFromState(readStringIf(node,"fromState"));
        modelRep.setToState(readStringIf(node,"toState"));
        
        // As with formType, an empty or absent value leaves the result variable form type unset.
        checkString = readStringIf(node,"resultVariableFormType");
        if (StringUtils.isNotEmpty(checkString)) {
            modelRep.setResultVariableFormType(ModelResultVariableForm.valueOf(checkString));
        }
        modelRep.setResultVariableName(readStringIf(node,"resultVariableName"));
        
        modelRep.setFitStatistics(readStringIf(node,"fitStatistics"));
        modelRep.setDocumentationLink(readStringIf(node,"documentationLink"));
        
        // The JSON key is createdTimeStamp while the setter is setCreatedTime, so renaming either
        // side breaks this mapping.
        modelRep.setCreatedTime(readTimestampIf(node,"createdTimeStamp"));
        modelRep.setCreatedBy(readStringIf(node,"createdBy"));

        // A missing variables key or a non-array value is skipped and variables stay unset.
        if (node.get("variables") != null && node.get("variables").isArray()) {
            ArrayNode varsNode = (ArrayNode) node.get("variables");            
            if (varsNode!=null && !!!varsNode.isNull()) {
                VariableRep varRep;
                List<VariableRep> varReps = new ArrayList<VariableRep>();
                // Elements keep their array order, with one VariableRep per element.
                for(JsonNode childNode : varsNode){
                    varRep = parseVariableRep(childNode);
                    varReps.add(varRep);
                }
                modelRep.setVariables(varReps);
            }        
        }
        
        return modelRep;
    }
  
    /**
     * Builds a HazardCurvesRep from its JSON object. The header value becomes a list of strings,
     * and allAgeBasedHazardValues becomes an array with one age entry per element. A key that is
     * absent or JSON null leaves the matching field unset. A present value that is not an array
     * fails at the ArrayNode cast with ClassCastException.
     */
    private HazardCurvesRep parseHazardCurvesRep(JsonNode node) {
    	HazardCurvesRep hazardCurvesRep = new HazardCurvesRep();
    	
        JsonNode checkNode = node.get("header");
        if (checkNode!=null && !!!checkNode.isNull()) {
            ArrayNode headerNode = (ArrayNode) checkNode;
            if (headerNode!=null && !!!headerNode.isNull()) {
                List<String> headers = new ArrayList<String>();
                for(JsonNode childNode : headerNode){
                    // asText returns the text of each element, so a numeric header such as 5
                    // becomes the string "5".
                    String header = childNode.asText();
                    headers.add(header);
                }
                hazardCurvesRep.setHeader(headers);
            }
        }
        
        // Stays null until the key is found. An absent key therefore leaves the field unset, while
        // an empty JSON array yields an empty array.
        List<HazardAgeBasedValuesRep> ageBasedValuesReps = null;
        checkNode = node.get("allAgeBasedHazardValues");
        if (checkNode!=null && !!!checkNode.isNull()) {
            ArrayNode valuesNode = (ArrayNode) checkNode;
            if (valuesNode!=null && !!!valuesNode.isNull()) {
            	ageBasedValuesReps = new ArrayList<HazardAgeBasedValuesRep>();
            	HazardAgeBasedValuesRep ageBasedValueRep = null;
                for(JsonNode childNode : valuesNode){
                	ageBasedValueRep = new HazardAgeBasedValuesRep();
                	ageBasedValueRep.setAge(parseIntIf(childNode,"age"));
                	ArrayNode hazardValuesNode = (ArrayNode) childNode.get("hazardValues");
                	// Only a missing hazardValues key is skipped here, and the age entry is still
                	// added with its hazard values unset.
                	if (hazardValuesNode!=null) {
                		List<BigDecimal> hazardValues = new ArrayList<BigDecimal>();          
                		for(JsonNode valueNode : hazardValuesNode){
                			// Going through a double and then BigDecimal.valueOf uses the double's
                			// shortest string form. A JSON value of 0.1 becomes BigDecimal 0.1,
                			// not the long binary expansion that new BigDecimal(0.1) would give.
                			BigDecimal hazardValue = BigDecimal.valueOf(valueNode.asDouble());
                			hazardValues.add(hazardValue);
                		}
                		ageBasedValueRep.setHazardValues(hazardValues);
                	}
                	ageBasedValuesReps.add(ageBasedValueRep);
                }
            }
        }
        if (ageBasedValuesReps!=null) {
	        // The setter takes an array, so the list is copied into one sized exactly to its
	        // element count.
	        hazardCurvesRep.setAllAgeBasedHazardValues(
	        		ageBasedValuesReps.toArray(new HazardAgeBasedValuesRep[ageBasedValuesReps.size()]));
        }
        return hazardCurvesRep;
    }

}
