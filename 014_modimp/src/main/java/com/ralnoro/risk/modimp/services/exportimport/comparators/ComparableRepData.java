/*
 * Supplies display labels and comparison identifiers for reps taking part in import/export
 * comparisons. A static table, filled once when the class loads, maps each rep class to a message
 * key that Messages turns into localized text. getCompareType picks that label, with special cases
 * for program reps, which are labelled by program type, and for model-group models, backtesting
 * configs and variables, which get an empty label. getNamedCompareType and getCompareId build on
 * it by prefixing ids with the label.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardAgeBasedValuesRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardCurvesRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimePointsRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.HashMap;
import java.util.Map;

public class ComparableRepData {

	/**
	 * Lookup uses the rep's exact runtime class, so a subclass of a listed class does not find its
	 * parent's key. Plain model reps and model-group model reps are both mapped to the same model
	 * key, so they show the same label.
	 */
	private static Map<Class<?>, String> COMPARE_TYPE_KEYS = new HashMap<Class<?>, String>();

	static {
		COMPARE_TYPE_KEYS.put(MitigationMapRep.class,
				"ComparableRep.MitigationMap.txt");

		COMPARE_TYPE_KEYS.put(HazardAgeBasedValuesRep.class,
				"ComparableRep.HazardAgeBasedValues.txt");
		COMPARE_TYPE_KEYS.put(HazardCurvesRep.class,
				"ComparableRep.HazardCurves.txt");
		COMPARE_TYPE_KEYS.put(ModelGroupModelRep.class,
				"ComparableRep.Model.txt");
		COMPARE_TYPE_KEYS.put(ModelGroupRep.class,
				"ComparableRep.ModelGroup.txt");
		COMPARE_TYPE_KEYS.put(ModelRep.class, "ComparableRep.Model.txt");
		COMPARE_TYPE_KEYS.put(ModelTransitionMatrixRep.class,
				"ComparableRep.TransitionMatrix.txt");
		COMPARE_TYPE_KEYS.put(OutputVariableRep.class,
				"ComparableRep.OutputVariable.txt");
		COMPARE_TYPE_KEYS.put(ProductModelGroupRep.class,
				"ComparableRep.ProductModelGroup.txt");
		COMPARE_TYPE_KEYS.put(UdlRep.class, "ComparableRep.UDL.txt");
		COMPARE_TYPE_KEYS.put(VariableRep.class, "ComparableRep.Variable.txt");

		// Model group map
		COMPARE_TYPE_KEYS.put(ModelGroupMapRep.class,
				"ComparableRep.ModelGroupMap.txt");
		COMPARE_TYPE_KEYS.put(MitigationMapRep.class,
				"ComparableRep.MitigationMap.txt");
		COMPARE_TYPE_KEYS.put(MitigationMapItemRep.class,
				"ComparableRep.MitigationMapItem.txt");
		COMPARE_TYPE_KEYS.put(RiskDataObjectRep.class,
				"ComparableRep.RiskDataObject.txt");

		COMPARE_TYPE_KEYS.put(TmxTransitionRep.class,
				"ComparableRep.Transition.txt");

		// Time Bucket Scheme
		COMPARE_TYPE_KEYS.put(TimeBucketSchemeRep.class,
				"ComparableRep.TimeBucketScheme.txt");
		COMPARE_TYPE_KEYS.put(TimePointsRep.class,
				"ComparableRep.TimePoint.txt");

		COMPARE_TYPE_KEYS.put(CashFlowLegRep.class,
				"ComparableRep.CashFlowLeg.txt");
		COMPARE_TYPE_KEYS.put(CashFlowAnalysisRep.class,
				"ComparableRep.CashFlowAnalysis.txt");
		// BacktestingMetricsConfig
		COMPARE_TYPE_KEYS.put(BacktestingMetricsConfigRep.class,
				"ComparableRep.BacktestingMetricsConfig.txt");
	}

	/**
	 * A model-group model gets an id built from its model rather than its own compare id, namely
	 * the model label followed by the model id. Every other rep returns its own getCompareId
	 * unchanged.
	 */
	public static String getCompareId(ComparableRep compareRep) {
		if (compareRep instanceof ModelGroupModelRep) {
			// The id is the type and name combined here.
			return getNamedCompareType(compareRep);
		}

		return compareRep.getCompareId();
	}

	public static String getCompareType(ComparableRep compareRep) {
		// Program reps are not in the table; the cast sends them to the overload below, which
		// picks the label from the program type.
		if (compareRep instanceof MipProgramRep) {
			return getCompareType((MipProgramRep) compareRep);
		}

		// Don't use these comparePlusId is used instead
		if (compareRep instanceof ModelGroupModelRep) {
			return "";
		}

		if (compareRep instanceof BacktestingMetricsConfigRep) {
			return "";
		}

		if (compareRep instanceof VariableRep) {
			return "";
		}

		// Any rep not handled above must have its class in the table; the key found there is
		// passed to Messages.getString.
		return Messages.getString(COMPARE_TYPE_KEYS
				.get(compareRep.getClass()));
	}

	/**
	 * For a model-group model with a model, the result is the model label, a space and the model
	 * id; with no model it falls back to the model-group-model label alone. Other reps get their
	 * type label, a space and their compare id, so a variable rep with id "X" yields " X" because
	 * its type label is empty.
	 */
	public static String getNamedCompareType(ComparableRep compareRep) {

		if (compareRep instanceof ModelGroupModelRep) {
			ModelRep model = ((ModelGroupModelRep) compareRep).getModel();
			return model != null ? Messages.getString("ComparableRep.Model.txt")
					+ " " + model.getModelId() : Messages
					.getString("ComparableRep.ModelGroupModel.txt");
		} else {
			return getCompareType(compareRep) + " " + compareRep.getCompareId();
		}
	}

	/**
	 * Maps each of the five listed program types to its own label; any other value, including a
	 * null type, returns null.
	 */
	public static String getCompareType(MipProgramRep programRep) {
		MipProgramType type = programRep.getType();
		if (type == MipProgramType.preExecutionProgram) {
			return Messages.getString("ComparableRep.PreexecutionProgram.txt");
		}

		if (type == MipProgramType.postExecutionProgram) {
			return Messages.getString("ComparableRep.PostexecutionProgram.txt");
		}

		if (type == MipProgramType.postProcessMethod) {
			return Messages.getString("ComparableRep.PostprocessMethod.txt");
		}

		if (type == MipProgramType.mitigationMethod) {
			return Messages.getString("ComparableRep.MitigationMethod.txt");
		}

		if (type == MipProgramType.computedMethod) {
			return Messages.getString("ComparableRep.ComputedMethod.txt");
		}

		return null;
	}
}
