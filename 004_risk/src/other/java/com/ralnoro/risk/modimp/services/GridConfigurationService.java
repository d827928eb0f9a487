package com.ralnoro.risk.modimp.services;

/**
 * Service API interface for retrieving the grid metadata configuration settings
 */
public interface GridConfigurationService {

	/**
	 * Retrieves the grid path property from the application properties file.
	 * 
	 * @return The grid path value. The path value is equal to the location
	 *         where {@code RiskModelImplementation.sh} resides on your grid
	 *         server. If this value does not exist in metadata, an empty
	 *         string is returned.
	 * @throws Exception
	 *             if an error condition exists in retrieving the grid path
	 *             property from the application properties file.
	 */
	public String getGridPathPrefix() throws Exception;
	
	/**
	 * Retrieves the number of grid nodes to use to submit the Job to. If null
	 * is returned, use the default options. If -999 is returned, use all
	 * possible nodes.
	 * 
	 * @return the number of grid nodes. A negative value of -999 means use ALL
	 *         grid nodes.
	 * @throws Exception if unable to retrieve properties
	 */
	public Integer getGridNNodes() throws Exception;
	
	/**
	 * Retrieves the number of grid threads per job. If null is returned, use
	 * the default options.
	 * 
	 * @return the number of grid threads to use when running the job
	 * @throws Exception if unable to retrieve properties
	 */
	public Integer getGridNThreads() throws Exception;
	
}
