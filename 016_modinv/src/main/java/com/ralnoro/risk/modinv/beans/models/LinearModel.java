package com.ralnoro.risk.modinv.beans.models;

import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Import Model type: A linear model stores all information necessary for a linear expression the coefficients (and order) for the various
 * variables. It is a "concrete" type, but also a base class for other types.
 */
public class LinearModel extends AbstractModel {
	/**
	 * Parallel to coefs: vars.get(i) pairs with coefs.get(i). The getters create empty lists on
	 * first use, so neither ever returns null.
	 */
	private List<AbstractVar> vars;
	private List<BigDecimal> coefs;

	public LinearModel(ModelFormType specificFormType) {
		super(specificFormType);
	}

	public List<AbstractVar> getVars() {
		if (vars==null)
			vars = new ArrayList<AbstractVar>();
		return vars;
	}

	public void setVars(List<AbstractVar> vars) {
		if (vars == null)
			vars = new ArrayList<AbstractVar>();
		this.vars = vars;
		setupVarMap(vars);
	}

	public List<BigDecimal> getCoefs() {
		if (coefs==null)
			coefs = new ArrayList<BigDecimal>();
		return coefs;
	}

	public void setCoefs(List<BigDecimal> coefs) {
		if (coefs==null)
			coefs = new ArrayList<BigDecimal>();
		this.coefs = coefs;
	}

	@Override
	public void assertValidForCodegen() throws MimCodeGenValidationException {
		super.assertValidForCodegen();
		// The lists must have equal length because printVars and getCoef index one by the other's
		// position.
		if (getCoefs().size() != getVars().size()) {
			throw new MimCodeGenValidationException(MimCodeGenErrorType.linear_var_num_vs_coeff_num, getName());
		}
		for(AbstractVar var : getVars()) {
			var.assertValidForCodegen();
		}
	}

	/**
	 * @return null if the var is a non-coefficient var
	 */
	public BigDecimal getCoef(AbstractVar var) {
		// Looks up the variable by object identity, not equals, so an equal copy of a listed
		// variable yields null.
		int i = getXbetaIndex(var);
		if (i>=0) {
			return getCoefs().get(getXbetaIndex(var));
		}
		else {
			return null;
		}
	}

	/**
	 * Get the xbeta index of the specified variable, relative to the current vars collection.
	 * @return  -1 if not present (i.e. non-coefficient vars), otherwise the index 0 ... (n-1)
	 */
	public int getXbetaIndex(AbstractVar v) {
		List<AbstractVar> vs = getVars();
		for(int i=0; i<vs.size(); i++) {
			// Reference comparison on purpose: a variable belongs to the xbeta list only as the
			// exact instance held there.
			if (vs.get(i)== v) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Is this var an xbeta var?
	 */
	public boolean isXbetaVar(AbstractVar var) {
		return getXbetaIndex(var) > -1;
	}

	public String toString2() {
		return super.toString()
				+ " coefs=" + getCoefs()
				+ " vars=" + getVars();
	}

	protected String toStringJustFields() {
		return super.toString();
	}

	@Override
	public String toString() {
		String s =toStringJustFields();
		return s+printVars();
	}

	public String printVars() {
		List<AbstractVar> v = getVars();
		List<BigDecimal> bd = getCoefs();
		StringBuilder sb = new StringBuilder();
	  for(int i=0; i<v.size(); i++) {
		  AbstractVar var = v.get(i);
		  // Assumes coefs has at least as many entries as vars; if it has fewer, this throws
		  // IndexOutOfBoundsException, as can happen before validation.
		  BigDecimal d = bd.get(i);
		  sb.append("\n    var#"+i+"   "+var.getName() + " coeff="+d+"   "+var.toString());
	  }
	  return "\n VARS:"+sb;
	}

	public void setVarsAndCoeff(List<AbstractVar> newlist, List<BigDecimal> coeff) {
		// Null lists become empty lists, and no length match is checked here;
		// assertValidForCodegen does that.
		setCoefs(coeff);
		setVars(newlist);
	}

}
