package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.generators.VariableUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 
 * PURPOSE: This class writes a collection of ConfigEntries dataset to the specified location/name.
 * 
 * See the ConfigEntryKeys class for all permissible keys and their associated
 * value type (i.e. the label for the context in which the entry is used). 
 * 
 * USAGE: Used to record a collection of specific runtime artifacts to be used by operational reporting
 * 
 */
public class ConfigEntityWriter {

	/**
	 * Shared by both close blocks so statement close failures log with one recognisable prefix.
	 */
	protected static final String JDBC_STATEMENT_CLOSE_LOGMSG = "JDBC Statement failed to close. ";
	
 	protected String configDatasetName;
 	
 	protected Connection sasJDBCConnection;
 	
 	/**
	 * The user displayed log
	 */
 	protected Logger userDisplayedLog;

	
	/**
	 * 
	 * @param userDisplayedLog
	 * @param sasJDBCConnection
	 * @param configDatasetName
	 */
	public ConfigEntityWriter(Logger userDisplayedLog, Connection sasJDBCConnection, String configDatasetName) {

		// A null logger is replaced by a class logger, so userDisplayedLog is never null after
		// construction.
		this.userDisplayedLog = userDisplayedLog;
		
		if(userDisplayedLog==null) {
			this.userDisplayedLog = Logger.getLogger(this.getClass());
		}
		
 		// The connection is shared and never closed here; the caller owns its lifetime.
 		this.sasJDBCConnection = sasJDBCConnection;
 		this.configDatasetName = configDatasetName;
 	}//Constructor

	
	
	/**
	 * This function writes out the context, artifact and location of the passed in references
	 * @param info  Used to communicate the reference type to write to disk.  It is inserted into log statements
	 * @param configRow - the collection of reference dirNames/libnames to write
	 * @return true if the write completed successfully
	 */
	public boolean recordConfigDataSummary(String info, ConfigEntry[] configRow) {

		// Debug and failure messages go to the class logger, not the user displayed log set in the
		// constructor.
		Logger log = Logger.getLogger(ConfigEntityWriter.class);

		//Create the dataset if it does not exist in the library yet
	 	if (!VariableUtil.doesDSExist(sasJDBCConnection, configDatasetName) ) {
	 		// The table is created before the empty-input check, so even an empty call leaves an
	 		// empty table behind.
	 		createConfigDataset();
	 	}
	 	
	 	
		log.debug("Writing the configuration the entry for " + configDatasetName +  info);
		
		//Guard clause..if there is no list of vars to register, just return, and 
		//not failure in the back end
		if(configRow==null || configRow.length==0) {
			// Empty or null input counts as success, so a false result always means an insert or
			// prepare failed.
			return true;
		}

		PreparedStatement stmt = null;

		try {

					
			// The dataset name is concatenated into the SQL, not bound; only the row values go
			// through placeholders.
			String sql = "insert into " + configDatasetName + " " + 
					"(name,text_value,numeric_value,value_type,libname,dataset_or_file,dir_path, modeling_system_name, modeling_system_version) values "+
					"( ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";

			// One prepared statement is reused for every row; a failure mid-loop leaves earlier
			// rows inserted, since no transaction is opened here.
			stmt = sasJDBCConnection.prepareStatement(sql);

			//For each read var record in the current array,
			//populate the prepared statement fields with their current values and execute the insert
			for (int i = 0; i < configRow.length; i++) {

				ConfigEntry row = configRow[i];

				//To get the JDBC call to work, have to set every field each time
				stmt.setObject(1, row.name);

				stmt.setObject(2, row.textValue);

				// The explicit NUMERIC type lets a null numericValue bind as a missing value
				// instead of failing type inference.
				stmt.setObject(3, row.numericValue, java.sql.Types.NUMERIC);

				//NOTE: set the object to the right java and SAS data type 
				//when using a prepared statement in JDBC.
				//Since the constant was declared without a size, it needs to set the 
				//same sad size from the java side
				stmt.setObject(4, row.valueType);

				stmt.setObject(5, row.libName);

				stmt.setObject(6, row.datasetName);

				stmt.setObject(7, row.dirPath);
				
				stmt.setObject(8, row.modelingSystemName);

				stmt.setObject(9, row.modelingSystemVersion);

				// Rows are inserted one at a time; for n entries this issues n separate updates.
				stmt.executeUpdate();

			}//for each list of config refs



		} catch (Exception e) {
			// Any exception stops the loop and is reported through the return value, not rethrown.
			String msg = CodeGenSteps.cgWriteConfigDataset.getFailureMessage() + ' ' + e.getMessage();
			log.warn(msg, e);
			return false;
		} finally {

			try{
				if(stmt != null){
					// Closed in finally so the statement is released on both the success and the
					// failure path.
					stmt.close();
				}
			}catch (Exception e) {
				log.error( JDBC_STATEMENT_CLOSE_LOGMSG + e.getMessage() , e);
			}
		}//Statement close

		return true;
		
	}//recordConfigDataSummary
	

