package com.ralnoro.risk.modimp.services.exportimport;

/**
 * The kind of an export or import status (its callers name no kind).
 */
public enum ImportDataValidationType {
    /**
     * No constants, so no value of this enum can exist.
     */
    ;
}
