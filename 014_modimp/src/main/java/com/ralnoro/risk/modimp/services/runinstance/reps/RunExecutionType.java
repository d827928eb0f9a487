package com.ralnoro.risk.modimp.services.runinstance.reps;

/**
 * Instance run execution types
 */
public enum RunExecutionType {
    /**
     * full Instance Run
     */
    instanceRun,
    /**
     * Attribution Run
     */
    attributionAnalysisRun;
}
