package com.ralnoro.risk.codegen.beans.models;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

/**
 * A model given as code of its own (its generated code is the code stored with it).
 */
public class CodeModel extends AbstractModel {

    public CodeModel() {
        // Fixes the form to code for every instance.
        super(ModelFormType.code);
    }
}
