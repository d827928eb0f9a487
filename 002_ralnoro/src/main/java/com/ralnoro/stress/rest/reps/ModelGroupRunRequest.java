/*
 * Carries the list of ModelGroupRunInput entries submitted to start executions. The list-taking
 * constructor and the setter both go through setRunInputs, and the field starts as an empty list.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Data sent to STRESS to begin a model group execution.
 */
public class ModelGroupRunRequest {

	public ModelGroupRunRequest() {
	}

	public ModelGroupRunRequest(final List<ModelGroupRunInput> runInputs) {
		setRunInputs(runInputs);
	}

	private List<ModelGroupRunInput> runInputs = new ArrayList<ModelGroupRunInput>();

	public List<ModelGroupRunInput> getRunInputs() {
		return runInputs;
	}

	public void setRunInputs(final List<ModelGroupRunInput> runInputs) {
		this.runInputs = Utils.nonull(runInputs);
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
