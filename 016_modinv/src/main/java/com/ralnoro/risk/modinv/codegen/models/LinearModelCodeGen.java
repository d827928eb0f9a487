/*
 * Turns a model held in a ModelCodeGenContext into scoring source text. genModelCode can wrap the
 * text in a method header and footer. genModel then joins three blocks: STATIC_INIT, AGE_INDEX and
 * MAIN. The static block runs walkVars first, which stores in the context the ordered variable
 * list, the parent-to-children map, the knot groups and the saved array names. The age-index block
 * and main block read that state, so the three must be generated in that order. Each block writes
 * assignments for shared parent variables and an xbeta sum of coefficient-times-variable terms
 * plus piecewise-linear calls. MAIN adds the static and age-indexed xbeta names to its own sum and
 * passes the result to LinkFunctionGenerator.
 */
package com.ralnoro.risk.modinv.codegen.models;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.ConstantModel;
import com.ralnoro.risk.modinv.beans.models.HazardsCurve;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.BinDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.modinv.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.StandardizedVar;
import com.ralnoro.risk.modinv.beans.variables.TextDerivedVar;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenContext.Knots2d;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modinv.common.CollectionUtils;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 
 * Main class for the generation of code for linear models,
 * including models with derived variables, piecewise linear terms
 * and age-indexed calculations.  Generation of link functions
 * relies on code delegated to class LinkFunctionGenerator.
 *
 * <p>
 * All exceptions are of class MimCodeGenException.  Transformations and
 * reductions on expression trees are performed by ExpressionTransformer.
 * 
 *
 */
public class LinearModelCodeGen {
	
	
	/**
	 * Index of the generated horizon do loop. GET_RF_BY_HORIZON calls and lag-based function nodes
	 * use it too, so age-indexed expressions read the horizon being computed.
	 */
	private static final String HORIZON_LOOP_INDEX_VAR = "_HORIZON_";
	
	
	/**
	 * The header and footer are written only when isGenWithinMethod is set. The model id is cut to
	 * 32 characters, so a 40-character id keeps only its first 32. The description becomes a label
	 * of at most 40 characters, and only when labels are enabled and the description is non-null.
	 */
	public String genModelCode(ModelCodeGenContext context) throws MimCodeGenException {
		AbstractModel model = context.getModel();
		
		StringBuilder code = new StringBuilder(1000);

		if (context.isGenWithinMethod()) {
			String methodName = model.getModelId();
			if (methodName.length() > 32) {
				methodName = methodName.substring(0, 32);   // method name may only be 32 chars
			}
			String methodDefinition = "  method %s kind=model ";
			String label = model.getDesc();
			code.append(String.format(methodDefinition, methodName));
			if (context.isGenLabelEnabled() && label != null) {
				code.append("label=\"");
				code.append(trimToLen(label, 40));   // method label is 40 chars at most
				code.append("\"");
			}
			code.append(";" + "\n\n");
		}
		
		code.append(genModel(context));
		
		if (context.isGenWithinMethod()) {
			code.append("  endmethod;\n");
		}
		return code.toString();
	}

	/**
	 * Null passes through unchanged. A string of len characters or fewer is returned as is.
	 */
	private String trimToLen(String s, int len) {
		if (s != null && s.length() > len) {
			return s.substring(0, len);
		} else {
			return s;
		}
	}


	private boolean isConstantModel(ModelCodeGenContext context) {
		return context.getModel().getModelForm() == ModelFormType.constant;
	}

	/**
	 * The statement order is needed: genStaticInitBlock fills the context that the other two
	 * blocks read. getAddedStatic is read after all three blocks are built, so text added to it
	 * while generating any of them still lands between the static and age-index code.
	 */
	private String genModel(ModelCodeGenContext context) throws MimCodeGenException {
		String staticCode = genStaticInitBlock(context);
		String aiCode     = genAgeIndexBlock(context);
		String mainCode   = genMainBlock(context);
		return staticCode + context.getAddedStatic() + aiCode + mainCode;
	}


