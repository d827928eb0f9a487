package com.ralnoro.risk.modimp.services.directory;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.reps.CashflowDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.CounterpartyDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.EconSimulationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.EconomicDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.MitigationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataFileRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelOverridesRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.util.anno.NotNull;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Contract for locating, listing, reading and writing the files and SAS data sets that inputs,
 * overrides, imports and run results live in. Path-returning methods build paths under known
 * directory types, and only getSubDirPath checks that the path exists on the file system.
 */
public interface DirectoryService {

  /**
   * Constant for input/parentField/products
   */
  public static final String PRODUCTS_FIELD = "products";

  /**
   * Constant for known data values for IfElse
   */
  public static final String TYPES_FIELD = "types";

  /**
   * Constant for column headers for cross classifications
   */
  public static final String CROSS_CLASS_VARS_FIELD = "crossClassVars";

  /**
   * @return list of portfolios available on the server
   */
  List<PortfolioRep> getPortfolios();

  /**
   * @return list of economic data inputs on the server
   */
  List<EconomicDataRep> getEconomicDatas();

  /**
   * @return information about the econ simulation data
   */
  List<EconSimulationDataRep> getEconSimulationDatas();

  /**
   * Find a path to the known directory depending on the dir type
   * @param dirType
   * @return path
   */
  String getDirPath (DirectoryType dirType);

  /**
   * Find a path to the known directory depending on the subDirValue
   * Example- In case of Global Macro Variables value of subDir can be
   * 1. PreExecution
   * 2. Custom
   * 3. Temp
   * 
   * @param dirType
   * @param subDirValue
   * @return path
   */
  String getDirPath (DirectoryType dirType, String subDirValue);

  /**
   * @return list of data files available for import (and zipped bundles)
   */
  List<ImportDataFileRep> getDataImportFiles(ImportDataContentType type);

  /**
   * Copy file on the same server from source to target
   *
   * @param sourceFileName
   * @param targetFileName
   * @param sourceDirType
   * @param sourceSubDir
   * @param targetDirType
   * @param targetSubDir
   * @param overwrite
   */
  void copyServerFile(@NotNull String sourceFileName, @NotNull String targetFileName,
      @NotNull DirectoryType sourceDirType, @Nullable String sourceSubDir, @NotNull DirectoryType targetDirType,
      @Nullable String targetSubDir, boolean overwrite);

  /**
   * Returns the full path of a sub-directory given the base 'directory' and a sub-directories list
   * Note: This method will throw {@link FileNotFoundException} in case the base directory or subDir doesn't exists on the file system.
   * Thus the method should be called only if results are guaranteed to exist on the file system
   * @param dirPath
   * @param subDirs
   * @return the full path of the sub-directory
   * @throws FileNotFoundException
   */
  public String getSubDirPath (String dirPath, String... subDirs) throws FileNotFoundException;

  /**
   * Builds and returns the full path based on the base directory and list of subDirs
   * Unlike {@link DirectoryServiceImpl#getSubDirPath(String, String...)}, this method doesn't check the directory existence on the file system.
   * @param dirPath
   * @param subDirs
   * @return the full path of the sub-directory
   */
  String getFastSubDirPath(String dirPath, String... subDirs);

  /**
   * Returns all the existing files/directories under the given {@code dirPath} (along with their attributes).
   * If {@code dirPath} represents a file, its information will be returned (in exactly the same manner as if
   * its parent directory was specified)
   * @param dirPath full path of directory (or file) to be listed for the content
   * @return directory/file details as SASFile
   * @throws Exception 
   */
  List<SASFile> getDirectoryContent (String dirPath) throws Exception;

  /**
   * @return the number of rows in a SAS dataSet. Returned as zero if input dataName is not valid or not found
   * @param libref the SAS Library Reference
   * @param dataSetName   the SAS dataSet (table) name of interest
   * 
   * @return the number of rows in a SAS dataSet
   */
  int getNumOfRowsFromDataSet(String libref, String dataSetName);

