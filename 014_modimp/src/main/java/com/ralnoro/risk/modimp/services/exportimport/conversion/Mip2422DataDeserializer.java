/*
 * Adds to Mip24DataDeserializer two helpers that build 2.4 entities, an OutputVariable24 and a
 * Variable24, from Jackson JsonNode trees, reading each field by name through the inherited read
 * and parse helpers. Enum fields are set only when their string is non-empty, and a non-empty
 * string must name a constant of the target enum, or valueOf throws IllegalArgumentException and
 * the whole parse ends. The type parameter is left for subclasses to fix.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.OutputVariable24;
import com.ralnoro.risk.modimp.services.exportimport.conversion.entities.Variable24;
import com.ralnoro.risk.modimp.services.model.reps.ComputationType;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

/**
 * jackson deserializer class for parsing zip files.
 */
public abstract class Mip2422DataDeserializer<T> extends Mip24DataDeserializer<T> {

    /**
     * Read a OutputVariable24 representation from an ObjectCodec as a JsonNode.
     * 
     * @param node  The JsonNode that represents a OutputVariable24 representation.
     * @return  A OutputVariable24 object.
     */
    protected OutputVariable24 parseOutputVarRep(JsonNode node) {
        OutputVariable24 ovRep = new OutputVariable24();

        ovRep.setName(readStringIf(node, "name"));
        ovRep.setLabel(readStringIf(node, "label"));

        // validate the "rollupType" value...
        String checkString = readStringIf(node, "rollupType");
        // A null or empty rollupType leaves the field unset; otherwise the string first goes
        // through converIfOldRollupType, and the string that comes back must exactly match an
        // OutVarRollUpType constant name.
        if (StringUtils.isNotEmpty(checkString)){
        	checkString = OutVarRollUpType.converIfOldRollupType(checkString);
            ovRep.setRollupType(OutVarRollUpType.valueOf(checkString));
        }

        // validate the "compType" value...
    	checkString = readStringIf(node, "compType");
 	    if (StringUtils.isNotEmpty(checkString)){
 		    // compType gets no such conversion step, so the raw JSON string must match a
 		    // ComputationType constant name exactly, case included.
 		    ovRep.setComputationType(ComputationType.valueOf(checkString));
 	    }	

        ovRep.setArrayLength(parseIntegerIf(node, "arrayLength"));
        ovRep.setMonetary(readBooleanIf(node, "monetary"));

        return ovRep;
    }
    
  
    /**
     * This method parses a Variable24 object out of a JsonNode object.
     */
    protected Variable24 parseVariableRep(JsonNode node) {
        Variable24 varRep = new Variable24();

        // Note: unlike other reps, var reps use "id", not "sk"
        varRep.setSk(parseIntIf(node, "id"));
        varRep.setName(readStringIf(node, "name"));
        varRep.setDescription(readStringIf(node, "description"));  
        
        // Validate the "Variable Type" and "Calculation Type" enums...     	
        String checkString = readStringIf(node, "variableType");
        // The four enum fields follow the same rule: missing or empty values are skipped, while an
        // unknown name throws, so a partly filled Variable24 is never returned.
        if (StringUtils.isNotEmpty(checkString)){
            varRep.setVariableType(VarType.valueOf(checkString));
        }
        
        checkString = readStringIf(node, "calculationType");
        if (StringUtils.isNotEmpty(checkString)){
            varRep.setCalculationType(CalcType.valueOf(checkString));
        }
       
        checkString = readStringIf(node, "dataType");
        if(StringUtils.isNotEmpty(checkString)) {
            varRep.setDataType(DataType.valueOf(checkString));
        }
        
        checkString = readStringIf(node, "funcType");
        if(StringUtils.isNotEmpty(checkString)) {
            varRep.setFuncType(FuncType.valueOf(checkString));
        }
        
        // The remaining fields are copied without any checks; the parent id and pwlGroupId fields
        // use parseIntegerIf, while lagCount, like the id, uses parseIntIf.
        varRep.setConstValue(parseBigDecimalIf(node, "constValue"));      
        varRep.setGlobal(readBooleanIf(node, "global"));
        varRep.setParentVariableName(readStringIf(node, "parentVariableName"));
        varRep.setParentVariableId(parseIntegerIf(node, "parentVariableId"));  
        varRep.setParentVariableName2(readStringIf(node, "parentVariableName2"));         
        varRep.setParentVariable2Id(parseIntegerIf(node, "parentVariable2Id"));                           	
        varRep.setBinValue(readStringIf(node, "binValue"));
        varRep.setTextExpression(readStringIf(node, "textExpression"));  
        varRep.setTextExpression2(readStringIf(node, "textExpression2")); 
        varRep.setLagCount(parseIntIf(node, "lagCount"));
        varRep.setKnotValue1(parseBigDecimalIf(node, "knotValue1"));
        varRep.setKnotValue2(parseBigDecimalIf(node, "knotValue2")); 
        varRep.setCoefficient(parseBigDecimalIf(node, "coefficient")); 
        varRep.setPwlGroupId(parseIntegerIf(node, "pwlGroupId")); 
        varRep.setAgeIndexByExp(readStringIf(node, "ageIndexByExp")); 
        return varRep;
    }
    
}
