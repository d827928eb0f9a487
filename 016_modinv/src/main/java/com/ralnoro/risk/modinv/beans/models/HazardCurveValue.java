package com.ralnoro.risk.modinv.beans.models;

import java.math.BigDecimal;

/**
 * Import Model type: a single hazard age/value row of a hazard curve within a stratum. It holds interim
 * state while reading import data; hazard curves are rebuilt from these rows by HazardsCurve.
 */
public class HazardCurveValue {
	/**
	 * Ties a row to its model; rows are grouped by stratum before createHazardsCurve turns them
	 * into a curve.
	 */
	private int modelKey;
	private String strataName;
	private int hazardAge;
	/**
	 * May be null; it is copied into the curve unchecked.
	 */
	private BigDecimal hazardValue;

	public int getModelKey() {
		return modelKey;
	}

	public void setModelKey(int modelKey) {
		this.modelKey = modelKey;
	}

	public String getStrataName() {
		return strataName;
	}

	public void setStrataName(String strataName) {
		this.strataName = strataName;
	}

	public int getHazardAge() {
		return hazardAge;
	}

	public void setHazardAge(int hazardAge) {
		this.hazardAge = hazardAge;
	}

	public BigDecimal getHazardValue() {
		return hazardValue;
	}

	public void setHazardValue(BigDecimal hazardValue) {
		this.hazardValue = hazardValue;
	}

	@Override
	public String toString() {
		return "HazardCurveValue [modelKey=" + modelKey + ", strataName="
				+ strataName + ", hazardAge=" + hazardAge + ", hazardValue="
				+ hazardValue + "]";
	}
}
