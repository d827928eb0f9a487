package com.ralnoro.risk.modinv.services;

import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Resolves configured input and output directories and reads their contents through the workspace
 * file service.
 */
public interface DirectoryService
{

  /**
   * Get the modinv path
   *
   * @return path to modinv directory
   * @throws Exception if an error occurs
   */
  String getDirPath(DirectoryType directoryType ) throws Exception;

  /**
   * Gets sub directory path below the given parent directory
   *
   * @param modinvDir the modinv parent directiory
   *
   * @return path of subDirectories, joined together
   * @throws Exception if an error occurs
   */
  String getSubDirPath( String modinvDir, String... subDirs ) throws Exception;

  /**
   * Get SASFile objects in specified directory
   * @param dir to get content of
   * @return List of sas files in dir
   * @throws Exception if an error occurs
   */
  List<SASFile> getDirectoryContent( String dir ) throws Exception;

  /**
   * Get the file names of override tables to be imported
   * @return names of the override tables
   * @throws Exception if an error occurs
   */
  List<String> getOverrideImportFilenames () throws Exception;

  /**
   * Fetches mappings from modelIds to override values from a SAS table
   *
   * @param modelOverrideImportTableName The name of the SAS Table. does Not have .sas7bdat ending
   * @return a mapping with modelId as key and override as value
   */
  Map<String, BigDecimal> getModelOverrides ( String modelOverrideImportTableName ) throws MimException;

  /**
   * Gets names of model directories in <MODINV_INPUT_BASEDIR>/models
   * @return List of model directory names
   */
  List<String> getModelImportFilenames () throws MimException;

}
