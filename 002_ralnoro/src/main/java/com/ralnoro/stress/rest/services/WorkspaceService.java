/*
 * Hands out SAS workspace connections in two ways. getNewSasConnection opens a fresh workspace on
 * each call, gives it a sequence number and records who uses it in a map until
 * removeFromOutstandingWorkspaces drops that number. getSessionCachedWorkspace and
 * getSessionCachedJdbcConnection go through the session-cached factories instead and are not
 * tracked. The counter and the map are touched only under this object's monitor.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.data.JdbcConnectionFactory;
import com.ralnoro.risk.common.mva.ConfiguredMvaConnectionFactory;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.stress.rest.services.workspace.SasConnection;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of {@link IWorkspaceService}
 */
public class WorkspaceService extends BaseService implements IWorkspaceService {

    /** The logger */
    public static final Log logger = LogFactory.getLog(WorkspaceService.class);

    private SessionCachedMvaConnectionFactory cachedWorkspaceFactory;

    private SessionCachedJdbcConnectionFactory cachedJdbcConnFactory;

    private ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> workspaceFactory;

    private JdbcConnectionFactory<WorkspaceServiceInterface> jdbcConnFactory;

    /**
     * Numbers start at 1 and only increase, so a number is not reused while this instance lives.
     */
    private int nextNum = 1;

    /**
     * A TreeMap keeps the logged list in ascending workspace-number order.
     */
    private TreeMap<Integer, String> outstandingWorkspaces = new TreeMap<Integer, String>();
    
	/** Reference to this instance */
	public static IWorkspaceService workspaceService; 

    /**
     * Constructor
     *
     * @param cachedWorkspaceFactory the factory that returns {@link WorkspaceServiceInterface} instances that may be cached in a session
     * @param cachedJdbcConnFactory the factory that returns JDBC connections that may be cached in a session
     * @param workspaceFactory the factory that returns {@link WorkspaceServiceInterface} instances with a new session / workspace
     * @param jdbcConnFactory the factory that returns non-cached JDBC connections
     */
    public WorkspaceService(SessionCachedMvaConnectionFactory cachedWorkspaceFactory,
            SessionCachedJdbcConnectionFactory cachedJdbcConnFactory, 
            ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> workspaceFactory,
            JdbcConnectionFactory<WorkspaceServiceInterface> jdbcConnFactory) {

        this.cachedWorkspaceFactory = cachedWorkspaceFactory;
        this.cachedJdbcConnFactory = cachedJdbcConnFactory;
        this.workspaceFactory = workspaceFactory;
        this.jdbcConnFactory = jdbcConnFactory;
        // The static handle holds the most recently constructed instance.
        workspaceService = this;
    }

    /** {@inheritDoc} */
    @Override
	public SasConnection getNewSasConnection(String usedBy) throws Exception {

        logger.trace("Attempting to get a new workspace");

        // The connect call runs outside the lock, so a slow connect does not block other threads
        // from numbering or removing workspaces.
        WorkspaceServiceInterface workspace =
                workspaceFactory.connect(RiskSessionHolder.getSession());

        int num = 0;

        synchronized (this) {
            // Incrementing and recording happen in one synchronized block, so two threads never
            // get the same number.
            num = nextNum++;
            outstandingWorkspaces.put(num, usedBy);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Got new workspace # " + num + ": " + usedBy);
            // The synchronized log method reacquires the same monitor, which Java allows
            // reentrantly.
            logOutstandingConnections();
        }

        // The returned connection carries its number and this service;
        // removeFromOutstandingWorkspaces takes that number to drop the entry.
        return new SasConnection(workspace, jdbcConnFactory, num, this);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void logOutstandingConnections() {
        StringBuilder sb = new StringBuilder("Outstanding connections: ");
        // The map is read under the same monitor that guards puts and removes.
        for (Integer wsNum : outstandingWorkspaces.keySet()) {
            sb.append("\n" + wsNum + "=" + outstandingWorkspaces.get(wsNum));
        }

        logger.debug(sb.toString());
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void removeFromOutstandingWorkspaces(int workspaceNum) {
        // The int is autoboxed to match the Integer keys; an unknown number leaves the map
        // unchanged.
        outstandingWorkspaces.remove(workspaceNum);
    }

	/** {@inheritDoc} */
    @Override
	public WorkspaceServiceInterface getSessionCachedWorkspace()
			throws Exception {

		return cachedWorkspaceFactory.connect(RiskSessionHolder.getSession());
	}

	/** {@inheritDoc} */
    @Override
	public Connection getSessionCachedJdbcConnection() throws Exception {

		// The JDBC connection is built on the session-cached workspace, with null passed as the
		// factory's second argument.
		return cachedJdbcConnFactory.connect(getSessionCachedWorkspace(), null);
	}
}
