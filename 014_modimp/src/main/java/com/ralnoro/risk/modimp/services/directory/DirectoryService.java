package com.ralnoro.risk.modimp.services.directory;

import com.ralnoro.risk.modimp.codegen.CodeSegmentType;
import com.ralnoro.risk.modimp.rest.reps.LibnameStatementRep;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.attribution.AttributionAnalysisDirectoryStructure;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.BaseDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.CounterpartyDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.EconSimulationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryRep;
import com.ralnoro.risk.modimp.services.directory.reps.MitigationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataFileRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelOverridesCandidateRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.util.anno.NotNull;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.dao.DataAccessException;

/**
 * This is the interface for the directory service for accessing the file system
 */
public interface DirectoryService {

    /**
     * PRODUCTS_FIELD represents the field in porfolios, which specifies the list of product values
     */
    public static String PRODUCTS_FIELD = "products";

    /**
     * TYPES_FIELD represents the field in porfolios, which specifies the list of type values
     */
    public static String TYPES_FIELD = "types";

    /**
     * CROSS_CLASS_VARS_FIELD represents the field in porfolios, which specifies the list of cross class var values
     */
    public static String CROSS_CLASS_VARS_FIELD = "crossClassVariables";

    //
    // INTERFACE METHODS
    //

    /**
     * Gets a pre-configured list of available portfolios.
     *
     * @return The available portfolios.
     */
    public List<PortfolioRep> getPortfolios();

    /**
     * Gets a pre-configured list of available economic datas.
     *
     * @return The available economic datas.
     */
    public List<EconomicDataRep> getEconomicDatas();

    /**
     * Gets a pre-configured list of available economic simulation datas.
     *
     * @return The available economic simulation datas.
     */
    public List<EconSimulationDataRep> getEconSimulationDatas();

    /**
     * Gets the path for the given directory type.
     *
     * @param dirType
     *            Directory type.
     * @return The path for the given directory type.
     */
    public String getDirPath(DirectoryType dirType);

    /**
     * Gets the subdirectory of the path for the given directory type.
     *
     * @param dirType
     *            Directory type.
     * @param subDir
     *            The name of the subdirectory
     * @return The subdirectory path of the given directory type.
     */
    public String getDirPath(DirectoryType dirType, String subDir);

    /**
     * Gets the SAS file objects for all data import files from the specified import type subdirectory.
     *
     * @param importType
     *            The import data type.
     * @return The data import files info list.
     */
    public List<ImportDataFileRep> getDataImportFiles(ImportDataContentType importType);

    /**
     * Copies an existing a file named sourceFileName from round trip directory sourceDirType/sourceSubDir to
     * destDirType/destSubDir named destFileName.
     *
     * @param sourceFileName
     *            the name of the file to be copied
     * @param destFileName
     *            the name of the new file
     * @param sourceDirType
     *            the source directory type
     * @param sourceSubDir
     *            optional source subdirectory
     * @param destDirType
     *            the destination directory type
     * @param destSubDir
     *            optional destination subdirectory
     * @param overwrite
     *            flag to indicate overwriting of the new file
     */
    public void copyServerFile(@NotNull String sourceFileName, @NotNull String destFileName,
            @NotNull DirectoryType sourceDirType, @Nullable String sourceSubDir, @NotNull DirectoryType destDirType,
            @Nullable String destSubDir, boolean overwrite);

    /**
     * Retrieve the files included in the content package.
     *
     * @param packageName
     *            the name of the package
     * @return the list of file names included in the package
     */
    public List<String> getContentPackageFilenames(String packageName);

    /**
     * Retrieves the path to a file located in a subdirectory of a given directory.
     *
     * @param rootDirectoryPath
     *            the root path of the parent directory
     * @param pathElements
     *            the subdirectory names and the file name below the root path
     * @return the path to the file or null
     * @throws FileNotFoundException
     */
    public String getSubDirPath(String rootDirectoryPath, String... pathElements)
            throws FileNotFoundException;

    /**
     * Returns the file path of a file in some subdirectory of the root path. This is far more performant than the
     * original getSubDirPath() function, however it may not always work, use it only when you know it will work always.
     *
     * @param rootDirPath
     *            the root path of the parent directory
     * @param pathElements
     *            the subdirectory names and the file name below the root path
     * @return the path to the file or null
     */
    public String getFastSubDirPath(String rootDirPath, String... pathElements);

