/*
 * Declares an enum of eleven constants with lowercase, underscore-separated names, and no fields,
 * constructors or methods of its own.
 */
package com.ralnoro.risk.modimp.codegen.generators;

public enum HPRiskGenActionType
{
   distribute,
   run_scenarios,
   run_simulation,
   clean,
   export,
   distribute_and_run_scenarios,
   hprisk_grid_init,
   get_default_proc_hprisk_args,
   get_cross_class_vars,
   get_default_aggregation_levels,
   get_default_output_datasets
   
}
