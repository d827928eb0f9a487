package com.ralnoro.risk.modimp.services.exportimport.common;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Data types that are processed by the export API.
 */
public enum ExportDataType {

    /**
     * Each constant pairs an archive entry name with an external group name; constants with a null
     * group name are summaries and checksums, not importable groups.
     */
    model("model.jexp", "models"),
    modelGroup("model_group.jexp", "model_groups"),
    modelGroupMap("model_group_map.jexp", "model_group_maps"),
    postProcessMethod("post_process_method.jexp", "postprocess_methods"),
    computedMethod("computed_method.jexp", "computed_methods"),
    preExecutionProgram("pre_execution_program.jexp", "pre_exe_programs"),
    postExecutionProgram("post_execution_program.jexp", "post_exe_programs"),
    mitigationMap("mitigation_map.jexp", "mitigation_maps"),
    mitigationMethod("mitigation_method.jexp", "mitigation_methods"),
    timeBucketScheme("time_bucket_scheme.jexp", "time_bucket_schemes"),
    /**
     * Unlike its siblings, this entry name has no ".jexp" suffix.
     */
    cashFlowAnalysis("cash_flow_analysis", "cash_flow_analyses"),
    backtestingMetricsConfig("backtesting_metrics_configuration.jexp", "backtesting_metrics_configurations"),
    
    dataExpSummary("data_export_summary.jexp", null),
    modelingSysSummary("modeling_system_summary.jexp", null),
    /**
     * A format pattern with two %s placeholders that must be filled before use as an entry name.
     */
    contentPkgSummary("%s%s-package_summary.jexp", null),
    checkSums("checksums.jexp", null);
        
    public String externalRef;
    public String externalGroupName;

    /**
     * List of external group names used in group name validation for jexp imports
     */
    private static final List<String> groupNames = new ArrayList<String>();
    
    static {
        // values() is in declaration order, so the group list follows the constants above and ends
        // with "functions".
        for(ExportDataType type : ExportDataType.values()) {
            if (type.externalGroupName != null) {
                groupNames.add(type.externalGroupName);
            }
        }
        
        // special case for functions - valid group name but invalid export type
        groupNames.add("functions");
    }
        
    private ExportDataType(@Nullable String externalRef,
                           @Nullable String externalGroupName) {
        this.externalRef = externalRef;
        this.externalGroupName = externalGroupName;
    }
    

    /**
     * @param value - the string to match with a data type.
     * @return Given export data type with name matching the given string representation
     * @throws IllegalArgumentException if no data type matches
     */
    public static ExportDataType fromString(String value) {
        try {
            return ExportDataType.valueOf(value);
        } catch (IllegalArgumentException e) {
            // fall back to a case-insensitive match on the data type name
            for (ExportDataType exportDataType : ExportDataType.values()) {
                // A match on the exact constant name is tried first; this loop accepts any casing,
                // so "MODELGROUP" maps to modelGroup.
                if (String.valueOf(exportDataType).equalsIgnoreCase(value)) {
                    return exportDataType;
                }
            }
            // Rethrows the original exception from valueOf when no constant matches in any casing;
            // a null value throws NullPointerException from valueOf.
            throw e;
        }
    }

    /**
     * @param entityId - the given entity to calculate the name of the 
     *          entry name for.
     * @return the entry name for the given entity.
     */
    public static String entryName(String entityId) {
        return String.format("%s.jexp", entityId);
    }

    /**
     * @return the groupNames
     */
    public static List<String> getGroupNames() {
        // Returns the shared static list itself, so anything a caller adds or removes changes it
        // for all later callers.
        return groupNames;
    }     
}
