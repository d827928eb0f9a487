/*
 * Model bean of the custom form that adds only the expression giving the model's result; the
 * constructor fixes the form.
 */
package com.ralnoro.risk.codegen.beans.models;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

/**
 * A model whose result is a custom expression of its variables.
 */
public class CustomModel extends AbstractModel {

    private String modelFormExpression;

    public String getModelFormExpression() {
        return modelFormExpression;
    }

    public void setModelFormExpression(String modelFormExpression) {
        this.modelFormExpression = modelFormExpression;
    }

    public CustomModel() {
        super(ModelFormType.custom);
    }
}
