/*
 * Nine risk-variable categories; the comma after notApplicable is legal trailing enum syntax.
 */
package com.ralnoro.risk.modinv.rest.reps.types;

public enum RiskVarType {
	instrument,
	counterparty,
	mitigation,
	output,
	project,
	reference,
	riskFactor,
	marketState,
	notApplicable,
}
