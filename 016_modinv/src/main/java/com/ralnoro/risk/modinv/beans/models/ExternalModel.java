package com.ralnoro.risk.modinv.beans.models;

import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

/**
 * Import Model type: A place holder for an external model (i.e. not a ModelInventory model), that
 * is used to store a model form type where a result variable name can still be attached.
 */
public class ExternalModel extends AbstractModel {

	/** The code of the model when it runs by a script of its own (held for the stress testing service). */
	private String code;

	public ExternalModel() {
		// Adds no checks of its own, so only the base validation applies.
		super(ModelFormType.external);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
