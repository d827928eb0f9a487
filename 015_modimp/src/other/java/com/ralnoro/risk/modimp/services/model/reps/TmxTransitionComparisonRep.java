/*
 * Holds one from-state to to-state entry of a transition rate comparison as a REST representation,
 * with a difference, a percentage and a flag for when the percentage does not apply. Swagger
 * annotations describe each field for the API documentation. getCompareId builds a text key from
 * the two states and is kept out of JSON output by JsonIgnore.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

@ApiModel(description = "A transition entry in transition rate comparison")
public class TmxTransitionComparisonRep implements ComparableRep
{
	public static final int API_VERSION = 1; 
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.model.transition.matrix.comparison.element"; 
	/**
	 * Appends the +json suffix so the same media type can be named for JSON bodies.
	 */
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	/**
	 * Starts at API_VERSION, so a new instance reports version 1 unless setVersion changes it.
	 */
	@ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
	private Integer version = API_VERSION;
	
	@ApiModelProperty(value = "From state", required = true)
	private String fromState;
	
	@ApiModelProperty(value = "To state", required = true)
	private String toState;
	
	@ApiModelProperty(value="Difference", required = true)
	private BigDecimal difference;
	
	@ApiModelProperty(value="Percentage", required = true)
	private BigDecimal percentage;
	
	/**
	 * Boxed Boolean, so it can stay null rather than false when the percentage applies.
	 */
	@ApiModelProperty(value="Percentage not applicable, only set if true")
	private Boolean percentageNotApplicable;

	public String getFromState() 
	{
		return fromState;
	}

	public void setFromState(String fromState) 
	{
		this.fromState = fromState;
	}
		
	public String getToState() {
		return toState;
	}

	public void setToState(String toState) {
		this.toState = toState;
	}

	public BigDecimal getDifference() 
	{
		return difference;
	}

	public void setDifference(BigDecimal value) 
	{
		this.difference = value;
	}
	
	public BigDecimal getPercentage() 
	{
		return percentage;
	}

	public void setPercentage(BigDecimal percentage) 
	{
		this.percentage = percentage;
	}	

	public Boolean getPercentageNotApplicable() {
		return percentageNotApplicable;
	}

	public void setPercentageNotApplicable(Boolean percentageNotApplicable) {
		this.percentageNotApplicable = percentageNotApplicable;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	@Override
	@JsonIgnore
	public String getCompareId() {
		return String.format("%s -> %s", StringUtils.isNotEmpty(fromState) ? fromState : "", StringUtils.isNotEmpty(toState) ? toState : "");
	}

    @Override
    public String toString() {
        // Leaves out version and percentageNotApplicable, so two entries that differ only in those
        // print the same.
        return "TmxTransitionComparisonRep [fromState=" + fromState + ", toState=" + toState + ", difference=" + difference + ", percentage=" + percentage  + "]";
    }
}
