package com.ralnoro.risk.modimp.services;

/**
 * 
 * Service class for retrieving grid configuration metadata attributes.
 *
 */
public interface GridConfigurationService {

    /**
     * Retrieves the base path(s) of the SAS grid programs to be installed
     * onto the grid.
     * @return gridPathPrefix
     */
    public String getGridPathPrefix() throws Exception;
    
    /**
     * Retrieves the suggested number of nodes to be used when running
     * against the current grid.
     * @return gridNNodes
     */
    public String getGridNNodes() throws Exception;
    
    /**
     * Retrieves the suggested number of threads to be used when running
     * against the current grid.
     * @return gridNThreads
     */
    public Integer getGridNThreads() throws Exception;

}
