/*
 * Pairs a model with an optional override value for its place in a model group.
 */
package com.ralnoro.risk.modinv.rest.reps;

import java.math.BigDecimal;

/**
 * REST view of a model within a model group
 */
public class ModelGroupModelRep {
    public static final String MODEL_GROUP_MODEL_MEDIA_TYPE = "application/vnd.sas.modinv.rest.modelgroup.model";

    private ModelRep model;

    /**
     * Stays null unless set, because a BigDecimal field has no numeric default; toString then
     * prints null.
     */
    private BigDecimal override;
    
    /** Model */
    public ModelRep getModel() {
        return model;
    }
    /** Model */
    public void setModel(ModelRep model) {
        this.model = model;
    }
    
    /** Override */
    public BigDecimal getOverride() {
        return override;
    }
    /** Override */
    public void setOverride(BigDecimal override) {
        this.override = override;
    }
    
    @Override
    public String toString() {
        // Nests the model's own toString output inside this one.
        return "ModelGroupModelRep [model=" + model + ", override=" + override
                + "]";
    }
}
