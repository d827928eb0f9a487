package com.ralnoro.risk.common.data;

import java.util.List;

/**
 * Provides metadata and row data access to a common
 * data source.
 */
public interface DataConnection{

	TableMetadata getMetadata() throws Exception;

	/**
	 * Returns an identifier for this {@code DataConnection}, unique to this
	 * {@code RiskSession}.
	 */
	String getId() throws Exception;
	
	@Deprecated
	List<Object[]> readPage( int pageNum, boolean formatted ) throws Exception;

	/**
	 * pageNum is zero-based. In DataSetConnection page n holds rows n*pageSize+1 to
	 * (n+1)*pageSize.
	 */
	List<Object[]> readPage( int pageNum ) throws Exception;
			
	void close() throws Exception;

	/**
	 * Returns the number of rows matching the options' filter.
	 */
	int applyQueryOptions( QueryOptions options ) throws Exception;

	QueryOptions getQueryOptions();

	/**
	 * What is the total number of pages given the current query options?
	 * @return Number of page corresponding to the current query options
	 */
	int getCurrentPageCount() throws Exception;
	
}
