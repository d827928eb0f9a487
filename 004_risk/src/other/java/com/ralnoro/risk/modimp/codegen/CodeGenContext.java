package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.util.CGFormatter;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntityWriter;
import com.ralnoro.risk.modimp.services.DirectoryService;
import com.ralnoro.risk.modimp.services.InventoryAdapterService;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * 
 * <code>CodeGenContext</code> contains a number of objects that support all
 * phases of the code generation process.
 * 
 */
public class CodeGenContext {
	/**
	 * Every collaborator starts as null and stays null until its setter is called; the getters do
	 * no checking, so callers must cope with a missing service.
	 */
	private WorkspaceServiceInterface workspaceServiceInterface = null;
	private DirectoryService directoryService = null;
	private InventoryAdapterService inventoryServiceAdapter = null;
	/**
	 * The connection is only held here, never opened, committed or closed by this class; whoever
	 * sets it keeps ownership of its lifecycle and transaction state.
	 */
	private Connection sasJDBCConnection = null;
	private ConfigEntityWriter configEntityWriter;
	private CGFormatter sasCommentFormatter = null; 
	private Logger userDisplayableLog = null;


	/**
	 * Return a JDBC connection object that can execute SAS SQL.
	 * 
	 * @return SAS-backed JDBC connection.
	 */
	public Connection getSASJDBCConnection() {
		return sasJDBCConnection;
	}

	/**
	 * Set a JDBC connection. If the connection will be shared with multiple calls, it should
	 * be committed or roll-backed before it is supplied to the generators.
	 * @param sasJDBCConnection takes in a JDBC connection object that can execute SAS SQL.
	 */
	public void setSASJDBCConnection(Connection sasJDBCConnection) {
		this.sasJDBCConnection = sasJDBCConnection;
	}

	public void setConfigEntityWriter(ConfigEntityWriter configEntityWriter) {
		this.configEntityWriter = configEntityWriter;
	}

	public ConfigEntityWriter getConfigEntityWriter() {
		return configEntityWriter;
	}

	/**
	 * Get a CGFormatter object suitable for creating SAS-based comment lines.
	 * 
	 * @return CGFormatter object.
	 */
	public CGFormatter getSASCommentFormatter() {
		// The formatter is created on first request and kept, so every caller shares the same
		// instance until it is replaced through the setter.
		if (sasCommentFormatter == null) sasCommentFormatter = new CGFormatter();
		return sasCommentFormatter;
	}

	/**
	 * The user can set the comment formatter. If other parts of the code require this, they can set
	 * it as well.
	 * @param sasCommentFormatter new sas comment formatter.
	 */
	public void setSASCommentFormatter(CGFormatter sasCommentFormatter) {
		// Passing null here does not disable formatting; the next get call creates a fresh default
		// formatter.
		this.sasCommentFormatter = sasCommentFormatter;
	}

	/**
	 * Get the user displayable log. This may be null if one is not specified.
	 * 
	 * @return user displayable log or null.
	 */
	public Logger getUserDisplayableLog() {
		// Callers must check for null before logging, since no default logger is ever created.
		return userDisplayableLog;
	}

	public void setUserDisplayableLog(Logger userDisplayableLog) {
		this.userDisplayableLog = userDisplayableLog;
	}

	/**
	 * Access the WorkspaceServiceInterface.
	 * 
	 * @return WorkspaceServiceInterface.
	 */
	public WorkspaceServiceInterface getWorkspaceServiceInterface() {
		return workspaceServiceInterface;
	}

	/**
	 * The user can set the WorkspaceServiceInterface.
	 * 
	 * @param workspaceServiceInterface
	 */
	public void setWorkspaceServiceInterface(
			WorkspaceServiceInterface workspaceServiceInterface) {
		this.workspaceServiceInterface = workspaceServiceInterface;
	}

	/**
	 * Retrieve a DirectoryService object to resolve SAS library references.
	 * 
	 * @return DirectoryService object
	 */
	public DirectoryService getDirectoryService() {
		return directoryService;
	}

	/**
	 * The user can set the DirectoryService object to resolve SAS library
	 * references.
	 * 
	 * @param directoryService
	 */
	public void setDirectoryService(DirectoryService directoryService) {
		this.directoryService = directoryService;
	}

	/**
	 * Obtain an inventory service adapter that can be used to query inventory info.
	 * 
	 * @return inventory service adapter.
	 */
	public InventoryAdapterService getInventoryServiceAdapter() {
		return inventoryServiceAdapter;
	}

	/**
	 * The user can supply an inventory adapter object for inventory access.
	 * @param inventoryServiceAdapter inventory adapter.
	 */
	public void setInventoryServiceAdapter(
			InventoryAdapterService inventoryServiceAdapter) {
		this.inventoryServiceAdapter = inventoryServiceAdapter;
	}

}
