package com.ralnoro.risk.modinv.codegen.models;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ModelCodeGen 
{
    private LinearModelCodeGen linCodeGen;
        
    public ModelCodeGen() 
    {
        linCodeGen = new LinearModelCodeGen();
    }

    
    
    public ModelCodeGenOutputs genModelCode(ModelCodeGenInputs input) throws MimCodeGenException
    {
        ModelCodeGenContext context = new ModelCodeGenContext(input);
        
        // The coefficient map must be captured before normalizeModel. Normalization looks up each
        // var's coefficient to rebuild the list in the new order.
        context.startingModelCodeGeneration();

        AbstractModel model = context.getModel();
        // Validation runs before normalization, so malformed models fail before their var lists
        // are reordered.
        model.assertValidForCodegen();

        normalizeModel(context);
        
        ModelCodeGenOutputs out = new ModelCodeGenOutputs();
        out.setModel(model);
        out.setCode(linCodeGen.genModelCode(context));
        out.setRootVars(getRootVars(context));
        out.setGeneratedCommonCode(context.getGeneratedCommonFunctions());
        
        // Only time series models carry an interval; other models report an empty string.
        if (model.getModelForm() == ModelFormType.timeSeries)
            out.setInterval(((TimeSeriesModel)model).getDateInterval());
                
        return out;
    }

    
    
    /**
     * Put models into a normalized form where we can easily compare with another model 
     */
    private void normalizeModel(ModelCodeGenContext context) throws MimCodeGenException
    {
        AbstractModel model = context.getModel();
        // Constant models have no var list to normalize and are not LinearModels.
        if (model.getModelForm() == ModelFormType.constant)
            return;  
        
        // check on the LinearModel
        LinearModel lmodel = (LinearModel)model;
        
        // sort the vars
        List<AbstractVar> vars = lmodel.getVars();
        // Ordering relies on AbstractVar's natural ordering. Vars that compare equal collapse in
        // the TreeSet, and the size drop is then reported as a duplicate definition.
        List<AbstractVar> newOrderOfVars = new ArrayList<AbstractVar>(new TreeSet<AbstractVar>(vars));
        if (newOrderOfVars.size() != vars.size())
        {
            // there must be an var that is in the list two times
            throw new MimCodeGenException(MimCodeGenErrorType.var_multi_definition, null);
        }
        
        // move the constant vars to the beginning 
        List<AbstractVar> constVars = new ArrayList<AbstractVar>();
        for (AbstractVar var : newOrderOfVars)
        {
            if (var instanceof ConstantNumericVar)
                constVars.add(var);
        }
        newOrderOfVars.removeAll(constVars);
        // Constants are moved to the front while keeping their sorted order. All other vars keep
        // their sorted order after them.
        newOrderOfVars.addAll(0, constVars);
        
        // now reset the coef list so it is in the same order as the var list
        List<BigDecimal> newOrderOfCoefs = new ArrayList<BigDecimal>();
        for (AbstractVar v : newOrderOfVars)
        {
            newOrderOfCoefs.add(context.getCoef(v));
        }

        lmodel.setVars(newOrderOfVars);
        // Vars and coefficients are replaced together so that the two lists stay index-aligned.
        lmodel.setCoefs( newOrderOfCoefs);
    }

    
    
    
    private List<AbstractVar> getRootVars(ModelCodeGenContext context) 
    {
        List<AbstractVar> out = new ArrayList<AbstractVar>();
        for (AbstractVar v : context.getAllVars())
        {
            if (v instanceof PredefinedRootVar)
                out.add(v);
        }
        
        AbstractModel model = context.getModel();
        if (model.getModelForm() == ModelFormType.timeSeries)
        {
            // The time series risk factor root is added separately, unless a var of the list
            // scanned above (a lag of the risk factor form) already reached it.
            AbstractVar v = ((TimeSeriesModel)model).getRiskFactorFormRoot();
            if (v instanceof PredefinedRootVar && !out.contains(v))
                out.add(v);
        }
        
        return out;
    }

    /**
     * The methods added after a model's own code: one that tells whether the model's result is a
     * probability and, when the model names a result variable, one that returns it.
     */
    public static String getAddedGeneratedCode(AbstractModel model)
    {
        String code = "\n\n" + getModelMethodIsProbabilityCode(model);
        if (model.getResultVariableName() != null && model.getResultVariableName().trim().length() > 0)
        {
            code += getModelMethodReturnCode(model);
        }
        return code;
    }

    /** The method (the model's id, suffix _isprob) that returns 1 when the model's result is a probability, else 0. */
    public static String getModelMethodIsProbabilityCode(AbstractModel model)
    {
        boolean probability = model.getResultVariableForm() != null && model.getResultVariableForm().isProbability();
        return String.format("  method %s kind=model_isprobability;\n    return %d;\n  endmethod;\n",
            methodName(model, "_isprob"), probability ? 1 : 0);
    }

    /** The method (the model's id, suffix _return) that returns the model's result variable. */
    public static String getModelMethodReturnCode(AbstractModel model)
    {
        return String.format("  method %s kind=model_return;\n    return %s;\n  endmethod;\n",
            methodName(model, "_return"), model.getResultVariableName());
    }

    /** The model's id with the suffix, cut so that it keeps to the 32 characters a method name may have. */
    private static String methodName(AbstractModel model, String suffix)
    {
        String id = model.getModelId();
        int keep = Math.min(id.length(), 32 - suffix.length());
        return id.substring(0, keep) + suffix;
    }
}