	/**
	 * Returns the knot and beta array declarations for all piecewise-linear groups. As a side
	 * effect it stores allVars and the parent-to-children map in the context.
	 */
	private String walkVars(ModelCodeGenContext context) throws MimCodeGenException {
		List<AbstractVar> allVars = new ArrayList<AbstractVar>();
		Map<AbstractVar,Set<AbstractVar>> parentToChildren = new HashMap<AbstractVar,Set<AbstractVar>>();  
		List<AbstractVar> vars = new ArrayList<AbstractVar>(context.getLinearModel().getVars());
		// Model variables are walked in reverse, and each one's ancestors are appended after it by
		// climb. Reversing the list again places a parent found by climbing ahead of the child
		// that led to it. Example: vars [A, B] with B's parent P walk as [B, P, A] and end as [A,
		// P, B].
		Collections.reverse(vars);    // process the last entered variables first

		for (AbstractVar var : vars) {
			if ( !allVars.contains(var) ) {
				allVars.add(var);
				climb(context, var,allVars,parentToChildren);
			}
		}
		Collections.reverse(allVars);
		context.setAllVars(allVars);
		context.setParentToChildren(parentToChildren);
		// Referencible-only variables are marked up front, so genBlockAssignments never writes an
		// assignment for them.
		for (AbstractVar var : allVars) {
			if (var.isReferencibleOnly()) {
				context.setVarReferencible(var);
			}
		}
		String code = arrange1dKnots(context);
		code += arrange2dKnots(context);
		return code;
	}

	
	/**
	 * Follows both parent links recursively. A parent already in allVars is not revisited, which
	 * also stops repeated walks through shared ancestors. The parent-child link is recorded only
	 * at the point where the parent is first added.
	 */
	private void climb(ModelCodeGenContext context, AbstractVar v, List<AbstractVar> allVars,Map<AbstractVar,Set<AbstractVar>> parentToChildren) throws MimCodeGenException {
		AbstractVar parent = v.getParentVar();
		if (parent != null) {
			if ( !allVars.contains(parent)) {
				allVars.add(parent);
				addKid(context, parent, v, parentToChildren);
				climb(context, parent,allVars,parentToChildren);
			}
		}
		parent = v.getParentVar2();
		if (parent != null) {
			if ( !allVars.contains(parent)) {
				allVars.add(parent);
				addKid(context, parent, v, parentToChildren);
				climb(context, parent,allVars,parentToChildren);
			}
		}
	}
	
	
	/**
	 * Creates the child set lazily on a parent's first child. The child is validated before it is
	 * added, so an invalid child raises an error rather than being stored.
	 */
	private void addKid(ModelCodeGenContext context, AbstractVar parent, AbstractVar kid, Map<AbstractVar,Set<AbstractVar>> parentToChildren) throws MimCodeGenException {
		Set<AbstractVar> children = parentToChildren.get(parent);
		if (children == null) {
			children = new HashSet<AbstractVar>();
			parentToChildren.put(parent,children);
		}
		assertValidKid(context, kid);
		children.add(kid);
	}
	

	/**
	 * Age-indexed values need the AGE_INDEX block and its horizon loop. Those exist only inside a
	 * generated method, so an age-indexed child is rejected when code is not wrapped in a method.
	 */
	private void assertValidKid(ModelCodeGenContext context, AbstractVar v) throws MimCodeGenException {
		if (v.getCalcType() == CalcType.ageIndexed && !context.isGenWithinMethod()) {
			throw new MimCodeGenException(MimCodeGenErrorType.ageIndexWithProcModelNotSupported, v.getName());
		}
	}

	
	/**
	 * A 1-D knot variable may not be the parent of any other variable. Its value exists only
	 * inside the mip_pwl1d call, so any child causes an error.
	 */
	private String arrange1dKnots(ModelCodeGenContext context) throws MimCodeGenException {
		List<PiecewiseLinear1dVar> oneDs = new ArrayList<PiecewiseLinear1dVar>();
		Map<AbstractVar,Set<AbstractVar>> ptoc = context.getParentToChildren();
		for (AbstractVar var : context.getAllVars()) {
			if (var instanceof PiecewiseLinear1dVar) {
				oneDs.add((PiecewiseLinear1dVar)var);
				if (ptoc.get(var) != null) {
					throw new MimCodeGenException(MimCodeGenErrorType.derived_var_based_on_pwl_1dknot_invalid, null);
				}
			}
		}
		
		Map<Integer, SortedSet<PiecewiseLinear1dVar>> groupIdToKnotVars1d = new HashMap<Integer, SortedSet<PiecewiseLinear1dVar>>();
		// Orders a group's knot variables by knot value. TreeSet treats a comparison of 0 as a
		// duplicate, so two variables in one group with equal knots keep only the first one added.
		Comparator<PiecewiseLinear1dVar> oneDComparator = new Comparator<PiecewiseLinear1dVar>() {
			public int compare(PiecewiseLinear1dVar v1, PiecewiseLinear1dVar v2) {
				BigDecimal v1Knot = v1.getKnot();
				BigDecimal v2Knot = v2.getKnot();
				return CollectionUtils.nullableBigDecimalComparator.compare(v1Knot, v2Knot);
			}
		};
		// Holds 0 or 1 per group, never more: 1 means the group has at least one missing-value
		// knot variable.
		Map<Integer,Integer> missingVarCountMap=new HashMap<Integer,Integer>();
		for (PiecewiseLinear1dVar var : oneDs) {
			int groupId = var.getPwlGroupId();
			SortedSet<PiecewiseLinear1dVar> knotVars = groupIdToKnotVars1d.get(groupId);
			if (knotVars == null) {
				knotVars = new TreeSet<PiecewiseLinear1dVar>(oneDComparator);
				groupIdToKnotVars1d.put(groupId, knotVars);
				missingVarCountMap.put(groupId, Integer.valueOf(0));
			}
			knotVars.add(var);
			if (var.isMissingVariable()) {
				Integer  missingVarCount= missingVarCountMap.get(groupId);
				if (missingVarCount.intValue()==0) {
					missingVarCountMap.put(groupId, Integer.valueOf(1));
				}
			}
		}
		for (Integer groupId : groupIdToKnotVars1d.keySet()) {
			SortedSet<PiecewiseLinear1dVar> knotVars = groupIdToKnotVars1d.get(groupId);
			Integer  missingVarCount= missingVarCountMap.get(groupId);
			// A group needs at least two non-missing knots. Example: knots {missing, 10} give 2 -
			// 1 = 1 and throw, while {missing, 10, 20} give 2 and pass. A single plain knot gives
			// 1 and throws.
			if (knotVars.size() - missingVarCount.intValue() <= 1) {
                throw new MimCodeGenException(MimCodeGenErrorType.pwl_single_parent_multi_needed, new Object[]{groupId});
			}
		}
		context.set1dKnots(groupIdToKnotVars1d);
		
		return genPWL1DArrays(groupIdToKnotVars1d, context);
	}
	
	
	/**
	 * Each prefix seeds a generated global array name. The same prefix plus the group id is also
	 * the key under which that name is saved, so genPWL1d can look it up.
	 */
	private static String KNOTS1D_ARRAY_PREFIX = "_knots_";
	private static String BETAS1D_ARRAY_PREFIX = "_betas_";
	
	
	/**
	 * All knot arrays are written first, then all beta arrays. Within a group, both arrays follow
	 * the same sorted knot order, so position i pairs knot i with beta i. A null knot prints as
	 * "." through toString. A knot variable with no coefficient is an error.
	 */
	private String genPWL1DArrays(Map<Integer, SortedSet<PiecewiseLinear1dVar>> groupIdToKnots, ModelCodeGenContext context) throws MimCodeGenException {
		String knotsCode = "";
		String betasCode = "";
		for (Map.Entry<Integer, SortedSet<PiecewiseLinear1dVar>> entry : groupIdToKnots.entrySet()) {
	        String knotsArr  = context.genGlobalVarName(KNOTS1D_ARRAY_PREFIX);
	        String betasArr  = context.genGlobalVarName(BETAS1D_ARRAY_PREFIX);
	        Integer groupId = entry.getKey();
			context.saveVarName(KNOTS1D_ARRAY_PREFIX+groupId , knotsArr);
			context.saveVarName(BETAS1D_ARRAY_PREFIX+groupId , betasArr);
			SortedSet<PiecewiseLinear1dVar> knots = entry.getValue();
			knotsCode  += "       array " + knotsArr  + "[" + knots.size() + "] /nosymbols (";  // e.g.    array _knots_0[3] /nosymbols (-5 30 100);
			betasCode  += "       array " + betasArr  + "[" + knots.size() + "] /nosymbols (";  // e.g.    array _betas_0[3] /nosymbols (1 2 3);
			for (PiecewiseLinear1dVar knotVar : knots) {
				knotsCode += toString(knotVar.getKnot()) + " ";
				BigDecimal beta = context.getCoef(knotVar);
				if (beta == null) {
					throw new MimCodeGenException(MimCodeGenErrorType.knot_var_no_beta, new Object[]{knotVar.getName()});
				}
				betasCode += toString(beta) + " ";
			}
			// Replaces the trailing separator space with the closing ");".
			knotsCode = knotsCode.substring(0, knotsCode.length()-1) + ");\n";
			betasCode = betasCode.substring(0, betasCode.length()-1) + ");\n";
		}
		return knotsCode + betasCode;
	}
	

