/*
 * Model bean of the transitionMatrix form: a cdf name, an invcdf name, the matrix kind, the target
 * states and the list of transitions. The constructor fixes the form and starts both lists empty,
 * so a model built without setters has empty lists rather than null ones.
 */
package com.ralnoro.risk.codegen.beans.models;

import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import java.util.ArrayList;
import java.util.List;

/**
 * A transition matrix model: the states it moves to and the value of each transition.
 */
public class TmxModel extends AbstractModel {

    private String cdfName;
    private String invcdfName;
    private TmxType tmxType;
    /**
     * The class does not check that the toState of each transition appears in this list, so code
     * that fills the model must keep the two consistent.
     */
    private List<String> toStates;
    private List<TmxTransition> transitions;

    public String getCdfName() {
        return cdfName;
    }

    public void setCdfName(String cdfName) {
        this.cdfName = cdfName;
    }

    public String getInvcdfName() {
        return invcdfName;
    }

    public void setInvcdfName(String invcdfName) {
        this.invcdfName = invcdfName;
    }

    public TmxType getTmxType() {
        return tmxType;
    }

    public void setTmxType(TmxType tmxType) {
        this.tmxType = tmxType;
    }

    public List<String> getToStates() {
        return toStates;
    }

    public void setToStates(List<String> toStates) {
        this.toStates = toStates;
    }

    public List<TmxTransition> getTransitions() {
        return transitions;
    }

    public void setTransitions(List<TmxTransition> transitions) {
        this.transitions = transitions;
    }

    public TmxModel() {
        super(ModelFormType.transitionMatrix);
        this.toStates = new ArrayList<String>();
        this.transitions = new ArrayList<TmxTransition>();
    }
}
