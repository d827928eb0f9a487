/*
 * Gives one model's code generation access to its inputs, to a MultiModelContext shared across the
 * session, and to a per-run CodeGenState. ModelCodeGen.genModelCode builds the context and then
 * calls startingModelCodeGeneration before anything else. Every accessor that reads state
 * dereferences it, so calling one earlier throws a NullPointerException. Whether code is generated
 * within a method decides the names used for the result, the override and the probability flag.
 * Generator steps share knots, saved names, strata bases and helper-function names through the
 * state.
 */
package com.ralnoro.risk.modinv.codegen.models;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modinv.common.CollectionUtils;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Holds things needed for model code gen 
 */
public class ModelCodeGenContext
{
    private ModelCodeGenInputs inputs;
    private MultiModelContext multiModelContext;
    /**
     * Session attribute key under which the shared MultiModelContext is stored, so the first
     * context in a session creates it and later ones reuse it.
     */
    public static final String SESSIONKEY__MULTI_MODEL_CONTEXT = "ModelCodeGenContext.multiModelContext";
    /**
     * Null until startingModelCodeGeneration runs; each call replaces it, so nothing carries over
     * from a previous model.
     */
    private CodeGenState state;

    public ModelCodeGenContext(ModelCodeGenInputs inputs)
    {
        this.inputs = inputs;
        
        // the multiModelContext is constant across generating models within a session
        RiskSession session = RiskSessionHolder.getSession();
        // Reusing the session's context lets genGlobalVarName avoid handing out a name that an
        // earlier model in the same session already took.
        multiModelContext = (MultiModelContext)session.getAttribute(SESSIONKEY__MULTI_MODEL_CONTEXT);
        if (multiModelContext == null)
        {
            multiModelContext = new MultiModelContext();
            session.setAttribute(SESSIONKEY__MULTI_MODEL_CONTEXT, multiModelContext);
        }
    }

    public boolean isGenWithinMethod()
    {
        return inputs.isGenWithinMethod();
    }

    public List<AbstractVar> getSharedVars()
    {
        return inputs.getSharedVars();
    }

    public AbstractModel getModel()
    {
        return inputs.getModel();
    }

    public LinearModel getLinearModel()
    {
        return inputs.getLinearModel();
    }
    
    public boolean isGenLabelEnabled()
    {
        return inputs.isGenLabelEnabled();
    }
    
    public String genGlobalVarName(String prefix)
    {
        return multiModelContext.genGlobalVarName(prefix);
    }

    private String getModelStructureName()
    {
        return inputs.getModelStructureName();
    }
    /**
     * With the default structure name "_model_", this gives "_model_.result" within a method and
     * "value" otherwise. LinkFunctionGenerator puts it on the left side of the assignment it
     * generates.
     */
    public String getOutputResultVariableName()
    {
        if (isGenWithinMethod())
            return getModelStructureName() + ".result";

        return "value";
    }
    /**
     * Within a method this gives "*_model_.override", which is appended right after the result
     * expression. Otherwise it is the empty string, which LinkFunctionGenerator checks by length
     * so that it can leave out the parentheses.
     */
    public String getOverrideCalcLogic()
    {
        if (isGenWithinMethod())
            return "*" + getModelStructureName() + ".override";

        return "";
    }
    public String getOutputIsProbFlagName()
    {
        if (isGenWithinMethod())
            return getModelStructureName() + ".is_prob";

        return "";
    }

    /**
     * Save any state that is needed by subsequent portions of the code gen process
     */
    public void startingModelCodeGeneration()
    {
        // A fresh state makes getCoef, the knot maps and the saved names start empty for this
        // model.
        state = new CodeGenState();
        AbstractModel model = getModel();

        // Constant models get no coefficient map, so getCoef returns null for every var.
        if (model.getModelForm() != ModelFormType.constant)
        {
            LinearModel lmodel = getLinearModel();
            List<AbstractVar> vars = lmodel.getVars();
            List<BigDecimal> coefs = lmodel.getCoefs();
            // Pairs vars and coefs by index. If the coef list is shorter than the var list, this
            // throws IndexOutOfBoundsException. If a var appears twice, the later coef wins.
            // ModelCodeGen.normalizeModel relies on this map to rebuild the coefs in sorted order,
            // which is why it has to be filled first.
            for (int i = 0; i < vars.size(); i++)
                state.xVarToCoef.put(vars.get(i), coefs.get(i));
        }
    }

