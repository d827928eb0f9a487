/*
 * Enum with no constants, so its variables can only hold null.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

public enum CashFlowInterval {
	
	
	;
	
}
