/*
 * Fixed set of three computation kinds: value, profitAndLoss and exposure.
 */
package com.ralnoro.risk.modimp.services.model.reps;

public enum ComputationType {
    value, profitAndLoss, exposure
}
