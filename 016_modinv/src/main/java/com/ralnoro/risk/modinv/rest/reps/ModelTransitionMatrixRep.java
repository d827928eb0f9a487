package com.ralnoro.risk.modinv.rest.reps;

import java.util.List;

/**
 * REST view of a transition matrix of a model group: a name and the states it holds, in order.
 */
public class ModelTransitionMatrixRep {

    private String name;

    /**
     * The list is held as passed, not copied, so its order is the order the caller gave.
     */
    private List<String> toStates;

    /**
     * Transition matrix name.
     */
    public String getName() {
        return name;
    }

    /**
     * Transition matrix name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * States of the matrix, in the order given.
     */
    public List<String> getToStates() {
        return toStates;
    }

    /**
     * States of the matrix, in the order given.
     */
    public void setToStates(List<String> toStates) {
        this.toStates = toStates;
    }
}
