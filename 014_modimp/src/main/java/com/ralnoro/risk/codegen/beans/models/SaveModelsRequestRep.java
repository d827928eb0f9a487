package com.ralnoro.risk.codegen.beans.models;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * The models to save, each read as the class of its form, and whether models of the same id are
 * replaced.
 */
public class SaveModelsRequestRep {

    private List<AbstractModel> models;
    private boolean forceUpdate;

    public List<AbstractModel> getModels() {
        return models;
    }

    /**
     * Each element goes through ModelFormDeserializer, so the list holds the subclass that each
     * modelForm names, not AbstractModel.
     */
    @JsonDeserialize(contentUsing = ModelFormDeserializer.class)
    public void setModels(List<AbstractModel> models) {
        this.models = models;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
