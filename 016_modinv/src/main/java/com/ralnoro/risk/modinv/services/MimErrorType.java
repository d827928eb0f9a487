/*
 * Enumerates the error codes carried by MimException, each constant bound to a fixed integer
 * exposed through getCode. Codes fall into numeric bands: general failures from 0, generic
 * validation from 100, import problems from 500, model groups from 1000, code generation from 2001
 * and model implementation from 10000 upward.
 */
package com.ralnoro.risk.modinv.services;

/**
 * Possible error codes
 * 
 *
 */
public enum MimErrorType {
	UNKNOWN_EROR(0), 
	INTERNAL_ERROR(1), 
	EXTERNAL_SERVICE_ERROR(2),
	
	// Generic error codes
	EMPTY_NAME(100), 
	FIELD_TOO_LONG(101), 
	DUPLICATE_NAME(102), 
	INVALID_FORMAT(103), 
	BAD_FILTER(104),
	BAD_ID(105),
	OBJECT_IN_USE(106), 
	IMPORT_ERROR(107),
	INVALID_PATH(108),
	PERMISSION(109),
	INVALID_ACTION(110),
	
	// Error codes for import procedures
	FILE_NOT_FOUND(500), 
	BAD_SAS_NAME(501), 
	BAD_IMPORT_COLUMN(502),
	BAD_IMPORT_COLUMN_VALUE(503),
	
	// Model group codes
	BAD_MODEL_GROUP_ID(1000), 
	BAD_MODEL(1001), 
	NO_MODELS(1002),
	BAD_OUTPUT_VAR(1003),
	BAD_TRANSITION_STATE(1004),
	INSUFFICIENT_OUTVARS(1005),
	
	// Code gen codes
	CODEGEN_PROBLEM(2001), 
	
	// Model implementation codes
	MODIMP_BAD_MODEL_GROUP_MAPPING_ID(10000),
	MODIMP_BAD_PRODUCT_TYPE(10001),
	MODIMP_BAD_MODEL_GROUP(10002),
	MOD_IMP_WRONG_STATE(10003),
	MOD_IMP_VALUE_MISSING(10004),
	MOD_IMP_VALUE_INVALID(10005),
	MOD_IMP_BAD_PORTFOLIO_NAME(10006),
	MOD_IMP_BAD_ECONOMIC_NAME(10007),
	MODIMP_BAD_MODEL_GROUP_MAPPING(10008),
	MODIMP_INVALID_ID(10009),
    MODIMP_INVALID_RESULT_TYPE(10010),
    MODIMP_DUPLICATE_INSTANCE_NAME(10011),
    MOD_IMP_BAD_PORTFOLIO_DATA(100012),
    MOD_IMP_BAD_DATA(100013),
    MOD_IMP_SRC_CUBE_DOESNT_EXIST(100014),
    MODIMP_RENAME_RUN_INSTANCE_FAILED(100015);
    
    
	/**
	 * The numeric value clients see; getCode returns it rather than the ordinal, so reordering the
	 * constants does not change any code.
	 */
	private final int code;

	private MimErrorType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
