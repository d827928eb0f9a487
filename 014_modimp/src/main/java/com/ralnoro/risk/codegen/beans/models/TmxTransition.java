package com.ralnoro.risk.codegen.beans.models;

import java.math.BigDecimal;

/**
 * One transition of a transition matrix model: from a state to a state, with its value.
 */
public class TmxTransition {

    private String fromState;
    private String toState;
    /**
     * BigDecimal keeps the value exactly as its decimal digits.
     */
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
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
