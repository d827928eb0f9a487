package com.ralnoro.risk.modimp.services.exportimport.common;

import java.util.Arrays;
import java.util.List;

/**
 * Enumeration used to identify valid content types for export/import.
 */
public enum ImportDataContentType {
  /**
   * Each constant names the file extension of its export file; adding a constant also requires
   * adding it to validExtensions.
   */
  alaCarte("mipex"), modelingSystem("mipms"), blackBoxModelGroup("mipcp");

  // File extensions of all valid content types, for input validation
  public static List<String> validExtensions = Arrays.asList(alaCarte.fileExtension, modelingSystem.fileExtension, blackBoxModelGroup.fileExtension);

  ImportDataContentType(String fileExtension) {
    this.fileExtension = fileExtension;
  }

  /**
   * File extension of the export/import file for this content type.
   */
  public String fileExtension;
}
