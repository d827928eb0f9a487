package com.ralnoro.risk.common.regrpt.validation.input;

/**
 * A report document loaded for validation.
 */
public interface ReportInstance {
}
