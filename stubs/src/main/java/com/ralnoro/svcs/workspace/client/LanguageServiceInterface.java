// Stand-in for the compute server's language service: runs submitted code and gives its log.
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.saslog.client.types.LogListingDeleteRequest;

import com.ralnoro.svcs.saslog.client.types.LogListSegment;

import com.ralnoro.svcs.saslog.client.types.LogLineItemList;

import com.ralnoro.svcs.saslog.client.types.SASLogSummary;

import com.ralnoro.svcs.workspace.client.types.SubmitLinesType;

import com.ralnoro.svcs.workspace.client.types.SetAsync;

import com.ralnoro.svcs.workspace.client.types.FlushLogResponse;
import com.ralnoro.svcs.workspace.client.types.FlushLogType;
import com.ralnoro.svcs.workspace.client.types.SubmitType;
import com.ralnoro.svcs.workspace.client.types.FlushLinesInputType;
import com.ralnoro.svcs.workspace.client.types.LinesResponseType;

public interface LanguageServiceInterface {

  void submit(SubmitType code) throws Exception;

  FlushLogResponse flushLog(FlushLogType request) throws Exception;

  void reset() throws Exception;
  /** The log lines not yet read, at most the requested number, with the kind of each. */
  LinesResponseType flushLogLines(FlushLinesInputType request) throws Exception;

  boolean getAsync() throws GeneralServiceExceptionHolder;

  void setAsync(SetAsync request) throws GeneralServiceExceptionHolder;

  void submitLines(SubmitLinesType lines) throws GeneralServiceExceptionHolder;

  /** The summary of the last submission's log (its task id, length, errors and warnings). */
  SASLogSummary getSASLogSummary() throws GeneralServiceExceptionHolder;

  LogLineItemList getSASLogSegment(LogListSegment segment) throws GeneralServiceExceptionHolder;

  void deleteSASLogListing(LogListingDeleteRequest request) throws GeneralServiceExceptionHolder;

  /** Whether the log is flushed after each step of a submission. */
  void setFlushLogPerStep(boolean flushLogPerStep) throws GeneralServiceExceptionHolder;

  /** The events that the last submission reported. */
  com.ralnoro.svcs.workspace.client.types.LanguageWorkspaceEventList getLanguageEvents() throws GeneralServiceExceptionHolder;
}
