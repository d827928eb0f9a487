/*
 * Translates between the service's ExecutionStatus values and the job client's ExecutionState
 * values, and compares how far each has progressed. The constructor fills two maps and two ordered
 * lists once, and the three public methods only read them.
 */
package com.ralnoro.risk.modimp.domain;


import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.svcs.jobexecution.client.ExecutionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateMatcher {
	
	private Map<ExecutionStatus, ExecutionState> mapper;
	private Map<ExecutionState, ExecutionStatus> reverseMapper;
	private List<ExecutionStatus> statusOrderList;
	private List<ExecutionState> stateOrderList;
	
	public StateMatcher() {
		mapper = new HashMap<>();
		reverseMapper = new HashMap<>();
		statusOrderList = new ArrayList<>();
		stateOrderList = new ArrayList<>();
		
		mapper.put(ExecutionStatus.submitted, ExecutionState.SUBMITTED);
		mapper.put(ExecutionStatus.queued, ExecutionState.QUEUED);
		mapper.put(ExecutionStatus.running, ExecutionState.RUNNING);
		mapper.put(ExecutionStatus.completed, ExecutionState.COMPLETED);
		// Both completed and completedWithErrors map to COMPLETED, so a finished job matches
		// either status.
		mapper.put(ExecutionStatus.completedWithErrors, ExecutionState.COMPLETED);
		
		reverseMapper.put(ExecutionState.SUBMITTED, ExecutionStatus.submitted);
		reverseMapper.put(ExecutionState.QUEUED, ExecutionStatus.queued);
		reverseMapper.put(ExecutionState.RUNNING, ExecutionStatus.running);
		// COMPLETED maps back only to completed, so statusForState never yields
		// completedWithErrors.
		reverseMapper.put(ExecutionState.COMPLETED, ExecutionStatus.completed);		
		
		// List position defines progress, from submitted at index 0 to completedWithErrors at
		// index 4.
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
	
	public boolean match(ExecutionStatus instState, ExecutionState execState) {
		ExecutionState checkState = mapper.get(instState);
		if (checkState != null) {
			// States are compared by getState() rather than by identity. A null execState throws
			// here.
			return execState.getState().equals(checkState.getState());
		} else {
			return false;
		}
	}
	
	public ExecutionStatus statusForState(ExecutionState execState) {
		// Any state missing from the reverse map yields null.
		ExecutionStatus execStatus = reverseMapper.get(execState);
		if (execStatus != null) {
			return execStatus;
		} else {
			return null;
		}
	}
	
	public boolean isExecutionStatePriorToExecutionStatus(ExecutionState execState, ExecutionStatus instStatus) {
		// Example: RUNNING has index 2 and completed has index 3, so 3 > 2 gives true. An unlisted
		// status has index -1 and always gives false, while an unlisted state has index -1 and
		// gives true for every listed status.
		return statusOrderList.indexOf(instStatus) > stateOrderList.indexOf(execState);
	}

}