	/**
	 * Uses the same steps as arrange1dKnots for two-dimensional terms. Each group's Knots2d checks
	 * itself with assertValidForCodegen before any array text is produced.
	 */
	@SuppressWarnings("unchecked")
	private String arrange2dKnots(ModelCodeGenContext context) throws MimCodeGenException {
		List<PiecewiseLinear2dVar> twoDs = new ArrayList<PiecewiseLinear2dVar>();
		Map<AbstractVar,Set<AbstractVar>> ptoc = context.getParentToChildren();
		for (AbstractVar var : context.getAllVars()) {
			if (var instanceof PiecewiseLinear2dVar) {
				twoDs.add((PiecewiseLinear2dVar)var);
				if (ptoc.get(var) != null) {
					throw new MimCodeGenException(MimCodeGenErrorType.derived_var_based_on_pwl_2dknot_invalid, null);
				}
			}
		}
		
		Map<Integer, Knots2d> groupIdToKnots2D = new HashMap<Integer, Knots2d>();
		for (PiecewiseLinear2dVar var : twoDs) {
			int groupId = var.getPwlGroupId();
			Knots2d kinfo = groupIdToKnots2D.get(groupId);
			if (kinfo == null) {
				kinfo = new Knots2d();
				groupIdToKnots2D.put(groupId, kinfo);
			}
			kinfo.add(var);
		}
		for (Knots2d kinfo : groupIdToKnots2D.values()) {
			kinfo.assertValidForCodegen();
		}
		context.set2dKnots(groupIdToKnots2D);
		
		String code =        gen2DKnotArrays(groupIdToKnots2D, context);
		code        += gen2DBetaArrays(groupIdToKnots2D, context);
		return code;
	}
	

	private static String KNOTS2D_DIM1_ARRAY_PREFIX = "_knots_dim1_";
	private static String KNOTS2D_DIM2_ARRAY_PREFIX = "_knots_dim2_";
	
	
	/**
	 * Writes two arrays per group, one holding the knots of each dimension, in the iteration order
	 * of knots1 and knots2.
	 */
	private String gen2DKnotArrays(Map<Integer, Knots2d> groupIdToKnots2D, ModelCodeGenContext context) {
		String code = "";
		for (Map.Entry<Integer, Knots2d> entry : groupIdToKnots2D.entrySet()) {
	        String knots1Arr = context.genGlobalVarName(KNOTS2D_DIM1_ARRAY_PREFIX);
	        String knots2Arr = context.genGlobalVarName(KNOTS2D_DIM2_ARRAY_PREFIX);
	        Integer groupId = entry.getKey();
			context.saveVarName(KNOTS2D_DIM1_ARRAY_PREFIX+groupId , knots1Arr);
			context.saveVarName(KNOTS2D_DIM2_ARRAY_PREFIX+groupId , knots2Arr);
			Knots2d kinfo = entry.getValue();
			
			code  += "       array " + knots1Arr  + "[" + kinfo.knots1.size() + "] /nosymbols (";
			for (BigDecimal knot : kinfo.knots1) {
				code += toString(knot) + " ";
			}
			code = code.substring(0, code.length()-1) + ");\n";
			
			code += "       array " + knots2Arr  + "[" + kinfo.knots2.size() + "] /nosymbols (";
			for (BigDecimal knot : kinfo.knots2) {
				code += toString(knot) + " ";
			}
			code = code.substring(0, code.length()-1) + ");\n";
		}
		
		return code;
	}
	
	
	private static String BETAS2D_ARRAY_PREFIX = "_betas_pwl2d_";
	
