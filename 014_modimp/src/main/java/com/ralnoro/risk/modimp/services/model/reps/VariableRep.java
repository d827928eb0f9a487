/*
 * Describes one variable of a credit risk model for the REST API: its type codes and their display
 * names, coefficient or constant value, parent links, bin and expression text, and the piecewise
 * linear knots and group. The numeric key sk stays out of JSON and is exposed instead as a string
 * id, with 0 meaning no id in both directions. Nothing in the class derives the display-name
 * fields from their enum counterparts, so whoever fills a response sets both. fixPwlGroupName
 * fills a missing group name from the group id, and ComparableRep comparisons key on the variable
 * name alone.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@ApiModel(description = "Variable for the credit risk model") //$NON-NLS-1$
public class VariableRep implements ComparableRep
{
    /**
     * Numeric key of the variable; 0 means no key has been assigned, which getId reports as a null
     * id and setId(null) restores.
     */
    @JsonIgnore
    private int sk;

    @ApiModelProperty(value = "Variable name", required = true) //$NON-NLS-1$
    private String name;

    @ApiModelProperty(value = "Variable description") //$NON-NLS-1$
    private String description;

    @ApiModelProperty(value = "Variable type", required = true) //$NON-NLS-1$
    private VarType variableType;

    /**
     * Read-only in the API model and not kept in step with variableType by any code here; a
     * response must set the name and the enum together, and the same holds for the other
     * display-name fields below.
     */
    @ApiModelProperty(value = "Display name of variable type", readOnly = true) //$NON-NLS-1$
    private String variableTypeName;

    @ApiModelProperty(value = "Variable calculation type", required = true) //$NON-NLS-1$
    private CalcType calculationType;

    @ApiModelProperty(value = "Display name of variable calculation type", readOnly = true) //$NON-NLS-1$
    private String calculationTypeName;

    @ApiModelProperty(value = "Variable data type", required = true) //$NON-NLS-1$
    private DataType dataType;

    @ApiModelProperty(value = "Display name of variable data type", readOnly = true) //$NON-NLS-1$
    private String dataTypeName;

    /**
     * Hidden only from the Swagger model; the field keeps its public getter and setter like any
     * other property.
     */
    @ApiModelProperty(hidden = true, value = "True if variable is global") //$NON-NLS-1$
    private boolean global;

    @ApiModelProperty(value = "Coefficient of variable") //$NON-NLS-1$
    private BigDecimal coefficient;

    @ApiModelProperty(value = "Value of a constant variable") //$NON-NLS-1$
    private BigDecimal constValue;

    /**
     * The name and id of the parent are stored separately, and nothing in this class checks that
     * they point at the same variable; the same holds for the second parent pair.
     */
    @ApiModelProperty(value = "Name of the parent variable") //$NON-NLS-1$
    private String parentVariableName;

    @ApiModelProperty(value = "Identifier of the parent variable") //$NON-NLS-1$
    private Integer parentVariableId;

    /**
     * Filled in from the parent chain by other code; setting parentVariableName here does not
     * update it.
     */
    @ApiModelProperty(value = "Root parent variable following the dependency linerage of parentVariableName") //$NON-NLS-1$
    private String rootParentVariableName;

    @ApiModelProperty(value = "Root parent variable following the dependency linerage of parentVariableName2") //$NON-NLS-1$
    private String rootParentVariableName2;

    /**
     * Stored as raw text; no parsing or checking of the interval happens in this class.
     */
    @ApiModelProperty(value = "Bin definition expression for a static string or a range of numeric values. "
        + "For example: (1, 3.14159] means 1<value<=3.14159") //$NON-NLS-1$
    private String binValue;

    @ApiModelProperty(value = "Variable expression") //$NON-NLS-1$
    private String textExpression;

    @ApiModelProperty(value = "Second variable expression which is used only for Piecewise Linear 2D variables") //$NON-NLS-1$
    private String textExpression2;

    @ApiModelProperty(value = "Fucntion type") //$NON-NLS-1$
    private FuncType funcType;

    @ApiModelProperty(value = "Display name of variable function type", readOnly = true) //$NON-NLS-1$
    private String funcTypeName;

    /**
     * Primitive int, so a body that omits it leaves 0 rather than null.
     */
    @ApiModelProperty(value = "Lag count") //$NON-NLS-1$
    private int lagCount;

    /**
     * Stays null when absent, unlike lagCount, so a caller can tell a missing knot from a knot at
     * zero.
     */
    @ApiModelProperty(value = "Knot value used in Piecewise Linear 1D and 2D variables") //$NON-NLS-1$
    private BigDecimal knotValue1;

    /**
     * Used together with knotValue2 and textExpression2 for the second dimension of a 2D piecewise
     * linear variable.
     */
    @ApiModelProperty(value = "Name of the second parent variable used only in Piecewise Linear 2D variables") //$NON-NLS-1$
    private String parentVariableName2;

    @ApiModelProperty(value = "Identifier of the second parent variable used only in Piecewise Linear 2D variables") //$NON-NLS-1$
    private Integer parentVariable2Id;

    @ApiModelProperty(value = "Second knot value used in Piecewise Linear 2D variables") //$NON-NLS-1$
    private BigDecimal knotValue2;

    /**
     * Boxed so that a missing group stays null; fixPwlGroupName relies on that null to decide
     * whether a name can be built.
     */
    @ApiModelProperty(value = "Identifier used to group multiple Piecewise Linear 1D or 2D variables") //$NON-NLS-1$
    private Integer pwlGroupId;

    @ApiModelProperty(value = "Name of Piecewise Linear Group") //$NON-NLS-1$
    private String pwlGroupName;

    @ApiModelProperty(value = "User-provided age index expression") //$NON-NLS-1$
    private String ageIndexByExp;

    /**
     * Kept out of JSON in both directions and 0 until a caller sets it, so the owning model must
     * be assigned on the server side.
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

    /**
     * The key reaches JSON only through this string form under the name id, while sk itself is
     * ignored by Jackson.
     */
    @ApiModelProperty(hidden = true, value = "ID of the variable")
    @JsonProperty("id")
    @Nullable
    public String getId()
    {
        // Maps the unset key 0 to null and any other value to its decimal text, e.g. sk 42 gives
        // "42" and sk 0 gives null.
        return sk != 0 ? String.valueOf(sk) : null;
    }

    public void setId(@Nullable String id)
    {
        // Reverses getId: null gives 0 and "42" gives 42. Integer.parseInt throws
        // NumberFormatException for text that is not a whole number in int range, such as "abc" or
        // "4.2", and "0" stores 0, so getId then returns null rather than "0".
        this.sk = id != null ? Integer.parseInt(id) : 0;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(final String desc)
    {
        this.description = desc;
    }

    public VarType getVariableType()
    {
        return variableType;
    }

    public void setVariableType(final VarType variableType)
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

    public void setCalculationType(final CalcType calcType)
    {
        this.calculationType = calcType;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public void setDataType(final DataType dataType)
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

    public void setConstValue(final BigDecimal value)
    {
        this.constValue = value;
    }

    public String getParentVariableName()
    {
        return this.parentVariableName;
    }

    public void setParentVariableName(final String parentVariableName)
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
        return false;
    }

    @JsonIgnore
    public void setCrossClass(boolean crossClass)
    {
        // no implementation currently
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

    public String getFuncTypeName()
    {
        return funcTypeName;
    }

    public void setFuncTypeName(String funcTypeName)
    {
        this.funcTypeName = funcTypeName;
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

    public void setKnotValue1(final BigDecimal knotValue)
    {
        this.knotValue1 = knotValue;
    }

    public String getParentVariableName2()
    {
        return parentVariableName2;
    }

    public void setParentVariableName2(final String parentVariable2Name)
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

    public void setKnotValue2(final BigDecimal knotValue2)
    {
        this.knotValue2 = knotValue2;
    }

    public String getBinValue()
    {
        return binValue;
    }

    public void setBinValue(String binValue)
    {
        this.binValue = binValue;
    }

    public String getTextExpression()
    {
        return textExpression;
    }

    public void setTextExpression(final String s)
    {
        this.textExpression = s;
    }

    public String getTextExpression2()
    {
        return textExpression2;
    }

    public void setTextExpression2(final String s2)
    {
        this.textExpression2 = s2;
    }

    @JsonIgnore
    public void setMean(BigDecimal mean)
    {
        // no implementation currently
    }

    @JsonIgnore
    public void setStandardDeviation(BigDecimal standardDeviation)
    {
        // no implementation currently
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

    public String getPwlGroupName()
    {
        return pwlGroupName;
    }

    public void setPwlGroupName(String pwlGroupName)
    {
        this.pwlGroupName = pwlGroupName;
    }

    @JsonIgnore
    public void fixPwlGroupName()
    {
        // Acts only when an id exists and no name has been given, so a name the caller chose is
        // never overwritten and a group without an id is left alone.
        if (pwlGroupId != null && pwlGroupName == null)
        {
            // The name becomes the id's decimal text, e.g. pwlGroupId 7 with no name yields
            // pwlGroupName "7"; a second call then changes nothing because the name is no longer
            // null.
            String groupNameFromId = String.valueOf(pwlGroupId) ;
            this.pwlGroupName = groupNameFromId;
        }
    }
    
    @JsonIgnore
    public int getOwnerModelId()
    {
        return ownerModelId;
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

    @Override
    public String toString()
    {
        // Labels sk as id and prints 0 for an unset key, where getId would give null; it also
        // lists fields hidden from JSON such as ownerModelId, so log output shows more than API
        // responses do.
        return "VariableRep [id=" + sk //$NON-NLS-1$
            + ", name=" + name //$NON-NLS-1$
            + ", description=" + description //$NON-NLS-1$
            + ", variableType=" + variableType //$NON-NLS-1$
            + ", variableTypeName=" + variableTypeName //$NON-NLS-1$
            + ", calculationType=" + calculationType //$NON-NLS-1$
            + ", calculationTypeName=" + calculationTypeName //$NON-NLS-1$
            + ", dataType=" + dataType //$NON-NLS-1$
            + ", dataTypeName=" + dataTypeName //$NON-NLS-1$
            + ", global=" + global //$NON-NLS-1$
            + ", coefficient=" + coefficient //$NON-NLS-1$
            + ", constValue=" + constValue //$NON-NLS-1$
            + ", parentVariableName=" + parentVariableName //$NON-NLS-1$
            + ", parentVariableId=" + parentVariableId //$NON-NLS-1$
            + ", rootParentVariableName=" + rootParentVariableName //$NON-NLS-1$
            + ", rootParentVariableName2=" + rootParentVariableName2 //$NON-NLS-1$
            + ", binValue=" + binValue //$NON-NLS-1$
            + ", textExpression=" + textExpression //$NON-NLS-1$
            + ", textExpression2=" + textExpression2 //$NON-NLS-1$
            + ", funcType=" + funcType //$NON-NLS-1$
            + ", funcTypeName=" + funcTypeName //$NON-NLS-1$
            + ", lagCount=" + lagCount //$NON-NLS-1$
            + ", knotValue1=" + knotValue1 //$NON-NLS-1$
            + ", parentVariableName2=" + parentVariableName2 //$NON-NLS-1$
            + ", parentVariable2Id=" + parentVariable2Id //$NON-NLS-1$
            + ", knotValue2=" + knotValue2 //$NON-NLS-1$
            + ", pwlGroupId=" + pwlGroupId //$NON-NLS-1$
            + ", pwlGroupName=" + pwlGroupName //$NON-NLS-1$
            + ", ageIndexByExp=" + ageIndexByExp //$NON-NLS-1$
            + ", ownerModelId=" + ownerModelId //$NON-NLS-1$
            + "]"; //$NON-NLS-1$
    }

    @Override
    @JsonIgnore
    public String getCompareId()
    {
        // The name alone is the identity that ComparableRep comparisons see, so sk, types and
        // expressions play no part, and a null name yields a null compare id.
        return this.name;
    }
}
