/*
 * Describes one model variable as a flat bean: its identity, and its variable, calculation, data
 * and function types, each held as an enum paired with a name string. It also holds numeric
 * settings as BigDecimal and up to two parent variables with their root names, text expressions
 * and knot values. Getters and setters only store and return, with no checks or links between
 * paired fields, so callers keep them consistent. The *_FIELD constants give property names as
 * strings, getCompareId keys comparisons on the name, and ownerModelId and the cross-class flag
 * stay out of JSON.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.codegen.types.CalcType;
import com.ralnoro.risk.codegen.types.DataType;
import com.ralnoro.risk.codegen.types.FuncType;
import com.ralnoro.risk.codegen.types.VarType;
import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import java.math.BigDecimal;

import org.codehaus.jackson.annotate.JsonIgnore;

public class VariableRep implements ComparableRep
{
	/**
	 * Each constant's value matches the bean property name of one field below, so code can refer
	 * to properties by string. The second-parent id is spelled parentVariable2Id while its name is
	 * parentVariableName2, each matching its own getter.
	 */
	public static final String ID_FIELD = "id";
	public static final String NAME_FIELD = "name";
	public static final String DESC_FIELD = "description";
	public static final String VARIABLE_TYPE_FIELD = "variableType";
	public static final String VARIABLE_TYPE_NAME_FIELD = "variableTypeName";
	public static final String CALCULATION_TYPE_FIELD = "calculationType";
	public static final String CALCULATION_TYPE_NAME_FIELD = "calculationTypeName";
	public static final String DATA_TYPE_FIELD = "dataType";	
	public static final String DATA_TYPE_NAME_FIELD = "dataTypeName";
	public static final String FUNC_TYPE_FIELD = "funcType";
	public static final String FUNC_TYPE_NAME_FIELD = "funcTypeName";
	/**
	 * The property behind isGlobal is named global, because Jackson drops the is prefix from
	 * boolean getters.
	 */
	public static final String GLOBAL_FIELD = "global";
	public static final String COEFFICIENT_FIELD = "coefficient";
	public static final String CONST_VALUE_FIELD = "constValue";
	public static final String PARENT_VARIABLE_ID_FIELD = "parentVariableId";
	public static final String PARENT_VARIABLE_NAME_FIELD = "parentVariableName";
	public static final String PARENT_VARIABLE_ID2_FIELD = "parentVariable2Id";
	public static final String PARENT_VARIABLE_NAME2_FIELD = "parentVariableName2";
	public static final String ROOT_PARENT_VARIABLE_NAME_FIELD = "rootParentVariableName";
	public static final String ROOT_PARENT_VARIABLE_NAME2_FIELD = "rootParentVariableName2";
	public static final String BIN_VALUE_FIELD = "binValue";
	public static final String TEXT_EXPRESSION_FIELD = "textExpression";
	public static final String TEXT_EXPRESSION2_FIELD = "textExpression2";
	public static final String MEAN_FIELD = "mean";
	public static final String STANDARD_DEVIATION_FIELD = "standardDeviation";
	public static final String LAG_COUNT_FIELD = "lagCount";
	public static final String KNOT_VALUE1_FIELD = "knotValue1";
	public static final String KNOT_VALUE2_FIELD = "knotValue2";
	/**
	 * This constant lacks the _FIELD suffix, but its value is still the pwlGroupId property name.
	 */
	public static final String PWL_GROUP_ID = "pwlGroupId";
	public static final String AGE_INDEX_BY_EXP_FIELD = "ageIndexByExp";
	
	/**
	 * This is a primitive int, so an unset id reads as 0 rather than null.
	 */
	private int id;
	private String name;
	private String description;
	/**
	 * Each enum field below has a companion String name field. Setting one does not update the
	 * other, so a rep built from JSON may carry either, both or neither.
	 */
	private VarType variableType;
	private String variableTypeName;
	private CalcType calculationType;
	private String calculationTypeName;
	private DataType dataType;
	private String dataTypeName;
	private boolean global;
	/**
	 * The BigDecimal settings stay null until set, unlike the int fields, so null marks a missing
	 * value.
	 */
	private BigDecimal coefficient;
	private BigDecimal constValue;
	private String parentVariableName;
	/**
	 * This is a boxed Integer, so a variable with no parent can hold null instead of 0.
	 * parentVariable2Id works the same way for the second parent.
	 */
	private Integer parentVariableId;
	private String rootParentVariableName;
	private String rootParentVariableName2;
	private String binValue;
	private String textExpression;
	private String textExpression2;
	private BigDecimal mean;
	private BigDecimal standardDeviation;
	private FuncType funcType;
	private String funcTypeName;
	/**
	 * This is a primitive, so an unset lag count reads as 0.
	 */
	private int lagCount;
	private BigDecimal knotValue1;
	/**
	 * Second-parent fields are declared after the first-parent ones and interleaved with
	 * knotValue2. Field order doesn't affect the JSON property names, which come from the getters
	 * and setters.
	 */
	private String parentVariableName2;
	private Integer parentVariable2Id;
	private BigDecimal knotValue2;
	private Integer pwlGroupId;
	private String ageIndexByExp;
	@JsonIgnore
	private int ownerModelId;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * The name also serves as the compare id, so changing it changes how this rep matches others.
	 */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String desc)
	{
		this.description = desc;
	}

	public VarType getVariableType()
	{
		return variableType;
	}

	public void setVariableType(VarType variableType)
	{
		this.variableType = variableType;
	}

	public String getVariableTypeName()
	{
		return variableTypeName;
	}

	public void setVariableTypeName(String variableTypeName)
	{
		this.variableTypeName = variableTypeName;
	}

	public CalcType getCalculationType()
	{
		return calculationType;
	}

	public void setCalculationType(CalcType calcType)
	{
		this.calculationType = calcType;
	}

	public DataType getDataType()
	{
		return dataType;
	}

	public void setDataType(DataType dataType)
	{
		this.dataType = dataType;
	}

	public String getCalculationTypeName()
	{
		return calculationTypeName;
	}

	public void setCalculationTypeName(String calculationTypeName)
	{
		this.calculationTypeName = calculationTypeName;
	}

	public String getDataTypeName()
	{
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName)
	{
		this.dataTypeName = dataTypeName;
	}

	public BigDecimal getConstValue()
	{
		return constValue;
	}

	/**
	 * BigDecimal values can't change after creation, so the stored reference won't change under
	 * this rep.
	 */
	public void setConstValue(BigDecimal value)
	{
		this.constValue = value;
	}

	public String getParentVariableName()
	{
		return parentVariableName;
	}

	public void setParentVariableName(String parentVariableName)
	{
		this.parentVariableName = parentVariableName;
	}
	
	public Integer getParentVariableId()
	{
		return parentVariableId;
	}

	public void setParentVariableId(Integer parentVariableId)
	{
		this.parentVariableId = parentVariableId;
	}

	public String getRootParentVariableName()
	{
		return rootParentVariableName;
	}

	public void setRootParentVariableName(String rootParentVariableName)
	{
		this.rootParentVariableName = rootParentVariableName;
	}

	public String getRootParentVariableName2()
	{
		return rootParentVariableName2;
	}

	public void setRootParentVariableName2(String rootParentVariableName2)
	{
		this.rootParentVariableName2 = rootParentVariableName2;
	}
	/**
	 * Always answers false and is hidden from JSON; no backing field exists.
	 */
	@JsonIgnore
	public boolean isCrossClass() {
		return false;
	}

	/**
	 * Discards its argument, so isCrossClass stays false whatever is passed.
	 */
	@JsonIgnore
	public void setCrossClass(boolean crossClass) {
	}

	public boolean isGlobal()
	{
		return global;
	}

	public void setGlobal(boolean global)
	{
		this.global = global;
	}

	public FuncType getFuncType()
	{
		return funcType;
	}
	
	public void setFuncType(FuncType funcType){
		this.funcType = funcType;
	}
	
	public String getFuncTypeName()
	{
		return funcTypeName;
	}

	public void setFuncTypeName(String funcTypeName)
	{
		this.funcTypeName = funcTypeName;
	}

	public int getLagCount(){
		return lagCount;
	}
	
	public void setLagCount(int lagCount){
		this.lagCount = lagCount;
	}
	
	/**
	 * Stored as given; nothing checks this value against knotValue2.
	 */
	public BigDecimal getKnotValue1()
	{
		return knotValue1;
	}
	
	public void setKnotValue1(BigDecimal knotValue1){
		this.knotValue1 = knotValue1;
	}
	
	public String getParentVariableName2()
	{
		return this.parentVariableName2;
	}

	public void setParentVariableName2(String parentVariable2Name) {
		this.parentVariableName2 = parentVariable2Name;
	}

	public Integer getParentVariable2Id()
	{
		return this.parentVariable2Id;
	}

	public void setParentVariable2Id(Integer parentVariable2Id ) {
		this.parentVariable2Id = parentVariable2Id;
	}

	public BigDecimal getKnotValue2()
	{
		return knotValue2;
	}
	
	public void setKnotValue2(BigDecimal knotValue2){
		this.knotValue2 = knotValue2;
	}
	
	public String getBinValue()
	{
		return binValue;
	}
	
	public void setBinValue(String binValue){
		this.binValue = binValue;
	}
	
	public String getTextExpression()
	{
		return textExpression;
	}
	
	public void setTextExpression(String textExpression){
		this.textExpression = textExpression;
	}
	
	public String getTextExpression2()
	{
		return textExpression2;
	}
	
	public void setTextExpression2(String textExpression2){
		this.textExpression2 = textExpression2;
	}
	
	public BigDecimal getMean()
	{
		return mean;
	}
	
	public void setMean(BigDecimal mean){
		this.mean = mean;
	}
	
	public BigDecimal getStandardDeviation()
	{
		return standardDeviation;
	}
	
	public void setStandardDeviation(BigDecimal standardDeviation){
		this.standardDeviation = standardDeviation;
	}
	
	public BigDecimal getCoefficient()
	{
		return coefficient;
	}
	
	public void setCoefficient(BigDecimal coefficient)
	{
		this.coefficient = coefficient;
	}

	public Integer getPwlGroupId() 
	{
		return pwlGroupId;
	}

	public void setPwlGroupId(Integer pwlGroupId) 
	{
		this.pwlGroupId = pwlGroupId;
	}

	/**
	 * Hidden from JSON like its field; setOwnerModelId carries no annotation of its own.
	 */
	@JsonIgnore
	public int getOwnerModelId()
	{
		return ownerModelId;
	}
	
	public void setOwnerModelId(int ownerModelId)
	{
		this.ownerModelId = ownerModelId;
	}

	public String getAgeIndexByExp() {
		return ageIndexByExp;
	}

	public void setAgeIndexByExp(String ageIndexByExp) {
		this.ageIndexByExp = ageIndexByExp;
	}
	
	/**
	 * Lists every stored field, including ownerModelId, which JSON leaves out, and prints unset
	 * references as null. The always-false cross-class flag is not shown.
	 */
	@Override
	public String toString() {
		return "VariableRep [id=" + id + ", name=" + name + ", description="
				+ description + ", variableType=" + variableType
				+ ", variableTypeName=" + variableTypeName
				+ ", calculationType=" + calculationType
				+ ", calculationTypeName=" + calculationTypeName
				+ ", dataType=" + dataType + ", dataTypeName=" + dataTypeName
				+ ", global=" + global + ", coefficient=" + coefficient
				+ ", constValue=" + constValue + ", parentVariableName="
				+ parentVariableName + ", parentVariableId=" + parentVariableId
				+ ", rootParentVariableName=" + rootParentVariableName
				+ ", rootParentVariableName2=" + rootParentVariableName2
				+ ", binValue=" + binValue + ", textExpression="
				+ textExpression  
				+ ", textExpression2=" + textExpression2
				+ ", mean=" + mean + ", standardDeviation="
				+ standardDeviation + ", funcType=" + funcType
				+ ", funcTypeName=" + funcTypeName + ", lagCount=" + lagCount
				+ ", knotValue1=" + knotValue1
				+ ", parentVariableName2=" + parentVariableName2
				+ ", parentVariable2Id=" + parentVariable2Id
				+ ", knotValue2=" + knotValue2 
				+ ", pwlGroupId="+ pwlGroupId + ", ageIndexByExp="+ ageIndexByExp +", ownerModelId=" + ownerModelId + "]";
	}

	@Override
	@JsonIgnore
	public String getCompareId()
	{
		return this.name;
	}
}
