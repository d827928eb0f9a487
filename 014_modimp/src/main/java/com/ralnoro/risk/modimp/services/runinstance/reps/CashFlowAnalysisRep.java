/*
 * Holds a run's cash-flow analysis settings as a Swagger-described JSON representation: a time
 * bucket scheme, a duration type, and the choice between all cash flow legs or a listed subset. It
 * takes part in comparisons through ComparableRep, where getCompareId supplies the identity from
 * the scheme name.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.util.Messages;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Entity for Cash-Flow analysis information contained in a run instance
 */
@ApiModel(description = "Cash-flow analysis for the run")
public class CashFlowAnalysisRep extends ModelingSystemMipEntityBase implements ComparableRep{
	
	public static final int MAX_RATE_LIST_LENGTH = 256;
	
	/**
	 * Enumeration of enabled duration computation types.
	 */
	public enum CashFlowAnalysisDuration {
		macaulay,
		modified,
		none
	}
	
	/**
	 * Enumeration of the enabled analysis types
	 */
	public enum CashFlowAnalysisType {
		traditional,
		partialdur
	}
	
	/**
	 * Kept out of JSON; clients exchange the timeBucketScheme object instead of this key.
	 */
	@JsonIgnore
	private int timeBucketSchemeSk;

	@ApiModelProperty(value = "Time bucket scheme", required = true)
	private TimeBucketSchemeRep timeBucketScheme;
	
	@ApiModelProperty("Subset of cash flow legs to generate (if includeAllCashFlowLegs is false).")
	private List<CashFlowLegRep> cashFlowLegs;
	
	@ApiModelProperty("Duration")
	private CashFlowAnalysisDuration duration;
	
	@ApiModelProperty(value = "Duration name", readOnly = true)
	private String durationName;
	
	/**
	 * Boxed, so it can be null when a request leaves it out, besides true and false.
	 */
	@ApiModelProperty("If true all cash flow legs will be generated. If false, only cash flow legs specified for the run will be generated.")
	private Boolean includeAllCashFlowLegs;
		
	/**
	 * Returns a fixed empty string and is excluded from JSON.
	 */
	@Override
	@JsonIgnore
	public String getName() {
		return "";
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@JsonIgnore
	private String name;
	
	@JsonIgnore
	public String getEntryName() {
		return "Cash_Flow_Analysis";
	}
	
	/**
	 * No version is tracked for this entry, so null is returned.
	 */
	@Override
	public Integer getVersion() {
		return null;
	}

	/**
	 * Builds a localized id from the scheme's name, or from getName() when no scheme is set; for
	 * example, a scheme named "Monthly" is inserted into the
	 * CashFlowAnalysis.NameWithTimeBucketScheme.fmt pattern.
	 */
	@Override
	@JsonIgnore
	public String getCompareId()
	{
		return MessageFormat.format(Messages.getString("CashFlowAnalysis.NameWithTimeBucketScheme.fmt"), timeBucketScheme != null ? timeBucketScheme.getName() : getName());
	}

	public TimeBucketSchemeRep getTimeBucketScheme() {
		return timeBucketScheme;
	}

	public void setTimeBucketScheme(TimeBucketSchemeRep timeBucketScheme) {
		this.timeBucketScheme = timeBucketScheme;
	}

	public List<CashFlowLegRep> getCashFlowLegs() {
		return cashFlowLegs;
	}

	public void setCashFlowLegs(List<CashFlowLegRep> cashFlowLegs) {
		this.cashFlowLegs = cashFlowLegs;
	}
	
	/**
	 * Creates the list on first use so legs can be added before any setter call. A list passed to
	 * setCashFlowLegs is appended to directly, so an unmodifiable one makes add throw.
	 */
	public void addCashFlowLeg(CashFlowLegRep cashFlowLeg) {
		if (cashFlowLegs == null) {
			cashFlowLegs = new ArrayList<>();
		}
		cashFlowLegs.add(cashFlowLeg);
	}

	public CashFlowAnalysisDuration getDuration() {
		return duration;
	}

	public void setDuration(CashFlowAnalysisDuration duration) {
		this.duration = duration;
	}
	
	public String getDurationName() {
		return durationName;
	}

	public void setDurationName(String durationName) {
		this.durationName = durationName;
	}

	public int getTimeBucketSchemeSk() {
		return timeBucketSchemeSk;
	}

	public void setTimeBucketSchemeSk(int timeBucketSchemeSk) {
		this.timeBucketSchemeSk = timeBucketSchemeSk;
	}
	
	public Boolean getIncludeAllCashFlowLegs() {
		return includeAllCashFlowLegs;
	}

	public void setIncludeAllCashFlowLegs(Boolean includeAllCashFlowLegs) {
		this.includeAllCashFlowLegs = includeAllCashFlowLegs;
	}

	@Override
	public String toString() {
		return "CashFlowAnalysisRep [timeBucketScheme=" + timeBucketScheme
				+ ", cashFlowLegs=" + cashFlowLegs + ", duration=" + duration
				+ "]";
	}
	
}
