package com.ralnoro.risk.modinv.beans.models;

import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;

/**
 * Import Model type: A place holder for an external model (i.e. not a ModelInventory model), that
 * is used to store a model form type where a result variable name can still be attached.
 */
public class ExternalModel extends AbstractModel {

	public ExternalModel() {
		// Adds no fields or checks of its own, so only the base validation applies.
		super(ModelFormType.external);
	}

}
