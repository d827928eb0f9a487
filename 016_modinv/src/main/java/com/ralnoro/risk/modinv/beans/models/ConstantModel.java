/*
 * Models whose result is one fixed decimal value. The class adds that value to the base metadata,
 * requires it for code generation once the base checks pass, and appends it to the base text form.
 */
package com.ralnoro.risk.modinv.beans.models;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

import java.math.BigDecimal;

/**
 * Import Model type: A constant model always returns a single value for the result variable.
 */
public class ConstantModel extends AbstractModel {

	public ConstantModel() {
		super(ModelFormType.constant);
	}

	private BigDecimal value;

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	@Override
	public void assertValidForCodegen() throws MimCodeGenValidationException {
		super.assertValidForCodegen();
		// Checked after the base, so a model missing its name or id reports that first.
		if (value==null) {
			throw new MimCodeGenValidationException(MimCodeGenErrorType.constant_model_no_value, getName());
		}
	}

	@Override
	public String toString() {
		return super.toString() + " value=" + ((value == null) ? "<null>" : value.toString());
	}

}
