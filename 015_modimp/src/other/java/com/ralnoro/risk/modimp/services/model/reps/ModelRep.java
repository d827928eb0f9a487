/*
 * Model resource exchanged as JSON: identity, form type, result variable, risk-factor form
 * variable, hazard curves, state transition, variables and generated code. The two enums,
 * ModelFormType and ModelResultVariableForm, can also be read and written by constant name through
 * the Code accessors. Audit data is reshaped: the inherited modified-by fields are disabled, and
 * the inherited modified timestamp and updated time are exposed as created values instead.
 * getCompareId uses modelId, so models are matched by that string and not by the base id.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.codegen.types.ModelFormType;
import com.ralnoro.risk.codegen.types.ModelResultVariableForm;
import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * These three inherited properties are left out of Jackson output. Without this, serializing would
 * call getModifiedBy and getModifiedByName, which throw, and modifiedTimeStamp would duplicate
 * createdTimeStamp.
 */
@JsonIgnoreProperties({ "modifiedTimeStamp", "modifiedBy", "modifiedByName" })
public class ModelRep extends SecuredMipEntityBase implements ComparableRep {
	public static final String MODEL_MEDIA_TYPE = "application/vnd.sas.modimp.rest.model";

	private String modelId;
	private String name;
	private String description;
	private String developer;
	private ModelFormType formType;
	private String formTypeName;
	private String category;

	private BigDecimal constValue;

	private String baselineStrataVariableName;

	private String ageVariableName;

	// Null unless set; ModelRep never creates it.
	private HazardCurvesRep hazardCurves;

	// fromState and toState are plain strings, with no check that they differ or are set together.
	private String fromState;
	private String toState;

	// Null until set; the Code accessors below read and write it by constant name.
	private ModelResultVariableForm resultVariableFormType;
	private String resultVariableName;

	// A primitive int, so it reads 0 until set rather than null.
	private int riskFactorFormVariableId;
	private String riskFactorFormVariableName;
	private String riskFactorFormRootParentVariableName;

	private String interval;

	private String fitStatistics;

	// Stored as given; the setter keeps the caller's list reference.
	private List<VariableRep> variables;

	private String documentationLink;

	private String externalId;

	private String emModelFolder;

	// Not printed by toString; it is set and read only through the accessors at the end of the
	// class.
	private String generatedCode;

	public String getName() {
		return name;
	}

