/*
 * Holds the settings for generating one model's code: the model, the shared vars, the structure
 * name, and two flags. ModelCodeGenContext reads all of them through its own accessors. By default
 * labels are on, code is generated within a method, and the structure name is "_model_".
 */
package com.ralnoro.risk.modinv.codegen.models;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;

import java.util.ArrayList;
import java.util.List;

public class ModelCodeGenInputs
{
    private boolean genLabelEnabled = true;
    private AbstractModel model;
    private boolean genWithinMethod = true;   // true = model code gen for use inside each method
                                              // false = gen code for simcore to copy into macros
    private List<AbstractVar> sharedVars;
    /**
     * Prefix for the generated result, override and is_prob names, for example "_model_.result".
     */
    private String modelStructureName = "_model_";

    public boolean isGenWithinMethod()
    {
        return genWithinMethod;
    }
    public void setGenWithinMethod(boolean genWithinMethod)
    {
        this.genWithinMethod = genWithinMethod;
    }

    /**
     * Never returns null: a missing list is replaced by an empty one that is stored here, so items
     * added to it are kept.
     */
    public List<AbstractVar> getSharedVars()
    {
        if (sharedVars == null)
            sharedVars = new ArrayList<AbstractVar>();
        return sharedVars;
    }
    /**
     * A null argument becomes an empty list.
     */
    public void setSharedVars(List<AbstractVar> sharedVars)
    {
        if (sharedVars == null)
            sharedVars = new ArrayList<AbstractVar>();

        this.sharedVars = sharedVars;
    }

    public AbstractModel getModel()
    {
        return model;
    }
    /**
     * Throws ClassCastException when the model is not a LinearModel; the context calls this for
     * non-constant models.
     */
    public LinearModel getLinearModel()
    {
        return (LinearModel)model;
    }
    public void setModel(AbstractModel model)
    {
        this.model = model;
    }

    public String getModelStructureName()
    {
        return modelStructureName;
    }
    public void setModelStructureName(String modelStructureName)
    {
        this.modelStructureName = modelStructureName;
    }

    @Override
    public String toString()
    {
        return "genWithinMethod=" + genWithinMethod + " modelStructureName=" + modelStructureName +
               " sharedVars=" + getSharedVars() + 
               " model=" + (model == null ? "<none>" : model.toString());
    }
    public boolean isGenLabelEnabled()
    {
        return genLabelEnabled;
    }
    public void setGenLabelEnabled(boolean genLabelEnabled)
    {
        this.genLabelEnabled = genLabelEnabled;
    }


}
