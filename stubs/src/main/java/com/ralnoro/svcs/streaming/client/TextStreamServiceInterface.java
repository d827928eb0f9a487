// Stand-in for the compute server's text stream on a file.
package com.ralnoro.svcs.streaming.client;

import com.ralnoro.svcs.streaming.client.types.ReadLines;
import com.ralnoro.svcs.streaming.client.types.ReadLinesResponse;
import com.ralnoro.svcs.streaming.client.types.WriteLines;

public interface TextStreamServiceInterface {

  ReadLinesResponse readLines(ReadLines request) throws Exception;

  void writeLines(WriteLines request) throws Exception;

  void destroy() throws Exception;
}