	/**
	 * The beta array is declared with dimensions knots1 by knots2, and one beta is listed per
	 * entry of knotVars in that set's order. Example: 2 dim1 knots and 3 dim2 knots declare [2, 3]
	 * followed by six betas.
	 */
	private String gen2DBetaArrays(Map<Integer, Knots2d> groupIdToKnots2D, ModelCodeGenContext context) throws MimCodeGenException {
		String code = "";
		for (Map.Entry<Integer, Knots2d> entry : groupIdToKnots2D.entrySet()) {
	        String betaArr  = context.genGlobalVarName(BETAS2D_ARRAY_PREFIX);
	        Integer groupId = entry.getKey();
			context.saveVarName(BETAS2D_ARRAY_PREFIX+groupId , betaArr);
			Knots2d kinfo = entry.getValue();
			
			code += "       array " + betaArr + "[" + kinfo.knots1.size() + ", " + kinfo.knots2.size() + "] /nosymbols (";
			for (PiecewiseLinear2dVar v : kinfo.knotVars) {
				BigDecimal beta = context.getCoef(v);
				if (beta == null) {
					throw new MimCodeGenException(MimCodeGenErrorType.knot_var_no_beta, new Object[]{v.getName()});
				}
				code += toString(beta) + " ";
			}
			code = code.substring(0, code.length()-1) + ");\n";
		}
		return code;
	}



	/**
	 * A constant model skips all of this, including walkVars, so no variable state is stored in
	 * the context. The later blocks test isConstantModel for that reason.
	 */
	private String genStaticInitBlock(ModelCodeGenContext context) throws MimCodeGenException {
		String code = "";
		if ( !isConstantModel(context)) {
			code = walkVars(context);
			LinearModel model = context.getLinearModel();
			if (model.getModelForm() == ModelFormType.proportionalHazard) {
				code += genHazardArray(context);
			}
			code += genBlockAssignments(context,CalcType.staticCalc);
			// The static xbeta name is registered only when there are static terms. genMainBlock
			// prefixes its sum with this name only if it was registered.
			String staticXbetaVar = "_static_xbeta__" + model.getModelId() + "_";
			// The target name's length sets the continuation indent, so continuation lines line up
			// under the expression rather than the left margin.
			String staticXbeta = genXbetaValue(context,CalcType.staticCalc,"",staticXbetaVar.length());
			if (staticXbeta.length() > 0) {
				context.setStaticVarName(staticXbetaVar);
				code += "       " + staticXbetaVar + " = "+staticXbeta+";\n";
			}
		} 
		if (code.length() > 0 && context.isGenWithinMethod()) {
			code = "    beginblock STATIC_INIT;\n" + code + "    endblock;\n\n";
		}
		return code;
	}


	/**
	 * Public because LinkFunctionGenerator or other code can reach the saved name through the same
	 * prefix-plus-model-id key.
	 */
	public static String HAZARDS_ARRAY_PREFIX = "_hazards_";
	
	/**
	 * Flattens every hazards curve into one array and records, per stratum name, the index where
	 * its values start. Example: 2 curves of 3 values give length 6 with bases 0 and 3. The length
	 * uses the first curve's value count, so the curve list must be non-empty.
	 */
	private String genHazardArray(ModelCodeGenContext context) {
		String code = "";
		HazardsModel model = (HazardsModel)context.getModel();
		String hazardsArr  = context.genGlobalVarName(HAZARDS_ARRAY_PREFIX);
		context.saveVarName(HAZARDS_ARRAY_PREFIX+model.getModelId() , hazardsArr);
		List<HazardsCurve> curves = model.getHazardsCurves();
		int arrayLen = curves.size() * curves.get(0).getHazardValues().size();  // e.g. 2x3 = 6: this is the # elements
		code = "       array " + hazardsArr  + "[" + arrayLen + "] /nosymbols (";
		// Continuation lines for later curves are indented to the width of the declaration prefix,
		// so each curve's values line up under the first.
		String indent = getSpaces(code.length());
		int indexBase = 0;
		for (int i=0; i<curves.size(); i++) {
			HazardsCurve curve = curves.get(i);
			String strataName = curve.getStrataName();
			context.getStrataToArrayIndexBase().put(strataName, indexBase);
			List<BigDecimal> hazardValues = curve.getHazardValues();
			if (i != 0) {
				code += "\n" + indent;
			}
			if (strataName != null && strataName.length() > 0) {
				code += "/* " + strataName + " */  ";
			}
			for (BigDecimal value : hazardValues) {
				code += toString(value) + " ";
			}
			indexBase += hazardValues.size();
		}
		code = code.substring(0, code.length()-1) + ");\n";
		
		return code;
	}

	
	/**
	 * Variables are visited in allVars order. genAssignment marks each assigned variable
	 * referencible, so later expressions in this or later blocks can use its name.
	 */
	private String genBlockAssignments(ModelCodeGenContext context, CalcType whichBlock) throws MimCodeGenException {
		String code = "";
		List<AbstractVar> vars = getVarsOfType(context, whichBlock);
		for (AbstractVar var : vars) {
			if ( !context.isVarReferencible(var) ) {
				if (shouldGenAssignment(var, context)) {
					code += genAssignment(var,context,whichBlock==CalcType.ageIndexed);
				}
			}
		}		
		return code;
	}


