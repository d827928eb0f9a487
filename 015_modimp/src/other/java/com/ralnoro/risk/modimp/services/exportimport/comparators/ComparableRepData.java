package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardAgeBasedValuesRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardCurvesRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the keys for the compare type for the Rep classes 
 * that are used in comparing packages.
 */
public class ComparableRepData {

	/**
	 * The type of Rep being compared mapped to the key for the human readable string, mapped by class. 
	 */
	private static Map<Class<?>, String> COMPARE_TYPE_KEYS;
	
	/**
	 * Initialize the mapping of compare types for Reps being compared.
	 */
	static {

		//initialize the compare types mapped by class
		COMPARE_TYPE_KEYS = new HashMap<Class<?>, String>();
	
		// Lookup is by exact runtime class, so a subclass of a mapped class finds no key and
		// passes null to Messages.getString.
		COMPARE_TYPE_KEYS.put(MitigationMapRep.class, "ComparableRep.MitigationMap.txt");
		COMPARE_TYPE_KEYS.put(HazardAgeBasedValuesRep.class, "ComparableRep.HazardAgeBasedValues.txt");
		COMPARE_TYPE_KEYS.put(HazardCurvesRep.class, "ComparableRep.HazardCurves.txt");
		// This key is never read for ModelGroupModelRep, because getCompareType returns an empty
		// string for that class first.
		COMPARE_TYPE_KEYS.put(ModelGroupModelRep.class, "ComparableRep.Model.txt");		
		COMPARE_TYPE_KEYS.put(ModelGroupRep.class, "ComparableRep.ModelGroup.txt");
		COMPARE_TYPE_KEYS.put(ModelRep.class, "ComparableRep.Model.txt");
		COMPARE_TYPE_KEYS.put(ModelTransitionMatrixRep.class, "ComparableRep.TransitionMatrix.txt");
		COMPARE_TYPE_KEYS.put(OutputVariableRep.class, "ComparableRep.OutputVariable.txt");
		COMPARE_TYPE_KEYS.put(ProductModelGroupRep.class, "ComparableRep.ProductModelGroup.txt");
		COMPARE_TYPE_KEYS.put(UdlRep.class, "ComparableRep.UDL.txt");
		COMPARE_TYPE_KEYS.put(VariableRep.class, "ComparableRep.Variable.txt");
		COMPARE_TYPE_KEYS.put(ModelGroupMapRep.class, "ComparableRep.ModelGroupMap.txt");
		
		// Putting MitigationMapRep again replaces the earlier value with the same string, so the
		// map still holds one entry for that class.
		COMPARE_TYPE_KEYS.put(MitigationMapRep.class, "ComparableRep.MitigationMap.txt");
		COMPARE_TYPE_KEYS.put(MitigationMapItemRep.class, "ComparableRep.MitigationMapItem.txt");
		
	}
		
	/**
	 * Get the ID for the compare rep.
	 * 
	 * @param compareRep The entity to determine the ID for.
	 * @return The ID for the entity.
	 */
	public static String getCompareId(ComparableRep compareRep) {
		
		//model group models are identified by their named compare type
		if (compareRep instanceof ModelGroupModelRep) {
			
			// For model group models the ID is the label built from their model, not their own
			// compare ID.
			return getNamedCompareType(compareRep);
		}
		
		return compareRep.getCompareId();
	}

	/**
	 * Get the compare type for the compare rep.
	 * 
	 * @param compareRep The entity to determine the type for.
	 * @return The compare type for the entity.
	 */
	public static String getCompareType(ComparableRep compareRep) {
		
		//need to switch off mip program type for program class 
		if (compareRep instanceof MipProgramRep) {
			
			//determine and return compare type for program
			return getCompareType((MipProgramRep) compareRep);
		}
		
		// The empty type stops an unmapped lookup; the readable label for these reps comes from
		// getNamedCompareType.
		if (compareRep instanceof ModelGroupModelRep) {
			return "";
		}

		//return mapped compared type otherwise
		return Messages.getString(COMPARE_TYPE_KEYS.get(compareRep.getClass()));
	}
	
	/**
	 * Get the compare type prefixed to the rep id.
	 * 
	 * @param compareRep The entity to determine the type for.
	 * @return The compare type for the entity prefixed to the rep id.
	 */
	public static String getNamedCompareType(ComparableRep compareRep) {
		//model group models are named after their model
		if (compareRep instanceof ModelGroupModelRep) {

			// With no model, a generic model group model label is used in place of a model ID.
			ModelGroupModelRep mgModelRep = (ModelGroupModelRep) compareRep;
			ModelRep model = mgModelRep.getModel();
			return model != null
					? Messages.getString("ComparableRep.Model.txt") + " " + model.getModelId()
					: Messages.getString("ComparableRep.ModelGroupModel.txt");
		}

		// The result is the type, a space, then the ID, for example "Variable X". A null type
		// appears in it as "null".
		return getCompareType(compareRep) + " " + compareRep.getCompareId();
	}
	
	/**
	 * Get the compare type for the mip program.
	 * 
	 * @param programRep The program to determine the type for.
	 * @return The compare type for the program.
	 */
	public static String getCompareType(MipProgramRep programRep) {
		
		// Only the four types below have labels; any other type, including null, returns null.
		MipProgramType type = programRep.getType(); 
		if (type ==  MipProgramType.preExecutionProgram) {
			return Messages.getString("ComparableRep.PreexecutionProgram.txt");
		}

		if (type ==  MipProgramType.postExecutionProgram) {
			return Messages.getString("ComparableRep.PostexecutionProgram.txt");
		}

		if (type ==  MipProgramType.postprocessMethod) {
			return Messages.getString("ComparableRep.PostprocessMethod.txt");
		}

		if (type ==  MipProgramType.mitigationMethod) {
			return Messages.getString("ComparableRep.MitigationMethod.txt");
		}
		
		return null;
	}
}
