/*
 * Holds a transition matrix's name, its type in two forms, and the states it moves to. The name is
 * its compare id. It does not override equals, so two instances are equal only when they are the
 * same object.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A transition matrix of a model group: its name, type and the states it moves to.
 */
public class ModelTransitionMatrixRep implements ComparableRep {

    private String name;
    /**
     * tmxType and tmxTypeName are set separately, and nothing here keeps them consistent with each
     * other.
     */
    private TmxType tmxType;
    private String tmxTypeName;
    private List<String> toStates;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TmxType getTmxType() {
        return tmxType;
    }

    public void setTmxType(TmxType tmxType) {
        this.tmxType = tmxType;
    }

    public String getTmxTypeName() {
        return tmxTypeName;
    }

    public void setTmxTypeName(String tmxTypeName) {
        this.tmxTypeName = tmxTypeName;
    }

    public List<String> getToStates() {
        return toStates;
    }

    public void setToStates(List<String> toStates) {
        this.toStates = toStates;
    }

    /**
     * Marked JsonIgnore, so this name-based id is not serialized as an extra property.
     */
    @Override
    @JsonIgnore
    public String getCompareId() {
        return name;
    }
}
