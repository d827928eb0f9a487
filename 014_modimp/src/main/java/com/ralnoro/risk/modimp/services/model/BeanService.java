package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;

import java.util.List;
import java.util.Map;

/**
 * Service to getting MIM models in bean setup 
 *
 */
public interface BeanService
{	
    /**
     * Get a Mim Model by model key
     * @param modelKey        
     * @return an instance of one of the AbstractModel subclasses
     */
    public AbstractModel getModel(int modelKey) 
    		throws Exception;

    
    /**
     * Get a list of Mim Models
     * @param modelIndicies list of Mim Model keys
     * @param successfulModels receives the models that were loaded, by key
     * @param failedModels receives the errors of models that failed to load, by key
     */
    public void getModels(List<Integer> modelIndicies, 
    		Map<Integer, AbstractModel> successfulModels,
    		Map<Integer, Exception> failedModels);
        
    
    /**
     * Get a list of all the existing Mim Models.
     */
    public List<AbstractModel> getAllModelsBasicOnly(boolean includeModelingSystems, boolean includeBlackBoxModelgrooups);
        

    /**
     * Get a all models with their details.
     */
    public List<AbstractModel> getAllModelsWithDetail(List<Integer> modelKeys);
        
    
}
