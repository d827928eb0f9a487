package com.ralnoro.risk.modimp.services.eminer;

/**
 * The interface for Enterprise Miner service.
 *
 */
public interface EnterpriseMinerService {

    /**
     * Get an Enterprise Miner model.
     * 
     * @param name
     *            The name of the model.
     * @param path
     *            A '/' separated path defining the containing folders in the
     *            metadata server.
     * @return An Enterprise Miner model.
     */
    public EmModel getModel(String name, String path);

}
