package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.util.ArrayList;

public interface IExportImportDirectoryService
  {
  /**
   * Returns the path of the shared data directory.
   */
  String getSharedDataDirectoryPath();
  
  /** 
   * Fully qualified report path.
   * 
   * @param workspaceName
   * @param scenarioName
   * @param fileName
   * @return
   */
  String getSWCPath(String workspaceName, String scenarioName, String fileName);
  
  /** 
   * File information for the given resource.
   * 
   * @param resourceName
   * @param fileName
   * @return
   */
  ArrayList<SASFile> getResourceFileInfo(String resourceName, String fileName);
}
