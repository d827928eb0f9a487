package com.ralnoro.risk.modinv.beans.models;

import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Import Model type: A time series model always uses a root variable (either risk factor or newly created) that represents the model result's base name.
 *
 */
public class TimeSeriesModel extends LinearModel {
	private Logger log = Logger.getLogger(TimeSeriesModel.class);
	/**
	 * Holds the key only while riskFactorFormVar is unset, as during a database import.
	 */
	private Integer riskFactorFormVarSk = null;
	private String riskFactorFormVarName = "";
	private AbstractVar riskFactorFormVar;

	public TimeSeriesModel() {
		super(ModelFormType.timeSeries);
	}

	public AbstractVar getRiskFactorFormVar() {
		return riskFactorFormVar;
	}

	public void setRiskFactorFormVar(AbstractVar riskFactorFormVar) {
		this.riskFactorFormVar = riskFactorFormVar;
	}

	public Integer getRiskFactorFormVarKey() {
		// Once the variable object is linked, its own key wins over any stored key.
		AbstractVar rf = getRiskFactorFormVar();
		if (rf!=null) {
			return rf.getDbKey();
		}
		else {
			// This is a db import situation where the rf form var is not known yet.
			return this.riskFactorFormVarSk;
		}
	}

	/**
	 * Stores the key of the risk factor form variable until the variable object itself is linked.
	 * Once the variable object is set, calls to this method are ignored.
	 */
	public void setRiskFactorFormVarKey(Integer n) {
		AbstractVar rf = getRiskFactorFormVar();
		if (rf!=null) {
			return;
		}
		else {
			this.riskFactorFormVarSk = n;
		}
	}

	/**
	 * Get the root variable of the risk factor form variable.
	 */
	public AbstractVar getRiskFactorFormRoot() {
		return TimeSeriesModel.getRoot(riskFactorFormVar);
	}


	/**
	 * Walks parent links up to the top-most variable. It assumes the parent chain has no cycles,
	 * otherwise it never ends.
	 */
	private static AbstractVar getRoot(AbstractVar var) {
		if (var == null) return null;
		while(var.getParentVar() != null) {
			var = var.getParentVar();
		}
		return var;
	}


	@Override
	public void setModelForm(ModelFormType modelForm) {
		// The argument is ignored, so the form always stays timeSeries, including the call made by
		// the superclass constructor.
		super.setModelForm(ModelFormType.timeSeries);
	}

	@Override
	public void assertValidForCodegen() throws MimCodeGenValidationException {
		super.assertValidForCodegen();
		if (riskFactorFormVar==null) {
			throw new MimCodeGenValidationException(MimCodeGenErrorType.timeseries_rf_form_var_missing, getName());
		}
		if (StringUtils.isBlank(this.getDateInterval())) {
			throw new MimCodeGenValidationException(MimCodeGenErrorType.timeseries_interval_missing, getName());
		}
		// Non-null here, because riskFactorFormVar was checked above and getRoot only returns null
		// for a null input.
		AbstractVar root = this.getRiskFactorFormRoot();
		if (root.getVarType() != VarType.predefinedRoot) {
			throw new MimCodeGenValidationException(MimCodeGenErrorType.timeseries_rf_form_var_not_root, getName());
		}
		// This cast relies on predefinedRoot variables being PredefinedRootVar instances.
		PredefinedRootVar proot = (PredefinedRootVar)root;
		// A root that is not a risk factor only logs a warning; validation still passes.
		if (proot.getRiskVarType() != RiskVarType.riskFactor) {
			log.warn("This model is not sufficiently populated for code generation. The risk factor form variable is not based on a risk factor variable: "+this.toString());
		}
	}

	@Override
	protected String toStringJustFields() {
		return super.toStringJustFields() +
				   " interval=" +getDateInterval() +"\n"+
				" riskFactorFormVar=" + (riskFactorFormVar == null ? "<null>"
						: riskFactorFormVar)
				;
	}

	public String getRiskFactorFormVarName() {
		return riskFactorFormVarName;
	}

	public void setRiskFactorFormVarName(String riskFactorFormVarName) {
		this.riskFactorFormVarName = riskFactorFormVarName;
	}
}
