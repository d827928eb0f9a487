/*
 * Paging contract keyed by string connection ids: open with a page size, apply filter, columns and
 * order, read pages, and close.
 */
package com.ralnoro.risk.common.data;

import java.util.Map;

public interface DataPagingInterface{

	Map<String,Object> openDataConnection( String resource, int pageSize ) throws Exception;
	Map<String,Object> applyViewCriteria( String connectionId, String filter, String columns, String order ) throws Exception;
	Map<String,Object> readPage( String connectionId, int pageNum ) throws Exception;
	void closeDataConnection( String connectionId ) throws Exception;

}
