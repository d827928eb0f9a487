/*
 * A proportional hazard model: linear coefficients plus a hazard age variable, a baseline stratum
 * variable and one curve per stratum. Validation runs as a chain: the base metadata, then
 * LinearModel's equal coefficient and variable counts and each variable's own check, then the age
 * variable, then the curves.
 */
package com.ralnoro.risk.modinv.beans.models;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

import java.util.ArrayList;
import java.util.List;

/**
 * Import Model type: HazardsModel adds to LinearModel:
 *    List<HazardsCurve> hazardsCurves
 *
 */
public class HazardsModel extends LinearModel {

	public HazardsModel() {
		super(ModelFormType.proportionalHazard);
	}

	private String hazardAgeVarName;
	private String baselineStrataVarName;
	private List<HazardsCurve> hazardsCurves = new ArrayList<HazardsCurve>();


	public String getHazardAgeVarName() {
		return hazardAgeVarName;
	}

	public void setHazardAgeVarName(String hazardAgeVarName) {
		this.hazardAgeVarName = hazardAgeVarName;
	}

	public String getBaselineStrataVarName() {
		return baselineStrataVarName;
	}

	public void setBaselineStrataVarName(String baselineStrataVarName) {
		this.baselineStrataVarName = baselineStrataVarName;
	}
	public List<HazardsCurve> getHazardsCurves() {
		return hazardsCurves;
	}

	public void setHazardsCurves(List<HazardsCurve> hazardsCurves) {
		if (hazardsCurves==null)
			hazardsCurves = new ArrayList<HazardsCurve>();
		// A null list becomes empty, so the size check in assertValidForCodegen never meets null.
		this.hazardsCurves = hazardsCurves;
	}

	@Override
	public void assertValidForCodegen() throws MimCodeGenValidationException {
		super.assertValidForCodegen();
		// The age variable is tested first, so a model missing both the age variable and its
		// curves reports the age variable. An empty curve list fails only when the age variable is
		// set.
		if (hazardAgeVarName != null && hazardAgeVarName.length()!=0) {
			if (hazardsCurves.size()==0) {
				throw new MimCodeGenValidationException(MimCodeGenErrorType.hazard_model_missing_curves, getName());
			}
		}
		else {
			throw new MimCodeGenValidationException(MimCodeGenErrorType.hazard_model_missing_agevar, getName());
		}
	}

	@Override
	public String toStringJustFields() {
		// LinearModel.toString appends the variable and coefficient listing after this text.
		return super.toStringJustFields() +
		" hazardAgeVarName=" + hazardAgeVarName +
		" baselineStrataVarName=" + baselineStrataVarName +
		" hazardsCurves=" + hazardsCurves
		;
	}

}
