/*
 * Holds one model as it is read from or written to an export, as a bean whose getters and setters
 * a JSON mapper drives. Most members only store a value. The exceptions are few: the code
 * accessors turn the two enum fields into their constant names and back, and the risk-factor
 * setters discard their input. The modified-by accessors always throw, and the creation-time
 * accessors read and write the modified and updated time held in the base class.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.codegen.types.TmxType;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

public class Model24 extends ModelingSystemMipEntityBase24
{
    private String modelId;
    private String name;
    private String description;
    /**
     * Stored as the enum itself; getFormTypeCode and setFormTypeCode offer the same value as its
     * constant name for callers that hold a string.
     */
    private ModelFormType formType;
	private String category;
	private BigDecimal constValue;
	private String baselineStrataVariableName;
	private String ageVariableName;
	private HazardCurves24 hazardCurves;
	private String fromState;
	private String toState;
	/**
	 * Kept as the enum; getResultVariableFormTypeCode and setResultVariableFormTypeCode give and
	 * take its constant name.
	 */
	private ModelResultVariableForm resultVariableFormType;
	private String resultVariableName;
	private String interval;
	private String fitStatistics;
	/**
	 * The setter stores the list it is given, with no copy, so later changes to that list show up
	 * in this model.
	 */
	private List<Variable24> variables;
	private String documentationLink;
	@JsonIgnore private String externalId;
	private String emModelFolder;
	private String generatedCode;
	/**
	 * Primitive, so a model whose input leaves this out is not hidden (false).
	 */
	private boolean hidden;
	private String transitionMatrixName;
	private TmxType tmxType;
	private String cdfName;
	private String invcdfName;
	private ModelTransitionMatrix24 transitionMatrix;
	private List<TmxTransition24> tmxTransitions;
	private String modelFormExpression;
	
	@Override
	public String getName()
	{
		return name;
	}
	public void setName(String modelName)
	{
		this.name = modelName;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getCategory()
	{
		return category;
	}
	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getModelId()
	{
		return modelId;
	}
	public void setModelId(String modelId)
	{
		this.modelId = modelId;
	}

	public ModelFormType getFormType()
	{
		return formType;
	}
	public void setFormType(ModelFormType modelForm)
	{
		this.formType = modelForm;
	}
	@JsonIgnore
	public String getFormTypeCode()
	{
		return formType != null ? formType.name() : null;
	}
	@JsonIgnore
	public void setFormTypeCode(String typeCode)
	{
		// Null or empty input leaves formType unchanged, so a missing code never clears a type set
		// earlier. Any other string must match a ModelFormType constant exactly, or Enum.valueOf
		// throws IllegalArgumentException.
		if (StringUtils.isNotEmpty(typeCode))
			formType = ModelFormType.valueOf(typeCode);
	}
	public String getBaselineStrataVariableName()
	{
		return baselineStrataVariableName;
	}
	public void setBaselineStrataVariableName(String baselineStrata)
	{
		this.baselineStrataVariableName = baselineStrata;
	}
	public String getAgeVariableName()
	{
		return this.ageVariableName; 
	}
	public void setAgeVariableName(String ageVariableName)
	{
		this.ageVariableName = ageVariableName;
	}
	public String getTransitionMatrixName()
	{
		return this.transitionMatrixName; 
	}
	public void setTransitionMatrixName(String transitionMatrixName)
	{
		this.transitionMatrixName = transitionMatrixName;
	}
	public String getFromState()
	{
		return this.fromState; 
	}
	public void setFromState(String fromState)
	{
		this.fromState = fromState;
	}
	public String getToState()
	{
		return this.toState; 
	}
	public void setToState(String toState)
	{
		this.toState = toState;
	}
	public ModelResultVariableForm getResultVariableFormType()
	{
		return resultVariableFormType;
	}
	public void setResultVariableFormType(ModelResultVariableForm resultVariableFormType)
	{
		this.resultVariableFormType = resultVariableFormType;
	}
	@JsonIgnore
	public String getResultVariableFormTypeCode()
	{
		return resultVariableFormType != null ? resultVariableFormType.name() : null;
	}
	@JsonIgnore
	public void setResultVariableFormTypeCode(String resultVariableFormTypeCode)
	{
		// Empty or null keeps the current value; an unknown name makes valueOf throw
		// IllegalArgumentException, exactly as in setFormTypeCode.
		if (StringUtils.isNotEmpty(resultVariableFormTypeCode))
			resultVariableFormType = ModelResultVariableForm.valueOf(resultVariableFormTypeCode);
	}
	public String getResultVariableName()
	{
		return resultVariableName;
	}
	public void setResultVariableName(String resultVariableName)
	{
		this.resultVariableName = resultVariableName;
	}
	public String getFitStatistics()
	{
		return fitStatistics;
	}
	public void setFitStatistics(String fitStatistics)
	{
		this.fitStatistics = fitStatistics;
	}
	public String getDocumentationLink()
	{
		return documentationLink;
	}
	public void setDocumentationLink(String documentationUrl)
	{
		this.documentationLink = documentationUrl;
	}
    /**
     * None of the three risk-factor setters stores anything, and no field holds their values, so a
     * model built through this class keeps no risk-factor form data.
     */
    @JsonIgnore
	public void setRiskFactorFormVariableId(Integer riskFactorFormVariableId)
	{
    	// ignore during conversion
	}
	@JsonIgnore
	public void setRiskFactorFormVariableName(String riskFactorFormVariableName)
	{
    	// ignore during conversion
	}
    @JsonIgnore
    public void setRiskFactorFormRootParentVariableName(String riskFactorFormRootParentVariableName)
	{	
    	// ignore during conversion
	}
	public List<Variable24> getVariables()
	{
		return variables;
	}
	public void setVariables(List<Variable24> variables)
	{
		this.variables = variables;
	}
	public HazardCurves24 getHazardCurves()
	{
		return hazardCurves;
	}
	public void setHazardCurves(HazardCurves24 hazardCurves)
	{
		this.hazardCurves = hazardCurves;
	}
	public BigDecimal getConstValue()
	{
		return constValue;
	}
	
	public void setConstValue(BigDecimal constValue)
	{
		this.constValue = constValue;
	}
	
	public String getInterval()
	{
		return interval;
	}
	public void setInterval(String interval)
	{
		this.interval = interval;
	}
	public String getExternalId()
	{
		return externalId;
	}
	
	public void setExternalId(String externalId)
	{
		this.externalId = externalId;
	}

	/**
	 * All four modified-by accessors throw UnsupportedOperationException, so any code that reads
	 * or writes modifiedBy or modifiedByName on a Model24 fails at that call.
	 */
	@Override
	public String getModifiedBy()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setModifiedBy(String modifiedBy)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getModifiedByName()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setModifiedByName(String modifiedByName)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Creation time has no field of its own. It is read from the inherited modified timestamp, so
	 * a model reports the same value for both.
	 */
	@ApiModelProperty(value = "Creation timestamp", readOnly = true)
	public String getCreationTimeStamp()
	{
		return getModifiedTimeStamp();
	}

	/**
	 * Writes the shared modified timestamp, so setting the creation time also replaces the
	 * modified time, and whichever of the two setters runs last wins.
	 */
	public void setCreationTimeStamp(String timestamp)
	{
		setModifiedTimeStamp(timestamp);
	}

    @JsonIgnore 
    public String getCreatedTimeStamp()
	{
		return getModifiedTimeStamp();
	}

    /**
     * Also writes the modified timestamp. Input carrying createdTimeStamp, creationTimeStamp and
     * modifiedTimeStamp therefore ends up with one value, the last one set.
     */
    public void setCreatedTimeStamp(String timestamp)
	{
		setModifiedTimeStamp(timestamp);
	}

    @JsonIgnore 
    public Timestamp getCreatedTime()
	{
		return getUpdatedTime();
	}

	/**
	 * Writes the inherited updated time, so this and setUpdatedTime overwrite each other.
	 */
	public void setCreatedTime(Timestamp updatedTime)
	{
		setUpdatedTime(updatedTime);
	}

	public boolean isHidden()
	{
		return hidden;
	}
	
	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public TmxType getTmxType()
	{
		return tmxType;
	}
	
	public void setTmxType(TmxType tmxType)
	{
		this.tmxType = tmxType;
	}

	public String getCdfName()
	{
		return cdfName;
	}
	
	public void setCdfName(String cdfName)
	{
		this.cdfName = cdfName;
	}

	public String getInvcdfName()
	{
		return invcdfName;
	}
	
	public void setInvcdfName(String invcdfName)
	{
		this.invcdfName = invcdfName;
	}
	
	public String getEmModelFolder()
	{
		return emModelFolder;
	}

	public void setEmModelFolder(String emModelFolder)
	{
		this.emModelFolder = emModelFolder;
	}

	public String getGeneratedCode()
	{
		return generatedCode;
	}

	public void setGeneratedCode(String code)
	{
		this.generatedCode = code;
	}

	public ModelTransitionMatrix24 getTransitionMatrix()
	{
		return transitionMatrix;
	}
	
	public void setTransitionMatrix(ModelTransitionMatrix24 transitionMatrix)
	{
		this.transitionMatrix = transitionMatrix;
	}

	public List<TmxTransition24> getTmxTransitions()
	{
		return tmxTransitions;
	}
	
	public void setTmxTransitions(List<TmxTransition24> tmxTransitions)
	{
		this.tmxTransitions = tmxTransitions;
	}

	public String getModelFormExpression()
	{
		return modelFormExpression;
	}
	
	public void setModelFormExpression(String modelFormExpression)
	{
		this.modelFormExpression = modelFormExpression;
	}
}
