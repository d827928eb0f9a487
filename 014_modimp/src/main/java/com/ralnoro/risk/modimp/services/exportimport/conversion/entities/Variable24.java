/*
 * Carries one model variable's definition for export and import: type enums, coefficient and
 * constant values, up to two parent variables with their root names, ids and knot values, text
 * expressions, a lag count and grouping ids. Like SecuredMipEntityBase24, it keeps an integer
 * surrogate key hidden from Jackson and exposes it as a string id where zero means unset. The
 * owner model id is kept out of serialized output as well. Some accessors are fixed or inert:
 * cross-class always reads false, and the cross-class, mean and standard-deviation setters discard
 * their input.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Variable24
{

	/**
	 * Surrogate key; reaches JSON only through getId and setId, and 0 stands for no key.
	 */
	@JsonIgnore
	private int sk;

	private String name;

	private String description;

	private VarType variableType;
	private CalcType calculationType;

	private DataType dataType;

	private boolean global;

	private BigDecimal coefficient;

	private BigDecimal constValue;

	private String parentVariableName;

	/**
	 * A nullable Integer, unlike sk, so an absent parent id stays null rather than becoming 0.
	 */
	private Integer parentVariableId;

	private String rootParentVariableName;

	private String rootParentVariableName2;

	private String binValue;

	private String textExpression;

	private String textExpression2;

	private FuncType funcType;

	/**
	 * A primitive int, so it reads 0 when no lag count was ever set.
	 */
	private int lagCount;

	private BigDecimal knotValue1;

	/**
	 * Second parent slot; with parentVariable2Id it mirrors parentVariableName and
	 * parentVariableId for a second parent.
	 */
	private String parentVariableName2;

	private Integer parentVariable2Id;

	private BigDecimal knotValue2;

	private Integer pwlGroupId;

	private String ageIndexByExp;

	/**
	 * Integer key of the owning model; the annotations on this field and its getter keep it out of
	 * JSON output, and it is 0 when never set.
	 */
	@JsonIgnore
	private int ownerModelId;

	public int getSk()
	{
		return sk;
	}

	public void setSk(int id)
	{
		this.sk = id;
	}

	@JsonProperty("id")
	@Nullable
	public String getId()
	{
		// Returns null for key 0, so a variable without a key serializes with no id; sk 7 gives
		// "7".
		return sk != 0 ? String.valueOf(sk) : null;
	}

	public void setId(@Nullable String id)
	{
		// Null maps back to 0, the unset key; a string that is not a whole number makes
		// Integer.parseInt throw NumberFormatException, and "0" comes back out of getId as null.
		this.sk = (id != null) ? Integer.parseInt(id) : 0;
	}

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
		return this.variableType;
	}

	public void setVariableType(VarType variableType)
	{
		this.variableType = variableType;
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

	public BigDecimal getConstValue()
	{
		return constValue;
	}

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

	@JsonIgnore
	public boolean isCrossClass()
	{
		// Never cross-class
		return false;
	}

	/**
	 * Calls succeed but leave no state, so isCrossClass still returns false afterwards.
	 */
	@JsonIgnore
	public void setCrossClass(boolean crossClass)
	{
		// Value is accepted and discarded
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

	public void setFuncType(FuncType funcType)
	{
		this.funcType = funcType;
	}

	public int getLagCount()
	{
		return lagCount;
	}

	public void setLagCount(int lagCount)
	{
		this.lagCount = lagCount;
	}

	public BigDecimal getKnotValue1()
	{
		return knotValue1;
	}

	public void setKnotValue1(BigDecimal knotValue1)
	{
		this.knotValue1 = knotValue1;
	}

	public String getParentVariableName2()
	{
		return parentVariableName2;
	}

	public void setParentVariableName2(String parentVariable2Name)
	{
		this.parentVariableName2 = parentVariable2Name;
	}

	public Integer getParentVariable2Id()
	{
		return parentVariable2Id;
	}

	public void setParentVariable2Id(Integer parentVariable2Id)
	{
		this.parentVariable2Id = parentVariable2Id;
	}

	public BigDecimal getKnotValue2()
	{
		return knotValue2;
	}

	public void setKnotValue2(BigDecimal knotValue2)
	{
		this.knotValue2 = knotValue2;
	}

	public String getBinValue()
	{
		return this.binValue;
	}

	public void setBinValue(String binValue)
	{
		this.binValue = binValue;
	}

	public String getTextExpression()
	{
		return textExpression;
	}

	public void setTextExpression(String textExpression)
	{
		this.textExpression = textExpression;
	}

	public String getTextExpression2()
	{
		return this.textExpression2;
	}

	public void setTextExpression2(String textExpression2)
	{
		this.textExpression2 = textExpression2;
	}

	/**
	 * Setting a mean changes nothing, and the class has no matching field or getter, so the value
	 * cannot be read back.
	 */
	@JsonIgnore
	public void setMean(BigDecimal mean)
	{
		// Value is accepted and discarded
	}

	/**
	 * As with setMean, no field stores the standard deviation.
	 */
	@JsonIgnore
	public void setStandardDeviation(BigDecimal standardDeviation)
	{
		// Value is accepted and discarded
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
		return this.pwlGroupId;
	}

	public void setPwlGroupId(Integer pwlGroupId)
	{
		this.pwlGroupId = pwlGroupId;
	}

	@JsonIgnore
	public int getOwnerModelId()
	{
		return this.ownerModelId;
	}

	public void setOwnerModelId(int ownerModelId)
	{
		this.ownerModelId = ownerModelId;
	}

	public String getAgeIndexByExp()
	{
		return ageIndexByExp;
	}

	public void setAgeIndexByExp(String ageIndexByExp)
	{
		this.ageIndexByExp = ageIndexByExp;
	}

}
