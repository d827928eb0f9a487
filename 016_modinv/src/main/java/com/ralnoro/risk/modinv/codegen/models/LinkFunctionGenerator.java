package com.ralnoro.risk.modinv.codegen.models;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LinkFunctionGenerator
{
    private LinearModelCodeGen codegen;

    public LinkFunctionGenerator(LinearModelCodeGen codegen)
    {
        this.codegen = codegen;
    }

    
    // given MU-hat and because the model was built with MU-hat as a proportion as the 
    // exp(xbeta) / (1+exp(xbeta))   where xbeta is the linear equation result
    private String getProportionLogitCode(String xbetaValue, String lhsEquals, String overrideMultiplication)
    {
        String out = 
            "       _exp_xbeta_ = exp(" + xbetaValue + "); \n" +
            genResultAssignment(lhsEquals, "_exp_xbeta_ / (1+_exp_xbeta_)", overrideMultiplication);
        
        return out;
    }
    

    /**
     * The xbetValue is the value generated from the linear equation part of the code
     * and if there is no link function needed, just stick this into the result variable directly after multiplying
     * by the override value.
     * 
     * Gen the code to convert the result of the linear equation of this model to its MU value using the link function
     * 
     * model form                           linear equation is       inverse link should be
     *       logit (using proportion)               ln(p/(1-p))            exp(xbetaValue) / (1+exp(xbetaValue))
     *       
     *       fractionalLogit                 ln(p/(1-p))                        "
     *       
     *       logit (using count values)             ln(lamda)              exp(xbetaValue)
     *       
     *       proportionalHazard              ln(-ln(1-mu))                  use hazard lookup table
     *       
     *       timeSeries                       x=ln(y/(m-y))  -OR-           need solve for MU
     *                                        x=ln(y/(1-y))
     *                                        
     *       cloglog                         ln(-ln(1-mu))              1-exp(-exp(xbetaValue)
     *       
     *       linear, constant                 result=xbeta                   xbeta
     * 
     */
    public String generateLinkFunction(ModelCodeGenContext context, String xbetaValue) throws MimCodeGenException
    {
        AbstractModel model = context.getModel();
        String overrideMultiplication = context.getOverrideCalcLogic();
        // The output variable and the override depend on whether code is generated within a
        // method. Outside a method the target is "value" and the override is empty.
        String lhsEquals = "       " + context.getOutputResultVariableName() + " = ";
        
        switch (model.getModelForm())
        {
            case cloglog:
                return genResultAssignment(lhsEquals, "1-exp(-exp(" + xbetaValue + "))", overrideMultiplication);
                
            case timeSeries:
                return genTSMLinkFn(context, lhsEquals, xbetaValue, overrideMultiplication);
                
            case linear:
            case constant:
                // The linear and constant forms append the override without parentheses, because
                // the xbeta text is placed as is.
                return lhsEquals + xbetaValue + overrideMultiplication + "; \n";        
            
            case logit:  // behavior for logit depends on type of result variable
            {
                ModelResultVariableForm resultForm = model.getResultVariableForm();
                // A probability-form logit uses the inverse logit. Any other result form is
                // treated as a count and uses exp(xbeta).
                if (resultForm.isProbability())
                    return getProportionLogitCode(xbetaValue, lhsEquals, overrideMultiplication);
                
                return lhsEquals + "exp(" + xbetaValue + ")" + overrideMultiplication + "; \n"; 
            }
            
            case fractionalLogit:
                return getProportionLogitCode(xbetaValue, lhsEquals, overrideMultiplication);
 
            case proportionalHazard:
                return genHazardsLinkFn(context, lhsEquals, xbetaValue, overrideMultiplication);
                
            default:
                throw new MimCodeGenException(MimCodeGenErrorType.invalid_model_form, model.getModelForm());
        }
    }
    
    
    
    private String genTSMLinkFn(ModelCodeGenContext context, String lhsEquals, String xbetaValue, String overrideMultiplication) throws MimCodeGenException
    {
        TimeSeriesModel tsModel = (TimeSeriesModel)context.getModel();
        // The time series form inverts the risk factor expression symbolically. It solves for the
        // root var so that the expression equals the xbeta value.
        ExpressionTransformer exprTrans = new ExpressionTransformer(context, false);
        
        // solve for rffRoot that gives a result equal to the xbetaValue
        Node rffNode = codegen.toNode(context, tsModel.getRiskFactorFormVar(), false);
        String rffRootName = tsModel.getRiskFactorFormRoot().getName();
        
        String solution = exprTrans.solveForVariable(rffRootName, rffNode, xbetaValue);
        return genResultAssignment(lhsEquals, solution, overrideMultiplication);
    }
    
    
    
    private String genResultAssignment(String lhsEquals, String preOverrideResult, String overrideMultiplication)
    {
        // The pre-override result is wrapped in parentheses so the override multiplies the whole
        // expression. For example, "_exp_xbeta_ / (1+_exp_xbeta_)*ovr" would otherwise scale only
        // the denominator term.
        if (overrideMultiplication.length() > 0)
            return lhsEquals + "(" + preOverrideResult + ")" + overrideMultiplication + "; \n";
        else
            return lhsEquals + preOverrideResult + "; \n";
    }
    
    
    private String genHazardsLinkFn(ModelCodeGenContext context, String lhsEquals, String xbetaValue, String overrideMultiplication)
    {
        HazardsModel hmodel = (HazardsModel)context.getModel();
        String code;
        // The curve length comes from the first hazards curve only, so all curves are expected to
        // have that many points. An empty curve list throws here.
        int curvePointCount = hmodel.getHazardsCurves().get(0).getHazardValues().size();
        String strataVar = hmodel.getBaselineStrataVarName();
        // The array name is looked up under the hazards prefix plus the model id, so it must have
        // been saved under that key before the link function is generated.
        String arrName = context.getSavedVarName(LinearModelCodeGen.HAZARDS_ARRAY_PREFIX + hmodel.getModelId());
        
        // Without a strata var, a single baseline array is indexed directly. An index past the
        // curve end is clamped to the last point.
        if (strataVar == null || strataVar.length() == 0)
        {
            code =
                "\n       _index_ = " + hmodel.getHazardAgeVarName() + " + SimulationHorizon + 1; /* the given baseline values are 0-based but are indexed in a 1-based SAS array, so add 1 */ \n" +
                "       if (_index_ > " + curvePointCount + ") then \n" +
                "         _index_ = " + curvePointCount + ";  /* flatline the curve if beyond */ \n" +
                lhsEquals + arrName + "[_index_]*exp(" + xbetaValue + ")" + overrideMultiplication + "; \n";
        }
        else
        {
            code = "\n       _index_base_=.; \n";
                    
            // pick the array index base that belongs to the current strata value
            Map<String,Integer> strataToIndexBase = context.getStrataToArrayIndexBase();
            // The strata map is insertion-ordered, so the if/else-if chain follows the order in
            // which the strata were registered. With an empty map, every row reaches the
            // missing-baseline branch.
            List<String> stratas = new ArrayList<String>(strataToIndexBase.keySet());
            for (int i=0; i<stratas.size(); i++)
            {
                String strata = stratas.get(i);
                int indexBase = strataToIndexBase.get(strata);
                code += "       " + (i==0 ? "" : "else ") + "if (" + strataVar + " = '" + strata + "') then \n" +
                        "         _index_base_ = " + indexBase + "; \n";
            }
            
            // The index is computed relative to the strata's base. Index 0 or below yields a
            // missing result instead of reading before the array start. Example: age -3 with
            // horizon 1 gives index -1.
            code +=
                "       if (_index_base_=.) then \n" +
                "       do; \n" +
                "         put \"ERROR:  No baseline defined in hazards model for strata value:\" "  + strataVar + "; \n" + 
                "  " +   lhsEquals + "."+ "; \n" + 
                "       end; \n" + 
                "       else \n" +
                "       do; \n" + 
                "         _index_ = " + hmodel.getHazardAgeVarName() + " + SimulationHorizon + 1; /* the given baseline values are 0-based but are indexed in a 1-based SAS array, so add 1 */ \n" +
                "         if (_index_ > " + curvePointCount + ") then \n" +
                "           _index_ = " + curvePointCount + ";  /* flatline the curve if beyond */ \n" +
                "         if (_index_ < 1) then \n" +
                "         do; \n" +
                "           put \"ERROR:  Indexing outside hazards array:\" _index_; \n" +
                "    " + lhsEquals + "." + ";   /* indexing prior to array start, so return missing value */ \n" +
                "         end; \n" +  
                "         else \n" +
                "    " + lhsEquals + arrName + "[_index_base_ + _index_]*exp(" + xbetaValue + ")" + overrideMultiplication + "; \n" + 
                "       end; \n";
        }
                
        return code;
    }
}
