/*
 * Collects, for one variable, the mim_variable column names, the matching :name placeholders and
 * the bound values that PersistanceHelper.insertVarToDB turns into an insert. fillInsertSqlMaps
 * adds the common columns, then switches on the variable type to a fillMap overload that appends
 * type-specific columns. The function, bin and piecewise-linear overloads also call
 * fillDerivedVarMap for the parent references. Every step adds to all three holders together, so
 * columns and placeholders stay aligned by position and each placeholder's value is stored under
 * its name without the colon.
 */
package com.ralnoro.risk.modinv.beans.jdbc;

import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.BinDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.modinv.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.beans.variables.TextDerivedVar;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class VarInsertMapper {

	final static String sqlParamSymbol = ":";	
	
	
    /**
     *  
     * @param var
     * @param columnNames  - A holding place for the columns to be inserted into, for building the SQL
     * @param sqlParamKeys - A holding place for the keys into SQL mapping, for building the SQL
     * @param map   - A holding place for the values to be inserted to SQL, keyed to the sql params
     */
    public void fillInsertSqlMaps(AbstractVar var, List<String> columnNames, List<String> sqlParamKeys,
    		MapSqlParameterSource map)
    {   
    	// Only a variable that is not new carries its existing key into the insert; a new one gets
    	// a key generated by the database.
    	if (!var.isNew()) {
        	columnNames.add(VariableMapper.VARIABLE_KEY_FIELD);
        	sqlParamKeys.add(":key");
            map.addValue("key", var.getDbKey());    		
    	}
    	           
    	columnNames.add(VariableMapper.VARIABLE_MODEL_KEY_FIELD);
    	sqlParamKeys.add(":modelKey");
        map.addValue("modelKey", var.getModelKey());   

        // The type, calculation type and data type are stored by enum name, and a null for any of
        // them throws NullPointerException here.
        VarType varType = var.getVarType();       
        columnNames.add(VariableMapper.VARIABLE_TYPE_CD_FIELD);
        sqlParamKeys.add(":varType");
        map.addValue("varType", varType.name());  
            	               	            	
        columnNames.add(VariableMapper.VARIABLE_NAME_FIELD);
        sqlParamKeys.add(":name");
        map.addValue("name", var.getName());   
            	            	
        columnNames.add(VariableMapper.VARIABLE_DESC_FIELD);
        sqlParamKeys.add(":desc");
        map.addValue("desc", var.getDesc());    
            	              	            	
                	
        columnNames.add(VariableMapper.VARIABLE_CALC_TYPE_FIELD);
        sqlParamKeys.add(":calcType");
        map.addValue("calcType", var.getCalcType().name());
        
        columnNames.add(VariableMapper.VARIABLE_DATA_TYPE_FIELD);
        sqlParamKeys.add(":dataType");
        map.addValue("dataType", var.getDataType().name());                      	        	            			    	    
    	
        
        // Optional things to fill for certain var types
        switch (varType)
        {
        	// Each case casts to the subclass matching the type code, and the cast picks the
        	// fillMap overload at compile time. Types without a case add only the common columns.
        	case constant:      fillMap((ConstantNumericVar)var, columnNames, sqlParamKeys, map);
        					break;
        	case predefinedRoot: fillMap((PredefinedRootVar)var, columnNames, sqlParamKeys, map);
        					break;
        	case functionalDerived: 
        					fillMap((FuncDerivedVar)var, columnNames, sqlParamKeys, map);
        					break;     
        	case variableExpression: 
        					fillMap((TextDerivedVar)var, columnNames, sqlParamKeys, map);
        					break;     
        	case bin: 		fillMap((BinDerivedVar)var, columnNames, sqlParamKeys, map);
        					break;   
        	case pwl1d: 	fillMap((PiecewiseLinear1dVar)var, columnNames, sqlParamKeys, map);
        					break;   
        	case pwl2d: 
        					fillMap((PiecewiseLinear2dVar)var, columnNames, sqlParamKeys, map);
        					break;   
        					
           	default:  		break;
        }



    }
  
    /**
     * Adds the constant value column only when a value is present; otherwise the column is left
     * out.
     */
    public void fillMap( ConstantNumericVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map)
    {    	
    	BigDecimal bd = var.getValue();
    	
    	if (null != bd) {
	        columnNames.add(VariableMapper.VARIABLE_CONST_FIELD);
	        sqlParamKeys.add(":constantValue");
	        map.addValue("constantValue", bd);   
    	} 
	
    }
    
    /**
     * Always adds the cross-class flag as a boolean.
     */
    public void fillMap( PredefinedRootVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map)
    {    	
    	    	
	        columnNames.add(VariableMapper.VARIABLE_CROSS_CLASS_FLAG_FIELD);
	        sqlParamKeys.add(":crossClass");
	        map.addValue("crossClass", var.isCrossClass());   
	

    }
    
    /**
     * Adds the parent key and parent name only for new variables; an existing variable gets no
     * parent columns from this insert.
     */
    public void fillDerivedVarMap(AbstractDerivedVar var, List<String> columnNames, List<String> sqlParamKeys,
    		MapSqlParameterSource map)
    {  
    	


        if (var.isNew())
        {
	        columnNames.add(VariableMapper.VARIABLE_PARENT_KEY_FIELD);
	        sqlParamKeys.add(":parentKey");
	        map.addValue("parentKey", var.getParentKey()); 
        	
	        columnNames.add(VariableMapper.VARIABLE_PARENT_NAME_DB_FIELD);
	        sqlParamKeys.add(":parentName");
	        map.addValue("parentName", var.getParentName());       	                      
	        

	        
        }

    }
   
    /**
     * Writes parent columns, then the function type by enum name, plus a lag count for lag and
     * difference functions.
     */
    public void fillMap( FuncDerivedVar var, List<String> columnNames, List<String> sqlParamKeys,
     		MapSqlParameterSource map)
    { 
     	 
     	fillDerivedVarMap(var, columnNames, sqlParamKeys, map);
    	
    	
    	FuncType functionType = var.getFuncType();
    	columnNames.add(VariableMapper.VARIABLE_FUNCTION_TYPE_FIELD);
        sqlParamKeys.add(":functionType");
        map.addValue("functionType", functionType.name());  
         	      	
        // Lag and difference functions also need the lag count
        
        if (functionType.equals(FuncType.lag) || functionType.equals(FuncType.dif))  	
        {
	    	// Example: a lag function with a lag count of 2 adds the lag count column, while any
	    	// other function type leaves it out.
	    	columnNames.add(VariableMapper.VARIABLE_LAG_COUNT_FIELD);
	        sqlParamKeys.add(":lagCount");
	        map.addValue("lagCount", var.getLagCount());       	
        }     		    			    	      	
    }
     
    
    /**
     * Writes only the text expression; unlike the other derived overloads, it adds no parent
     * columns.
     */
    public void fillMap( TextDerivedVar var, List<String> columnNames, List<String> sqlParamKeys,
     		MapSqlParameterSource map)
    { 
     	    	
    	columnNames.add(VariableMapper.VARIABLE_EXPRESSION_FIELD);
        sqlParamKeys.add(":varExpression");
        map.addValue("varExpression", var.getTextExpr());      		    			    	      	
    }
    
    public void fillMap( BinDerivedVar var, List<String> columnNames, List<String> sqlParamKeys,
     		MapSqlParameterSource map)
    { 
    	fillDerivedVarMap(var, columnNames, sqlParamKeys, map);     	
    	
    	    	
    	columnNames.add(VariableMapper.VARIABLE_BIN_DEFINITION_FIELD);
        sqlParamKeys.add(":binDefinition");
        map.addValue("binDefinition", var.getBinDefinition());      		    			    	      	
    }
    
    /**
     * Writes parent columns, then the knot value and group id every time, and the expression only
     * when it is not blank.
     */
    public void fillMap( PiecewiseLinear1dVar var, List<String> columnNames, List<String> sqlParamKeys,
     		MapSqlParameterSource map)
    { 

       	fillDerivedVarMap(var, columnNames, sqlParamKeys, map);     	
    	
    	
    	columnNames.add(VariableMapper.VARIABLE_KNOT_VALUE_FIELD);
        sqlParamKeys.add(":knotValue");
        map.addValue("knotValue", var.getKnot());       
       	

        
    	columnNames.add(VariableMapper.VARIABLE_PWL_GROUP_ID_FIELD);
        sqlParamKeys.add(":pwlGroupId");
        map.addValue("pwlGroupId", var.getPwlGroupId()); 
        
        String varExpression = var.getTextExpression();
        if (StringUtils.isNotBlank(varExpression)) {
	    	columnNames.add(VariableMapper.VARIABLE_EXPRESSION_FIELD);
	        sqlParamKeys.add(":varExpression");
	        map.addValue("varExpression", var.getTextExpression());  
        }          		    			    	      	
    }
    
    /**
     * Writes the first knot, group id and first expression into the same columns the 1d form uses.
     * It also adds a second knot, a second expression, and for new variables the second parent key
     * and name.
     */
    public void fillMap( PiecewiseLinear2dVar var, List<String> columnNames, List<String> sqlParamKeys,
     		MapSqlParameterSource map)
    { 

       	fillDerivedVarMap(var, columnNames, sqlParamKeys, map);     	    	
    	
    	columnNames.add(VariableMapper.VARIABLE_KNOT_VALUE_FIELD);
        sqlParamKeys.add(":knotValue");
        map.addValue("knotValue", var.getKnot1());    
        
        columnNames.add(VariableMapper.VARIABLE_KNOT_VALUE2_FIELD);
        sqlParamKeys.add(":knotValue2");
        map.addValue("knotValue2", var.getKnot2());       
       	

        
    	columnNames.add(VariableMapper.VARIABLE_PWL_GROUP_ID_FIELD);
        sqlParamKeys.add(":pwlGroupId");
        map.addValue("pwlGroupId", var.getPwlGroupId());   
        
        String varExpression1 = var.getTextExpression1();
        if (StringUtils.isNotBlank(varExpression1)) {        
	    	columnNames.add(VariableMapper.VARIABLE_EXPRESSION_FIELD);
	        // The placeholder name differs from the 1d form, but it writes to the same expression
	        // column.
	        sqlParamKeys.add(":varExpression1");
	        map.addValue("varExpression1", varExpression1);  
        }      

        String varExpression2 = var.getTextExpression2();
        if (StringUtils.isNotBlank(varExpression2)) {        
	    	columnNames.add(VariableMapper.VARIABLE_EXPRESSION2_FIELD);
	        sqlParamKeys.add(":varExpression2");
	        map.addValue("varExpression2", varExpression2);  
        }         
        

        // The second parent follows the same new-only rule as the first parent in
        // fillDerivedVarMap.
        if (var.isNew())
        {
	        columnNames.add(VariableMapper.VARIABLE_PARENT_KEY2_FIELD);
	        sqlParamKeys.add(":parentKey2");
	        map.addValue("parentKey2", var.getParentKey2()); 
        	
	        columnNames.add(VariableMapper.VARIABLE_PARENT_NAME2_DB_FIELD);
	        sqlParamKeys.add(":parentName2");
	        map.addValue("parentName2", var.getParentName2());       	                
        }
        else
        {
        	int i = 0;
        	i++;
        }
                	   		    			    	      	
}

}