    /**
     * Gets the SASFile objects for all the files in the specified directory.
     *
     *
     * @param directoryPath
     *            the directory to get the content
     * @return List<SASFile> List of SASFile objects retrieved from the file system
     */
    public List<SASFile> getDirectoryContent(String directoryPath) throws Exception;

    /**
     *
     * @param libref
     *            The libname reference of the data set
     * @param datasetName
     *            The name of the data set
     * @return The number of records in the dataset
     */
    public int getNumOfRowsFromDataSet(String libref, String datasetName);

    /**
     * Gets the list of model override candidates.
     *
     * @return The model override candidate list.
     */
    public List<ModelOverridesCandidateRep> getModelOverrideCandidates();

    /**
     * Gets the model overrides of the given candidate.
     *
     * @param candidate
     *            The name of the model override candidate.
     * @return map of values, where the key is the variable name, and value is the corresponding value
     */
    public Map<String, BigDecimal> getModelOverrides(String candidate);

    /**
     * Gets the list of filenames in the overrides directory
     *
     * @return filename list
     */
    public List<String> getModelImportFilenames();

    /**
     * Gets the descriptive information of a run's output directories.
     *
     * @param ownerId
     *            The owner id.
     * @param runId
     *            The run id.
     * @return The descriptive information of the output directories.
     */

    public OutputLocation getOutputDirectories(String ownerId, String runId) throws Exception;

    /**
     * Gets the descriptive information of an attribution analysis output directories.
     *
     * @param ownerId
     *            The owner id.
     * @param analysisId
     *            The analysis id.
     * @return The descriptive information of the output directories.
     */
    public OutputLocation getOutputAttributionAnalysisDirectories(String ownerId, String analysisId) throws Exception;

    /**
     * Deletes the output directories for a given run.
     *
     * @param ownerId
     *            The owner id.
     * @param runId
     *            The run id.
     */
    public void deleteOutputDirectories(String ownerId, String runId);

    /**
     * Gets information of a named portfolio.
     *
     * @param portfolioName
     *            The name of the portfolio.
     * @param prodTypeVars
     *            A list of variables to be visible for the client.
     * @return The rest rep for the portfolio
     */
    public PortfolioRep getPortfolio(String portfolioName, @Nullable List<String> prodTypeVars);

    /**
     * Gets information of a named economic data.
     *
     * @param economicDataName
     *            The name of the economic data.
     * @return The rest rep for the economic data
     */
    public EconomicDataRep getEconomicData(String economicDataName);

    /**
     * Gets information of a named economic simulation data.
     *
     * @param econSimulationDataName
     *            The name of the economic simulation data.
     * @return The rest rep for the economic simulation data
     */
    public EconSimulationDataRep getEconSimulationData(String econSimulationDataName);

    /**
     * Writes the string content to the file at the given path in the server file system.
     *
     * @param content
     *            The text content to be written.
     * @param filePath
     *            The file path where the content is to be written.
     * @throws: Exception
     *             on error
     */
    public void writeToServerFile(String content, String filePath) throws Exception;

    /**
     * Writes the binary content to the file at the given path in the server file system.
     *
     * @param content
     *            The binary content to be written.
     * @param filePath
     *            The file path where the content is to be written.
     * @throws: Exception
     *             on error
     */
    public void writeToServerFile(byte[] content, String filePath) throws Exception;

    /**
     * Writes out a data import file in the content of a file to be exported.
     *
     * @param fileName
     *            The filename for the exported content
     * @param content
     *            The content to be exported
     * @param contentType
     *            The content type to use for the exported content
     * @throws Exception
     *             on error
     */
    public void writeDataExportFile(String fileName, byte[] content, ImportDataContentType contentType) throws Exception;

    /**
     * Writes metadata log information about the import/export to a data import/export file.
     *
     * @param subdirName
     *            The subdirectory name to place the file in
     * @param resourceName
     *            The directory type
     * @param contents
     *            The contents of the log file
     * @param type
     *            The type of the import/export
     * @throws Exception
     *             on error
     */
    public void writeDataExportImportLog(String subdirName, DirectoryType resourceName, String contents,
            ImportDataContentType type) throws Exception;

