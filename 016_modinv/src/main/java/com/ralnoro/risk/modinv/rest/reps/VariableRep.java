/*
 * Holds one variable's settings as a mutable bean. Every field starts at its Java default and
 * changes only through its own setter, and each getter hands back exactly what was stored. The
 * enum-typed fields come from the types package. The only behaviour beyond the accessors is
 * toString, which assembles a one-line text summary.
 */
package com.ralnoro.risk.modinv.rest.reps;

import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.math.BigDecimal;

public class VariableRep {

	private String name;
	private String description;
	/**
	 * This enum and variableTypeName are set and read separately, so assigning one leaves the
	 * other as it was; the same holds for calculationType, dataType and funcType with their Name
	 * fields.
	 */
	private VarType variableType;
	private String variableTypeName;
	private CalcType calculationType;
	private String calculationTypeName;
	private DataType dataType;
	private String dataTypeName;
	
	/**
	 * Both flags start false, so a rep built without calling setCrossClass or setGlobal reads as
	 * neither cross-class nor global.
	 */
	private boolean crossClass;
	private boolean global;
	/**
	 * The BigDecimal fields, from coefficient down to knotValue2, start null rather than zero, so
	 * code reading them must handle null before doing arithmetic.
	 */
	private BigDecimal coefficient;
	private BigDecimal constValue;
	/**
	 * Parent names are kept as plain strings, and nothing here checks that they name an existing
	 * variable or that the second-parent fields are filled only when the first one is.
	 */
	private String parentVariableName;
	private String rootParentVariableName;
	private String rootParentVariableName2;
	private String binValue;
	private String textExpression; // For expression
	private String textExpression2; // For the second expression of a two-dimensional piecewise linear variable
	private BigDecimal mean;
	private BigDecimal standardDeviation;
	private FuncType funcType;
	private String funcTypeName;
	/**
	 * This is a primitive int, so an unset rep reports 0 here rather than the null of the
	 * BigDecimal fields, and setLagCount stores negative values unchanged.
	 */
	private int lagCount;
	/**
	 * Knot values are stored as given, and no ordering between knotValue1 and knotValue2 is
	 * enforced here.
	 */
	private BigDecimal knotValue1;
	private String parentVariableName2;
	private BigDecimal knotValue2;
	/**
	 * This flag is stored apart from calculationType: setting CalcType.simulation there does not
	 * set it, and setting it does not change calculationType.
	 */
	private boolean simulationVariable;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		description = desc;
	}

	public VarType getVariableType() {
		return variableType;
	}

	public void setVariableType(VarType variableType) {
		this.variableType = variableType;
	}

	public String getVariableTypeName() {
		return variableTypeName;
	}

	public void setVariableTypeName(String variableTypeName) {
		this.variableTypeName = variableTypeName;
	}

	public CalcType getCalculationType() {
		return calculationType;
	}

	public void setCalculationType(CalcType calcType) {
		this.calculationType = calcType;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public String getCalculationTypeName() {
		return calculationTypeName;
	}

	public void setCalculationTypeName(String calculationTypeName) {
		this.calculationTypeName = calculationTypeName;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public BigDecimal getConstValue() {
		return constValue;
	}

	public void setConstValue(BigDecimal value) {
		this.constValue = value;
	}

	public String getParentVariableName() {
		return parentVariableName;
	}

	public void setParentVariableName(String parentVariableName) {
		this.parentVariableName = parentVariableName;
	}

	public String getRootParentVariableName() {
		return rootParentVariableName;
	}

	public void setRootParentVariableName(String rootParentVariableName) {
		this.rootParentVariableName = rootParentVariableName;
	}

	public String getRootParentVariableName2() {
		return rootParentVariableName2;
	}

	public void setRootParentVariableName2(String rootParentVariableName2) {
		this.rootParentVariableName2 = rootParentVariableName2;
	}

	public boolean isCrossClass() {
		return crossClass;
	}

	public void setCrossClass(boolean crossClass) {
		this.crossClass = crossClass;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setGlobal(boolean global) {
		this.global = global;
	}

	public FuncType getFuncType() {
		return funcType;
	}

	public void setFuncType(FuncType funcType) {
		this.funcType = funcType;
	}

	public String getFuncTypeName() {
		return funcTypeName;
	}

	public void setFuncTypeName(String funcTypeName) {
		this.funcTypeName = funcTypeName;
	}

	public int getLagCount() {
		return lagCount;
	}

	public void setLagCount(int lagCount) {
		this.lagCount = lagCount;
	}

	public BigDecimal getKnotValue1() {
		return knotValue1;
	}

	public void setKnotValue1(BigDecimal knotValue1) {
		this.knotValue1 = knotValue1;
	}

	public String getParentVariableName2() {
		return parentVariableName2;
	}

	public void setParentVariableName2(String parentVariable2Name) {
		this.parentVariableName2 = parentVariable2Name;
	}

	public BigDecimal getKnotValue2() {
		return knotValue2;
	}

	public void setKnotValue2(BigDecimal knotValue2) {
		this.knotValue2 = knotValue2;
	}

	public String getBinValue() {
		return binValue;
	}

	public void setBinValue(String binValue) {
		this.binValue = binValue;
	}

	public String getTextExpression() {
		return textExpression;
	}

	public void setTextExpression(String textExpression) {
		this.textExpression = textExpression;
	}

	public String getTextExpression2() {
		return textExpression2;
	}

	public void setTextExpression2(String textExpression2) {
		this.textExpression2 = textExpression2;
	}

	public BigDecimal getMean() {
		return mean;
	}

	public void setMean(BigDecimal mean) {
		this.mean = mean;
	}

	public BigDecimal getStandardDeviation() {
		return standardDeviation;
	}

	public void setStandardDeviation(BigDecimal standardDeviation) {
		this.standardDeviation = standardDeviation;
	}

	public boolean isSimulationVariable() {
		return simulationVariable;
	}

	public void setSimulationVariable(boolean simulationVariable) {
		this.simulationVariable = simulationVariable;
	}

	public BigDecimal getCoefficient() {
		return coefficient;
	}

	public void setCoefficient(BigDecimal coefficient) {
		this.coefficient = coefficient;
	}

	@Override
	public String toString() {
		// The summary is built by string concatenation, so null fields appear as null, enums as
		// their constant names and BigDecimals in their toString form. The four String Name fields
		// are left out, so a rep whose enum field is null but whose matching Name string is set
		// shows null for that setting.
		return "VariableRep [name=" + name + ", description=" + description + ", variableType=" + variableType
				+ ", calculationType=" + calculationType + ", dataType=" + dataType + ", crossClass=" + crossClass
				+ ", global=" + global + ", coefficient=" + coefficient + ", constValue=" + constValue
				+ ", parentVariableName=" + parentVariableName + ", rootParentVariableName=" + rootParentVariableName
				+ ", rootParentVariableName2=" + rootParentVariableName2 + ", binValue=" + binValue
				+ ", textExpression=" + textExpression + ", textExpression2=" + textExpression2 + ", mean=" + mean + ", standardDeviation=" + standardDeviation
				+ ", funcType=" + funcType + ", lagCount=" + lagCount + ", knotValue1=" + knotValue1
				+ ", parentVariableName2=" + parentVariableName2 + ", knotValue2=" + knotValue2
				+ ", simulationVariable=" + simulationVariable + "]";
	}

}
