package com.ralnoro.risk.modinv.rest.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * REST view of model.
 *  
 */
public class ModelRep implements SecurityObject {
	/**
	 * Media type for a model resource.
	 */
	public static final String MODEL_MEDIA_TYPE = "application/vnd.sas.modinv.rest.model";
	
	private int id;
	private String modelId;
	private String name;
	private String description;
	private String developer;
	/**
	 * formType holds the enum value and formTypeName its display text; they are set separately.
	 */
	private ModelFormType formType;
	private String formTypeName;
	private BigDecimal constValue;
	private String baselineStrataVariableName;
	private String ageVariableName;
	private HazardCurvesRep hazardCurves;
	private String fromState;
	private String toState;
	private ModelResultVariableForm resultVariableFormType;
	private String resultVariableName;
	private int riskFactorFormVariableId;
	private String riskFactorFormVariableName;
	private String riskFactorFormRootParentVariableName;
	private String interval;
	private String fitStatistics;
	private List<VariableRep> variables;
	private String documentationLink;
	private List<CustomAttributeRep> customAttributes;
	private String createdBy;
    private String createdByName;
	private Timestamp createdTime;

    /**
     * Hidden field; links are written only through getLinks.
     */
    @JsonIgnore
	private List<Link> _links = new ArrayList<Link>();

	/**
	 * Model primary key.
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Model primary key.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Model name.
	 */
	public String getName() {
		return name;
	}
	
	/** 
	 * Model name.
	 */
	public void setName(String modelName) {
		this.name = modelName;
	}

	/**
	 * Model description.
	 */
	public String getDescription() {
		return description;
	}
	
	/** 
	 * Model description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Model developer.
	 */
	public String getDeveloper() {
		return developer;
	}
	
	/** 
	 * Model developer.
	 */
	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	/**
	 * Creation time.
	 */
	public String getCreatedTimeStamp() {
		return createdTime != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp(createdTime): null;
	}
	
