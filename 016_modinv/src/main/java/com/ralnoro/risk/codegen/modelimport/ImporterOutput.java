package com.ralnoro.risk.codegen.modelimport;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;

import java.util.ArrayList;
import java.util.List;

/**
 * What a model import read.
 */
public class ImporterOutput {

    public AbstractModel model;

    /** The variables of the model (of a linear model, its terms; else its input variables). */
    public List<AbstractVar> vars = new ArrayList<AbstractVar>();
}
