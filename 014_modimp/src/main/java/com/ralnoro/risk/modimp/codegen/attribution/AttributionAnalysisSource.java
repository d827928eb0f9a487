package com.ralnoro.risk.modimp.codegen.attribution;

/**
 * Describe the nature of the data source for an attribution analysis.
 */
public enum AttributionAnalysisSource  {
    /**
     * The source is either the first run or the second run being compared.
     */
    run1,
    run2
}
