// Stand-in for the compute server's state of the file behind a file reference.
package com.ralnoro.svcs.workspace.client.types;

public enum FileInfoStatusType {
  FILE_EXISTS, NO_FILE
}