    /**
     * Reads the string content from a file at the given path in the server file system.
     *
     * @param filePath
     *            The file path to get the content.
     * @param contents
     *            The string buffer contains contents to be populated from the given file.
     * @throws MimInternalErrorException
     *             on error
     * @throws UnsupportedEncodingException
     *             on error
     */
    public void readFromServerFile(String filePath, StringBuilder contents) throws MimInternalErrorException,
    UnsupportedEncodingException;

    /**
     * Reads the contents of a file from the server file system.
     * <P>
     * The entire content of the file is read into memory and returned as a byte array.
     *
     * @param filePath
     *            the path to the file including all directories and filename
     * @return A byte array containing the contents of the file.
     */
    public byte[] readFromServerFile(String filePath);

    /**
     * Reads the contents of a data import file from the server file system.
     * <P>
     * The entire content of the file is read into memory and returned as a byte array.
     *
     * @param fileName
     *            the name of the data import file
     * @param contentType
     *            the content type of the data import file
     * @param requsetId
     *            optional request id
     * @return A byte array containing the contents of the file.
     */
    public byte[] readDataImportFile(String fileName, ImportDataContentType contentType, @Nullable Long requsetId);

    /**
     * This method returns the libref and full directory paths for the specified libname.
     *
     * @param libref
     *            The library reference.
     * @return The list of libref full directory paths.
     */
    public List<String> getSASLibrefDirectoryPaths(String libref) throws Exception;

    /**
     * Does a dataset exists in directory returned by workspace.
     *
     * @param datasetName
     *            Name of dataset.
     * @return True or false depending on existence of dataset.
     */
    public boolean doesDatasetExist(String datasetName) throws Exception;

    /**
     * Does a file exist for the given directory and filename
     *
     * @param directoryPath
     *            the directory path to check for file existence
     * @param filename
     *            the filename to check for existence
     * @return True or false depending on existence of file
     */
    public boolean doesFileExist(String directoryPath, String filename) throws FilePermissionException;

    /**
     * Does a file exist at the given full directory and filename path
     *
     * @param fullFilePath
     *            full path location for the file to check for existence
     * @return True or false depending on existence of file
     */
    public boolean doesFileExist(String fullFilePath) throws FilePermissionException;

    /**
     * Get variable names in dataset.
     *
     * @param dirType
     *            The directory type.
     * @param datasetName
     *            Name of dataset.
     * @return List of variable names in dataset.
     */
    public List<String> getDatasetVariables(DirectoryType dirType, String datasetName);

    /**
     * Get variable names in dataset.
     *
     * @param dirType
     *            The directory type.
     * @param subDir
     *            The subdirectory.
     * @param datasetName
     *            Name of dataset.
     * @return List of variable names in dataset.
     */
    public List<String> getDatasetVariables(DirectoryType dirType, String subDir, String datasetName);

    /**
     * Get variable names in dataset.
     *
     * @param dirPath
     *            The directory full path
     * @param subDir
     *            The subdirectory, usually null
     * @param datasetName
     *            Name of dataset.
     * @return List of variable names in dataset.
     */
    public List<String> getDatasetVariables(String dirPath, String subDir, String datasetName);

    /**
     * Determine if a variable exists in a given dataset.
     *
     * @param dirType
     *            directory type that holds the dataset
     * @param subDir
     *            optional subdir in the directory, usually null
     * @param datasetName
     *            dataset to check for variable
     * @param variableName
     *            The variable who's existence to check for.
     * @return true if the variable exists in the given dataset.
     */
    public boolean doesVariableExist(DirectoryType dirType, String subDir, String datasetName, String variableName);

    /**
     * Determine if a variable exists in a given dataset.
     *
     * @param dirPath
     *            directory path that holds the dataset
     * @param subDir
     *            optional subdir in the directory path, usually null
     * @param datasetName
     *            dataset to check for variable
     * @param variableName
     *            name of the variable to check for existence
     * @return true if the variable exists in the dataset
     */
    public boolean doesVariableExist(String dirPath, String subDir, String datasetName, String variableName);

    /**
     * Gets the root path of this finance application's file system.
     */
    public String getRootDir();

    /**
     * Creates and populates a directory for a new run
     *
     * @param ownerId
     *            the user that has created the run
     * @param runName
     *            the name of the run to create directories for
     * @return The path of the parent run directory
     */
    public String createRunDirectoryStructure(String ownerId, String runName);

