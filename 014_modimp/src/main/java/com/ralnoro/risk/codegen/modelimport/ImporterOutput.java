package com.ralnoro.risk.codegen.modelimport;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;

/**
 * What a model import read.
 */
public class ImporterOutput {

    public AbstractModel model;
}