	/**
	 * This function writes out the context, artifact and location of the passed in references
	 * @param info  Used to communicate the reference type to write to disk.  It is inserted into log statements
	 * @param configs - the collection of reference dirNames/libnames to write
	 * @return true if the write completed successfully
	 */
	public boolean recordConfigDataSummary(String info, ArrayList<ConfigEntry> configs) {

		// A null list throws here, unlike the array overload, which treats null as success.
		ConfigEntry[] configsArray = configs.toArray(new ConfigEntry[configs.size()]);
		
		boolean result = recordConfigDataSummary(info, configsArray);
		
		return result;
		
	}//recordConfigDataSummary

	/**
	 * Failures are logged but not rethrown, so the following insert is what finally reports a
	 * missing table.
	 */
	public void createConfigDataset() {

		Logger clog = this.userDisplayedLog;
		clog.info( CodeGenSteps.cgCreateConfigDataset.getMessage(configDatasetName));
		

		//Set up an empty configuration table
		//TODO: check the length of the text values...unclear if 1024 is the max
		String sql = 
				" create table %s " +
				"  (" +
				"  NAME char(128) ," +
				"   TEXT_VALUE char(256)," + 
				"     NUMERIC_VALUE num," +
				"   VALUE_TYPE char(100) ," +
				"   LIBNAME char(8) ," + 
				"     DATASET_OR_FILE char(1024) ," + 
				"  DIR_PATH char (1024)," + 
				"     MODELING_SYSTEM_NAME char(32)," + 
				" MODELING_SYSTEM_VERSION char(32))  " ;
		
		//Fill in the placeholder with the passed in name
		sql = String.format(sql, configDatasetName);
		
		Statement stmt = null;
		try {
			
			// A plain Statement suffices because the table name is already formatted into the SQL
			// text.
			stmt = sasJDBCConnection.createStatement();

			
			JdbcHelper.submitUpdate( stmt, sql);
			
			clog.trace(CodeGenSteps.cgCreateConfigDataset.getSuccessMessage(true, configDatasetName));
				
		} catch (Exception e) {
			String msg = "\n\nConfig create failed. " + e.getMessage() + " sql=" + sql;
			Logger log = Logger.getLogger(this.getClass());
			log.error(msg,e);
			// The failure goes to both loggers so it reaches the user view as well as the class
			// log.
			clog.error( CodeGenSteps.cgCreateConfigDataset.getFailureMessage(configDatasetName) + '\n' + msg + '\n' + e.getMessage(), e);
		} finally {

			
			try{
				if(stmt != null){
			  		stmt.close();
			  	}
			}catch (Exception w) {
				Logger log = Logger.getLogger(this.getClass());
				log.error(JDBC_STATEMENT_CLOSE_LOGMSG  + w.getMessage(), w);
			}
		
		}//Statement close

		
	}//createConfigDataset
	
	
}
