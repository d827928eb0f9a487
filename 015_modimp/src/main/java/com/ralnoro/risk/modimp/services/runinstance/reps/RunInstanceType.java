package com.ralnoro.risk.modimp.services.runinstance.reps;

// Indicates that this run instance is supposed to execute as CREATE_PORTFOLIO or RUN_SCENARIOS or RUN_ECON_SIMUL
public enum RunInstanceType {
	createPortfolioCube,
	runScenarios,
	runEconSimulation;
	
	/**
	 * Only portfolio cube and economic simulation runs accept mitigation; runScenarios does not.
	 */
	public boolean isMitigationSupported() {
	    return (this == createPortfolioCube || this == runEconSimulation);
	}
}
