package com.ralnoro.risk.modimp.services.runinstance.reps;

/**
 * The enum to represent different advanced execution property types
 *
 */
public enum AdvancedExecutionBlock {

	/**
	 * Default values for hprisk procedure arguments
	 */
	procHpriskArguments,
	/**
	 * Cross classification variables for hprisk step
	 */
	crossClassVars,
	/**
	 * Aggregation levels for hprisk step
	 */
	aggregationLevels,
	/**
	 * Output tables for hprisk step
	 */
	outputDataSets,
	/**
	 * Actuals data set for hprisk step
	 */
	actualsDataSet;
}