    /**
     * Creation time.
     */
	public void setCreatedTimeStamp(String timestamp) {
		this.createdTime = (timestamp != null ? 			
				new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(timestamp).getMillis()): 
					null);
	}
	
    /**
     * Creation time.
     */
    @JsonIgnore
    public Timestamp getCreatedTime() {
		return createdTime;
	}
	
	/**
	 * Creation time.
	 */
	public void setCreatedTime(Timestamp updatedTime) {
		this.createdTime = updatedTime;
	}

	/**
	 * Created by.
	 */
	@Override
	public String getCreatedBy() {
		return createdBy;
	}
	
	/** 
	 * Created by.
	 */
	public void setCreatedBy(String updatedByUser) {
		this.createdBy = updatedByUser;
	}
	
	/** 
	 * Created by name.
	 */
	public String getCreatedByName() {
        return createdByName;
    }
    
    /** 
     * Created by name.
     */
    public void setCreatedByName(String modifiedByName) {
        this.createdByName = modifiedByName;
    }
	
	/**
	 * Model ID.
	 */
	public String getModelId() {
		return modelId;
	}
	
	/** 
	 * Developer identifier.
	 */
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}
	
	/**
	 * Model methodology or algorithm.
	 */
	public ModelFormType getFormType() {
		return formType;
	}
	
	/** 
	 * Model methodology or algorithm.
	 */
	public void setFormType(ModelFormType modelForm) {
		this.formType = modelForm;
	}

	/** 
	 * Model methodology or algorithm. Descriptive.
	 */
	public String getFormTypeName() {
		return formTypeName;
	}
	
	/** 
	 * Model methodology or algorithm. Descriptive.
	 */
	public void setFormTypeName(String formName) {
		this.formTypeName = formName;
	}

	/**
	 * Baseline strata variable name.
	 */
	public String getBaselineStrataVariableName() {
		return baselineStrataVariableName;
	}
	
	/** 
	 * Baseline strata variable name.
	 */
	public void setBaselineStrataVariableName(String baselineStrata) {
		this.baselineStrataVariableName = baselineStrata;
	}
	
	/**
	 * Name of the variable for loan age.
	 */
	public String getAgeVariableName() {
		return ageVariableName;
	}
	
	/** 
	 * Name of the variable for loan age.
	 */
	public void setAgeVariableName(String ageVariableName) {
		this.ageVariableName = ageVariableName;
	}
	
	/**
	 * Transition matrix state from value.
	 */
	public String getFromState() {
		return fromState;
	}
	
	/** 
	 * Transition matrix state from value.
	 */
	public void setFromState(String fromState) {
		this.fromState = fromState;
	}
	
	/**
	 * Transition matrix state to value.
	 */
	public String getToState() {
		return toState;
	}
	/** 
	 * Transition matrix state to value.
	 */
	public void setToState(String toState) {
		this.toState = toState;
	}
	
	/**
	 * Specified Model Result Variable
	 */
	public ModelResultVariableForm getResultVariableFormType() {
		return resultVariableFormType;
	}
	
	/** 
	 * Specified Model Result Variable
	 */
	public void setResultVariableFormType(ModelResultVariableForm resultVariableFormType) {
		this.resultVariableFormType = resultVariableFormType;
	}

	/**
	 * Name of the model result variable.
	 */
    public String getResultVariableName() {
        return resultVariableName;
    }
    
	/**
	 * Name of the model result variable.
	 */
    public void setResultVariableName(String resultVariableName) {
        this.resultVariableName = resultVariableName;
    }
	
	/** 
	 * Summary of model fit statistics
	 */
	public String getFitStatistics() {
		return fitStatistics;
	}
	
	/** 
	 * Summary of model fit statistics
	 */
	public void setFitStatistics(String fitStatistics) {
		this.fitStatistics = fitStatistics;
	}
	
	/** 
	 * Location of model documentation
	 */
	public String getDocumentationLink() {
		return documentationLink;
	}
	
	/** 
	 * Location of model documentation
	 */
	public void setDocumentationLink(String documentationUrl) {
		this.documentationLink = documentationUrl;
	}

	/**
	 * ID of risk factor form variable.
	 */
	public int getRiskFactorFormVariableId() {
	    return riskFactorFormVariableId;
	}

	/** ID of risk factor form variable. */
	public void setRiskFactorFormVariableId(int riskFactorFormVariableId) {
		this.riskFactorFormVariableId = riskFactorFormVariableId;
	}

	/** Name of risk factor form variable */
	public String getRiskFactorFormVariableName() {
		return riskFactorFormVariableName;
	}

	/** Name of risk factor form variable */
	public void setRiskFactorFormVariableName(String riskFactorFormVariableName) {
		this.riskFactorFormVariableName = riskFactorFormVariableName;
	}

	/** Name of risk factor form variable's root parent */
	public String getRiskFactorFormRootParentVariableName() {
		return riskFactorFormRootParentVariableName;
	}

	/** Name of risk factor form variable's root parent */
	public void setRiskFactorFormRootParentVariableName(String riskFactorFormRootParentVariableName) {
		this.riskFactorFormRootParentVariableName = riskFactorFormRootParentVariableName;
	}

	/**
	 * List of model variables.
	 */
    public List<VariableRep> getVariables() {
        return variables;
    }

	/**
	 * List of model variables.
	 */
    public void setVariables(List<VariableRep> variables) {
        this.variables = variables;
    }

    /**
     * Hazard curve table used for hazard modeling
     */
	public HazardCurvesRep getHazardCurves() {
		return hazardCurves;
	}

    /**
     * Hazard curve table used for hazard modeling
     */
	public void setHazardCurves(HazardCurvesRep hazardCurves) {
		this.hazardCurves = hazardCurves;
	}
	
	/**
	 * Constant value for CONSTANT model.
	 */
	public BigDecimal getConstValue() {
		return constValue;
	}

	/** 
	 * Constant value for CONSTANT model.
	 */
	public void setConstValue(BigDecimal constValue) {
		this.constValue = constValue;
	}

	/**
	 * Name of the variable for transition probability interval.
	 */
    public String getInterval() {
        return interval;
    }

	/**
	 * Name of the variable for transition probability interval.
	 */
    public void setInterval(String interval) {
        this.interval = interval;
    }
    
    public List<CustomAttributeRep> getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(List<CustomAttributeRep> customAttributes) {
        this.customAttributes = customAttributes;
    }
	
    public void setLinks(List<Link> links) {
		_links = links;
	}
	
	/**
	 * Hidden so JSON binds links through the list overload; a null Links clears the list.
	 */
	@JsonIgnore
	public void setLinks(Links links) {
		_links = (links == null ? null : links.getLinks());
	}

	@JsonProperty
	public List<Link> getLinks() {
		return _links;
	}

	/**
	 * Leaves out description, formTypeName, documentationLink and links.
	 */
	@Override
	public String toString() {
		return "ModelRep [id=" + id + ", modelId=" + modelId + ", name="
				+ name + ", developer=" + developer + ", formType=" + formType
				+ ", constValue=" + constValue + ", baselineStrataVariableName="
				+ baselineStrataVariableName + ", ageVariableName="
				+ ageVariableName + ", hazardCurves=" + hazardCurves
				+ ", fromState=" + fromState + ", toState=" + toState
				+ ", resultVariableFormType=" + resultVariableFormType
				+ ", resultVariableName=" + resultVariableName
				+ ", riskFactorFormVariableId=" + riskFactorFormVariableId
				+ ", riskFactorFormVariableName="+ riskFactorFormVariableName
				+ ", riskFactorFormRootParentVariableName="+ riskFactorFormRootParentVariableName
                + ", interval=" + interval
				+ ", fitStatistics=" + fitStatistics + ", variables="
				+ variables + ", customAttributes=" + customAttributes
				+ ", createdBy=" + createdBy + ", createdTime=" + createdTime
				+ "]";
	}
}