    /**
     * Per-model mutable state, written and read by the generator steps through the outer class's
     * accessors.
     */
    private static class CodeGenState 
    {
        private String staticVarName;
        private String ageIndexVarName;
        
        private Set<AbstractVar> varsReferencible = new HashSet<AbstractVar>();   // which vars have already been generated
        /**
         * Keyed by var; filled once in startingModelCodeGeneration and read by getCoef.
         */
        private Map<AbstractVar, BigDecimal> xVarToCoef = new HashMap<AbstractVar, BigDecimal>();
        private Map<Integer, SortedSet<PiecewiseLinear1dVar>> groupIdToKnotVars1d;
        public Map<Integer, Knots2d> parentsToKnots2d;
        public Set<String> gendCommonFunctions = new HashSet<String>();   // the helper functions that this code gen uses
        private List<AbstractVar> allVars = new ArrayList<AbstractVar>();
        private Map<AbstractVar,Set<AbstractVar>> parentToChildren;
        /**
         * Insertion-ordered, so the if / else-if chain that LinkFunctionGenerator builds for the
         * strata follows the order in which the bases were added.
         */
        private Map<String,Integer> strataToArrayIndexBase = new LinkedHashMap<String, Integer>();
        /**
         * Starts as the empty string rather than null, so callers can append to it without a
         * check.
         */
        private String addedStatic = "";
        /**
         * Lets one step save a generated name under a key for a later step to look up. For
         * example, the hazards link code looks up its array name under HAZARDS_ARRAY_PREFIX plus
         * the model id.
         */
        private Map<String,String> keyToVarName = new HashMap<String, String>();
        
        @Override
        public String toString()
        {
            return "staticVarName=" + staticVarName + " ageIndexVarName=" + ageIndexVarName;
        }
    }


    @Override
    public String toString()
    {
        return "inputs=" + (inputs == null ? "<null>" : inputs.toString()) + 
               " codeGenState=" + (state == null ? "<null>" : state.toString());
    }
    /**
     * Returns null for a var not in the model's list and for every var of a constant model.
     */
    public BigDecimal getCoef(AbstractVar xVar)
    {
        return state.xVarToCoef.get(xVar);
    }

    public String getStaticVarName()
    {
        return state.staticVarName;
    }

    public void setStaticVarName(String var)
    {
        this.state.staticVarName = var;
    }

    public String getAgeIndexVarName()
    {
        return state.ageIndexVarName;
    }

    public void setAgeIndexVarName(String aiVar)
    {
        this.state.ageIndexVarName = aiVar;
    }

    public List<AbstractVar> getAllVars()
    {
        return state.allVars;
    }

    public void setAllVars(List<AbstractVar> allVars)
    {
        state.allVars = allVars;
    }

    public Map<AbstractVar, Set<AbstractVar>> getParentToChildren()
    {
        return state.parentToChildren;
    }

    public void setParentToChildren(Map<AbstractVar, Set<AbstractVar>> parentToChildren)
    {
        state.parentToChildren = parentToChildren;
    }

    /**
     * Checks membership with a linear scan by equals over the model's own var list.
     */
    public boolean isXVar(AbstractVar var)
    {
        return getLinearModel().getVars().contains(var);
    }

    /**
     * The state's set ignores a second add of the same var.
     */
    public void setVarReferencible(AbstractVar var)
    {
        state.varsReferencible.add(var);
    }
    public boolean isVarReferencible(AbstractVar var)
    {
        return state.varsReferencible.contains(var);
    }

    public void set1dKnots(Map<Integer, SortedSet<PiecewiseLinear1dVar>> groupIdToKnotVars1d)
    {
        state.groupIdToKnotVars1d = groupIdToKnotVars1d;
    }
    public Map<Integer, SortedSet<PiecewiseLinear1dVar>> get1dKnots()
    {
        return state.groupIdToKnotVars1d;
    }

