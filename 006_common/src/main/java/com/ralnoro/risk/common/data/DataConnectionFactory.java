package com.ralnoro.risk.common.data;

import com.ralnoro.risk.common.RiskSession;

public interface DataConnectionFactory{

	/**
	 * In DataSetConnection a negative pageSize disables paging and zero returns no rows. formatted
	 * sets applyFormats=true on each JDBC connection.
	 */
	DataConnection open( RiskSession session, String dataSet, int pageSize, boolean formatted ) throws Exception;
	
	@Deprecated
	DataConnection open( RiskSession session, String dataSet, int pageSize ) throws Exception;

	/**
	 * Opens a connection using generic SQL.
	 * 
	 * @param session
	 * @param query
	 * @param pageSize
	 */
	@Deprecated
	DataConnection query( RiskSession session, String query, int pageSize ) throws Exception;

}
