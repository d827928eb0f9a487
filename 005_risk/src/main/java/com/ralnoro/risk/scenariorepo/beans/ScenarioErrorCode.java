/*
 * Lists the error codes the REST layer can report, each pairing a numeric value with the HTTP
 * status to answer with; byValue maps a number back to its code.
 */
package com.ralnoro.risk.scenariorepo.beans;

import org.springframework.http.HttpStatus;

/**
 * Various error codes that can be returned as REST APIs are processed.
 */
public enum ScenarioErrorCode {
	UNSPECIFIED(0),
    SCENARIO_ID_NOT_FOUND      (1, HttpStatus.NOT_FOUND),
    DUPLICATE_LABEL            (6, HttpStatus.CONFLICT),
    DATA_SET_NOT_FOUND         (9, HttpStatus.NOT_FOUND),
    INVALID_INPUT              (10),
    OPERATION_NOT_SUPPORTED    (11),
    SCENARIO_DELETED_DURING_IMPORT(12),
    UNKNOWN_VARIABLE           (13),
    SCENARIO_NAME_NOT_FOUND    (14),
    SCENARIO_HAS_DEPENDENCIES  (16),
    INCOMPATIBLE_WITH_BASELINE (17),
    PERSISTED_MODEL_INCORRECT  (18),
    PRODUCT_NOT_LICENSED       (19),
    INVALID_INTERVAL_NAME	   (20),
    OPTIMISTIC_LOCK_FAILURE    (21, HttpStatus.CONFLICT),
    INSTVAR_PERT_INFO_NOT_IMPORTABLE (22),
    SCENARIO_LOCKED            (23, HttpStatus.LOCKED),
    UNAUTHORIZED_ACTION        (24, HttpStatus.FORBIDDEN)
	;
	
	public static ScenarioErrorCode byValue(int value) {
		// Linear search over all constants, e.g. 6 gives DUPLICATE_LABEL; a number with no
		// constant, such as 2, gives null.
		for (ScenarioErrorCode err: ScenarioErrorCode.values()) {
			if (err.getValue() == value) {
				return err;
			}
		}
		return null;
	}

	private int _value;
	private HttpStatus _status;
	
	ScenarioErrorCode(int value) {
		// Codes declared without a status answer with BAD_REQUEST.
		this(value, HttpStatus.BAD_REQUEST);
	}
	
	ScenarioErrorCode(int value, HttpStatus status) {
		_value = value;
		_status = status;
	}
	
	public int getValue() {
		return _value;
	}
	
	public HttpStatus getStatus() {
		return _status;
	}
}
