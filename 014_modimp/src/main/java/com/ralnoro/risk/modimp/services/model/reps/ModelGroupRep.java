package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.PackagableMipEntityBase;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Model group representation; its compare id is the group name.
 */
@ApiModel( description = "An assembly of atomic models and the user-defined logic that coordinates the relationship among them" )
public class ModelGroupRep extends PackagableMipEntityBase implements ComparableRep
{
	public static final int API_VERSION = 1;
	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.model.group";
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	/**
	 * Length limits are declared here but not enforced by these setters.
	 */
	public static final int NAME_MAX_LENGTH = 32;
	public static final int DESCRIPTION_MAX_LENGTH = 256;

	@ApiModelProperty( value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true )
	private Integer version = API_VERSION;

	@ApiModelProperty( value = "Model group name", required = true )
	private String name;

	@ApiModelProperty( value = "Description" )
	private String description;

	@ApiModelProperty( value = "Model count", readOnly = true )
	private int modelCount;

	@ApiModelProperty(value = "True if a model group is Monte Carlo simulation")
	private boolean monteCarlo;

	@ApiModelProperty(value = "Model group kind")
	private ModelGroupKind kind = ModelGroupKind.evaluation;

	@ApiModelProperty(value= "Model group kind name", readOnly = true)
	private String kindName;
	
	@ApiModelProperty( value = "Model group UDL" )
	private UdlRep udl;
	
	@ApiModelProperty(value = "Models used in model group")
	private List<ModelGroupModelRep> modelGroupModels;

	@ApiModelProperty(value= "Transition matrices")
	private List<ModelTransitionMatrixRep> transitionMatrices;

	@ApiModelProperty(value = "True for black-box model groups", readOnly = true)
	private boolean hidden;

	@ApiModelProperty(value = "Risk data objects used in model group")
	private List<RiskDataObjectRep> riskDataObjects;
	
	@ApiModelProperty(value = "Function sets used")
	private List<FunctionSetRep> functionSets;

	@ApiModelProperty( value = "Cash-flow legs" )
	private List<CashFlowLegRep> cashFlowLegs;

	@Override
	public Integer getVersion()
	{
		return version;
	}

	public void setVersion( Integer version )
	{
		this.version = version;
	}

	/**
	 * Gets the model group name
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the model group name
	 * 
	 * @param modelGroupName the model group name
	 */
	public void setName( String modelGroupName )
	{
		this.name = modelGroupName;
	}

	/**
	 * Gets the number of models contained in this model group
	 */
	public int getModelCount()
	{
		return modelCount;
	}

	/**
	 * Sets the number of models contained in this model group
	 * 
	 * @param modelCount number of models
	 */
	public void setModelCount( int modelCount )
	{
		this.modelCount = modelCount;
	}

	public ModelGroupKind getKind()
	{
		return kind;
	}

	
	public void setKind(ModelGroupKind kind)
	{
		this.kind = kind;
	}

	public String getKindName()
	{
		return kindName;
	}

	
	public void setKindName(String kindName)
	{
		this.kindName = kindName;
	}

	
	/**
	 * Gets the UDL
	 */
	public UdlRep getUdl()
	{
		return udl;
	}

	/**
	 * Sets the UDL
	 * 
	 * @param udl the UDL
	 */
	public void setUdl( UdlRep  udl )
	{
		this.udl = udl;
	}

	/**
	 * Gets the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the description
	 * 
	 * @param description group description
	 */
	public void setDescription( String description )
	{
		this.description = description;
	}

	/**
	 * Gets model group models
	 */
	public List<ModelGroupModelRep> getModelGroupModels()
	{
		return modelGroupModels;
	}

	/**
	 * Return true for black-box model group
	 */
	public boolean isHidden()
	{
		return hidden;
	}

	/**
	 * Sets model group hidden status
	 * 
	 * @param hidden - true for black-box model group
	 */
	public void setHidden( boolean hidden )
	{
		this.hidden = hidden;
	}

	/**
	 * Sets model group models
	 * 
	 * @param modelGroupModelReps the model group models
	 */
	public void setModelGroupModels( List<ModelGroupModelRep> modelGroupModelReps )
	{
		this.modelGroupModels = modelGroupModelReps;
	}

	/**
	 * Gets transition matrices
	 */
	public List<ModelTransitionMatrixRep> getTransitionMatrices()
	{
		return transitionMatrices;
	}

	/**
	 * @param transitionMatrices the transition matrices
	 */
	public void setTransitionMatrices( List<ModelTransitionMatrixRep> transitionMatrices )
	{
		this.transitionMatrices = transitionMatrices;
	}

