package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Derives transition matrices by grouping models whose from and to states are linked.
 */
public class ModelTransitionHelper {

	private static final Logger logger = Logger.getLogger(ModelTransitionHelper.class);

	public static final String TRANSITION_MATRIX_NAME_BASE = "TM";

	public static List<ModelTransitionMatrixRep> generateTransitionalStates(List<ModelRep> models) throws MimException {
		List<Set<String>> unconnectedGroupsOfstates = new ArrayList<Set<String>>();
		// State names compare ignoring case, so "Default" and "default" count as one state.
		Set<String> fromStateSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Set<String> toStateSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Set<String> terminalStateSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		List<ModelRep> transitionModels = new ArrayList<ModelRep>();

		for (ModelRep model : models) {
			String fromState = model.getFromState();
			String toState = model.getToState();

			// Models lacking either state are not transitions and are ignored.
			if (!StringUtils.isBlank(fromState) && !StringUtils.isBlank(toState)) {
				transitionModels.add(model);
				fromStateSet.add(fromState);
				toStateSet.add(toState);
			}
		}

		if (fromStateSet.isEmpty()) {
			throw new MimBadRequestException(MimErrorType.BAD_MODEL,
					Messages.getString("ModelTransitionHelper.Error.NoModelsHaveFromState.txt"));
		}

		if (toStateSet.isEmpty()) {
			throw new MimBadRequestException(MimErrorType.BAD_MODEL,
					Messages.getString("ModelTransitionHelper.Error.NoModelsHaveToState.txt"));
		}

		// Terminal states are the states with nothing leaving them

		terminalStateSet.addAll(toStateSet);
		// Terminal states are to-states that are never from-states; e.g. A→B, B→C gives terminal
		// set {C}.
		terminalStateSet.removeAll(fromStateSet);
		logger.debug(String.format("Found terminal states: %s", terminalStateSet));

		// Find all the groups of states connected by from and to states
		for (ModelRep model : transitionModels) {
			String fromState = model.getFromState();
			String toState = model.getToState();

			Set<String> containFromStateGroup = findContainingGroup(unconnectedGroupsOfstates, fromState);
			Set<String> containToStateGroup = null;
			// A terminal state is never looked up, so sharing one terminal state never joins
			// groups: A→D and B→D stay in separate groups when D is terminal.
			if (!terminalStateSet.contains(toState)) {
				containToStateGroup = findContainingGroup(unconnectedGroupsOfstates, toState);
			}

			// If found a containing group for the from state, add the needed states to the
			// group. If the to state is also in a different group, merge that group into
			// this one and remove the other group.
			if (containFromStateGroup != null) {

				containFromStateGroup.add(fromState);
				containFromStateGroup.add(toState);

				// The merge keeps unions transitive; e.g. groups {A,B} and {C,D} with model B→C
				// become {A,B,C,D}.
				if ((containToStateGroup != null) && (containFromStateGroup != containToStateGroup)) {
					containFromStateGroup.addAll(containToStateGroup);
					unconnectedGroupsOfstates.remove(containToStateGroup);
				}
				// Otherwise, if the to state belongs to a group, add both states to that group
			} else if (containToStateGroup != null) {
				containToStateGroup.add(fromState);
				containToStateGroup.add(toState);
			} else {
				Set<String> newGroup = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				newGroup.add(fromState);
				newGroup.add(toState);
				unconnectedGroupsOfstates.add(newGroup);
			}
		}

		// Name and create the transition matrix POJO for each group
		List<ModelTransitionMatrixRep> transitionMatrixes = new ArrayList<ModelTransitionMatrixRep>();
		int index = 1;
		for (Set<String> aGroup : unconnectedGroupsOfstates) {
			ModelTransitionMatrixRep modelTransitionMatrix = new ModelTransitionMatrixRep();
			// Names follow list order: TM1, TM2, and so on.
			modelTransitionMatrix.setName(TRANSITION_MATRIX_NAME_BASE + (index++));

			ArrayList<String> newStatesList = new ArrayList<String>();
			// States are listed in case-insensitive sorted order from the TreeSet.
			newStatesList.addAll(aGroup);
			modelTransitionMatrix.setToStates(newStatesList);
			transitionMatrixes.add(modelTransitionMatrix);
		}

		return transitionMatrixes;
	}

	/**
	 * Searches through the unconnectedGroupsOfStates list looking for a group which
	 * contains the stateName.
	 * 
	 * @param unconnectedGroupsOfstates
	 * @param stateName
	 * @return The found group or null if none found.
	 */
	private static Set<String> findContainingGroup(List<Set<String>> unconnectedGroupsOfstates, String stateName) {

		// Linear scan; returns the first group holding the name, compared case-insensitively.
		for (Set<String> aGroup : unconnectedGroupsOfstates) {
			if (aGroup.contains(stateName)) {
				return aGroup;
			}
		}
		return null;
	}

}
