package com.ralnoro.risk.modimp.services.model.reps;

import java.util.List;

/**
 * The code generated for one model: the model inventory's model code view under the name the
 * model implementation code calls it by.
 */
public class ModelCodeRep extends com.ralnoro.risk.modinv.rest.reps.ModelCodeRep {

    /**
     * Alias setter: stores the list through the inherited setRootVarNames under the longer name.
     */
    public void setRootVariableNames(List<String> rootVariableNames) {
        setRootVarNames(rootVariableNames);
    }
}
