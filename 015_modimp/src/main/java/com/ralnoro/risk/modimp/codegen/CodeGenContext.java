/*
 * Bundles the services, JDBC connection, formatter and log that the code generators share, so one
 * object can be handed to each generator instead of many arguments. Every field starts null or
 * unset and is filled through its setter, and the getters return whatever was set, so a caller
 * must set a service before a generator asks for it. Only the comment formatter is created on
 * demand.
 */
package com.ralnoro.risk.modimp.codegen;


import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.codegen.util.CGFormatter;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntityWriter;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class CodeGenContext {

    private WorkspaceServiceInterface workspaceServiceInterface = null;
    private DirectoryService directoryService = null;
    private MipModelService inventoryService = null;
    /**
     * Holds the connection as it was given; nothing here opens or closes it, so its lifetime
     * belongs to whoever calls the setter.
     */
    private java.sql.Connection sasJDBCConnection = null;
    private ConfigEntityWriter configEntityWriter;
    private CGFormatter sasCommentFormatter = null;
    /**
     * A log4j logger for messages meant for users; it stays null until it is set, so callers must
     * check it before logging.
     */
    private org.apache.log4j.Logger userDisplayableLog = null;

    public Connection getSASJDBCConnection() {
        return sasJDBCConnection;
    }

    public void setSASJDBCConnection(Connection con) {
        this.sasJDBCConnection = con;
    }

    public void setConfigEntityWriter(ConfigEntityWriter configEntityWriter) {
        this.configEntityWriter = configEntityWriter;
    }

    public ConfigEntityWriter getConfigEntityWriter() {
        return configEntityWriter;
    }

    public CGFormatter getSASCommentFormatter() {
        // Builds a default formatter on first use, so this getter never returns null; setting null
        // through the setter makes the next call build a fresh one.
        if (sasCommentFormatter == null) {
            sasCommentFormatter = new CGFormatter();
        }
        return sasCommentFormatter;
    }

    public void setSASCommentFormatter(CGFormatter sasCommentFormatter) {
        this.sasCommentFormatter = sasCommentFormatter;
    }

    public org.apache.log4j.Logger getUserDisplayableLog() {
        return userDisplayableLog;
    }

    public void setUserDisplayableLog(org.apache.log4j.Logger userDisplayableLog) {
        this.userDisplayableLog = userDisplayableLog;
    }

    public WorkspaceServiceInterface getWorkspaceServiceInterface() {
        return workspaceServiceInterface;
    }

    public void setWorkspaceServiceInterface(WorkspaceServiceInterface workspaceServiceInterface) {
        this.workspaceServiceInterface = workspaceServiceInterface;
    }

    public DirectoryService getDirectoryService() {
        return directoryService;
    }

    public void setDirectoryService(DirectoryService directoryService) {
        this.directoryService = directoryService;
    }

    public MipModelService getInventoryService() {
        return inventoryService;
    }

    public void setInventoryService(MipModelService inventoryService) {
        this.inventoryService = inventoryService;
    }

    /** The work groups, for the code that the generators write for the work group's folders. */
    private WorkGroupService workGroupService;

    public WorkGroupService getWorkGroupService() {
        return workGroupService;
    }

    public void setWorkGroupService(WorkGroupService workGroupService) {
        this.workGroupService = workGroupService;
    }
}
