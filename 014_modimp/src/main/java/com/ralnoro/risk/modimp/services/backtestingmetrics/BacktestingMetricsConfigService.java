package com.ralnoro.risk.modimp.services.backtestingmetrics;

import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;

/**
 * Interface that the backtesting metrics configuration service needs to
 * implement.
 */
public interface BacktestingMetricsConfigService {

    /**
     * Create new backtesting metrics configuration, which is an entry in the
     * <b>backtesting_metric_config</b> table for a modeling system.
     * 
     * @param backtestingMetricsConfigRep
     *            the backtesting metrics configuration entry.
     * @return the created backtesting metrics entry.
     */
    BacktestingMetricsConfigRep createBacktestingMetricsConfiguration(BacktestingMetricsConfigRep backtestingMetricsConfigRep);

    /**
     * Get the backtesting metrics configuration entry for the given model.
     * 
     * @param modelSK
     *            the id of the model for which the configuration should be
     *            returned.
     * @param fetchFullRep
     *            if true, whole representation will be fetched.
     * @return the backtesting metrics configuration.
     */
    BacktestingMetricsConfigRep getBacktestingMetricsConfigurationForModelingSystem(int modelSK, boolean fetchFullRep);

    /**
     * Deletes the metrics programs associated with the backtesting metrics
     * configuration.
     * 
     * @param backtestingMetricsConfigRep
     *            the backtesting metrics configuration entry
     */
    void deleteBacktestingMetricsConfig(BacktestingMetricsConfigRep backtestingMetricsConfigRep);

    /**
     * Get the backtesting metrics configuration entry for the given run
     * instance.
     * 
     * @param runInstKey
     *            the id of the model run for which the configuration should be
     *            returned.
     * @return the backtesting metrics configuration.
     */
    BacktestingMetricsConfigRep getBacktestingMetricsConfigForRun(int runInstKey);

}
