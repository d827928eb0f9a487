package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.analytics.riskhp.api.CubeDetails;
import com.ralnoro.risk.scenariorepo.api.ExportSummary;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.ServerLocationType;
import com.ralnoro.risk.scenariorepo.services.importexport.ImportExportLocationData;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FullName;

import java.util.List;

/**
 * The Scenario Export Service is used to export a list of scenarios into a CSV or SAS dataset. 
 */
public interface IScenarioExportService
  {
  /**
   * Export a list of ScenarioDetails to the destination file
   * 
   * @param scenList
   * @param locData
   * @param details
   * @throws Exception
   */
  public ExportSummary exportScenarioDetails(List<ScenarioDetails> scenList, ImportExportLocationData locData, CubeDetails details)
                      throws Exception;
  
  /**
   * Validate and set the library/filename in the locData, returns the FullName of the file that will be created
   * during export, suitable for setting as the resultsUri for job submission of export.
   * 
   * @param locData
   * @return FullName for the export data set name
   */
  public FullName validateLocation(ImportExportLocationData locData);
  
  /**
   * Delete the results file for the specified LocData
   * 
   * This will perform error checking, throwing an exception if an error occurs.
   * 
   * Reasons for error:
   * 1) ImportExportLocationData isn't set correctly, validateLocation
   *    cannot be called on the locData
   * 2) The resulting resultsUri is from a PUBLIC LIBREF
   * 3) The resulting resultsUri doesn't exist
   *  
   * @param locData
   * @throws Exception
   */
  public void deleteResultsFile(ImportExportLocationData locData) throws Exception;
    
  /**
   * Returns a FilerefServiceInterface for deleting the file associate with the supplied
   * name, locationType and path. If locationType is ServerLocationType.REL then
   * path is ignored.
   * 
   * @param name
   * @param locationType
   * @param path
   * @return
   * @throws Exception
   */
  public FilerefServiceInterface getFileRefForResults(String name, ServerLocationType locationType, String path) throws Exception;
  
  /**
   * Free any resources associated with the supplied FilerefServiceInterface
   * 
   * @param fsi
   */
  public void releaseFileRefForResults(FilerefServiceInterface fsi);
  
  }
