/*
 * Lists the three kinds of run and says which of them support mitigation.
 */
package com.ralnoro.risk.modimp.domain;

public enum RunInstanceType {
		createPortfolioCube, runScenarios, runEconSimulation;

	public boolean isMitigationSupported() {
		return this == createPortfolioCube || this == runEconSimulation;
	}
}
