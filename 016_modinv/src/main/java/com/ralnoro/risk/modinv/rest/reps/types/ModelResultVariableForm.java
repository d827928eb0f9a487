/*
 * Three result forms; isProbability is true only for the probability constant.
 */
package com.ralnoro.risk.modinv.rest.reps.types;

public enum ModelResultVariableForm {

	oddsRatio, 
	probability, 
	proportion;
		
	public boolean isProbability() {
		return ModelResultVariableForm.probability==this;
	}
}
