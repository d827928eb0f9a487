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
            // The time series risk factor root is added separately. It is not part of the var list
            // scanned above.
            AbstractVar v = ((TimeSeriesModel)model).getRiskFactorFormRoot();
            if (v instanceof PredefinedRootVar)
                out.add(v);
        }
        
        return out;
    }
}
