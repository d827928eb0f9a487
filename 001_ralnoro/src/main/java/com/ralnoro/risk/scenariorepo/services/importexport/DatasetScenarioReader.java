/*
 * Reads a scenario dataset that arrives as a stream. The base class's temporary server file name
 * is split to record its parent directory as the base dir, and the file is renamed there to the
 * dataset name plus ".sas7bdat". getResultSet then assigns the libref _scenlib to that directory
 * over the workspace JDBC connection and selects the recognized scenario columns.
 * createTemporaryFile must therefore run before renameFile, getFullName or getResultSet, since all
 * three read the base dir. The statement and result set are created lazily and cached until close.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.util.SasUtils;
import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.SplitName;
import com.ralnoro.svcs.workspace.client.types.SplitNameResponse;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Dataset scenario specific implementation of StreamScenarioReader.
 */
public class DatasetScenarioReader extends StreamScenarioReader {
	
	private Logger log = Logger.getLogger( DatasetScenarioReader.class );
	
	private String _basedir;
	private String _dataset;
	private ResultSet _rs;
	private Statement _stmt;
	
	/**
	 * Gets basedir
	 * @return the basedir
	 */
	public String getBaseDir() {
		return _basedir;
	}

	/**
	 * Sets basedir
	 * @param basedir
	 */
	public void setBaseDir(String basedir) {
		this._basedir = basedir;
	}
	

	/**
	 * Gets dataset.
	 * @return the dataset.
	 */
	public String getDataSet() {
		return _dataset;
	}

	/**
	 * Sets dataset.
	 * @param dataset
	 */
	public void setDataSet(String dataset) {
		// Names that fail SasUtils.isValidTableName are lowercased and each non-word character
		// becomes an underscore, so "Q1-Rates" gives "q1_rates"; valid names are only lowercased.
		this._dataset = SasUtils.isValidTableName(dataset) ? dataset.toLowerCase() : dataset.toLowerCase().replaceAll("\\W", "_");
	}
	
	@Override
    protected String createTemporaryFile(InputStream is) throws Exception {
	
		String tempFileName = super.createTemporaryFile(is);
		
		// get directory from server. 
		SplitName split = new SplitName();
		split.setPath(tempFileName);
		SplitNameResponse snr = getFileService().splitName( split );
		// Only the directory part of the temporary file is kept; the dataset name comes from
		// setDataSet.
		setBaseDir( snr.getParentName() );        // get the directory
		
		return tempFileName;
	}
    
	@Override
    protected String renameFile(String tempFileName) throws Exception {
		
		String dsName = getDataSet();
		// Example: dataset "rates" moves the temporary file to "rates.sas7bdat" inside the base
		// directory.
		if ( !dsName.endsWith(".sas7bdat")) {
			dsName += ".sas7bdat";
		}
		return renameFile( tempFileName, getBaseDir(), dsName );
	}
	
	@Override
	protected String getFullName() throws Exception {
		
		FullName fullName = new FullName();
		fullName.setParentName( getBaseDir() );
		String dsName =  getDataSet();
		if ( !dsName.toLowerCase().endsWith(".sas7bdat") ) {
			dsName += ".sas7bdat";
		}
		fullName.setShortName(dsName);
		// The file service joins the base directory and the short name into the server's full
		// path.
		return getFileService().fullName(fullName).getFullPath();
	}


