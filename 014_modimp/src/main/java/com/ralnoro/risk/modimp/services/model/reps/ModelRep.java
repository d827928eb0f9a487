/*
 * Carries one credit risk model between the REST layer and the services as a Jackson- and
 * Swagger-annotated bean. It holds the fields of every model form side by side: a constant value,
 * baseline strata, age variable and curves for hazard or curve models, from and to states for
 * transitional models, transition matrix settings and transitions, and a custom form expression,
 * with nothing here checking which ones a given form type fills in. Enum-valued fields get
 * JSON-hidden string-code accessors that convert to and from the constant names. Creation time
 * lives in the base class's modified-timestamp and updated-time slots, while the modified-by
 * accessors throw and are kept out of JSON by the class-level ignore list. Comparison keys come
 * from the model id.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.PackagableMipEntityBase;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@ApiModel(description="A credit risk model")
@JsonIgnoreProperties({"modifiedTimeStamp", "modifiedBy", "modifiedByName"})
public class ModelRep extends PackagableMipEntityBase implements ComparableRep{
    public static final int API_VERSION = 1;
    
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.model";
      
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
    
    // Starts at API_VERSION, but the setter accepts any value, so a deserialized rep reports
    // whatever version the input carried.
    @ApiModelProperty(value="Media type version. Supported values in the set {"+API_VERSION+"}.",readOnly=true)
    private Integer version = API_VERSION;
	
	@ApiModelProperty(value="Model Identificator", required=true)
	private String modelId;
	
	@ApiModelProperty(value="Model name", required=true)
	private String name;
	
	@ApiModelProperty("Description")
	private String description;
	
	@ApiModelProperty(value="Model form type", required=true)
	private ModelFormType formType;
	
	// Display text kept apart from formType; nothing in this class derives it from the enum or
	// keeps the two in step, and the same holds for resultVariableFormTypeName and tmxTypeName.
	@ApiModelProperty(value="Display name of model form type", readOnly=true)
	private String formTypeName;
	
	@ApiModelProperty("Model category")
	private String category; 
	
	@ApiModelProperty("Value of a constant model")
	private BigDecimal constValue;
	
	@ApiModelProperty("Baseline strata variable name of a proportional hazard model or a PD curves model")
	private String baselineStrataVariableName;
	
    @ApiModelProperty("Age variable name of a proportional hazard model or a PD curves model")
    private String ageVariableName;
	
    @ApiModelProperty("Curves of a proportional hazard model or a PD curves model")
    private HazardCurvesRep hazardCurves; 
    
	@ApiModelProperty("From-state of a transitional model")
	private String fromState;
	
	@ApiModelProperty("To-state of a transitional model")
	private String toState;
	
    @ApiModelProperty("Result variable type")
    private ModelResultVariableForm resultVariableFormType;
    
    @ApiModelProperty("Display name for result variable type")
    private String resultVariableFormTypeName;
	
	@ApiModelProperty(value="Result variable name", readOnly=true)
	private String resultVariableName;
	
	@ApiModelProperty("Interval of a TMX model")
	private String interval; 
   
    @ApiModelProperty("Interval name of a TMX model")
    private String intervalName; 
    
    @ApiModelProperty("Measures of goodness of fit of the model statistically")
	private String fitStatistics;
    
    @ApiModelProperty("Variables")
    private List<VariableRep> variables;

    @ApiModelProperty("Documentation link")
	private String documentationLink;
    
	// Kept out of JSON by JsonIgnore, so it is filled and read only through its accessors in code.
	@JsonIgnore
	private String externalId;
	
	@ApiModelProperty("The directory where a SAS Enterprise Miner model is loaded from")
	private String emModelFolder;
	
	@ApiModelProperty("The already generated code of a model")
	private String generatedCode;
	
	// Marks a model whose comparison id gets content package details appended (see
	// getAnnotatedCompareId); as a primitive it is false whenever input leaves it out.
	@ApiModelProperty(value="True for black-box models", readOnly=true)
	private boolean hidden;
	
    @ApiModelProperty("The transition matrix name used to group models into transition matrices")
   private String transitionMatrixName;
    
    @ApiModelProperty("The transition matrix type of a transition matrix model")
    private TmxType tmxType;
    
    @ApiModelProperty("Display name of the transition matrix type of a transition matrix model")
    private String tmxTypeName;
    
    @ApiModelProperty("The cumulative distribution function name of a transition matrix model")
    private String cdfName;
    
    @ApiModelProperty("The inverse cumulative distribution function name of a transition matrix model")
    private String invcdfName;
    
    @ApiModelProperty("The generated transition matrix")
    private ModelTransitionMatrixRep transitionMatrix;
    
	@ApiModelProperty("The transitions of a transition matrix model")
	private List<TmxTransitionRep> tmxTransitions;
	
	@ApiModelProperty("The custom model form expression")
	private String modelFormExpression;
      
	@Override
	public Integer getVersion() {
		return version;
	}
	public void setVersion(Integer version) {
		this.version = version;
	}	
	
	@Override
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
	
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	
	public String getModelId() {
	    return this.modelId;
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
	
    // Exposes formType as its enum constant name for code that handles types as strings, returning
    // null when no form type is set; the matching setter reverses it.
    @JsonIgnore
    public String getFormTypeCode() {
        return this.formType != null ? this.formType.name() : null;
    }
    // A null or empty code leaves formType as it was rather than clearing it, and a code that is
    // not an exact constant name makes Enum.valueOf throw IllegalArgumentException, so the code
    // must match a ModelFormType constant in case and spelling.
    @JsonIgnore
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
    
    public String getTransitionMatrixName() {
        return transitionMatrixName;
    }
    public void setTransitionMatrixName(String transitionMatrixName) {
        this.transitionMatrixName = transitionMatrixName;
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
    
    public String getResultVariableFormTypeName() {
        return resultVariableFormTypeName;
    }
    public void setResultVariableFormTypeName(String resultVariableFormTypeName) {
        this.resultVariableFormTypeName = resultVariableFormTypeName;
    }
    // Same string-code round trip as the form type code, applied to resultVariableFormType: null
    // when unset, and the setter below ignores null or empty codes and throws for names that are
    // not constants.
    @JsonIgnore
    public String getResultVariableFormTypeCode() {
        return this.resultVariableFormType != null ? this.resultVariableFormType.name() : null;
    }
    @JsonIgnore
    public void setResultVariableFormTypeCode(String resultVariableFormTypeCode) {
        if (StringUtils.isNotEmpty(resultVariableFormTypeCode)) {
            this.resultVariableFormType = ModelResultVariableForm.valueOf(resultVariableFormTypeCode);
        }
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
    
	// Risk-factor form values passed to these setters are discarded; the class has no field or
	// getter for them, so they never survive a round trip through this rep.
	@JsonIgnore
	public void setRiskFactorFormVariableId(Integer riskFactorFormVariableId) {
	    // No op - the property is ignored
	}
	@JsonIgnore
	public void setRiskFactorFormVariableName(String riskFactorFormVariableName) {
	    // No op - the property is ignored
	}
	@JsonIgnore
	public void setRiskFactorFormRootParentVariableName(String riskFactorFormRootParentVariableName) {
	    // No op - the property is ignored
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
    public String getIntervalName() {
        return intervalName;
    }
    public void setIntervalName(String intervalName) {
        this.intervalName = intervalName;
    }
	public String getExternalId() {
		return externalId;
	}
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}
	
	// The rep does not track who modified it: each of these four accessors throws, and the
	// class-level JsonIgnoreProperties keeps Jackson from touching modifiedBy and modifiedByName.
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
	
	// Creation time is stored in the base class's modified-timestamp slot; modifiedTimeStamp
	// itself is ignored for JSON, so the value appears under this creation property instead.
	@ApiModelProperty(value="Creation timestamp",readOnly=true)
	public String getCreationTimeStamp() {
		return super.getModifiedTimeStamp();
	}
	public void setCreationTimeStamp(String timestamp) {
		super.setModifiedTimeStamp(timestamp);
	}
	
	// A second JSON-hidden alias for the same stored string, so setting the timestamp through
	// either creation or created setter changes what both getters return.
	@JsonIgnore
	public String getCreatedTimeStamp() {
		return super.getModifiedTimeStamp();
	}
	public void setCreatedTimeStamp(String timestamp) {
		super.setModifiedTimeStamp(timestamp);
	}
	
	// Maps creation time onto the base class's updated time, a Timestamp held separately from the
	// string timestamps above; neither pair updates the other here.
	@JsonIgnore
	public Timestamp getCreatedTime() {
		return super.getUpdatedTime();
	}
	public void setCreatedTime(Timestamp updatedTime) {
		super.setUpdatedTime(updatedTime);
	}
	
	public boolean isHidden() {
		return hidden;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public TmxType getTmxType() {
        return tmxType;
    }
    public void setTmxType(TmxType tmxType) {
        this.tmxType = tmxType;
    }
    
    public String getTmxTypeName() {
        return tmxTypeName;
    }
    public void setTmxTypeName(String tmxTypeName) {
        this.tmxTypeName = tmxTypeName;
    }
	
    public String getCdfName() {
        return cdfName;
    }
    public void setCdfName(String cdfName) {
        this.cdfName = cdfName;
    }
    
    public String getInvcdfName() {
        return invcdfName;
    }
    public void setInvcdfName(String invcdfName) {
        this.invcdfName = invcdfName;
    }
	
	// The matching key is the model id alone, so two reps with the same id but different names or
	// forms share a key; getAnnotatedCompareId adds package details for hidden models.
	@Override
	@JsonIgnore
	public String getCompareId() {
		return modelId;
	}
	
	// Visible models, and hidden ones without a content package, return the plain model id. A
	// hidden model in a package gets the package name and version appended with no separator
	// between them: model id M1, package name P and version 2 give "M1 (P2)".
	@JsonIgnore
	public String getAnnotatedCompareId() {
		if (hidden) {
			return (getContentPackage() != null ? String.format("%s (%s%s)", modelId, getContentPackageName(), getContentPackageVersion()) : modelId);
		}
		return modelId;
	}
	
	public String getEmModelFolder() {
	    return emModelFolder;
	}
	
	public void setEmModelFolder(String emModelFolder) {
	    this.emModelFolder = emModelFolder;
	}
	
	public String getGeneratedCode() {
		return generatedCode;
	}
	public void setGeneratedCode(String code) {
		this.generatedCode = code;
	}
	public ModelTransitionMatrixRep getTransitionMatrix() {
	    return transitionMatrix;
	}
	public void setTransitionMatrix(ModelTransitionMatrixRep transitionMatrix) {
	    this.transitionMatrix = transitionMatrix;
	}
	public List<TmxTransitionRep> getTmxTransitions() {
		return tmxTransitions;
	}
	public void setTmxTransitions(List<TmxTransitionRep> tmxTransitions) {
		this.tmxTransitions = tmxTransitions;
	}
	// Overridden only to add JsonIgnore, so the package is not serialized with the model but stays
	// reachable for getAnnotatedCompareId.
	@Override
	@JsonIgnore
	public ContentPackageRep getContentPackage() {
		return super.getContentPackage();
	}
	
	public String getModelFormExpression() {
		return modelFormExpression;
	}
	
	public void setModelFormExpression(String modelFormExpression) {
		this.modelFormExpression = modelFormExpression;
	}
	
	// Delegates to the form type, so formType must be set before calling; with a null form type
	// the call throws NullPointerException.
	@JsonIgnore
    public boolean hasCode() {
        return formType.hasCode();
    }
	
	// Transitional means both states are non-blank, and whitespace-only counts as blank, so
	// fromState "A" with toState " " gives false.
	@JsonIgnore
	public boolean isTransitionalModel() {
	   return !StringUtils.isBlank(fromState) && !StringUtils.isBlank(toState);
	}
	
    // Labels the base class's sk value as getId() in the text.
    @Override
    public String toString() {
        return "ModelRep [modelId=" + modelId + ", name=" + name
                + ", formType=" + formType + ", hidden=" + hidden
                + ", getId()=" + getSk() + "]";
    }
}
