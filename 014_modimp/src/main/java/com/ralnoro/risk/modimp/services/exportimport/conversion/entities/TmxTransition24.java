/*
 * Holds one cell of a transition matrix in a format 2.4 export: from which state, to which state
 * and with what value.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.math.BigDecimal;

/**
 * One transition of a transition matrix model in an export of format 2.4.
 */
public class TmxTransition24 {

    private String fromState;
    private String toState;
    /**
     * A BigDecimal keeps the value's decimal digits exactly as given rather than rounding to a
     * double.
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