    /**
     * Create directory structure for the content package
     *
     * @param name
     *            The name of the content package
     * @param version
     *            The version of the content package
     * @param workspaceId
     *            The workspace that contains the content package directory
     * @param filenames
     *            List of filenames that will be uploaded to the content package directory
     * @return The parent directory of the content package
     */
    public String createContentPackageDirectory(String name, String version, String workspaceId,
            @Nullable List<String> filenames);

    /**
     * Deletes the content package directory path for the specified package name and version
     *
     * @param packageName
     *            The package name
     * @param packageVersion
     *            The package version
     */
    public void deleteContentPackageDirectory(String packageName, String packageVersion);

    /**
     * Create directory structure for the model system function set.
     *
     * @param modelingSystemRep
     *            The definition of the modeling system.
     * @return The path of the directory
     */
    public String createModelingSystemFunctionSetDirectory(ModelingSystemRep modelingSystemRep);

    /**
     * Deletes the directory path for the specified modeling system
     *
     * @param modelingSystemRep
     *            The definition of the modeling system.
     */
    public void deleteModelingSystemFunctionSetDirectory(ModelingSystemRep modelingSystemRep);
    /**
     * Deletes the directory and all files under the directory path
     *
     * @param dirPath
     *            The directory path
     */
    public void deleteDirectory(String dirPath);

    /**
     * Deletes a file
     *
     * @param dirPath
     *            directory to the file to be deleted
     * @param fileName
     *            name of file to be deleted
     * @throws Exception
     */
    public void deleteFile(String dirPath, String fileName) throws Exception;

    /**
     * Retrieves the Run results contained under the given Run parent directory
     *
     * @param ownerId
     *            The owner of the run
     * @param runTag
     *            The name of the run instance
     * @return the structure containing the found results
     */
    public RunDirectoryStructure scanRunInstanceResults(String ownerId, String runTag);

    /**
     * Retrieves the Attribution analysis run results contained under the given analysis parent directory
     *
     * @param ownerId
     *            The owner of the analysis
     * @param analysisName
     *            The name of the attribution run
     * @return the structure containing the found results
     */
    public RunDirectoryStructure scanAttributionAnalysisRunInstanceResults(String ownerId, String analysisName);

    /**
     * Retrieves the Attribution analysis run results contained under the given analysis parent directory
     *
     * @param runDir
     *            The path defining the attribution run results directory
     * @param analysisName
     *            The name of the attribution run
     * @param fileService
     *            The file service for the workspace
     * @return the structure containing the found results
     */
    public RunDirectoryStructure scanAttributionAnalysisRunInstanceResults(String runDir, String analysisName,
            @Nullable FileServiceInterface fileService);

    /**
     * Retrieves the Run results contained under the given Run parent directory
     *
     * @param runDir
     *            The value path defining the run results directory
     * @param runName
     *            The name of the run instance
     * @param fileService
     *            The file service for the workspace
     * @return the structure containing the found results
     */
    public RunDirectoryStructure scanRunInstanceResults(String runDir, String runName,
            @Nullable FileServiceInterface fileService);

    /**
     * Fills in the fullpath property on the FileRep objects contained in the resultFiles array
     *
     * @param results
     *            A list of RunRep objects to populate file path names for.
     */
    public void populateRunResultFullPath(Collection<RunInstanceRep> results);

    /**
     * Gets the immutable collection of directory paths used for the given run instance.
     *
     * @param ownerId
     *            The owner id.
     * @param runTag
     *            The unique tag of the run instance.
     * @return The collection of directory paths.
     */
    public RunDirectoryStructure getRunInstanceDirectoryStructure(String ownerId, String runTag);

    /**
     * Gets the collection of directory paths used for the given attribution analysis run.
     *
     * @param ownerId
     *            The owner id.
     * @param analysisName
     *            The name of the attribution run.
     * @return The collection of directory paths.
     */
    public RunDirectoryStructure getAttributionAnalysisRunDirectoryStructure(String ownerId, String analysisName);

    /**
     * Returns a list of all the valid financial currencies defined in the system.
     *
     * @return the unsorted list of defined currencies
     */
    public List<CurrencyRep> getCurrencies();

