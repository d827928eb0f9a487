package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.model.reps.BatchLoadResultRep;

public interface DataLoaderService
{
	/**
	 * 	Loads  models represented by the file at specified location (accessible to the server).
	 * @param fileReference
	 * @return  - batch load result
	 */
	public BatchLoadResultRep loadModels (final String fileReference) throws MimException;
	
	/**
	 * 	Loads  model represented by the file.
	 * 
	 * @param fileReference - model input reference.
	 * @return	- extracted model
	 */
	public AbstractModel importModelFromPath (final String fileReference) throws Exception;
}