	@Override
	public ResultSet getResultSet() throws SQLException {
		
		// Later calls return the same cached result set, including its cursor position, until
		// close clears it.
		if ( _rs != null ) {
			return _rs;
		}
		
		try {
			Statement stmt = getStatement();
			// The libref must be assigned before the table and column lookups, which query the
			// library by the name _scenlib.
			JdbcHelper.submitUpdate(stmt, "libname _scenlib \"" + StringEscapeUtils.escapeSql(getBaseDir()) + "\";" );
            List<String>  tableNames =  JdbcHelper.getTablesInLib(stmt, "_scenlib");
            log.debug("tables=>" + Arrays.toString(tableNames.toArray() ));
            // An empty library fails here, with the directory as the message argument, before the
            // dataset itself is checked.
            if ( tableNames.size() == 0 )
            	throw new LocalizedException( ScenarioErrorCode.DATA_SET_NOT_FOUND, "library.tables.notFound.fmt", new Object[] { getBaseDir() } );

            List<String> columnNames = JdbcHelper.getColumnNames(stmt, "_scenlib",  getDataSet());
            if ( columnNames.size() == 0 ) {
            	throw new LocalizedException( ScenarioErrorCode.DATA_SET_NOT_FOUND, "library.dataset.notFound.fmt", new Object[] { getDataSet() } );
            }
            
            String sep = "";
            StringBuilder sb = new StringBuilder();
            // Each column whose name is a ScenarioColumn is selected as is, a legacy alias is
            // selected and renamed with "as" to its ScenarioColumn name, and any other column is
            // left out of the query.
            for( String col : columnNames ) {
            	ScenarioColumn sc = ScenarioColumn.byStringValue(col);
            	if ( sc != null ) {
                	sb.append(sep).append(StringEscapeUtils.escapeSql(sc.toString()));
                	sep = ",";
            	} else {
            		// columns with legacy naming conventions need to be mapped to new columns
            		sc = ScenarioColumn.byAlias(col);
                	if ( sc != null ) {
                    	sb.append(sep)
                    			.append(StringEscapeUtils.escapeSql(col))
                    			.append(" as ")
                    			.append(StringEscapeUtils.escapeSql(sc.toString()));
                    	sep = ",";
                	}
            	}
            	            	
            }
            
            String sql = "select " + sb.toString() + " from _scenlib." +  StringEscapeUtils.escapeSql(getDataSet()) + ";";
            _rs = JdbcHelper.submitQuery(stmt, sql);
			return _rs;
		} catch( Exception x ) {
			log.error(x);
			throw new SQLException( I18NResolver.getText( "scenario.import.invalid.format.txt"), x );
		}
	}

	protected boolean isResultSetOpen()
	{
		return _rs != null;
	}
	
	private void closeResultSet() {
		if ( _rs != null ) {
			try
			{
				_rs.close();
			} catch( Throwable t ) 
			{
				log.error( t, t );
			}
			_rs = null;
		}
	}

	public void close() {
		// The result set is closed before the statement that produced it, then the server file is
		// optionally deleted and the workspace handler closed.
		closeResultSet();
		closeStatement();
		
		if( this.getRemoveServerFileOnClose() ) {
			this.deleteServerFile();			
		}		
		
		this.getSASWorkspaceHandler().close();
	}
	
	private Connection getJdbcConnection() throws Exception {
		return getSASWorkspaceHandler().getSASJDBCConnection();
	}
	
	private Statement getStatement() throws Exception {
		// One statement is reused for the libname assignment, the metadata lookups and the select.
		if ( _stmt == null ) {
			_stmt = getJdbcConnection().createStatement();
		}
		return _stmt;
	}
	
	private void closeStatement() {
		if ( _stmt != null ) {
			try {
				_stmt.close();
			} catch( Throwable t ) 
			{
				log.error( t, t );
			}
			_stmt = null;
		}
	}
	
	/**
	 * Gets and forces a column value to an int value.<br/>
	 * Some data sources have legacy data types that may be numeric (i.e double, long) so this ensures that there will be some return value.
	 */
	@Override
	protected int getInt( ScenarioColumn column ) throws SQLException {
		// Only HORIZON gets lenient conversion; every other column uses the base class's getInt.
		if ( !column.equals( ScenarioColumn.HORIZON ) ) {
			return super.getInt(column);
		}
		ResultSet rs = getResultSet();
		Object columnObj = rs.getObject( column.toString() );
		if ( rs.wasNull() || columnObj == null ) {
			return 0;
		}
		// if it is a number, cast to and get as a number. 
		if ( columnObj instanceof Number ) {
			// intValue truncates, so a Double of 12.7 yields 12.
			return ((Number)columnObj).intValue();
		}
  	  	// check to make sure the value is an integer
		try {
	         // A string such as " 6 " yields 6, while "6.5" or any non-integer text falls through
	         // to 0.
	         return Integer.parseInt( String.valueOf(columnObj).trim() );	
		} 
		catch( NumberFormatException nfe ) {
			return 0;
		}	   	  	
	}

}
