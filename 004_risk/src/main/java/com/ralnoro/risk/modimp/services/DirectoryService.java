package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modinv.services.MimException;

import java.util.List;

public interface DirectoryService {

	List<PortfolioRep> getPortfolios () throws MimException;
	
	List<String> getEconomicDataFilenames () throws MimException;

	/**
	 * Resolves the directory for the given type under its input or output base directory.
	 */
	String getDirPath ( DirectoryType datadir ) throws Exception;
	
	/**
	 * Get the output directories. Won't necessarily create the directories if they don't exist yet.
	 *
	 * @param runInstName
	 * @param create If true, the directories will be created if they do not exist. If false, the directories may not exists.
	 * @return
	 * @throws Exception
	 */
	OutputLocation getOutputDirectories ( String runInstName, boolean create ) throws Exception;

	/**
	 * Return the run directory name including the ending path separator, e.g. run_instances/
	 * @return
	 */
	String getRunDirectoryName();
	
	/**
	 * Removes the run's output tree if it exists; a missing tree is not an error.
	 */
	void deleteOutputDirectories (String runInstName ) throws Exception;
	
	PortfolioRep getPortfolio (String portfolioKey ) throws MimException;

	/**
	 * Writes the provided content to a file on the server file system, determined by the provided directory path and filename. If the file exists it will be appended to, if the file doesn't exist, it will be created.
	 * 
	 * @param code - contents to write
	 * @param filePath - the full server file path
	 * @throws Exception 
	 */
	void writeToServerFile(String code, String filePath) throws Exception;
	
	/**
	 * Get a list of sas file references fully resolved paths of the provided sas libref.
	 * @param libName name of the sas libref.
	 * @return list of paths
	 * @throws Exception
	 */
	List<String> getSASLibrefDirectoryPaths(String libName) throws Exception;
	
	/**
	 * Check if a dataset table exists in sas. The dataset name must
	 * be all upper case!
	 * @param datasetTableName Name of the dataset. 
	 * @return true if the table exists
	 */
	boolean doesDatasetExist(String datasetTableName) throws Exception;
	
	/**
	 * Gets the metadata tag for the output directories.
	 * 
	 * @return It will always return MODIMP_OUTPUT_BASEDIR
	 */
	String getOutputDirMetadataKey();

	/**
	 * Returns the software component name.
	 * @return
	 */
	String getSoftwareComponentName();

	/**
	 * Gets the variables of the specified dataset in the specified directory.
	 * @param datadir the directory containing the dataset.
	 * @param datasetName the dataset containing the variables
	 * @return
	 * @throws MimException 
	 */
	List<String> getDatasetVariables(DirectoryType datadir, String datasetName) throws MimException;

	/**
	 * Checks whether the named variable exists in a dataset under the given directory, with
	 * portfolioKey giving the portfolio context.
	 */
	boolean doesVariableExist(DirectoryType datadir, String datasetName, String variable, String portfolioKey) throws MimException;
}