  /**
   * @return list of override imports available on the server
   */
  List<ModelOverridesRep> getOverrideImports();

  /**
   * @return list of override for model generation
   */
  Map<String, BigDecimal> getModelOverrides(String modelId);

  /**
   * @return list of model imports available on the server
   */
  List<String> getModelImportFilenames();

  /**
   * @return list of directories for a given run
   * @throws Exception
   */
  OutputLocation getOutputDirectories(String runId, String runName) throws Exception;

  /**
   * @return name of the result directory for a given run depending on the
   *         system type (win or linux)
   */
  String getRunDirectoryName(String runId, String runName);

  /**
   * This method empties the output directories for the given run {@code runName} and level {@code level}
   * @param runName name of the run
   * @param level to be used as filter for deleting/emptying folders. Value should be one of {@link BaseLevel}
   * @throws Exception propagated in case of any error deleting content
   */
  void deleteOutputDirectories(String runName, String level) throws Exception;

  /**
   * @param id name of the portfolio
   * @param includeIdVars
   * @return the portfolio
   */
  PortfolioRep getPortfolio (String id, @Nullable List<String> includeIdVars);

  /**
   * @param id name of the economic data
   * @return the economic data
   */
  EconomicDataRep getEconomicData (String id);

  /**
   * @param name of the econ simulation data
   * @return info about the econ sim data
   */
  EconSimulationDataRep getEconSimulationData (String name);

  /**
   * @param fileName including path
   * @param content to be written
   * @throws Exception
   */
  void writeToServerFile(String fileName, String content) throws Exception;

  /**
   * @param fileName including path
   * @param data to be written
   * @param type
   * @throws Exception
   */
  void writeDataExportFile(String fileName, byte[] data, ImportDataContentType type) throws Exception;

  /**
   * There are two logs created when exporting though UI with the Smart Import/Export added
   * this method write one of those 2 logs SmartExport.log and SmartImport.log
   * The log SmartExport is copied to the directory {@code srcDirectory} which in
   * case smartImport.log is nst present first created in the mim_root directory as smartImport.log
   * and then copied to the custom directory.
   * Log file name to be created MUST be defined in {@link ExportImportHelper}
   * 
   * @param fileName
   */
  void writeDataExportImportLog(String fileName, DirectoryType targetDirType, String targetSubDir, ImportDataContentType importType)
      throws Exception;

  /**
   * @param file
   * @param sb receives the content
   * @throws MimInternalErrorException
   * @throws UnsupportedEncodingException
   */
  void readFromServerFile(String file, StringBuilder sb) throws MimInternalErrorException,
      UnsupportedEncodingException ;

  /**
   * @param file name with data import type, or one of ImportDataContentType.ANY
   * @param type
   * @return contents in byte
   */
  byte[] readDataImportFile(String file, ImportDataContentType type, @Nullable Long maxSize);

  /**
   * @return List of absolute paths for given SAS LibName
   */
  List<String> getSASLibrefDirectoryPaths(String sasLibref) throws Exception;

  /**
   * @return Validates if the specified path has the specified file
   */
  boolean doesFileExist(String path, String fileName) throws Exception;

  /**
   * Validates if the specified SAS Data set exists
   * Returns true if, and only if, the data set exists
   * 
   * @param datasetLibrefFullName as is found in LIBREF.DATALIB.DATASETNAME
   */
  boolean doesDatasetExist(String datasetLibrefFullName) throws Exception;

  /**
   * @return Software Component name from METADATA
   */
  public String getSoftwareComponentName();

  /**
   * @return SAS Variables, given a Directory ID, a PortfolioDataRep and an optional "subdirectory" (for use with INPUT_RISK_ENVIRONMENT)
   */
  List<String> getDatasetVariables(DirectoryType dirType, String id);

  /**
   * Variant of getDatasetVariables that adds a sub-identifier, used where a directory type nests
   * data sets one level deeper, as INPUT_RISK_ENVIRONMENT does.
   */
  List<String> getDatasetVariables(DirectoryType dirType, String id, String subId);

