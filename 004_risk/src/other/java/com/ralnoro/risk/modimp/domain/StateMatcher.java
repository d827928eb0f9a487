/*
 * Translates between a run instance's stored ExecutionStatus and the job service's ExecutionState,
 * and ranks both by progress. match says whether a status agrees with a state. statusForState
 * gives the status name to store for a state. isExecutionStatePriorToExecutionStatus compares
 * their positions in the two order lists. The constructor fills all four maps and lists, and
 * nothing in this class changes them afterwards.
 */
package com.ralnoro.risk.modimp.domain;

import com.ralnoro.svcs.jobexecution.client.ExecutionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateMatcher {

	// maps execution status to execution state
	private Map<ExecutionStatus, ExecutionState> mapper = new HashMap<ExecutionStatus, ExecutionState>();
	// maps execution state to execution status
	private Map<ExecutionState, ExecutionStatus> reverseMapper = new HashMap<ExecutionState, ExecutionStatus>();
	// list of execution status in order of progress
	private List<ExecutionStatus> statusOrderList = new ArrayList<ExecutionStatus>();
	// list of execution state in order of progress
	private List<ExecutionState> stateOrderList = new ArrayList<ExecutionState>();

	public StateMatcher() {
		mapper.put(ExecutionStatus.submitted, ExecutionState.SUBMITTED);
		mapper.put(ExecutionStatus.queued, ExecutionState.QUEUED);
		mapper.put(ExecutionStatus.running, ExecutionState.RUNNING);
		mapper.put(ExecutionStatus.completed, ExecutionState.COMPLETED);
		// completedWithErrors also maps to COMPLETED, so state does not
		// map back perfectly
		mapper.put(ExecutionStatus.completedWithErrors,
				ExecutionState.COMPLETED);

		reverseMapper.put(ExecutionState.SUBMITTED, ExecutionStatus.submitted);
		reverseMapper.put(ExecutionState.QUEUED, ExecutionStatus.queued);
		reverseMapper.put(ExecutionState.RUNNING, ExecutionStatus.running);
		reverseMapper.put(ExecutionState.COMPLETED, ExecutionStatus.completed);

		statusOrderList.add(ExecutionStatus.submitted);
		statusOrderList.add(ExecutionStatus.queued);
		statusOrderList.add(ExecutionStatus.running);
		statusOrderList.add(ExecutionStatus.completed);
		statusOrderList.add(ExecutionStatus.completedWithErrors);

		stateOrderList.add(ExecutionState.SUBMITTED);
		stateOrderList.add(ExecutionState.QUEUED);
		stateOrderList.add(ExecutionState.RUNNING);
		stateOrderList.add(ExecutionState.COMPLETED);

	}

	/**
	 * A status with no entry in mapper, such as canceled, returns false without reading state.
	 */
	public boolean match(ExecutionStatus inst, ExecutionState state) {
		ExecutionState checkState = mapper.get(inst);
		if (checkState != null) {
			// Compares the states' getState() values with equals rather than comparing the
			// constants themselves.
			return state.getState().equals(checkState.getState());
		}
		return false;
	}

	/**
	 * Returns null for a state with no entry. COMPLETED always yields completed, never
	 * completedWithErrors.
	 */
	public String statusForState(ExecutionState state) {
		ExecutionStatus execStatus = reverseMapper.get(state);
		if (execStatus != null) {
			return execStatus.name();
		}
		return null;
	}

	/**
	 * Example: state RUNNING (index 2) against status completed (index 3) gives true, since 3 > 2.
	 * A status missing from statusOrderList, such as canceled, has index -1 and gives false. A
	 * state missing from stateOrderList has index -1, so every listed status counts as ahead of
	 * it.
	 */
	public boolean isExecutionStatePriorToExecutionStatus(
			ExecutionState state, ExecutionStatus status) {
		return statusOrderList.indexOf(status) > stateOrderList.indexOf(state);
	}

}
