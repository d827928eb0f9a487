package com.ralnoro.risk.modimp.services.exportimport;

/**
 * Enum class ImportDataContentType which defines the import files Content Type.
 */
public enum ImportDataContentType
{
    /**
     * Constant names are used as they stand, so renaming one changes their string form.
     */
    alaCarte, modelingSystem;
}
