/*
 * Enumerates three kinds of risk data object: pmxData, cashFlow and valueData.
 */
package com.ralnoro.risk.modimp.services.model.reps;

public enum RiskDataObjectType
{
	pmxData,
	cashFlow,
	valueData;
}
