/*
 * Four interval units, declared in order from weekday up to year.
 */
package com.ralnoro.risk.modinv.rest.reps.types;

public enum IntervalType {

	weekday, month, quarter, year;
}
