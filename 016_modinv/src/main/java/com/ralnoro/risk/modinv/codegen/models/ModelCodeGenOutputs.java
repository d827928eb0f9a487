/*
 * Carries the results of ModelCodeGen.genModelCode: the generated code, the model, its predefined
 * root vars, the names of the common helper functions used, and the date interval. The interval is
 * only set for time series models.
 */
package com.ralnoro.risk.modinv.codegen.models;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModelCodeGenOutputs
{
    private String code;
    private String interval;
    private List<AbstractVar> rootVars;
    private AbstractModel model;
    private Set<String> generatedCommonFunctions = new HashSet<String>();
    
    public String getCode()
    {
        return code;
    }
    public void setCode(String code)
    {
        this.code = code;
    }
    
    public String getInterval()
    {
        // Never returns null; it is empty for models whose form is not time series.
        if (interval == null)
            interval = "";
        return interval;
    }

    public void setInterval(String interval)
    {
        if (interval == null)
            interval = "";
        this.interval = interval;
    }

    public List<AbstractVar> getRootVars()
    {
        return rootVars;
    }
    public void setRootVars(List<AbstractVar> rootVars)
    {
        this.rootVars = rootVars;
    }

    public AbstractModel getModel()
    {
        return model;
    }
    public void setModel(AbstractModel model)
    {
        this.model = model;
    }

    public Set<String> getGeneratedCommonCode()
    {
        return generatedCommonFunctions;
    }
    /**
     * Stores the given set itself, which genModelCode takes from the context's live state.
     */
    public void setGeneratedCommonCode(Set<String> generatedCommonCode)
    {
        this.generatedCommonFunctions = generatedCommonCode;
    }
    
    
}