    /**
     * Returns the full file path for a given directory type and filename
     *
     * @param dirType
     *            the directory to check
     * @param filename
     *            the filename to check
     * @return the full file path, or null if an error occurs
     */
    public String getFullFilePath(DirectoryType dirType, String filename) throws Exception;

    /**
     * Retrieves all available counterparty data sets
     *
     * @return a list of available counterparty data sets
     */
    public List<CounterpartyDataRep> getCounterpartyDatas();

    /**
     * Retrieves the Counterparty Data that contains the given name
     *
     * @param counterpartyDataName
     *            The name of the counterparty set
     * @param cpTypeVars
     *            an optional list of names to filter on
     * @return the counterparty data matching the name
     */
    public CounterpartyDataRep getCounterpartyData(String counterpartyDataName, @Nullable List<String> cpTypeVars);

    /**
     * Retrieves the list of all cashflow leg names for a counterparty.
     *
     * @param counterpartyPath
     *            The counterparty name.
     * @return The cashflow names corresponding to the counterparty.
     */
    public List<String> getCashflowLegList(String counterpartyPath);

    /**
     * Gets the values of the given key variable in the economic data.
     */
    public List<String> getKeyValuesFromEconData(String econDataName, String keyName);

    /**
     * Retrieves all available mitigation data sets
     *
     * @return a list of available mitigation data sets
     */
    public List<MitigationDataRep> getMitigations();

    /**
     * Retrieves the Mitigation Data that contains the given name
     *
     * @param mitigationDataName
     *            The name of the mitigation data
     * @param mitTypeVars
     *            an optional list of names to filter on
     * @return the mitigation data matching the name
     */
    public MitigationDataRep getMitigationData(String mitigationDataName, @Nullable List<String> mitTypeVars);

    /**
     * Gets the ID variables of the given portfolio.
     */
    public List<String> getPortfolioIDVars(String portfolio);

    /**
     * Gets the ID variable of the given counterparty data.
     */
    public String getCounterpartyIDVar(String counterparty);

    /**
     * Retrieves the list of available post execution programs files found in the application defined
     *
     * @return list of available post execution program files
     */
    public List<MipProgramRep> get22PostExecutionPrograms();

    /**
     * Gets the result cube descriptors of the run matching the given regular expression.
     */
    public List<String> getResultCubeDescriptors(RunDirectoryStructure runDirs, String regEx);

    /**
     *
     * @param econDataName
     * @return the directory path of the econDataName
     */
    public String getEconDataDirPath(String econDataName);

    /**
     * Gets the data set names of the given economic data.
     */
    public List<String> getEconDataSetNames(String econDataName);

    /**
     * Gets the scenario names of the given economic data.
     */
    public List<String> getScenarioNames(String econDataName);

    /**
     * get a list of Risk Data Objects Listed in a table, these datasets will be used to find valid Risk HCE
     * (SAS datasets that exist in the given system)
     *
     * @param objType
     *            The risk data object type the objects represent
     * @return list of risk data objects
     */
    public List<BaseDataRep> getRiskDataObjects(RiskDataObjectType objType);

    /**
     * Get the details for a specific risk data object
     *
     * @param objType
     *            The risk data object type the object represent
     * @param riskDataObjectName
     * @return The details about a specific risk data object.
     */
    public BaseDataRep getRiskDataObject(RiskDataObjectType objType, String riskDataObjectName);

    /**
     * Gets the directory path of the given content package version.
     */
    public String getContentPackageDirPath(String packageName, String packageVersion);

    /**
     * Gets a logfile resource for a raw log, which will either be a publishing service(PUB) or a compute session (MIM).
     * The log filename will also have include the log2htm-ed log
     *
     * @param id
     *            the run id or workspace id related to the run log
     * @param dirType
     *            the directory type holding the log file
     * @param subDirs
     *            the subdirectories below the directory type
     * @return the fileRefServiceInterface resource to the log file, or null if not found
     */
    public FilerefServiceInterface getLogFile(String id, DirectoryType dirType, String... subDirs);

    /**
     * Gets the method names defined in the given content package version.
     */
    public Map<String, String> getMethodNamesFromContentPackage(String packageName, String packageVersion);

    /**
     * Gets a list of all function sets in all modeling systems.
     *
     * @return A list of function sets.
     */
    public List<FunctionSetRep> getFunctionSets();

