/*
 * Holds one entry of a transition matrix: a decimal value for moving from one named state to
 * another, exposed as a versioned media type with a JSON variant. Its comparison key is built from
 * the two state names alone, so the value never affects how entries are matched.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

@ApiModel(description = "A transition entry in transition matrix")
public class TmxTransitionRep implements ComparableRep {
    /** Media type version */
    public static final int API_VERSION = 1;
    public static final String MEDIA_TYPE = "application/vnd.sas.modimp.model.transition.matrix.element";
    /**
     * The JSON media type is the base media type with a "+json" suffix.
     */
    public static final String MEDIA_TYPE_JSON = "application/vnd.sas.modimp.model.transition.matrix.element+json";

    /**
     * Starts at API_VERSION, so a new instance reports 1 unless setVersion replaces it.
     */
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = API_VERSION;

    @ApiModelProperty(value = "From state", required = true)
    private String fromState;

    @ApiModelProperty(value = "To state", required = true)
    private String toState;

    /**
     * BigDecimal keeps the exact decimal value with no binary rounding.
     */
    @ApiModelProperty(value = "Value", required = true)
    private BigDecimal value;

    /**
     * @return the fromState
     */
    public String getFromState() {
        return fromState;
    }

    /**
     * @param fromState
     *            the fromState to set
     */
    public void setFromState(String fromState) {
        this.fromState = fromState;
    }

    /**
     * @return the toState
     */
    public String getToState() {
        return toState;
    }

    /**
     * @param toState
     *            the toState to set
     */
    public void setToState(String toState) {
        this.toState = toState;
    }

    /**
     * @return the value
     */
    public BigDecimal getValue() {
        return value;
    }

    /**
     * @param value
     *            the value to set
     */
    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * Returns the version.
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * Sets the version.
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ralnoro.risk.modimp.rest.reps.ComparableRep#getCompareId()
     */
    @JsonIgnore
    @Override
    public String getCompareId() {
        // A null or empty state becomes an empty string, so fromState "A" with a null toState
        // gives "A -> ". The value is left out, and the JsonIgnore annotation above keeps this key
        // out of the JSON output.
        return String.format("%s -> %s", StringUtils.isNotEmpty(fromState) ? fromState : "",
                StringUtils.isNotEmpty(toState) ? toState : "");
    }

    @Override
    public String toString() {
        // Unlike getCompareId, null fields appear here as the text "null".
        return "TmxTransitionRep [fromState=" + fromState + ", toState=" + toState + ", value=" + value + "]";
    }
}
