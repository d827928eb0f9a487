package com.ralnoro.risk.common.data;

/**
 * The format of the rendered file of TableExporter.exportTable calls
 *
 */
public enum TableExportFormat {

    /**
     * Constant names are passed on as the FORMAT argument, so renaming one changes what the export
     * receives.
     */
    CSV,
    Excel,
    Excel4,
    Excel5,
    XLS;

}
