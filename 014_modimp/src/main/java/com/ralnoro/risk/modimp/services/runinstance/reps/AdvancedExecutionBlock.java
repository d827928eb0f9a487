/*
 * Five constants naming execution blocks, with no fields or behavior.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

public  enum AdvancedExecutionBlock {
	
	procHpriskArguments,
	crossClassVariables,
	aggregationLevels,
	outputDataSets,
	backtestMetricsAggregationLevel
	
}
