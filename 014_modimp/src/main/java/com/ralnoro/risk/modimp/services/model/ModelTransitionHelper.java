/*
 * Derives transition matrices from models whose from and to states describe transitions.
 * generateTransitionalStates sorts the models into three kinds. Explicit transition-matrix models
 * only reserve their names. Models that name a matrix are grouped by that name, ignoring case. The
 * rest are split into groups of connected states. One list of reserved names is shared and
 * extended across these steps, so a derived name never matches a taken one, ignoring case. Each
 * matrix has type model and lists its states, sorted ignoring case, as to-states.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.codegen.Utils;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ModelTransitionHelper {
	private static final Logger logger = Logger.getLogger(ModelTransitionHelper.class);

	public static final String TRANSITION_MATRIX_NAME_BASE = "TM";

	/**
	 * Models lacking either state are dropped. Named groups are handled before unnamed ones, so
	 * their names are reserved before any TMn name is chosen. The order of named matrices in the
	 * result follows HashMap iteration and is not fixed.
	 */
	public static List<ModelTransitionMatrixRep> generateTransitionalStates(List<ModelRep> models) throws MimBadRequestException {
		List<ModelTransitionMatrixRep> allTransitionalTransitionMatrices = new ArrayList<ModelTransitionMatrixRep>();
		//1) split out models with explicit TmxName and without
		Map<String, List<ModelRep>> tmxNamedModels = new HashMap<String, List<ModelRep>>();
		List<String> matrixNames = new ArrayList<>();
		List<ModelRep> noTmxNameModels = new ArrayList<>();
		for (ModelRep model : models) {
			if(ModelFormType.transitionMatrix == model.getFormType()) {
				matrixNames.add(model.getName());
				continue;// explicit TmxModels only reserve their names
			}
			String fromState = model.getFromState();
			String toState = model.getToState();
			if(StringUtils.isNotBlank(fromState) && StringUtils.isNotBlank(toState)) {
				String tmxName = model.getTransitionMatrixName();
				if(StringUtils.isNotBlank(tmxName)) {
					// group models by lowercase tmxName
					String lowerCaseTmxName = tmxName.toLowerCase();
					List<ModelRep> modelList = tmxNamedModels.get(lowerCaseTmxName);
					if(modelList == null) {
						modelList = new ArrayList<ModelRep>();
						tmxNamedModels.put(lowerCaseTmxName, modelList);
					}
					modelList.add(model);
					continue;
				}
				noTmxNameModels.add(model);
			}
		}
		//2) generate TMX from TMX names or models
		for (String lowerCaseTmxName : tmxNamedModels.keySet()) {
			List<ModelRep> modelsWithSameTmxName = tmxNamedModels.get(lowerCaseTmxName);
			allTransitionalTransitionMatrices.add(generateTransitionStatesFor(lowerCaseTmxName, modelsWithSameTmxName, matrixNames));
		}
		//Find unconnected groups of states and generate a TMX for each
		allTransitionalTransitionMatrices.addAll(generateTransitionalStatesFor(noTmxNameModels, matrixNames));
		return allTransitionalTransitionMatrices;
	}

	/**
	 * The map key is lowercase, so the display name comes from the first model's own spelling; for
	 * example, key 'tm_a' with a first model naming 'TM_A' yields 'TM_A'. States are merged
	 * ignoring case, and the first spelling seen is kept. A name already reserved, ignoring case,
	 * throws MimBadRequestException. Otherwise the name is added to the shared list so that later
	 * names cannot reuse it.
	 */
	private static ModelTransitionMatrixRep generateTransitionStatesFor(String tmxName, List<ModelRep> models, List<String> matrixNames) {
		if (models.isEmpty()) {
			return null;
		}
		// Normalize the name
		ModelRep first = models.get(0);
		if(!tmxName.equals(first.getTransitionMatrixName())) {
			tmxName = first.getTransitionMatrixName(); //pick the model name case 
		}
		// Collect all from and to states of the models
		Set<String> allStates = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (ModelRep model : models) {
			String fromState = model.getFromState();
			String toState = model.getToState();
			if (!StringUtils.isBlank(fromState) && !StringUtils.isBlank(toState)) {
				allStates.add(fromState);
				allStates.add(toState);
			}
		}
		if(Utils.containsIgnoreCase(matrixNames, tmxName)) {
			throw new MimBadRequestException(MimErrorType.BAD_TRANSITION, MessageFormat.format(Messages.getString("ModelController.Error.InvalidModelIdList.fmt"), tmxName));
		}
		matrixNames.add(tmxName);
		return generateTransitionMatrix(tmxName, allStates);
	}

	/**
	 * Only to-states are filled: the sorted state set is copied into a new list. The type label is
	 * looked up from the message bundle for TmxType.model.
	 */
	private static ModelTransitionMatrixRep generateTransitionMatrix(String tmxName, Set<String> allStates) {
		ModelTransitionMatrixRep modelTransitionMatrix = new ModelTransitionMatrixRep();
		modelTransitionMatrix.setName(tmxName);
		modelTransitionMatrix.setTmxType(TmxType.model);
		String tmxTypeName = Messages.getDbString(modelTransitionMatrix.getTmxType());			
		modelTransitionMatrix.setTmxTypeName(tmxTypeName);
		ArrayList<String> newStatesList = new ArrayList<String>();
		newStatesList.addAll(allStates);
		modelTransitionMatrix.setToStates(newStatesList);
		return modelTransitionMatrix;
	}
	
	/**
	 * Groups unnamed models by connectivity. Each model joins the group that already holds its
	 * from-state; failing that, the group holding its non-terminal to-state; failing both, it
	 * starts a new group. When the two states sit in different groups, those groups are merged.
	 */
	private static List<ModelTransitionMatrixRep> generateTransitionalStatesFor(List<ModelRep> models, List<String> currentMatrixNames) throws MimException {
		List<ModelTransitionMatrixRep> transitionMatrixes = new ArrayList<ModelTransitionMatrixRep>();
		if (models == null || models.isEmpty()) {
			return transitionMatrixes;
		}
		List<Set<String>> unconnectedGroupsOfstates = new ArrayList<Set<String>>();
		Set<String> fromStateSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Set<String> toStateSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Set<String> terminalStateSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		List<ModelRep> transitionModels = new ArrayList<ModelRep>();
		for (ModelRep model : models) {
			String fromState = model.getFromState();
			String toState = model.getToState();
			if (!StringUtils.isBlank(fromState) && !StringUtils.isBlank(toState)) {
				transitionModels.add(model);
				fromStateSet.add(fromState);
				toStateSet.add(toState);
			}
		}
		if (fromStateSet.isEmpty()) {
			throw new MimBadRequestException(
					MimErrorType.BAD_MODEL,
					Messages.getString("ModelTransitionHelper.Error.NoModelsHaveFromState.txt"));
		}

		if (toStateSet.isEmpty()) {
			throw new MimBadRequestException(
					MimErrorType.BAD_MODEL,
					Messages.getString("ModelTransitionHelper.Error.NoModelsHaveToState.txt"));
		}

		// Example: A to B, B to Default and C to Default give the terminal set {Default}. A to B
		// starts {A,B}, and B to Default joins it. C to Default finds no group for C and does not
		// look up Default, so it starts {C,Default}. The result is two matrices, each containing
		// Default.
		terminalStateSet.addAll(toStateSet);
		terminalStateSet.removeAll(fromStateSet);// terminal states don't have a from-model & we don't consider them when forming groups
		logger.debug(String.format("Found terminal states: %s", terminalStateSet));
		// Group the 'from' and 'to' states into separate scenarios
		for (ModelRep model : transitionModels) {
			String fromState = model.getFromState();
			String toState = model.getToState();
			Set<String> containFromStateGroup = findContainingGroup(unconnectedGroupsOfstates, fromState);
			Set<String> containToStateGroup = null;
			if (!terminalStateSet.contains(toState)) {
				containToStateGroup = findContainingGroup(unconnectedGroupsOfstates, toState);
			}

			if (containFromStateGroup != null) {
				containFromStateGroup.add(fromState);
				containFromStateGroup.add(toState);

				// Merging keeps the from-group and removes the other one. The identity check stops
				// a group from absorbing itself and then being removed.
				if (containToStateGroup != null && containFromStateGroup != containToStateGroup) {
					containFromStateGroup.addAll(containToStateGroup);
					unconnectedGroupsOfstates.remove(containToStateGroup);
				}
			} else if (containToStateGroup != null) {
				containToStateGroup.add(fromState);
				containToStateGroup.add(toState);
			} else  {
				Set<String> newGroup = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				newGroup.add(fromState);
				newGroup.add(toState);
				unconnectedGroupsOfstates.add(newGroup);
			}
		}
		// The counter is shared across groups and only grows, so generated names never repeat
		// among themselves. Reserved names are skipped ignoring case; for example, with 'tm1'
		// reserved the first group gets TM2 and the next gets TM3.
		int i=1;
		for (Set<String> aGroup : unconnectedGroupsOfstates) {
			String name;
			do {
				name = ModelTransitionHelper.TRANSITION_MATRIX_NAME_BASE + (i++);
			} while (Utils.containsIgnoreCase(currentMatrixNames, name));

			transitionMatrixes.add(generateTransitionMatrix(name, aGroup));
		}
		return transitionMatrixes;
	}

	/**
	 * Returns the first group that contains the state. Membership ignores case because every group
	 * is a case-insensitive TreeSet.
	 */
	private static Set<String> findContainingGroup(List<Set<String>> unconnectedGroupsOfstates, String stateName) {
		for (Set<String> aGroup : unconnectedGroupsOfstates) {
			if (aGroup.contains(stateName)) {
				return aGroup;
			}
		}
		return null;//means group not found
	}
}
