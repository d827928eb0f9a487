package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.util.List;

public class ModelGroupSensitivityRun {
	/**
	 * Both lists are public and unguarded, so they may be null or shared with the caller.
	 */
	public List<Integer> baseModelGroupRunIds;
	public List<VariableShock> shocks;

	
	/**
	 * @return the baseModelGroupRunIds
	 */
	public List<Integer> getBaseModelGroupRunIds() {
		return baseModelGroupRunIds;
	}

	/**
	 * @param baseModelGroupRunIds the baseModelGroupRunIds to set
	 */
	public void setBaseModelGroupRunIds(List<Integer>  baseModelGroupRunIds) {
		this.baseModelGroupRunIds = baseModelGroupRunIds;
	}
	
	/**
	 * @return the shocks
	 */
	public List<VariableShock> getShocks() {
		return shocks;
	}

	/**
	 * @param shocks the shocks to set
	 */
	public void setShocks(List<VariableShock> shocks) {
		this.shocks = shocks;
	}
	
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
