package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.generators.VariableUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Encapsulate the logic for writing out the config dataset used by the compute steps.
 *
 */
public class ConfigEntityWriter
 {
	protected static final String JDBC_STATEMENT_CLOSE_LOGMSG = "JDBC Statement failed to close. ";

	protected String configDatasetName;
	// jdbc conn to SAS
	protected Connection sasJDBCConnection;
	protected Logger userDisplayedLog;
	
	
	/**
	 * Construct using the logger and variables used by the rest of the code.
	 * @param userDisplayedLog log shown to the user; the class logger is used if null.
	 */
	public ConfigEntityWriter(Logger userDisplayedLog, Connection sasJDBCConnection, String configDatasetName)
	 {
	   this.userDisplayedLog = userDisplayedLog;
	   // The argument is stored first and then replaced when it is null, so userDisplayedLog is
	   // never null.
	   if (userDisplayedLog==null)
	    this.userDisplayedLog = Logger.getLogger(this.getClass());  
	   this.sasJDBCConnection = sasJDBCConnection;
	   this.configDatasetName = configDatasetName;
	 }
		
	/**
	 * 
	 * @param info mainly used to display the name of the code gen step for better run-time tracing. Appended to the log msg.
	 * @return true if records are able to be saved to the config dataset.
	 */
	public boolean recordConfigDataSummary(String info, ConfigEntry[] configRow) {	
	    Logger log = Logger.getLogger(ConfigEntityWriter.class);
		// check if config dataset has been created in a previous call, if not create it
		if (!VariableUtil.doesDSExist(sasJDBCConnection, configDatasetName)) createConfigDataset(); 
		
		log.debug(CodeGenSteps.cgWriteConfigDataset.getMessage() + " DS=" + configDatasetName +  info);
		
		// no records to insert, just return
		if (configRow==null || configRow.length == 0) return true;
		
		PreparedStatement stmt = null;
		try {
    		String sql = "insert into " + configDatasetName + " " + 
                         "(name,text_value,numeric_value,value_type,libname,dataset_or_file,dir_path) values " +
			             "( ?, ?, ?, ?, ?, ?, ? ) ";
			stmt = sasJDBCConnection.prepareStatement(sql);
			// Each row is sent as its own update with no transaction handling shown, so a failure
			// partway leaves the earlier rows inserted while false is returned.
			for (int i=0; i<configRow.length; i++) {
				ConfigEntry row = configRow[i];
                stmt.setObject(1, row.name);
				stmt.setObject(2, row.textValue);
				// A NUMERIC type is given so a null numeric value is still bound with a SQL type.
				stmt.setObject(3, row.numericValue, Types.NUMERIC);
				stmt.setObject(4, row.valueType);
				stmt.setObject(5, row.libName);		
				stmt.setObject(6, row.datasetName);
				stmt.setObject(7, row.dirPath);
			    // execute writes the row.
				stmt.executeUpdate(); 
			}
		} catch (Exception e) 
		  {  
			 String msg = CodeGenSteps.cgWriteConfigDataset.getFailureMessage() + ' ' + e.getMessage();
			 log.warn(msg, e);
			 return false;
		  } finally {
					try { if (stmt != null) stmt.close(); } catch (Exception e) {
						log.error(JDBC_STATEMENT_CLOSE_LOGMSG + e.getMessage(), e);					
					} 
		  }
		return true;
	}


	
	
	/**
	 * 
	 * Create the config dataset that the code generation writes its entries to.
	 * 
	 */
	 public void createConfigDataset () {
	    Logger clog = this.userDisplayedLog;	 
		clog.info(CodeGenSteps.cgCreateConfigDataset.getMessage(configDatasetName) );
			
		String sql = " create table %s " +
					 "  (  NAME char(128) , " +
					 "  TEXT_VALUE char(256),    " +
					 " NUMERIC_VALUE num,  " +
					 " VALUE_TYPE char(100) , " +
					 "  LIBNAME char(8) ,   " +
					 "  DATASET_OR_FILE char(1024) , " +
					 " DIR_PATH char (1024) )  " ;
		// Only the dataset name is substituted; it goes straight into the SQL text and is not
		// bound as a parameter.
		sql = String.format(sql, configDatasetName);
		
		Statement stmt = null;
		try {
			stmt = sasJDBCConnection.createStatement(); 
			JdbcHelper.submitUpdate(stmt, sql);  
			clog.trace( CodeGenSteps.cgCreateConfigDataset.getSuccessMessage(true, configDatasetName) ); 
		} catch (Exception e) 
		  { 
		  	String msg = "\n\nConfig create failed. " + e.getMessage() + " sql="+ sql;
		  	Logger log  = Logger.getLogger(this.getClass());
		  	log.error(msg, e);
		  	clog.error(CodeGenSteps.cgCreateConfigDataset.getFailureMessage(configDatasetName) + '\n' + msg + '\n' + e.getMessage(), e);
		  }  finally
			  {  
			  	try { if (stmt != null) stmt.close(); } catch (Exception w) {
					Logger log  = Logger.getLogger(this.getClass());
			  		log.error(JDBC_STATEMENT_CLOSE_LOGMSG + w.getMessage(), w);
			  		} 
			  } 
		}
 }