  /**
   * Reports whether varName is a column of the data set that dirType, id and subId resolve to.
   */
  boolean doesVariableExist(DirectoryType dirType, String id, String subId, String varName);

  /**
   * @return the list of work group directories or an empty list
   */
  List<String> getWorkGroupDirectories();

  /**
   * @return the metadata key of the root dir
   */
  public String getRootDirMetadataKey();

  /**
   * @return The root dir for SAS grid
   */
  public String getRootDir();

  /**
   * @return name of the run directory
   */
  String createRunDirectoryStructure(String runId, String runName);

  /**
   * @return structure of run directories
   */
  RunInstanceDirectoryStructure scanRunInstanceResults(String runId, String runName);

  /**
   *  method that works in SAS stored process context
   *  with the interface {@link FileServiceInterface}, currently the filesystem
   *  used does not support parallel peration.
   * @param sasServices Typically used by SASStored process application, allows the
   * use of FileServiceInterface
   * @return structure of run directories
   */
  RunInstanceDirectoryStructure scanRunInstanceResults(String runId, String runName,
      @Nullable FileServiceInterface sasServices);

  /**
   * Populates the reps with relevant file info
   */
  void populateRunResultFullPath(Collection<RunInstanceRep> runInstances);

  /**
   * Builds the directory structure chart for the given {@code instance}
   * @param runId runId
   * @param directoryName directory name 
   * @return a {@link RunInstanceDirectoryStructure} object containing a directory structure and mapping of
   * cube refs to files, for use in result queries
   * @throws MimException
   */
  RunInstanceDirectoryStructure getRunInstanceDirectoryStructure (String runId, String directoryName) throws MimException;

  /**
   * @return Currencies defined on the server
   */
  List<CurrencyRep> getCurrencies();

  /**
   * method to get the full file path given the dir type and file name
   * 
   * @param dirType the directoy type
   * @param fileName the name of the file
   * @return the full path of the file in that directory
   */
  String getFullFilePath(DirectoryType dirType, String fileName) throws Exception;

  /**
   * @return list of CounterpartyData imports available on the server
   */
  List<CounterpartyDataRep> getCounterpartyDatas();

  /**
   * The most basic definition of counterparty is an entity that has a pre defined
   * ID variable, set during creation of the dataset.
   * 
   * @param name
   * @param idVars
   * @return the counterparty data
   */
  CounterpartyDataRep getCounterpartyData(String name, @Nullable List<String> idVars);

  /**
   * Lists the cashflow data inputs available on the server.
   */
  List<CashflowDataRep> getCashflows();

  /**
   * Returns the cashflow data input with the given name.
   */
  CashflowDataRep getCashflowData (String name);

  /**
   * Get legId list from the cashflow input dataset {@code dataSetName}
   * @param dataSetName
   * @return list of leg ids
   */
  List<String> getCashflowLegList(String dataSetName);

  /**
   * @param econDataId
   * @return distinct key values of the user selected econ data or an empty list
   */
  List<String> getKeyValuesFromEconData(String econDataId);

  
  /**
   * Lists the mitigation data inputs available on the server.
   */
  List<MitigationDataRep> getMitigations();

  /**
   * @param name
   * @param idVars
   * @return the mitigation data
   */
  MitigationDataRep getMitigationData(String name, @Nullable List<String> idVars);

  /**
   * Get the SAS list of ID variables for portfolio
   */
  List<String> getPortfolioIDVars(String portfolioDataSetName);

  /**
   * Get the ID variable of the counterparty data set
   */
   String getCounterpartyIDVar(String cpDataSetName);

  /**
   * Get the list of post execution programs
   */
  List<MipProgramRep> get22PostExecutionPrograms();
  
  /**
   * Provide a list of cube descriptors related to the selected {@code runId}
   * @param runName name of the run
   * @param runId ID of the run
   * @return list of {@link String} descriptors returned by the calculation service
   */
  List<String> getRunInstanceResultCubeDescriptors(String runName, String runId);
}
