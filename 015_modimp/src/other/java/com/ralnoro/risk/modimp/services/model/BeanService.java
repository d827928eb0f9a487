package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;

import java.util.List;
import java.util.Map;

public interface BeanService
{
	/**
	 * This method populates model object with content from database.
	 *
	 * @param modelKey
	 *            Model Key
	 */
	 public AbstractModel getModel(int modelKey) throws Exception;

	 /**
	  * Batch publisher method.
	  * Should not fail.
	  * Gracefully handles and registers errors.
	  * @param modelIndicies - models key indices to be pulled from database.
	  * @param successfulModels		- (OUT) map of models keyed by the model id that are succesfully instantiated.
	  * @param failedModels			- (OUT) map of exceptions keyed by model id that have occured during model retrieval.
	  */
	 public void getModels (List <Integer> modelIndicies, Map <Integer, AbstractModel> successfulModels, Map <Integer, Exception> failedModels);

}
