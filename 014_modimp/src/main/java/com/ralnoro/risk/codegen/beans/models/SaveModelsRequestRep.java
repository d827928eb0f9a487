package com.ralnoro.risk.codegen.beans.models;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import java.util.List;

/**
 * The models to save and whether models of the same id are replaced.
 */
public class SaveModelsRequestRep {

    private List<AbstractModel> models;
    private boolean forceUpdate;

    public List<AbstractModel> getModels() {
        return models;
    }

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
