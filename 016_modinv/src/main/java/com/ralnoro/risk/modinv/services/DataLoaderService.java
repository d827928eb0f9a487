/*
 * Contract for importing a named batch of models and reporting each model's outcome.
 */
package com.ralnoro.risk.modinv.services;

import com.ralnoro.risk.modinv.rest.reps.BatchLoadResultRep;

public interface DataLoaderService {

  BatchLoadResultRep loadModels ( String loadModelBatchName )
    throws MimException;

}