    /**
     * Gets one function set metadata
     *
     * @param functionSetName
     *            The function set name
     * @param modelingSystem
     *            The modelling system to search for the functions set in.
     * @return THe function set metadata
     */
    public FunctionSetRep getFunctionSet(String functionSetName, ModelingSystemRep modelingSystem);

    /**
     * Gets the functions directory path of the given modeling system.
     */
    public String getModelingSystemFuncsDirPath(ModelingSystemRep modelingSystem);

    /**
     * Gets the work group directory path.
     */
    public String getWorkGroupDirPath();

    /**
     * Gets the number of worker nodes from the grid nodes data set.
     */
    public int getNumWorkerNodesFromGridNodesDS();

    /**
     * Validate that the provided counterparty column name is available when attempting to derive a sensitivity.
     *
     * @param counterpartyColumnName
     */
    public void validateCounterPartyColumn(String counterpartyColumnName);

    /**
     * Gets the full path of the grid nodes file
     *
     * @return the full path
     */
    public String getGridFilePath();

    /**
     * Gets the maximum number of nodes from the grid_nodes file
     *
     * @return the max number of nodes
     */
    public Integer getMaxGridNodes();

    /**
     * Checks if the file at the given filepath exists in the filesystem. MIM must be able to read this file.
     *
     * @param filepath
     *            the fullpath to the file
     * @return true if the file exists, false otherwise
     */
    public boolean canReadFile(String filepath);

    /**
     * Checks if the file at the given filepath exists in the filesystem. MIM must be able to read this data import
     * file.
     *
     * @param contentType
     *            the ImportDataContentType so that the method knows where in the filesystem to look
     * @param filepath
     *            the fullpath to the file
     * @return true if the file exists, false otherwise
     */
    public boolean canReadDataImportFile(ImportDataContentType contentType, String filepath);

    /**
     * Gets a libref from the pool, and executes the code within the libref in a callback style. If the libref exists in
     * the pool already, it is used there on out. Otherwise, a libref is created and returned to the pool after use.
     *
     * @param storageType
     *            The storage type to connect to
     * @param mimDirType
     *            the mim directory type
     * @param username
     *            the optional username that the storage type is related to (usually a workspace)
     * @param readOnly
     *            set to true to open the libref in read only mode
     * @param callable
     *            the callable code to execute within the libref
     * @return the value returned from the callable (specified by its return type)
     */
    public <T> T executeWithinLibref(String storageType, String mimDirType, String username, boolean readOnly,
            DirectoryHelper.LibrefCallable<T> callable);

    /**
     * Gets a libref from the pool, and executes the code within the libref in a callback style. If the libref exists in
     * the pool already, it is used there on out. Otherwise, a libref is created and returned to the pool after use.
     *
     * @param storageType
     *            The storage type to connect to
     * @param mimDirType
     *            the mim directory type
     * @param readOnly
     *            set to true to open the libref in read only mode
     * @param callable
     *            the callable code to execute within the libref
     * @return the value returned from the callable (specified by its return type)
     */
    public <T> T executeWithinLibref(String storageType, String mimDirType, boolean readOnly,
            DirectoryHelper.LibrefCallable<T> callable);

    /**
     * Clears all temporary librefs, fixed librefs are left untouched.
     */
    public void clearLibrefs();

    /**
     * Checks if a file can be written to this storage type in the filesystem, need to make certain if directory exists.
     *
     * @param filepath
     *            the fullpath to the file
     * @return true if can write to the directory, false otherwise
     */
    public boolean canWriteToDirectory(String filepath);

    /**
     * Gets the libnames statements.
     *
     * @return The libname representation.
     */
    public LibnameStatementRep getUserLibnameStatements();

    /**
     * Verifies that the valid libanmes are specified before any code executes
     *
     * @return The list of libnames.
     */
    public List<String> getUserLibnames();

    /**
     * Updates the user libname statements
     *
     * @param libnameStatementRep
     *            the object containing the new or updated user libname statements
     * @return the new updated library statement object just persisted
     */
    public LibnameStatementRep updateUserLibnameStatements(LibnameStatementRep libnameStatementRep);