	/**
	 * Keeps the order of context.getAllVars().
	 */
	private List<AbstractVar> getVarsOfType(ModelCodeGenContext context,CalcType type) {
		List<AbstractVar> out = new ArrayList<AbstractVar>();
		for (AbstractVar var : context.getAllVars()) {
			if (var.getCalcType() == type) {
				out.add(var);
			}
		}
		return out;
	}


	/**
	 * A variable gets its own assignment only when it is a parent. That means it has more than one
	 * recorded child, or a single child computed in a different block. Otherwise its expression is
	 * inlined into the child. An age-indexed variable with a child outside the age-indexed block is
	 * always inlined, so each child evaluates it at its own horizon.
	 */
	private boolean shouldGenAssignment(AbstractVar var, ModelCodeGenContext context) {
		Set<AbstractVar> children = context.getParentToChildren().get(var);
		if (children != null) {
			if (var.getCalcType() == CalcType.ageIndexed) {
				for (AbstractVar child : children) {
					if (child.getCalcType() != CalcType.ageIndexed) {
						return false;
					}
				}
			}
			if (children.size() > 1) {
				return true;
			} else if (children.size() == 1) {
				// Example: a static variable whose only child is a simulation variable gets its
				// own assignment in STATIC_INIT. If its only child is also static, its expression
				// is inlined instead.
				return children.iterator().next().getCalcType() != var.getCalcType();
			} else {
				return false;
			}
		} else {
			return false;
		}
	}


	/**
	 * Assigning a variable twice is an error. The variable is marked referencible only after its
	 * value is generated, so its own expression is built from its definition and not from its
	 * name.
	 */
	private String genAssignment(AbstractVar var, ModelCodeGenContext context, boolean genAgeIndexRFLeading) throws MimCodeGenException {
		if (context.isVarReferencible(var)) {
			throw new MimCodeGenException(MimCodeGenErrorType.var_ref_invalid_codegen, new Object[]{var.getName()});
		}
		String code = "       " + var.getName() + " = " + genValue(var, context,genAgeIndexRFLeading) + "; \n";
		context.setVarReferencible(var);
		return code;
	}

	
	/**
	 * compareTo ignores scale, so a coefficient of 0.00 also counts as zero.
	 */
	private static BigDecimal BD_ZERO = new BigDecimal(0.0);
	private static String SPACES      = "                                                                                            ";    // e.g. for xbeta_ expression indent
	
	/**
	 * len must not exceed the length of SPACES.
	 */
	private static String getSpaces(int len) {
		return SPACES.substring(0,len);
	}
	
	
	// Generate xbeta. Pass in initial clause if needed (e.g. the static and age-indexed xbeta terms).  
	// NOTE: clauses coming into this function should NOT be enclosed in parens!

	private String genXbetaValue(ModelCodeGenContext context, CalcType whichBlock, String xbetaStart, int baseIndentLen) throws MimCodeGenException {
		// Zero-coefficient terms are dropped. The first term is written with its signed
		// coefficient, and later ones get "+" or "-" on a new indented line. Example: coefs 2 and
		// -3 on x and y give "2.0*x", then a line "- 3.0*y". A non-empty xbetaStart counts as the
		// first term. Every x variable must have a coefficient, since compareTo is called on it.
		String code = "";
		List<AbstractVar> xVars = getXVarsFromList(context,getVarsOfType(context, whichBlock));
        String indent = getSpaces(baseIndentLen+9);       // e.g. xbeta_ =  -----> +
		
		boolean oneAddend = false;
		
		if (xbetaStart.length() > 0) {
			code += xbetaStart;
			oneAddend = true;
		}
		for (int i=0; i<xVars.size(); i++) {
			AbstractVar var = xVars.get(i);
			BigDecimal coef = context.getCoef(var);    // coef is the beta for the var
			int compWithZero = coef.compareTo(BD_ZERO);
			if (compWithZero != 0) {
				if ( !oneAddend) {
					oneAddend = true;
				} else {
					// a negative coef after the first addend is written as "- |coef|"
					if (compWithZero < 0) {
						coef = coef.negate();
						code += "\n";
						code += indent;
					    code += "- ";
					} else {
						code += "\n";
						code += indent;
					    code += "+ ";
					}
		        }
				code += genXVarTimesCoef(var, coef, context,whichBlock==CalcType.ageIndexed);
			}
		}

		// piecewise linear terms
		String s = genPWL_xbeta_value(context, whichBlock,indent);
		// Piecewise-linear terms carry their betas inside their arrays, so they are always added
		// with "+".
		if (s.length() > 0) {
			if (oneAddend) {
				code += "\n";
				code += indent;
			    code += "+ ";
			}
			code += s;
		}
		
		return code;
	}


