/*
 * Three constants, value, profitAndLoss and exposure, that an output variable's compType takes.
 */
package com.ralnoro.risk.modimp.services.model.reps;

public enum CompType {
	value, profitAndLoss, exposure;
}
