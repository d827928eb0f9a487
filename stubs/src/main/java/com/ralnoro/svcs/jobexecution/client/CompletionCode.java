// Stand-in for the compute server's job execution client: how a finished task ended.
package com.ralnoro.svcs.jobexecution.client;

public enum CompletionCode {
  NORMAL, ERROR, CANCELED
}