	public void setName(String modelName) {
		this.name = modelName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeveloper() {
		return developer;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public ModelFormType getFormType() {
		return formType;
	}

	public void setFormType(ModelFormType modelForm) {
		this.formType = modelForm;
	}

	public String getFormTypeName() {
		return formTypeName;
	}

	public void setFormTypeName(String formName) {
		this.formTypeName = formName;
	}

	// Returns the constant name of formType, or null when formType is null.
	public String getFormTypeCode() {
		return formType != null ? formType.name() : null;
	}

	// Null or empty input leaves formType unchanged. Any other text must equal a ModelFormType
	// constant name exactly, because valueOf throws IllegalArgumentException otherwise.
	// setFormType and this method write the same field, so the later call wins.
	public void setFormTypeCode(String typeCode) {
		if (StringUtils.isNotEmpty(typeCode)) {
			this.formType = ModelFormType.valueOf(typeCode);
		}
	}

	public String getBaselineStrataVariableName() {
		return baselineStrataVariableName;
	}

	public void setBaselineStrataVariableName(String baselineStrata) {
		this.baselineStrataVariableName = baselineStrata;
	}

	public String getAgeVariableName() {
		return ageVariableName;
	}

	public void setAgeVariableName(String ageVariableName) {
		this.ageVariableName = ageVariableName;
	}

	public String getFromState() {
		return fromState;
	}

	public void setFromState(String fromState) {
		this.fromState = fromState;
	}

	public String getToState() {
		return toState;
	}

	public void setToState(String toState) {
		this.toState = toState;
	}

	public ModelResultVariableForm getResultVariableFormType() {
		return resultVariableFormType;
	}

	public void setResultVariableFormType(ModelResultVariableForm resultVariableFormType) {
		this.resultVariableFormType = resultVariableFormType;
	}

	// Uses the same name mapping as getFormTypeCode, but @JsonIgnore keeps this pair out of JSON,
	// so the result form travels only as the enum property.
	@JsonIgnore
	public String getResultVariableFormTypeCode() {
		return resultVariableFormType != null ? resultVariableFormType.name() : null;
	}

	// Null or empty input is ignored; an unknown name makes ModelResultVariableForm.valueOf throw
	// IllegalArgumentException.
	@JsonIgnore
	public void setResultVariableFormTypeCode(String resultVariableFormTypeCode) {
		if (StringUtils.isNotEmpty(resultVariableFormTypeCode))
			this.resultVariableFormType = ModelResultVariableForm.valueOf(resultVariableFormTypeCode);
	}

	public String getResultVariableName() {
		return resultVariableName;
	}

	public void setResultVariableName(String resultVariableName) {
		this.resultVariableName = resultVariableName;
	}

	public String getFitStatistics() {
		return fitStatistics;
	}

	public void setFitStatistics(String fitStatistics) {
		this.fitStatistics = fitStatistics;
	}

	public String getDocumentationLink() {
		return documentationLink;
	}

	public void setDocumentationLink(String documentationUrl) {
		this.documentationLink = documentationUrl;
	}

	public int getRiskFactorFormVariableId() {
		return riskFactorFormVariableId;
	}

	public void setRiskFactorFormVariableId(int riskFactorFormVariableId) {
		this.riskFactorFormVariableId = riskFactorFormVariableId;
	}

	public String getRiskFactorFormVariableName() {
		return riskFactorFormVariableName;
	}

	public void setRiskFactorFormVariableName(String riskFactorFormVariableName) {
		this.riskFactorFormVariableName = riskFactorFormVariableName;
	}

	public String getRiskFactorFormRootParentVariableName() {
		return riskFactorFormRootParentVariableName;
	}

	public void setRiskFactorFormRootParentVariableName(String riskFactorFormRootParentVariableName) {
		this.riskFactorFormRootParentVariableName = riskFactorFormRootParentVariableName;
	}

	public List<VariableRep> getVariables() {
		return variables;
	}

	public void setVariables(List<VariableRep> variables) {
		this.variables = variables;
	}

	public HazardCurvesRep getHazardCurves() {
		return hazardCurves;
	}

	public void setHazardCurves(HazardCurvesRep hazardCurves) {
		this.hazardCurves = hazardCurves;
	}

	public BigDecimal getConstValue() {
		return constValue;
	}

	public void setConstValue(BigDecimal constValue) {
		this.constValue = constValue;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	// Modified-by fields are unsupported on this type: each of the four accessors below throws
	// UnsupportedOperationException, and @JsonIgnoreProperties keeps Jackson from calling them.
	@Override
	public String getModifiedBy() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setModifiedBy(String modifiedBy) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getModifiedByName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setModifiedByName(String modifiedByName) {
		throw new UnsupportedOperationException();
	}

	// The created timestamp is stored in the inherited modified timestamp, so createdTimeStamp in
	// JSON carries the value that modifiedTimeStamp would have.
	public String getCreatedTimeStamp() {
		return getModifiedTimeStamp();
	}

	public void setCreatedTimeStamp(String timestamp) {
		setModifiedTimeStamp(timestamp);
	}

	// Delegates to the inherited updated time, and setCreatedTime writes the same value, so on
	// this type created and updated time read and write one inherited value.
	@JsonIgnore
	public Timestamp getCreatedTime() {
		return getUpdatedTime();
	}

	public void setCreatedTime(Timestamp updatedTime) {
		setUpdatedTime(updatedTime);
	}

	// Matching uses the modelId string, not the id held by the base class.
	@Override
	@JsonIgnore
	public String getCompareId() {
		return modelId;
	}

	public String getEmModelFolder() {
		return emModelFolder;
	}

	public void setEmModelFolder(String emModelFolder) {
		this.emModelFolder = emModelFolder;
	}

	// Lists most fields and nests hazardCurves and each VariableRep through their own toString;
	// generatedCode and the base-class fields are left out.
	@Override
	public String toString() {
		return "ModelRep [modelId=" + modelId + ", name=" + name + ", description=" + description + ", developer="
				+ developer + ", formType=" + formType + ", formTypeName=" + formTypeName + ", category=" + category
				+ ", constValue=" + constValue + ", baselineStrataVariableName=" + baselineStrataVariableName
				+ ", ageVariableName=" + ageVariableName + ", hazardCurves=" + hazardCurves + ", fromState=" + fromState
				+ ", toState=" + toState + ", resultVariableFormType=" + resultVariableFormType + ", resultVariableName="
				+ resultVariableName + ", riskFactorFormVariableId=" + riskFactorFormVariableId
				+ ", riskFactorFormVariableName=" + riskFactorFormVariableName
				+ ", riskFactorFormRootParentVariableName=" + riskFactorFormRootParentVariableName + ", interval="
				+ interval + ", fitStatistics=" + fitStatistics + ", variables=" + variables + ", documentationLink="
				+ documentationLink + ", externalId=" + externalId + ", emModelFolder=" + emModelFolder + "]";
	}

	/**
	 * @return the generatedCode
	 */
	public String getGeneratedCode() {
		return generatedCode;
	}

	/**
	 * @param code
	 *            the generatedCode to set
	 */
	public void setGeneratedCode(String code) {
		generatedCode = code;
	}

}
