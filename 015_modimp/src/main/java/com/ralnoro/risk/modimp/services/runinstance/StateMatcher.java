/*
 * Translates between run-instance execution statuses and job execution states in both directions,
 * and ranks them along one shared lifecycle. The constructor fills two lookup maps and two ordered
 * lists. The match and statusForState methods use the maps, while the prior-to check compares list
 * positions.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.svcs.jobexecution.client.ExecutionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps between run instance execution statuses and job execution states.
 *
 */
public class StateMatcher {
	private Map<ExecutionStatus,ExecutionState> mapper;
	/**
	 * No state maps back to completedWithErrors, so COMPLETED always reads back as completed.
	 */
	private Map<ExecutionState,ExecutionStatus> reverseMapper;
	
	/**
	 * A list position is the lifecycle rank. Statuses run from submitted (0) to
	 * completedWithErrors (4), and states from SUBMITTED (0) to COMPLETED (3).
	 */
	private List<ExecutionStatus> statusOrderList;
	private List<ExecutionState> stateOrderList;
	
	public StateMatcher() {
		mapper = new HashMap<ExecutionStatus, ExecutionState>();
		reverseMapper =  new HashMap<ExecutionState, ExecutionStatus>();
		statusOrderList = new ArrayList<ExecutionStatus>();
		stateOrderList =  new ArrayList<ExecutionState>();
		
		mapper.put(ExecutionStatus.submitted, ExecutionState.SUBMITTED);
		mapper.put(ExecutionStatus.queued, ExecutionState.QUEUED);
		mapper.put(ExecutionStatus.running, ExecutionState.RUNNING);
		mapper.put(ExecutionStatus.completed, ExecutionState.COMPLETED);
		// completedWithErrors has no own execution state, so it maps to COMPLETED.
		mapper.put(ExecutionStatus.completedWithErrors, ExecutionState.COMPLETED);
		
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
	
	/** matches run Instance Status values with Job Executon State Values
	 */
	public boolean match (ExecutionStatus instState, ExecutionState execState) {
		boolean ret = false;
		
		// A status without an entry, or a null status, gives null here, so match returns false.
		ExecutionState checkState = mapper.get(instState);
		
		if (checkState != null) {
			// Comparison is by getState() values, so match(completedWithErrors, COMPLETED) is
			// true.
			ret =  execState.getState().equals(checkState.getState());
		}
		return ret;
	}
	
	public ExecutionStatus statusForState(ExecutionState execState) {
		ExecutionStatus ret = null;
		
		// Any state other than the four mapped ones yields null.
		ExecutionStatus execStatus = reverseMapper.get(execState);	
		if (execStatus != null) {
			ret = execStatus;
		}
		return ret;
	}
	
	/**
	 * Returns true if the execution state comes strictly before the instance status, false otherwise
	 */
	public boolean isExecutionStatePriorToExecutionStatus(ExecutionState execState, ExecutionStatus instStatus) {
		// indexOf gives -1 for an unlisted value. Example: RUNNING (2) against completed (3) is
		// true, and COMPLETED (3) against completedWithErrors (4) is also true.
		return statusOrderList.indexOf(instStatus) > stateOrderList.indexOf(execState);
	}
}
