/*
 * Opens a workspace connection for a named server context. It searches the session user's
 * repository for ServerContext objects whose Name matches, takes the first logical server carrying
 * a fixed class identifier, and asks the injected workspace factory for a workspace by that
 * server's name. connect uses the delegate without a null check, so setDelegate must be called
 * first. When no matching context yields such a server, connect fails with
 * UnavailableResourceException.
 */
package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.UnavailableResourceException;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.mva.MvaConnectionFactory;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceFactoryServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.util.List;

import org.apache.log4j.Logger;

public class DefaultMvaConnectionFactory implements
		MvaConnectionFactory<WorkspaceServiceInterface> {

	/**
	 * Attribute name the repository filter compares with serverContextName.
	 */
	private static final String NAME_FIELD = "Name";
	private WorkspaceFactoryServiceInterface _delegate;
	private Logger log = Logger.getLogger(DefaultMvaConnectionFactory.class);

	public WorkspaceServiceInterface connect(RiskSession session,
			String serverContextName) throws Exception {
		LogicalServerInterface logicalServer = getLogicalServerFromContext(
				session, serverContextName);

		String logicalServerName = logicalServer.getName();

		if (log.isDebugEnabled()) {
			log.debug("Connecting to " + logicalServerName);
		}
		// The workspace is requested by the logical server's name, not by the context name passed
		// in.
		return _delegate.newWorkspaceByLogicalName(logicalServerName);
	}

	private LogicalServerInterface getLogicalServerFromContext(
			RiskSession session, String serverContextName) throws Exception {
		UserContextInterface uci = FoundationHelper.getUserContext(session);

		IdentityInterface person = uci.getPerson();

		// The repository searched is the one that owns the session user's identity record.
		RepositoryInterface repository = person.getRepository();

		Filter filter = new Filter();
		FilterComponent fc1 = new FilterComponent(NAME_FIELD,
				0, serverContextName);
		filter.setFilterComponent(fc1);

		// Together with the name component, this narrows the search to ServerContext objects; the
		// operator 0 above is passed through as is.
		filter.setType("ServerContext");

		List serverContexts = repository.search(filter);

		// Search results and server lists are untyped, so each entry is type-checked and skipped
		// if it does not match. Contexts are scanned in search order, and the first qualifying
		// server wins.
		for (Object svrCtx : serverContexts) {
			if (svrCtx instanceof ServerContextInterface) {
				ServerContextInterface serverContext = (ServerContextInterface) svrCtx;
				List servers = serverContext.getServers();

				String currClassId = null;
				// examine servers searching for LogicalServer
				for (Object svr : servers) {
					// peek at class id and use if Logical Server Class
					if (svr instanceof LogicalServerInterface) {
						LogicalServerInterface logicalServer = (LogicalServerInterface) svr;
						currClassId = logicalServer.getClassIdentifier();
						// Compared case-insensitively, so a null class identifier never matches.
						if ("440196d4-90f0-11d0-9f41-00a024bb830c"
								.equalsIgnoreCase(currClassId)) {
							return logicalServer;
						}
					}
				}
			}
		}
		// Reached both on an empty search result and when no found context holds a logical server
		// with this identifier.
		throw new UnavailableResourceException(
				"No server context was associated with this application");
	}

	public void setDelegate(WorkspaceFactoryServiceInterface delegate) {
		this._delegate = delegate;
	}
}
