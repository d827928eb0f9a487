/*
 * Wraps a server workspace handle together with a non-cached MVA JDBC data source built over it,
 * and records a connection number and the time of acquisition. close() drops the data source and
 * factory and destroys the workspace, logging how long it was held or the failure. It then asks
 * the owning workspace service to remove this connection number from its outstanding set and log
 * what remains. After close() the getters return null, and getLsi fails on the null workspace.
 */
package com.ralnoro.stress.rest.services.workspace;

import com.ralnoro.risk.common.data.JdbcConnectionFactory;
import com.ralnoro.stress.rest.services.IWorkspaceService;
import com.ralnoro.stress.rest.services.WorkspaceService;
import com.ralnoro.stress.util.MvaJdbcDataSourceNonCached;
import com.ralnoro.svcs.workspace.client.LanguageServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import javax.sql.DataSource;

/**
 * Wrapper class for SAS MVA connection objects.
 *
 * A workspace is opened once, and then closed when its user is done with it.
 */
public class SasConnection {
    /** Server connection object */
    private WorkspaceServiceInterface workspace;
    /** Factory used to get SAS datasources. */
    private JdbcConnectionFactory<WorkspaceServiceInterface> jdbcConnFactory;
    /** Datasource for MVA connections to SAS. */
    private DataSource sasJdbcDataSource;

    /**
     * Key under which the workspace service tracks this connection; close() passes it back for
     * removal and uses it in log messages.
     */
    private int connectionNum;

    private IWorkspaceService workspaceService;

    /**
     * Milliseconds at construction; close() subtracts it from the current time to log how long the
     * workspace was in use.
     */
    private long acquiredWhen;

    public SasConnection(
            WorkspaceServiceInterface workspace,
            JdbcConnectionFactory<WorkspaceServiceInterface> jdbcConnFactory,
            int connectionNum,
            IWorkspaceService wss) {

        this.workspace = workspace;
        this.jdbcConnFactory = jdbcConnFactory;
        // The data source is built at once from the same workspace and factory, so it is only
        // usable while that workspace is alive.
        this.sasJdbcDataSource =
                new MvaJdbcDataSourceNonCached(workspace, this.jdbcConnFactory);
        this.connectionNum = connectionNum;
        this.workspaceService = wss;
        this.acquiredWhen = System.currentTimeMillis();
    }

    /*
     * Getters
     */
    public WorkspaceServiceInterface getWorkspace() {
        return workspace;
    }
    public LanguageServiceInterface getLsi() throws Exception {
        return workspace.getLanguageService(null);
    }
    public JdbcConnectionFactory<WorkspaceServiceInterface> getJdbcConnFactory() {
        return jdbcConnFactory;
    }
    public DataSource getSasJdbcDataSource() {
        return sasJdbcDataSource;
    }


    /**
     * Clean up the workspace object and also release the datasource.
     */
    public void close() {

        sasJdbcDataSource = null;
        jdbcConnFactory = null;
        try {
            // A failure here is caught and logged so that the deregistration below still happens.
            workspace.destroy();
        WorkspaceService.logger.debug("Destroyed workspace " + connectionNum +
                ".  Used for " + (System.currentTimeMillis() - acquiredWhen) + "ms");
        } catch (Exception e) {
            WorkspaceService.logger.error("Exception destroying workspace " +
                    connectionNum, e);
        }

        workspaceService.removeFromOutstandingWorkspaces(connectionNum);
        workspaceService.logOutstandingConnections();
        workspace = null;

    }
}