	private List<AbstractVar> getXVarsFromList(ModelCodeGenContext context,List<AbstractVar> vars) {
		List<AbstractVar> out = new ArrayList<AbstractVar>();
		for (AbstractVar var : vars) {
			// Piecewise-linear variables are left out here because they enter xbeta only through
			// genPWL_xbeta_value.
			if (context.isXVar(var) && !(var instanceof PiecewiseLinear1dVar) && !(var instanceof PiecewiseLinear2dVar)) {
				out.add(var);
			}
		}
		return out;
	}


	/**
	 * A constant variable equal to 1 acts as an intercept, so only the coefficient is written.
	 */
	private String genXVarTimesCoef(AbstractVar var, BigDecimal coef, ModelCodeGenContext context, boolean genAgeIndexRFLeading) throws MimCodeGenException {
		if (isOne(var)) {
			return toString(coef);   // we ignore 1*coef -> coef
		}
		return toString(coef) + "*" + genInnerValue(var,context,genAgeIndexRFLeading);
	}


	/**
	 * Only a variable whose type is constant is cast. The value is tested as a double, so 1, 1.0
	 * and 1.000 all match.
	 */
	private boolean isOne(AbstractVar var) {
		if (var.getVarType() == VarType.constant) {
			ConstantNumericVar v = (ConstantNumericVar)var;
			if (v.getValue().doubleValue() == 1.0) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Derived expressions are wrapped so they stay one operand when multiplied or nested. Example:
	 * 2.0 times a bin test becomes "2.0*(L<x & x<=R)".
	 */
	private String genInnerValue(AbstractVar v, ModelCodeGenContext context, boolean genAgeIndexRFLeading) throws MimCodeGenException {
		String code = genValue(v,context,genAgeIndexRFLeading);    
		if (v.isDerived()) {
			code = "("+code+")";    // make sure derived var parens are evaluated properly
		}
		return code;
	}


	/**
	 * The derived types are tested before isReferencibleOnly, so those variables are always
	 * expanded here. Only referencible-only variables are written by name. In age-indexed mode, a
	 * risk factor is read at the current loop horizon.
	 */
	private String genValue(AbstractVar v, ModelCodeGenContext context, boolean genAgeIndexRFLeading) throws MimCodeGenException {
		String code = null;
		if (v instanceof ConstantNumericVar) {
			ConstantNumericVar cv = (ConstantNumericVar)v;
			code = toString(cv.getValue());
		} else if (v instanceof TextDerivedVar) {
			TextDerivedVar tdv = (TextDerivedVar)v;
			code = tdv.getTextExpr();
		} else if (v instanceof FuncDerivedVar) {
			FuncDerivedVar fdv = (FuncDerivedVar)v;
			code = transformAndReduce(context,fdv,genAgeIndexRFLeading);
		} else if (v instanceof BinDerivedVar) {
			code = genBinValue((BinDerivedVar)v, context,genAgeIndexRFLeading);
		} else if (v instanceof StandardizedVar) {
			code = genStdValue((StandardizedVar)v, context,genAgeIndexRFLeading);
		} else if (v.isReferencibleOnly()) {
			if (genAgeIndexRFLeading  &&  v.isRiskFactor()) {
				code = "GET_RF_BY_HORIZON(" + v.getName() + ", " + HORIZON_LOOP_INDEX_VAR + ")";
			} else {
				code = v.getName();
			}
		} else {
			unhandledCase();
		}
		return code;
	}
	

	/**
	 * The parent's expression is inserted twice in the numeric range test. Example: left L
	 * exclusive and right R inclusive give "L<x & x<=R". Without numeric details, it is a string
	 * equality against the bin definition.
	 */
	private String genBinValue(BinDerivedVar bdv, ModelCodeGenContext context, boolean genAgeIndexRFLeading) throws MimCodeGenException {
		AbstractVar parent = bdv.getParentVar();
		String  parentValStr   = genInnerValue(parent,context,genAgeIndexRFLeading);
		String  code;
		BinDerivedVar.NumericBin bin = bdv.getNumBiningDetails();
		if (bin != null) {
			code = bin.left + (bin.leftInclusive?"<=":"<") + parentValStr + " & " + parentValStr + (bin.rightInclusive?"<=":"<") + bin.right;
		} else {
			code = parentValStr + " = '" + bdv.getBinDefinition()+ "'";     // strings have single-quotes: <var> = 'value'
		}
		return code;
	}


	/**
	 * Example: mean 10 and std dev 2 give "(x - 10.0)/2.0".
	 */
	private String genStdValue(StandardizedVar v, ModelCodeGenContext context, boolean genAgeIndexRFLeading) throws MimCodeGenException {
		AbstractVar parent = v.getParentVar();
		return "(" + genInnerValue(parent,context,genAgeIndexRFLeading) + " - " + toString(v.getMean()) + ")/"+ toString(v.getStdDev());
	}

	

	/**
	 * A new ExpressionTransformer is built on each call from the current context.
	 */
	private String transformAndReduce(ModelCodeGenContext context,FuncDerivedVar fdv,boolean genAgeIndexRFLeading) throws MimCodeGenException {
		Node node = toNode(context,fdv,genAgeIndexRFLeading);
		return getExprTrans(context).transformAndReduce(node);
	}


	private ExpressionTransformer getExprTrans(ModelCodeGenContext context) {
		return new ExpressionTransformer(context);
	}
	

	/**
	 * Walks down the parent chain while variables are function-derived or standardized, nesting
	 * each as arg[0] of the one above, under a placeholder root that is discarded. Example:
	 * function F over standardized S over x gives an F node holding a stdize node (arg[1] mean,
	 * arg[2] std dev), which holds a leaf for x. A variable that is neither type becomes a single
	 * leaf.
	 */
	public Node toNode(ModelCodeGenContext context,AbstractVar v,boolean genAgeIndexRFLeading) throws MimCodeGenException {
		Node top = new Node();
		Node cur = top;
		while (v instanceof FuncDerivedVar || v instanceof StandardizedVar) {    // climb over the 'universal' nodes
			if (v instanceof FuncDerivedVar) {
				FuncDerivedVar fdv = (FuncDerivedVar)v;
				Node newcur = new Node();
				newcur.ftn = fdv.getFuncType().toCodeGenString();
				newcur.n = fdv.getLagCount();
				// Lag-based functions evaluated inside the age-index loop lag relative to the
				// horizon index, not the current observation.
				if (fdv.isLagBased() && genAgeIndexRFLeading) {
					newcur.lagRelativeVar = HORIZON_LOOP_INDEX_VAR;
				}
				cur.arg[0] = newcur;
				cur = newcur;
			} else {    // must be StandardizedVar
				StandardizedVar stdv = (StandardizedVar)v;
				Node newcur = new Node();
				newcur.ftn = "stdize";
				newcur.arg[1] = new Node(toString(stdv.getMean()));
				newcur.arg[2] = new Node(toString(stdv.getStdDev()));
				cur.arg[0] = newcur;
				cur = newcur;
			}
			v = v.getParentVar();
		}
		if (v != null) {    // genValue() could be a bin
			Node newcur = new Node();	
			cur.arg[0] = newcur;
			newcur.str = genValue(v,context,genAgeIndexRFLeading);
		}
		return top.arg[0];
	}

	

	private void unhandledCase() throws MimCodeGenException {
		throw new MimCodeGenException(MimCodeGenErrorType.var_gen_type_unknown, null);
	}


	/**
	 * Age-indexed xbeta is computed for every horizon from 1 to &MAXHORIZON in a loop and stored
	 * in an array. Registering the array name lets MAIN read the element for SimulationHorizon.
	 */
	private String genAgeIndexBlock(ModelCodeGenContext context) throws MimCodeGenException {
		if (isConstantModel(context)) {
			return "";
		}
		
		String code = "";
		code += genBlockAssignments(context,CalcType.ageIndexed);
		String aiVar = "_ai_xbeta__" + context.getModel().getModelId() + "_";
		// The extra 6 covers the 3-character deeper loop-body indent and the "[_HORIZON_]"
		// subscript on the target.
		String aiXbeta = genXbetaValue(context,CalcType.ageIndexed,"",aiVar.length()+6);    // extra indent for the loop body and index
		if (aiXbeta.length() > 0) {
			context.setAgeIndexVarName(aiVar);
			code += "       array " + aiVar + "[&MAXHORIZON] / nosymbols;\n";
			code += "       do " + HORIZON_LOOP_INDEX_VAR + "=1 to &MAXHORIZON; /* loop through horizons calculating age-indexed values */ \n";
			code += "          " + aiVar + "["+HORIZON_LOOP_INDEX_VAR+"] = " + aiXbeta + ";\n";
			code += "       end;\n";
		}
		if (code.length() > 0 && context.isGenWithinMethod()) {
			code = "    beginblock AGE_INDEX;\n" + code + "    endblock;\n\n";
		}
		return code;
	}


	/**
	 * One generator per instance. It receives this so it can call back into public methods such as
	 * toNode.
	 */
	private LinkFunctionGenerator linkGen = new LinkFunctionGenerator(this);
	

	/**
	 * For a non-constant model, xbeta is the static name, then the age-indexed element, then
	 * simulation terms, each joined with "+". Example: with both present, "_static_xbeta__M_" is
	 * followed by "+ _ai_xbeta__M_[SimulationHorizon]" and then the simulation terms. A constant
	 * model passes its value literal straight to the link function.
	 */
	private String genMainBlock(ModelCodeGenContext context) throws MimCodeGenException {
		String code = "";
		String xbetaValue;
		
		if (isConstantModel(context)) {
			ConstantModel cmodel = (ConstantModel)context.getModel();
			xbetaValue = toString(cmodel.getValue());
		} else {

			if (context.getModel().getModelForm() == ModelFormType.timeSeries) {
				TimeSeriesModel tsm = (TimeSeriesModel)context.getModel();
				Node node = getActualYNode(context,tsm);
				code += "       _actual_y_ = " + getExprTrans(context).transformAndReduce(node) + "; \n";
			}
			code += genBlockAssignments(context,CalcType.simulation);
			String xbetaStart = "";
			if (context.getStaticVarName() != null) {
				xbetaStart += context.getStaticVarName();
			}
			String xbetaVar = "_xbeta_";
			String aiVar = context.getAgeIndexVarName();
			if (aiVar != null) {
				if (xbetaStart.length() > 0) {
					xbetaStart += "\n" + getSpaces(xbetaVar.length()+9);
					xbetaStart += "+ ";
				}
				xbetaStart += aiVar+"[SimulationHorizon]";
			}
			code += "       " + xbetaVar + "  = " + genXbetaValue(context,CalcType.simulation,xbetaStart,xbetaVar.length()) + ";\n\n";
			xbetaValue = xbetaVar;
		}

		code += linkGen.generateLinkFunction(context, xbetaValue);

		if (context.isGenWithinMethod()) {
			// Writes 1 when the model's result form is probability and 0 otherwise.
			code += "       " + context.getOutputIsProbFlagName() + " = "+(context.getModel().getResultVariableForm() == ModelResultVariableForm.probability ? "1" : "0")+"; \n";
			code = "    beginblock MAIN;\n" + code + "    endblock;\n\n";
		}
		return code;
	}

	
	/**
	 * Builds a first-difference (dif, n=1) node over the risk factor form variable. Horizon
	 * indexing is off, so it reads the current value.
	 */
	private Node getActualYNode(ModelCodeGenContext context,TimeSeriesModel tsm) throws MimCodeGenException {
		Node node = new Node();
		node.ftn = "dif";
		node.n = 1;
		node.arg[0] = toNode(context,tsm.getRiskFactorFormVar(),false);
		return node;
	}


	@SuppressWarnings("unchecked")
	private String genPWL_xbeta_value(ModelCodeGenContext context, CalcType when,String indent) throws MimCodeGenException {
		String code = "";
		Map<Integer,SortedSet<PiecewiseLinear1dVar>> groupIdToKnots = context.get1dKnots();
		for (Integer groupId : groupIdToKnots.keySet()) {
			SortedSet<PiecewiseLinear1dVar> varGroup = groupIdToKnots.get(groupId);
			PiecewiseLinear1dVar var = varGroup.first();
			AbstractVar parentVar = var.getParentVar();
			if (parentVar.getCalcType() == when) {
				if (code.length() > 0) {
					code += "\n";
					code += indent;
					code += "+ ";
				}
				code += genPWL1d(context, var);
			}
		}
		
		Map<Integer,Knots2d> groupIdToKnots2 = context.get2dKnots();
		for (Integer groupId : groupIdToKnots2.keySet()) {
			Knots2d knots2dObj = groupIdToKnots2.get(groupId);
			SortedSet<PiecewiseLinear2dVar> vars = knots2dObj.knotVars;
			PiecewiseLinear2dVar var = vars.first();
			AbstractVar parentVar = var.getParentVar();
			if (parentVar.getCalcType() == when) {
				if (code.length() > 0) {
					code += "\n";
					code += indent;
					code += "+ ";
				}
				code += genPWL2d(context, var);
			}
		}
		
		return code;
	}

	
	/**
	 * A non-empty text expression replaces the parent name as the function argument for that
	 * dimension.
	 */
	private String genPWL2d(ModelCodeGenContext context, PiecewiseLinear2dVar var) {
		AbstractVar parent1 = var.getParentVar();
		AbstractVar parent2 = var.getParentVar2();
		Integer groupId = var.getPwlGroupId();
		String pwl2dCode1 = var.getTextExpression1();
		String pwl2dCode2 = var.getTextExpression2();
		if (pwl2dCode1 == null || pwl2dCode1.isEmpty()) {
			pwl2dCode1 = parent1.getName();
		}
		if (pwl2dCode2 == null || pwl2dCode2.isEmpty()) {
			pwl2dCode2 = parent2.getName();
		}
		return FUNCTIONNAME_PWL2D + "(" +  
				context.getSavedVarName(KNOTS2D_DIM1_ARRAY_PREFIX+groupId) + ",  " +
				context.getSavedVarName(KNOTS2D_DIM2_ARRAY_PREFIX+groupId) + ",  " +
				context.getSavedVarName(BETAS2D_ARRAY_PREFIX+groupId)      + ",  " +
				pwl2dCode1 + ",  " + pwl2dCode2 + ")";
	}


	/**
	 * Uses the knot and beta array names saved under the group id by genPWL1DArrays.
	 */
	private String genPWL1d(ModelCodeGenContext context, PiecewiseLinear1dVar var) throws MimCodeGenException {
		AbstractVar parent = var.getParentVar();
		Integer groupId = var.getPwlGroupId();
		String pwl1dCode = var.getTextExpression();
		if (pwl1dCode == null || pwl1dCode.isEmpty()) {
			pwl1dCode = parent.getName();
		}
		return FUNCTIONNAME_PWL1D + "(" + context.getSavedVarName(KNOTS1D_ARRAY_PREFIX+groupId) + ",  " + context.getSavedVarName(BETAS1D_ARRAY_PREFIX+groupId) + ",  " + pwl1dCode + ")";
	}
	

	private static String FUNCTIONNAME_PWL1D = "mip_pwl1d";
	private static String FUNCTIONNAME_PWL2D = "mip_pwl2d";
	
	/**
	 * Public so other code can recognise or write the same missing-value marker.
	 */
	public static final String MISSING_VAR_KNOT = ".";
	
	/**
	 * Formats a BigDecimal as a numeric literal for the generated code. Null becomes
	 * MISSING_VAR_KNOT ("."), so a knot or beta left null appears as a missing value in the array
	 * initializer. Trailing zeros after the point are stripped but one digit is kept: "1.500"
	 * gives "1.5", "2.000" gives "2.0". A plain integer gets ".0" appended: "3" gives "3.0". A
	 * value that would print in exponent form is written in plain notation: "1E+3" gives "1000.0".
	 */
	private static String toString(BigDecimal bd) {
		if (bd == null) {
			return MISSING_VAR_KNOT;
		}
		String s = bd.toPlainString();
		if (s.indexOf('.') != -1) {
			// Stopping at ".0" keeps one fractional digit, so "100.00" ends as "100.0" and never
			// as a bare "100.".
			while (s.endsWith("0") && !s.endsWith(".0")) {
				s = s.substring(0, s.length()-1);
			}
		} else {
			s += ".0";
		}
		return s;
	}
	
	

}
