/*
 * Lists the kinds of data an export can hold, each carrying a .jexp file name in externalRef.
 */
package com.ralnoro.risk.modimp.services.exportimport;

public enum ExportDataType
{
    model("model.jexp"), //$NON-NLS-1$
    modelGroup("model_group.jexp"), //$NON-NLS-1$
    modelGroupMap("model_group_map.jexp"), //$NON-NLS-1$
    postProcessMethod("post_process_method.jexp"), //$NON-NLS-1$
    preExecutionProgram("pre_execution_program.jexp"), //$NON-NLS-1$
    postExecutionProgram("post_execution_program.jexp"), //$NON-NLS-1$
    mitigationMap("mitigation_map.jexp"), //$NON-NLS-1$
    mitigationMethod("mitigation_method.jexp"), //$NON-NLS-1$
    contentSummary("modeling_system_summary.jexp"), //$NON-NLS-1$
    ;

    public String externalRef;

    private ExportDataType(String externalRef) 
    {
        this.externalRef = externalRef;
    }

    /**
     * Tries an exact name match first, then a case-insensitive one, so "MODELGROUP" resolves to
     * modelGroup. With no match the original IllegalArgumentException is rethrown, and a null name
     * fails with NullPointerException from valueOf.
     */
    public static ExportDataType fromString(String s) 
    {
        try 
        {
            return valueOf(s);
        } 
        catch (IllegalArgumentException ione) 
        {
            for (ExportDataType type : values()) 
            {
                if (String.valueOf(type).equalsIgnoreCase(s)) 
                {
                    return type;
                }
            }

            throw ione;
        }

    }
}