	/**
	 * Returns true if this model group is a Monte Carlo simulation
	 */
	public boolean isMonteCarlo()
	{
		return monteCarlo;
	}

	/**
	 * Sets flag for Monte Carlo simulation
	 * 
	 * @param isMonteCarlo true if Monte Carlo simulation
	 */
	public void setMonteCarlo( boolean isMonteCarlo )
	{
		this.monteCarlo = isMonteCarlo;
	}

	/**
	 * Gets risk data objects used in this model group.
	 */
	public List<RiskDataObjectRep> getRiskDataObjects()
	{
		return riskDataObjects;
	}

	/**
	 * Sets risk data objects used in this model group.
	 */
	public void setRiskDataObjects( List<RiskDataObjectRep> riskDataObjects )
	{
		this.riskDataObjects = riskDataObjects;
	}

	@JsonIgnore
	public void setModelContentPackages( ContentPackageRep packageRep )
	{
		ModelRep model;
		// Throws NullPointerException if modelGroupModels was never set; entries with a null model
		// are skipped.
		for( ModelGroupModelRep modelGroupModel : modelGroupModels )
		{
			model = modelGroupModel.getModel();
			if( model != null )
			{
				model.setContentPackage( packageRep );
			}
		}
    }
    
    @JsonIgnore
	public Boolean isEvaluation()
	{
		return ModelGroupKind.evaluation == kind;
	}
	
	@JsonIgnore
	public Boolean isScoring()
	{
		return ModelGroupKind.scoring == kind;
	}
	
    /**
     * True as soon as any matrix's type is not TmxType.model, including a null type. A null or
     * empty list, or a list where every matrix is of type model, gives false.
     */
    @JsonIgnore
    public Boolean hasTmxModels() {
        if(transitionMatrices!=null && transitionMatrices.size()!=0){
            for (ModelTransitionMatrixRep transitionMatrice : transitionMatrices) {
                if(transitionMatrice.getTmxType() != TmxType.model){
                    return true;
                }
            }
        } 
        return false;
    }
	
	/**
	 * Returns function sets used by this model group
	 */
	public List<FunctionSetRep> getFunctionSets()
	{
		return functionSets;
	}

	/**
	 * Sets function sets for this model group
	 */
	public void setFunctionSets( List<FunctionSetRep> functionSets )
	{
		this.functionSets = functionSets;
	}

	/**
	 * Replaces the whole list. Each name is paired with this group's current modeling system, so
	 * set the modeling system first. A null argument throws NullPointerException.
	 */
	@JsonIgnore
	public void setFunctionSetNames(List<String> functionSetNames)
	{
		List<FunctionSetRep > functionSets_ = new ArrayList<>();
		for (String name : functionSetNames)
		{
			functionSets_.add(new FunctionSetRep( name, getModelingSystem() ));
		}
		this.functionSets = functionSets_;
	}
	
	@JsonIgnore
	public List<String > getFunctionSetNames()
	{
		return CollectionUtils.getDataNames(functionSets);
	}

	@JsonIgnore
	public boolean hasFunctionSets()
	{
		// Null and empty lists both give false.
		return org.apache.commons.collections.CollectionUtils.isNotEmpty( functionSets );
	}	
	
	public List<CashFlowLegRep> getCashFlowLegs()
	{
		return cashFlowLegs;
	}

	public void setCashFlowLegs( List<CashFlowLegRep> cashFlowLegs )
	{
		this.cashFlowLegs = cashFlowLegs;

	}

    /** A group equals another of the same key (sk), so the groups that several maps share count once. */
    @Override
    public int hashCode() {
        return getSk();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModelGroupRep && ((ModelGroupRep) obj).getSk() == getSk();
    }

    /** Return name for comparison */
    @Override
    @JsonIgnore
    public String getCompareId() {
        return name;
    }   
    
    @JsonIgnore
    public String getAnnotatedCompareId() {
        // Only hidden groups carry the package version, e.g. "Credit (2)"; visible groups, or
        // hidden ones with no content package, give the bare name.
        if( hidden ) {
            return getContentPackage() != null ? String.format("%s (%s)", name, getContentPackageVersion()) : name;
        }
        else {
            return name;
        }
    }
    
	@Override
	public String toString()
	{
		// Package and modeling-system parts appear only when those are non-null.
		return "ModelGroupRep [id=" + getSk() + 
				", name=" + name +
				(getContentPackage() != null ? ", package version=" + getContentPackage().getEntityVersion() : "") +
				(getModelingSystem() != null ? String.format(", modeling system=%s(%s)", getModelingSystem().getName(), getModelingSystem().getEntityVersion()) : "") +
				"]";
	}
}
