// Stand-in for the compute server's data service: an open table, read a page of rows at a time.
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.resultsetviewing.types.ResultSetViewType;

import java.math.BigInteger;

public interface DatasetServiceInterface {

  /** The page of rows that starts at the given row (1 is the first). */
  ResultSetViewType viewAbsolute(BigInteger row) throws GeneralServiceExceptionHolder;

  ResultSetViewType viewNext() throws GeneralServiceExceptionHolder;

  void destroy() throws Exception;
}