    public void set2dKnots(Map<Integer, Knots2d> parentsToKnots2d)
    {
        state.parentsToKnots2d = parentsToKnots2d;
    }
    public Map<Integer, Knots2d> get2dKnots()
    {
        return state.parentsToKnots2d;
    }

    /**
     * Returns the live set: ModelCodeGen hands this same set to its outputs, so later additions
     * show up there too.
     */
    public Set<String> getGeneratedCommonFunctions()
    {
        return state.gendCommonFunctions;
    }

    /**
     * The live insertion-ordered map; callers fill it directly, and LinkFunctionGenerator reads it
     * when it generates the hazards link for a strata variable.
     */
    public Map<String, Integer> getStrataToArrayIndexBase()
    {
        return state.strataToArrayIndexBase;
    }

    public String getAddedStatic()
    {
        return state.addedStatic;
    }
    public void setAddedStatic(String addedStatic)
    {
        state.addedStatic = addedStatic;
    }
    
    public void saveVarName(String key, String varName)
    {
        state.keyToVarName.put(key, varName);
    }
    public String getSavedVarName(String key)
    {
        return state.keyToVarName.get(key);
    }
    
    
    

    // 2d pwl vars have the properties knot1 and knot2
    // where there will be a known set of knots1 and knots2 values
    // and exactly one separate var for each cross
    //                                                       knot2
    //                                          1           2           3
    //                                -----------------------------------
    //   knot1                    100 |         var         var         var 
    //                            200 |         var         var         var 
    //                            300 |         var         var         var 
    // 
    /**
     * Used in generating code for 2d piecewise linear models
     */
    public static class Knots2d
    {
        /**
         * Distinct knot values on each axis; the comparator also accepts null knots.
         */
        SortedSet<BigDecimal> knots1 = new TreeSet<BigDecimal>(CollectionUtils.nullableBigDecimalComparator);
        SortedSet<BigDecimal> knots2 = new TreeSet<BigDecimal>(CollectionUtils.nullableBigDecimalComparator);
        /**
         * Orders by knot1, then by knot2. Two vars with the same pair compare equal, so knotVars
         * keeps only the first of them.
         */
        Comparator<PiecewiseLinear2dVar> twoDComparator = new Comparator<PiecewiseLinear2dVar>()
                {
                    @Override
                    public int compare(PiecewiseLinear2dVar v1, PiecewiseLinear2dVar v2)
                    {
                        int comp1 = CollectionUtils.nullableBigDecimalComparator.compare(v1.getKnot1(), v2.getKnot1());
                        if (comp1 == 0)
                            return CollectionUtils.nullableBigDecimalComparator.compare(v1.getKnot2(), v2.getKnot2());
                        
                        return comp1;
                    }
                };
        SortedSet<PiecewiseLinear2dVar> knotVars = new TreeSet<PiecewiseLinear2dVar>(twoDComparator);
        
        /**
         * A var whose knot pair is already present is dropped from knotVars, while its knots still
         * go into the axis sets. A duplicate pair therefore makes the grid check below fail.
         */
        public void add(PiecewiseLinear2dVar v)
        {
            knotVars.add(v);
            knots1.add(v.getKnot1());
            knots2.add(v.getKnot2());
        }
        
        public void assertValidForCodegen() throws MimCodeGenException
        {
            // For 3 knot1 values and 3 knot2 values, exactly 9 distinct vars are needed; with 8,
            // the grid error is thrown.
            if (knots1.size()*knots2.size() != knotVars.size())
                throw new MimCodeGenException(MimCodeGenErrorType.pwl2d_knot_donot_form_grid, null);

            // A grid with only one row or one column is rejected even when it is complete, for
            // example 1 by 3 with 3 vars.
            if (knots1.size() == 1 || knots2.size() == 1)
                throw new MimCodeGenException(MimCodeGenErrorType.pwl1d_single_not, null);
        }
    }

}
