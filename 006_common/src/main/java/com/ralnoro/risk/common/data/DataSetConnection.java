/*
 * Pages rows of a named table over JDBC and describes its columns. Metadata is fetched lazily with
 * a full select and cached until close. applyQueryOptions stores the filter, column list and sort
 * order, then recomputes the matching row count when needed. readPage builds a select for one page
 * from those settings, using a firstobs/obs window or, when a sort order is present, skipping rows
 * in Java. Each read opens its own JDBC connection from the injected factory and closes it.
 * Filtered counts run external SAS code through the inherited executeWithSingleResult.
 */
package com.ralnoro.risk.common.data;

import com.ralnoro.rio.RIOResultSetMetaDataInterface;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.mva.MvaBridge;
import com.ralnoro.risk.common.util.Objects;

import java.rmi.dgc.VMID;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DataSetConnection extends MvaBridge implements DataConnection{

	private static final String ORDER_BY = " order by ";
	private static final String WHERE = " where ";
	private static final String CLOSE_PAREN = ")";
	private static final String OPEN_PAREN = "(";
	private static final String FROM = " from ";
	private static final String SELECT = "select ";
	private static final String SELECT_STAR_FROM = "select * from ";

	private static final String COUNT_VAR = "count";

	private static final String WHERE_ARG = "where";
	private static final String TABLE_ARG = "table";

	private static final String OBS_EQUALS = " obs=";
	private static final String FIRSTOBS_EQUALS = "firstobs=";
	private static final String FIRST_OBS_1_OBS_0 = "firstObs=1 obs=0";
	
	private static final String TIME = "T";
	private static final String DATE = "D";
	private static final String CHAR = "C";
	private static final String NUMERIC = "N";

	private static final String TRUE= "true";

	private static final String APPLY_FORMATS_KEY = "applyFormats";
		
	private RiskSession _session;
	private JdbcConnectionFactory<RiskSession> _connectionFactory;
	
	private String _tableName;
	private int _pageSize;

	private String _id;
	private DefaultTableMetadata _metadata;
	
	/**
	 * Location of the SAS code run by obsCount; its result is read from the variable named by
	 * COUNT_VAR.
	 */
	private static final String OBS_COUNTER= "classpath:/com/ralnoro/risk/common/data/obsCounter";
	
	private Logger log = Logger.getLogger(DataSetConnection.class);
	private String _filter;
	private String _columns;

	private String _order;
	
	private boolean _formatted;

	private QueryOptions _options;
	/**
	 * Row count for the current filter. It is set only by applyQueryOptions and stays 0 until
	 * then, so getCurrentPageCount returns 0 before any options are applied.
	 */
	private int _currentObsCount;

	public DataSetConnection( RiskSession session, JdbcConnectionFactory<RiskSession> factory, String tableName, int pageSize, boolean formatted ){
		_session= session;
		_connectionFactory= factory;
		_tableName= tableName;
		_pageSize= pageSize;
		_formatted= formatted;
		// Appending a VMID keeps the ids of two connections to the same table distinct.
		_id= tableName + ":" + new VMID().toString();
	}
	
	private Connection getConnection() throws Exception{
		return getConnection( _formatted );
	}
	
	private Connection getConnection( boolean formatted ) throws Exception{
		Properties p = null;
		// The applyFormats=true property is passed only for formatted reads; otherwise the factory
		// receives null properties.
		if(formatted){
			 p = new Properties();
			 p.setProperty(APPLY_FORMATS_KEY, TRUE);
		}
		return _connectionFactory.connect( _session, p );
	}
	
	/**
	 * Reads column names, labels, types and, when the driver supplies them, format details, and
	 * caches them together with the row count in _metadata.
	 */
	private void fetchMetadata() throws Exception{
		Statement statement = null;
		ResultSet rs = null;
		Connection c = getConnection();
		try{
			// The statement is scroll-insensitive so that rs.last() can be called later to count
			// rows.
			statement = c.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			rs = statement.executeQuery( SELECT_STAR_FROM + _tableName );
			ResultSetMetaData metadata = rs.getMetaData();
			RIOResultSetMetaDataInterface sasMeta= null;
			if( metadata instanceof RIOResultSetMetaDataInterface ){
				sasMeta= (RIOResultSetMetaDataInterface)metadata;
			}
			int colCount = metadata.getColumnCount();
			List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>( colCount );
			for (int i = 1; i <= colCount; i++) {
				String name = metadata.getColumnName( i );
				String label = metadata.getColumnLabel( i );
				int type = metadata.getColumnType( i );
				String stype= NUMERIC;
				// map the JDBC column type to a column type code; anything else stays numeric
				if (type == Types.CHAR || type == Types.VARCHAR) {
					stype = CHAR;
				} else if (type == Types.DATE) {
					stype = DATE;
				} else if (type == Types.TIMESTAMP || type == Types.TIME) {
					stype = TIME;
				}
				DefaultColumnMetadata columnMeta  = new DefaultColumnMetadata(name, label, stype, i);
				// Format and informat details exist only when the metadata is the RIO interface;
				// otherwise those fields keep their defaults.
				if( sasMeta!=null ){
					columnMeta.setFormat( sasMeta.getColumnFormatName(i) );
					columnMeta.setInformat( sasMeta.getColumnInformatName(i) );
					columnMeta.setDisplaySize( sasMeta.getColumnDisplaySize(i) );
					columnMeta.setFormatWidth( sasMeta.getColumnFormatWidth(i) );
					columnMeta.setInformatWidth( sasMeta.getColumnInformatWidth(i) );
					columnMeta.setFormatLength( sasMeta.getColumnFormatLength(i) );
					columnMeta.setInformatLength( sasMeta.getColumnInformatLength(i) );
					columnMeta.setFormatDecimal( sasMeta.getColumnFormatDecimal(i) );
					columnMeta.setInformatDecimal( sasMeta.getColumnInformatDecimal(i) );
				}
				columns.add( columnMeta );
			}
			rs.last();
			// getRow at the last row gives the total row count; for an empty table last() finds no
			// row and getRow returns 0.
			int rowCount= rs.getRow();
			_metadata = new DefaultTableMetadata( this._tableName, columns, rowCount );			
		} finally{
			DataUtil.close( rs );
			DataUtil.close( statement );
			DataUtil.close( c );
		}		
	}
	
	public TableMetadata getMetadata() throws Exception{
		if( _metadata==null ){
			fetchMetadata();
		}
		return _metadata;
	}

	public String getId() throws Exception{
		return _id;
	}
	
	/**
	 * A negative page size means no window (null), and zero gives a window of no rows.
	 */
	private String getObsOptions( int pageNum ){
		if ( _pageSize < 0){
			return null;
		}
		
		if( _pageSize==0 ){
			return FIRST_OBS_1_OBS_0;
		}
		
		// For example, page 2 with a page size of 50 gives firstobs=101 obs=150, which is the
		// 101st through 150th rows.
		int firstObs = (pageNum * _pageSize) + 1;
		int obs = firstObs + _pageSize - 1;

		return FIRSTOBS_EQUALS + firstObs + OBS_EQUALS + obs;		
	}
	
	/**
	 * Get the table data using direct sRIO.
	 * @param connection
	 * @param tableName
	 * @param pageNum
	 * @param prePaged
	 */
	private List<Object[]> handleTableDirect( Connection connection, String tableName, int pageNum, boolean prePaged ) throws Exception{
		Statement st = connection.createStatement();
		ResultSet rs = null;
		try{
			String columns = _columns;
			if (columns == null || columns.trim().length() < 1) {
				columns = "*";
			}
			StringBuilder sql = new StringBuilder();
			sql.append(SELECT).append(columns).append(FROM).append(tableName);

			boolean sorted= _order != null && _order.trim().length() > 0;
			// When a sort order is set, the obs window is left out of the SQL, and paging is done
			// on the sorted rows in the loop below.
			String obsOptions= sorted ? null : getObsOptions( pageNum );
			if( obsOptions!=null ){
				// The window is written as a parenthesized option list directly after the table
				// name, before any where clause.
				sql.append( OPEN_PAREN ).append( obsOptions ).append( CLOSE_PAREN );
			}
			
			if (_filter != null && _filter.trim().length() > 0) {
				// Filter and order text are appended as given, so they must already be valid SQL
				// fragments.
				sql.append(WHERE).append(_filter);
			}
			
			if (_order != null && _order.trim().length() > 0) {
				sql.append(ORDER_BY).append(_order);
			}	
			
			if( log.isDebugEnabled() ){
				log.debug( "reading data table using SQL:\n" + sql );
			}
			
			rs = st.executeQuery(sql.toString());
		
			ResultSetMetaData rsm= rs.getMetaData();
			int numCols= rsm.getColumnCount();
			
			List<Object[]> rows = new ArrayList<Object[]>();
			int rowNum= 0;
			while(rs.next()){				
				rowNum++;
				// with a sort order the page window is taken from the sorted rows
				if( sorted && _pageSize >= 0 && ( rowNum <= pageNum * _pageSize || rowNum > (pageNum + 1) * _pageSize ) ){
					continue;
				}
				Object[] row= new Object[numCols];
				for( int i=1; i<=numCols; i++ ){
					row[i-1]= rs.getObject(i);
				}
				rows.add( row );
			}
	
			return rows;
		} finally{					
			DataUtil.close( rs );
			DataUtil.close( st );
		}
	}

	@Deprecated
	public List<Object[]> readPage( int pageNum, boolean formatted ) throws Exception{
		// Uses the given formatted flag for this read only, instead of the flag passed to the
		// constructor.
		Connection c= getConnection( formatted );
		try{
			return handleTableDirect( c, _tableName, pageNum, _pageSize == -1 );
		} finally{
			DataUtil.close( c );
		}		
	}
	
	public void close() throws Exception{
		// Clears the cached metadata and the view settings, but leaves the stored options and row
		// count.
		_metadata= null;
		_filter= null;
		_columns= null;
		_order= null;
	}

	private int obsCount() throws Exception{
		// With no filter, the count is the table's total row count from the metadata.
		if( _filter==null || _filter.trim().length()==0 ){
			if( _metadata==null ){
				fetchMetadata();
			}
			return _metadata.getRowCount();
		}
		
		Map<String,Object> args= new HashMap<String,Object>();
		args.put( TABLE_ARG, this._tableName );
		args.put( WHERE_ARG, this._filter );		
		
		// The SAS code gets the table and where clause as arguments and returns the count as a
		// Double.
		int count= ((Double)executeWithSingleResult( this._session, OBS_COUNTER, args, COUNT_VAR )).intValue();
		
		return count; 
	}

	public int applyQueryOptions( QueryOptions options ) throws Exception{
		String oldFilter= this._filter; 
        // options must not be null. Column and order changes take effect on the next readPage
        // call.
        this._filter= options.getFilter();
        this._columns= options.getColumns();
        this._order= options.getSortOrder();
        boolean firstCall= this._options==null;
        this._options= options;
        // Recounting can run SAS code, so it happens only on the first call or when the filter
        // text changes; changing only columns or order keeps the old count.
        if( firstCall || !Objects.bothNullOrEqual(oldFilter, this._filter) ){
        	this._currentObsCount= obsCount();
        }
        return this._currentObsCount;
	}

	public List<Object[]> readPage( int pageNum ) throws Exception{
		// A new JDBC connection is opened for each page and closed afterward, so no connection is
		// held between calls.
		Connection c= getConnection();
		try{
			return handleTableDirect( c, _tableName, pageNum, _pageSize == -1 );
		} finally{
			DataUtil.close( c );
		}		
	}

	public QueryOptions getQueryOptions(){
		return this._options;
	}

	public int getCurrentPageCount() throws Exception{
		if( this._currentObsCount < 1 ){
			return 0;
		}
		// a negative page size means no paging, so everything is on one page; a zero page size gives one empty page
		if( this._pageSize <= 0 ){
			return 1;
		}
		// Ceiling division: 101 rows with a page size of 50 gives 1 + 100/50 = 3 pages, and 100
		// rows gives 1 + 99/50 = 2.
		return 1 + (this._currentObsCount - 1) / this._pageSize;
	}

}
