package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.SaveModelsResultRep;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.model.reps.BatchLoadResultRep;

import java.util.List;

/**
 * A service for loading model services and risk data objects into some memory structure.
 * 
 */
public interface DataLoaderService {
    /**
     * Loads all models in the given directory. Returns the loaded models as well as
     * some info about the status of each attempted load.
     * 
     * Note that this does not save the internal models.
     * 
     * 
     * @param dirPath
     */
    public BatchLoadResultRep loadModels(String dirPath) throws MimException;

    /**
     * Returns the internal model imported from the given path.
     *
     * @param modelPath
     *            a local directory, file, or URL for the source
     */
    public AbstractModel importModelFromPath(String modelPath) throws Exception;

    /**
     * Saves the given models to the database. The <code>overwrite</code> parameter,
     * if true, allows models to be overwritten. If false, an attempt is made to save
     * the given models, but existing models are not saved or changed.
     * 
     * @param models
     * @param overwrite
     */
    SaveModelsResultRep saveModels(List<AbstractModel> models, boolean overwrite)
            throws MimException;
}
