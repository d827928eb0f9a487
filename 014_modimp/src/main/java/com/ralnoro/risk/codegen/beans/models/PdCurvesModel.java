package com.ralnoro.risk.codegen.beans.models;

import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

/**
 * A model of probability of default curves, read as hazard curves.
 */
public class PdCurvesModel extends HazardsModel {

    public PdCurvesModel() {
        // Set after the HazardsModel constructor runs, so the form held is pdCurves.
        setModelForm(ModelFormType.pdCurves);
    }
}
