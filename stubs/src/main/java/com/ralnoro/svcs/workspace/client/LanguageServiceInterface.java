// Stand-in for the compute server's language service: runs submitted code and gives its log.
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.workspace.client.types.FlushLogResponse;
import com.ralnoro.svcs.workspace.client.types.FlushLogType;
import com.ralnoro.svcs.workspace.client.types.SubmitType;

public interface LanguageServiceInterface {

  void submit(SubmitType code) throws Exception;

  FlushLogResponse flushLog(FlushLogType request) throws Exception;

  void reset() throws Exception;
}
