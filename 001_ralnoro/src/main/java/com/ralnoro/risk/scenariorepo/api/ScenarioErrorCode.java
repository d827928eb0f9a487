package com.ralnoro.risk.scenariorepo.api;

import org.springframework.http.HttpStatus;

/**
 * Indicates the specific error produced by a scenario operation, which together with the HTTP status code
 * will assist the REST client in understanding what went wrong and how to resolve it. Clients are encouraged
 * to always rely on the combination of HTTP status and error messages rather than only the status code.
 */
public enum ScenarioErrorCode
{
	/** Undocumented error. */
	UNSPECIFIED(0),

	/** The referenced scenario ID does not exist. */
	SCENARIO_ID_NOT_FOUND(1, HttpStatus.NOT_FOUND),

	/** The label is already in use. */
	DUPLICATE_LABEL(6, HttpStatus.CONFLICT),

	/** The data set does not exist. */
	DATA_SET_NOT_FOUND(9, HttpStatus.NOT_FOUND),

	/** Error specifics unknown. */
	INVALID_INPUT(10),

	/** A client is attempting to use an unsupported feature/test mode. */
	OPERATION_NOT_SUPPORTED(11),

	/** A reference to a scenario was expected, but the scenario was not found. */
	SCENARIO_DELETED_DURING_IMPORT(12),

	/** Variable not found in the baseline data. */
	UNKNOWN_VARIABLE(13),

	/** Scenario name does not exist in repository. */
	SCENARIO_NAME_NOT_FOUND(14),

	/** Scenario has dependencies. */
	SCENARIO_HAS_DEPENDENCIES(16),

	/** Scenario incompatible with baseline. */
	INCOMPATIBLE_WITH_BASELINE(17),

	/** Defective scenario file. */
	PERSISTED_MODEL_INCORRECT(18),

	/** Product is not licensed. */
	PRODUCT_NOT_LICENSED(19),

	/** Scenario has invalid/missing interval name. */
	INVALID_INTERVAL_NAME(20),

	/** Optimistic lock failure. */
	OPTIMISTIC_LOCK_FAILURE(21, HttpStatus.CONFLICT),

	/** Instrument variable perturbation info not importable. */
	INSTVAR_PERT_INFO_NOT_IMPORTABLE(22),

	/** Scenario is locked. */
	SCENARIO_LOCKED(23, HttpStatus.LOCKED),

	/** The principal is not authorized to perform the specified action. */
	UNAUTHORIZED_ACTION(24, HttpStatus.FORBIDDEN),

	/** The referenced baselineId does not exist. */
	BASELINE_ID_NOT_FOUND(30, HttpStatus.NOT_FOUND);
	
	/**
	 * This is a linear scan that returns null for a number with no matching constant.
	 */
	public static ScenarioErrorCode byValue(int value)
	{
		ScenarioErrorCode[] values = ScenarioErrorCode.values();
		for(ScenarioErrorCode err: values)
		{
			if(err.getValue() == value) return err;
		}
		return null;
	}

	/**
	 * Codes given without a status map to 400 Bad Request.
	 */
	ScenarioErrorCode(int value)
	{
		this(value, HttpStatus.BAD_REQUEST);
	}

	ScenarioErrorCode(int value, HttpStatus status)
	{
		this._value= value;
		this._status = status;
	}

	private int _value;
	private HttpStatus _status;

	public int getValue()
	{
		return _value;
	}

	public HttpStatus getStatus()
	{
		return _status;
	}
}
