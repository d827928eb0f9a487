/*
 * Describes a scope as a mutable bean. It holds identity and descriptive text, time member ids,
 * fact set and cube ids, rule and adjustment counts, error flags, and lists of hierarchy and
 * exchange rate details built from the two detail classes. Fields left null are dropped from the
 * JSON output. hashCode covers only the description, id, name, scope code and locked flag, and
 * getEtag turns that hash into a quoted string, so only changes to those five fields alter the
 * tag.
 */
package com.ralnoro.cps.representations;

import com.ralnoro.solutions.representations.CPSBaseRepresentation;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CPSScope extends CPSBaseRepresentation 
{
    /**
     * Current media type version.
     */
    public final static int MEDIA_TYPE_VERSION = 1;
    public final static String MEDIA_TYPE_BASE_VALUE = "application/vnd.sas.planning.scope";
    public final static String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE_BASE_VALUE + "+json";
    
    private String id;
    private String scopeCode;
    private String name;
    private String description;
    private boolean locked;
    private String adjustmentFactSetId;
    private String startTimeMemberId;
    private String endTimeMemberId;
    private String sourceResultId;
    private String timeDefaultReadMemberId;
    
    /**
     * Debits display positive and credits do not unless a caller changes them; both are
     * primitives, so they are always written to JSON.
     */
    private boolean displayDebitsPositive = true;
    private boolean displayCreditsPositive = false;
    
    private String planningAreaId;
    private List<String> formulaDimensionIds;
    
    private String vCubeId;
    private String budgetFactSetId;
    private String baseFactSetId;
    private String adjustmentsFactSetId;
    private int numberOfPreRuleManualAdjustments;
    private int numberOfPostRuleManualAdjustments;
    private int numberOfRules;
    private boolean requiresPosting;
    
    private boolean manualAdjustmentsInError;
    private boolean rulesInError;
    private boolean propertiesInError;
    private int statusCauseFlags;
    
    /**
     * Both lists start empty, so a fresh scope serializes them as empty arrays. Replacing either
     * list with null through its setter drops it from the JSON instead.
     */
    private List<CPSModelHierarchyDetails> scopeHierarchies = new ArrayList<CPSModelHierarchyDetails>();
    private List<CPSModelRateDetails> exchangeRates = new ArrayList<CPSModelRateDetails>();
    
    public CPSScope() {
        super();
        setVersion(MEDIA_TYPE_VERSION);
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * Returns the constant regardless of what setVersion stored, so setVersion(2) followed by
     * getVersion() still yields 1.
     */
    @Override
    public int getVersion()
    {
        return MEDIA_TYPE_VERSION;
    }

    @Override
    public void setVersion(int version)
    {
        this.version = version;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    
	public List<String> getFormulaDimensionIds() {
		return formulaDimensionIds;
	}

	public void setFormulaDimensionIds(List<String> formulaDimensionIds) {
		this.formulaDimensionIds = formulaDimensionIds;
	}

	public boolean isDisplayDebitsPositive() {
		return displayDebitsPositive;
	}

	public void setDisplayDebitsPositive(boolean displayDebitsPositive) {
		this.displayDebitsPositive = displayDebitsPositive;
	}

	public boolean isDisplayCreditsPositive() {
		return displayCreditsPositive;
	}

	public void setDisplayCreditsPositive(boolean displayCreditsPositive) {
		this.displayCreditsPositive = displayCreditsPositive;
	}
	
	public int getNumberOfPreRuleManualAdjustments() {
		return numberOfPreRuleManualAdjustments;
	}

	public void setNumberOfPreRuleManualAdjustments(
			int numberOfPreRuleManualAdjustments) {
		this.numberOfPreRuleManualAdjustments = numberOfPreRuleManualAdjustments;
	}

	public int getNumberOfPostRuleManualAdjustments() {
		return numberOfPostRuleManualAdjustments;
	}

	public void setNumberOfPostRuleManualAdjustments(
			int numberOfPostRuleManualAdjustments) {
		this.numberOfPostRuleManualAdjustments = numberOfPostRuleManualAdjustments;
	}

	public int getNumberOfRules() {
		return numberOfRules;
	}

	public void setNumberOfRules(int numberOfRules) {
		this.numberOfRules = numberOfRules;
	}

	public boolean isRequiresPosting() {
		return requiresPosting;
	}

	public void setRequiresPosting(boolean requiresPosting) {
		this.requiresPosting = requiresPosting;
	}

	public boolean isManualAdjustmentsInError() {
		return manualAdjustmentsInError;
	}

	public void setManualAdjustmentsInError(boolean manualAdjustmentsInError) {
		this.manualAdjustmentsInError = manualAdjustmentsInError;
	}

	public boolean isRulesInError() {
		return rulesInError;
	}

	public void setRulesInError(boolean rulesInError) {
		this.rulesInError = rulesInError;
	}

	public boolean isPropertiesInError() {
		return propertiesInError;
	}

	public void setPropertiesInError(boolean propertiesInError) {
		this.propertiesInError = propertiesInError;
	}

	public int getStatusCauseFlags() {
		return statusCauseFlags;
	}

	public void setStatusCauseFlags(int statusCauseFlags) {
		this.statusCauseFlags = statusCauseFlags;
	}

	/**
	 * Returns the live list, so adding to it changes this scope without a setter call;
	 * getScopeHierarchies behaves the same way.
	 */
	public List<CPSModelRateDetails> getExchangeRates() {
		return exchangeRates;
	}

	public void setExchangeRates(List<CPSModelRateDetails> exchangeRates) {
		this.exchangeRates = exchangeRates;
	}

	public String getScopeCode() {
		return scopeCode;
	}

	public void setScopeCode(String scopeCode) {
		this.scopeCode = scopeCode;
	}

	public String getAdjustmentFactSetId() {
		return adjustmentFactSetId;
	}

	public void setAdjustmentFactSetId(String adjustmentFactSetId) {
		this.adjustmentFactSetId = adjustmentFactSetId;
	}

	public String getStartTimeMemberId() {
		return startTimeMemberId;
	}

	public void setStartTimeMemberId(String startTimeMemberId) {
		this.startTimeMemberId = startTimeMemberId;
	}

	public String getEndTimeMemberId() {
		return endTimeMemberId;
	}

	public void setEndTimeMemberId(String endTimeMemberId) {
		this.endTimeMemberId = endTimeMemberId;
	}

	public String getSourceResultId() {
		return sourceResultId;
	}

	public void setSourceResultId(String sourceResultId) {
		this.sourceResultId = sourceResultId;
	}

	public String getTimeDefaultReadMemberId() {
		return timeDefaultReadMemberId;
	}

	public void setTimeDefaultReadMemberId(String timeDefaultReadMemberId) {
		this.timeDefaultReadMemberId = timeDefaultReadMemberId;
	}

	public String getPlanningAreaId() {
		return planningAreaId;
	}

	public void setPlanningAreaId(String planningAreaId) {
		this.planningAreaId = planningAreaId;
	}

	public List<CPSModelHierarchyDetails> getScopeHierarchies() {
		return scopeHierarchies;
	}

	public void setScopeHierarchies(List<CPSModelHierarchyDetails> scopeHierarchies) {
		this.scopeHierarchies = scopeHierarchies;
	}

	public String getvCubeId() {
		return vCubeId;
	}

	public void setvCubeId(String vCubeId) {
		this.vCubeId = vCubeId;
	}

	public String getBudgetFactSetId() {
		return budgetFactSetId;
	}

	public void setBudgetFactSetId(String budgetFactSetId) {
		this.budgetFactSetId = budgetFactSetId;
	}

	public String getBaseFactSetId() {
		return baseFactSetId;
	}

	public void setBaseFactSetId(String baseFactSetId) {
		this.baseFactSetId = baseFactSetId;
	}

	public String getAdjustmentsFactSetId() {
		return adjustmentsFactSetId;
	}

	public void setAdjustmentsFactSetId(String adjustmentsFactSetId) {
		this.adjustmentsFactSetId = adjustmentsFactSetId;
	}

	@Override
	@JsonIgnore
    public String getEtag()
    {
        // A capacity of 15 fits the two quotes plus the longest int text, "-2147483648" at 11
        // characters.
        StringBuilder sb = new StringBuilder(15);
        
        sb.append("\"");
        sb.append(hashCode());
        sb.append("\"");
        
        return sb.toString();
    }
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the description's hash rather than from a seed. Worked example: with all
		// four strings null and locked false, each string step gives 0, and the last step gives 31
		// * 0 + 1237 = 1237, so the etag is "1237".
		int result = (description == null) ? 0 : description.hashCode();
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((scopeCode == null) ? 0 : scopeCode.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (locked ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base class comparison runs before the class check and the field comparisons.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		CPSScope other = (CPSScope) obj;
		// Each string pair matches when both are null or when equals reports true; one null and
		// one non-null value is a mismatch.
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		
		if (scopeCode == null) {
			if (other.scopeCode != null)
				return false;
		} else if (!scopeCode.equals(other.scopeCode))
			return false;
		
		// Only these five fields are compared, the same five that hashCode uses.
		if (locked != other.locked)
			return false;

		return true;
	}
}