    /**
     * This method retrieves the code gen libref list. The caller must the be aware that the code gen librefs are based
     * on the order in the DirectoryType class.
     *
     * @return the code gen libref list
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    public List<String> getCodeGenLibrefs() throws IllegalArgumentException, IllegalAccessException;

    /**
     * Get libraries matching the given query filters
     *
     * @param queryFilters
     *            filters
     * @return list of libraries
     */
    public List<LibraryRep> getLibraries(Map<String, String> queryFilters);

    /**
     * Retrieves a list of library datasets for a library
     *
     * @param libref
     *            the id (or libref) for the library to list datasets in (e.g. 'sashelp')
     */
    public List<BaseDataRep> getLibraryDatasets(String libref);

    /**
     * Checks if the mandatory libaries are set and defined.
     */
    public void ensureLibrefsDefined();

    /**
     * Gets the details of a dataset in a library.
     */
    public BaseDataRep getDataset(String libname, String datasetname);

    /**
     * Gets the column names of a dataset in a library.
     */
    public List<String> getDatasetColumns(String libname, String datasetname);

    /**
     * Creates a directory for the given attribution analysis
     *
     * @param parentDir
     *            the parent directory for the analysis directory
     * @param runId
     *            the id of the run for which the attribution analysis is being run
     * @param structure
     *            the attribution analysis directory structure
     *
     * @return the directory containing analysis results
     */
    public String createAttributionDirectoryStructure(String parentDir, String runId,
            AttributionAnalysisDirectoryStructure structure);

    /**
     * @param runDir
     *            The directory path of the first calculation result of the whole run
     * @param runName
     *            The run name
     * @return The list of scenario names
     */
    public List<String> getRunInstanceScenarios(String runDir, String runName);

    /**
     * Gets the file name to use in one of the rdciport.sas include files.
     *
     * @param packageName
     *            content package name
     * @param varName
     *            the variable or attribute name for the solve segments
     * @param codeGenType
     *            CodeGen type: valuation or risk
     * @return the fully qualified file name to use in an include file.
     */
    public String getCodeSegmentIncludeFilePath(String packageName, String varName, CodeSegmentType codeGenType);

    /**
     * Gets the full file path for a code segment for a solver variable or attribute.
     *
     * @param packageName
     *            content package name
     * @param varName
     *            the allocVar or attribute name for the solve segments
     * @param codeGenType
     *            CodeGen type: valuation or risk
     * @return the fully qualified file name
     */
    public String getCodeSegmentFilePath(String packageName, String varName, CodeSegmentType codeGenType);

    /**
     * Gets the portid variable common between two datasets. If more than one is found, the first hit found is returned
     * to the caller.
     *
     * @param datasetOneName
     *            the fullpath of the first dataset to check
     * @param datasetTwoName
     *            the fullpath of the second dataset to check
     * @return the name of the portid variable
     */
    public String getCommonPortIdVar(String datasetOneName, String datasetTwoName);

    /**
     * Deletes a directory, first renaming it with .nfs extension. This method will attempt to double delete the
     * directory in the event the initial delete is not successful.
     *
     * @param pathname
     *            the path name of the directory to delete.
     */
    public void deleteDirectoryWithRename(String pathname);

    /**
     * Gets the host miscellaneous path from the compute makro varilable
     *
     * @return the appointed hosted miscellaneous path
     * @throws: Exception
     *             on error
     */
    String getHostMiscPath() throws Exception;

    /**
     * Get the list of distinct values in a dataset variable
     *
     * @param libname
     * @param datasetName
     * @param variableName
     * @param filter
     * @return the list of distinct values in external column datatype format
     */
    List<String> getDistinctValues(String libname, String datasetName, String variableName, String filter);

    /**
     * Gets the names of the SAS tables in the given path.
     */
    List<String> getSASTablesInPath(@Nonnull String path) throws DataAccessException;

    /**
     * Get the variable length
     *
     * @param libname
     *            the libname
     * @param datasetName
     *            the dataset name
     * @param variableName
     *            the variable name
     * @return the variable length
     */
    Integer getVariableLength(String libname, String datasetName, String variableName);

    /**
     * Gets the length of the ID variable of the given portfolio.
     */
    public Integer getPortfolioIDLength(String portfolio);

    /**
     * Gets the length of the ID variable of the given counterparty data.
     */
    public Integer getCounterpartyIDLength(String counterparty);

}
