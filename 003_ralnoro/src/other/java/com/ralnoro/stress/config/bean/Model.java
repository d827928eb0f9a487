/*
 * Bundles a model's definition, its code and an optional detailed model object for serialization
 * and JSON output. getId and getInterval read straight through modelDefinition, so setModelRep
 * must be called before either. JsonIgnore keeps both out of JSON, and detailedModel is excluded
 * too, leaving modelRep and modelCode as the written properties.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.stress.rest.reps.ModelCode;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * detailedModel is listed here so Jackson neither writes it nor fills it when reading JSON.
 */
@JsonSerialize
@JsonIgnoreProperties(value = { "detailedModel" })
public class Model implements Serializable {

    private static final long serialVersionUID = -5022601651131364227L;

    private ModelDefinition modelDefinition;
    private AbstractModel detailedModel;

    private ModelCode code;

    @JsonIgnore
    public int getId() {
        return this.modelDefinition.getId();
    }

    public ModelDefinition getModelRep() {
        return modelDefinition;
    }

    public void setModelRep(ModelDefinition modelRep) {
        this.modelDefinition = modelRep;
    }

    public ModelCode getModelCode() {
        return code;
    }

    public void setModelCode(ModelCode code) {
        this.code = code;
    }

    @JsonIgnore
    public String getInterval() {
        return this.modelDefinition.getDateInterval();
    }

    public AbstractModel getDetailedModel() {
        return detailedModel;
    }

    public void setDetailedModel(AbstractModel detailedModel) {
        this.detailedModel = detailedModel;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
