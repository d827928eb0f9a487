/*
 * Reads and rewrites a run instance's scenario dataset over a JDBC connection opened on a
 * workspace service. Each public method opens its own connection and builds a libref name from the
 * clock. It binds that libref to the run's output data directory with createLibref, then runs SQL
 * against the dataset named by EconDatasets and closes the connection in a finally block. Both
 * public methods log failures rather than rethrow them; getScenarioNames reports them by returning
 * null.
 */
package com.ralnoro.risk.modimp.services.scenariorepo;

import com.ralnoro.risk.common.wip.WorkspaceServiceBasedJdbcConnectionFactory;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ScenarioImportDataHelper 
{
	private Logger logger = Logger.getLogger( ScenarioImportDataHelper.class );
	
	/**
	 * Formatted with the libref and the dataset name; UNIQUE keeps each scenario name to one
	 * result row.
	 */
	private static final String SCENARIO_SELECT_NAMES_STRING = "select unique scenario_name from %s.%s; ";
	/**
	 * Has no WHERE clause, so every row of the dataset receives the same version value.
	 */
	private static final String SCENARIO_VERSION_UPDATE_STRING = "update %s.%s set scenario_version='%s'";
	private static final String SCENARIO_NAME = "scenario_name";
	/**
	 * The first argument is the libref and the second the directory path, which is wrapped in
	 * double quotes.
	 */
	private static final String LIBNAME_STATEMENT = "libname %s \"%s\";";
	/**
	 * Passed to each connect call; the helper holds no connection between calls.
	 */
	private WorkspaceServiceInterface workspaceService;

	public ScenarioImportDataHelper(WorkspaceServiceInterface workspaceService) {
		this.workspaceService = workspaceService;
	}
	
	/**
	 * Returns null if either argument is null, if the libref cannot be created, or if any step
	 * throws. Otherwise it returns a list, which is empty when the dataset has no rows.
	 */
	public List<String> getScenarioNames( String runInstanceName, OutputLocation runInstanceDirs) throws Exception
	{
		if( runInstanceName != null && runInstanceDirs != null )
		{
			WorkspaceServiceBasedJdbcConnectionFactory sasConnectionFactory = new WorkspaceServiceBasedJdbcConnectionFactory();
	        
	        Connection jdbcConnection = null;
	        
	        List<String> scenarioNames = new ArrayList<String>();
	        
	        try
	        {	        	
	        	jdbcConnection = sasConnectionFactory.connect(this.workspaceService, null);

	        	// Takes the last six digits of the clock with a fixed prefix, so a value ending in
	        	// 987654 gives _m987654. The prefix keeps the name from starting with a digit.
	        	String libname = System.currentTimeMillis() + "";
	        	libname = "_m" + libname.substring( libname.length()-6 );
	        	
	        	// createLibref returns true when it fails, not when it succeeds.
	        	boolean librefCreationFailed = createLibref( runInstanceName, runInstanceDirs, jdbcConnection, libname);
	        	
	        	if( librefCreationFailed )
	        	{
	        		logger.error(String.format("The scenario registration for run instance %s could not create the libref to access the dataset. ", runInstanceName));
	        		return null;
	        	}
	        	
	        	String tablename = new EconDatasets().getScenarioDatasetName();
 	        	
	        	String sql = String.format(SCENARIO_SELECT_NAMES_STRING, libname, tablename);
	        	
	        	Statement stmt = jdbcConnection.createStatement();
	            ResultSet rs = stmt.executeQuery(sql);

	            String scenarioName = null;

	            while( rs.next() )
	            {
	            	scenarioName = rs.getString( SCENARIO_NAME );
	            	
	            	scenarioNames.add( scenarioName );
	            }
	        }
	        catch (Exception e)
	        {    
	        	// Any failure, including the connect call, ends in null, the same result as a
	        	// failed libref.
	        	logger.error(String.format("Exception encountered creating sas jdbc connection for retrieving scenario names for run instance named %s msg: %s",runInstanceName, e.getMessage()), e);
	        	return null;
	        }
	        finally
	        {
	        	// Runs on every path, including the early return after a failed libref; a failure
	        	// to close is only logged.
	        	if( jdbcConnection != null )
	        	{
	        		try
	    	        {
	    	        	jdbcConnection.close();
	    	        }
	    	        catch (Exception e)
	    	        {
	    	        	logger.error( "Exception encountered trying to close jdbc connection.", e);
	    	        }
	        	}
	        }

			return scenarioNames;
		}
		
		return null;
	}
	
	/**
	 * Sets versionName on every row of the run's scenario dataset. A null run name or location, a
	 * failed libref or any exception leaves the method returning normally, so the caller cannot
	 * tell success from failure.
	 */
	public void updateScenarioVersion( String versionName, String runInstanceName, OutputLocation runInstanceDirs) throws Exception
	{
		if( runInstanceName != null && runInstanceDirs != null )
		{
			WorkspaceServiceBasedJdbcConnectionFactory sasConnectionFactory = new WorkspaceServiceBasedJdbcConnectionFactory();

	        Connection jdbcConnection = null;

	        try
	        {
	        	jdbcConnection = sasConnectionFactory.connect(this.workspaceService, null);

	        	String libname = System.currentTimeMillis() + "";
	        	libname = "_m" + libname.substring( libname.length()-6 );
	        	
	        	boolean librefCreationFailed = createLibref( runInstanceName, runInstanceDirs, jdbcConnection, libname);
	        	
	        	if( librefCreationFailed )
	        	{
	        		logger.error(String.format("The update scenario version process for run instance %s could not create the libref for accessing the data set. ", runInstanceName));
	        		return;
	        	}
	        	
				String tablename = new EconDatasets().getScenarioDatasetName();
				
				//  Update the scenario dataset to set the version being registered (quotes doubled for the SQL literal).
				String sql = String.format(SCENARIO_VERSION_UPDATE_STRING, libname, tablename, String.valueOf(versionName).replace("'", "''"));

	        	Statement stmt = jdbcConnection.createStatement();
	        	stmt.executeUpdate(sql);
	        }
	        catch (Exception e)
	        {
	        	logger.error(String.format("Exception encountered creating sas jdbc connection for run instance named %s msg: %s",runInstanceName, e.getMessage()), e);
	        	return;
	        }
	        finally
	        {
	        	if( jdbcConnection != null )
	        	{
	        		try
	    	        {
	    	        	jdbcConnection.close();
	    	        }
	    	        catch (Exception e)
	    	        {
	    	        	logger.error( "Exception encountered trying to close jdbc connection.", e);
	    	        }
	        	}
	        }
		}
	}
	
	/**
	 * Returns true for failure and false for success. It fails early on a null location, a null
	 * connection or a blank libref, and also when the output data directory path is null or blank.
	 */
	protected boolean createLibref( String runInstanceName, OutputLocation runInstanceDirs, Connection jdbcConnection, String libname )
	{
		if( runInstanceDirs == null || jdbcConnection == null || libname == null || libname.trim().length()==0 )
		{
			logger.error("Missing check data is null?  ri=" + (runInstanceDirs==null) + " jc=" + (jdbcConnection==null) + " libname="+libname);
			return true;
		}
		
		String dataDirPath = null;

		Statement createLibStatement;
		
		try
		{
			dataDirPath = runInstanceDirs.getOutputDataDirPath();

			if( dataDirPath == null || dataDirPath.trim().length()==0 )
			{
				logger.error(String.format("Failed to retrieve scenarios. The data directory path was not set for run instance named %s", runInstanceName));
				return true;
			}

			// Trimmed so surrounding spaces do not end up inside the quoted path.
			dataDirPath = dataDirPath.trim();

			// Assigning here makes the variable definitely assigned before the finally block below
			// reads it.
			createLibStatement = null;
		}
		catch (Exception e)
		{
			logger.error(String.format("Exception encountered retrieving scenarios for run instance named %s msg: %s",runInstanceName, e.getMessage()), e);
			return true;
		}
        
        try
    	{
    		createLibStatement = jdbcConnection.createStatement();
    		createLibStatement.executeUpdate( String.format(LIBNAME_STATEMENT, libname, dataDirPath));
    	}
        catch (Exception e)
        {
        	logger.error(String.format("Exception encountered creating data dataset libref for run instance named %s msg: %s", runInstanceName, e.getMessage()), e);
			return true;
        }
        finally
        {
        	// Still null only when createStatement itself threw.
        	if( createLibStatement != null )
        	{
        		try
    	        {
    	        	createLibStatement.close();
    	        }
    	        catch (Exception e)
    	        {
    	        	logger.error( "Exception encountered trying to close libname statement.");
    	        }
        	}
        }
		
		return false;
	}
}
