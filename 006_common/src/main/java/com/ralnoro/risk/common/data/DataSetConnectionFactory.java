/*
 * Creates DataSetConnection objects for named tables. Each one gets the factory's JDBC connection
 * factory and SAS code executor, so both setters must be called before open. The deprecated open
 * always requests unformatted data. Free-form SQL queries are rejected with
 * UnsupportedOperationException.
 */
package com.ralnoro.risk.common.data;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.mva.SasCodeExecutor;
import com.ralnoro.risk.common.mva.SasCodeExecutorAware;

public class DataSetConnectionFactory implements DataConnectionFactory, SasCodeExecutorAware{

	private SasCodeExecutor _executor;
	private JdbcConnectionFactory<RiskSession> _jdbcConnectionFactory;	
	
	public void setSasCodeExecutor( SasCodeExecutor executor ){
		this._executor= executor;
	}

	public DataConnection open( RiskSession session, String dataSet, int pageSize, boolean formatted ) throws Exception{
		DataSetConnection dataConnection=  new DataSetConnection( session, this._jdbcConnectionFactory, dataSet, pageSize, formatted );
		// The connection needs the executor for filtered row counts in applyQueryOptions.
		dataConnection.setSasCodeExecutor( this._executor );
		
		return dataConnection;
	}

	@Deprecated
	public DataConnection open( RiskSession session, String dataSet, int pageSize ) throws Exception{
		DataSetConnection dataConnection=  new DataSetConnection( session, this._jdbcConnectionFactory, dataSet, pageSize, false );
		dataConnection.setSasCodeExecutor( this._executor );
		
		return dataConnection;
	}
	
	@Deprecated
	public DataConnection query( RiskSession session, String query, int pageSize ) throws Exception{
		throw new UnsupportedOperationException();
	}

	public void setJdbcConnectionFactory( JdbcConnectionFactory<RiskSession> factory ){
		this._jdbcConnectionFactory= factory;
	}

}
