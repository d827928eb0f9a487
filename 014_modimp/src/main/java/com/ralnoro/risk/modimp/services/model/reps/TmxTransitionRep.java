/*
 * Holds one cell of a transition matrix, a from state, a to state and the value between them, as a
 * Jackson- and Swagger-annotated bean whose comparison key is built from the two states.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

@ApiModel(description="A transition entry in transition matrix")
public class TmxTransitionRep implements ComparableRep {
    public static final int API_VERSION = 1;
    
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.model.transition.matrix.element";
      
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";
    
    @ApiModelProperty(value="Media type version. Supported values in the set {"+API_VERSION+"}.",readOnly=true)
    private Integer version = API_VERSION;
	
	@ApiModelProperty(value="From state", required=true)
	private String fromState;
	
	@ApiModelProperty(value="To state", required=true)
	private String toState;
	
	@ApiModelProperty(value="Value", required=true)
	private BigDecimal value;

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
	
	public BigDecimal getValue() {
		return this.value;
	}
	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public Integer getVersion() {
		return version;
	}
	public void setVersion(Integer version) {
		this.version = version;
	}
	/**
	 * Joins the states as "from -> to" with null or empty states written as empty text: "A" and
	 * "B" give "A -> B", and a missing fromState with "B" gives " -> B", so the key is never null
	 * even for an unset pair.
	 */
	@Override
	@JsonIgnore
	public String getCompareId() {
		return String.format("%s -> %s", (StringUtils.isNotEmpty(fromState) ? fromState : ""),
				(StringUtils.isNotEmpty(toState) ? toState : ""));
	}
	@Override
    public String toString() {
	    return "TmxTransitionRep [fromState=" + fromState + ", toState="
                + toState + ", value=" + value + "]";
	}
	
}
