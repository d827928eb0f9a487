// Stand-in for the compute server's file service: request to list the files of a directory.
package com.ralnoro.svcs.workspace.client.types;

public class FilesInPathType {

  private String path;
  private FileOutputControlType outputOptions;

  public String getPath() { return path; }
  public void setPath(String path) { this.path = path; }
  public FileOutputControlType getOutputOptions() { return outputOptions; }
  public void setOutputOptions(FileOutputControlType outputOptions) { this.outputOptions = outputOptions; }
}
