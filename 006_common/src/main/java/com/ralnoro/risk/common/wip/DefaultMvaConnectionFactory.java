package com.ralnoro.risk.common.wip;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.UnavailableResourceException;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.mva.MvaConnectionFactory;
import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceFactoryServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A simple implementation of the MvaConnectionFactory.  This implementation
 * will connect to the workspace service using the {@link WorkspaceFactoryServiceInterface}
 * and uses the serverContextName to get/find the logical server name.  The logical
 * server name is used in the factory call to create the workspace service.
 *
 */
public class DefaultMvaConnectionFactory  implements MvaConnectionFactory<WorkspaceServiceInterface> {

    /**
     * Attribute name matched by the filter component that selects the server context by its name.
     */
    private static final String NAME_FIELD = "Name";

    private WorkspaceFactoryServiceInterface _delegate;

    private Logger log = Logger.getLogger(DefaultMvaConnectionFactory.class );


	public DefaultMvaConnectionFactory() {
	}

	/*
     * Implementation of MvaConnectionFactory.connect.
	 */
    public  WorkspaceServiceInterface connect (RiskSession session, String serverContextName ) throws Exception  {

        // The user name is appended only for log text; any failure reading it is swallowed so
        // logging can never stop the connect.
        String riskSessionTxt = Objects.whoAreYou(session);
        String uid = "";
        try {
            uid = session.getUser().getName();
            riskSessionTxt = riskSessionTxt.trim() + '(' + uid + ')';
        }catch ( Exception e ) {

        }
        // The suffix grows as the lookup proceeds, so an error log shows how far resolution got
        // before failing.
        String suffix = "(context="+serverContextName+')';
        WorkspaceServiceInterface wsi = null;
        try {

            if (log.isTraceEnabled()) {
                log.trace( riskSessionTxt + " connect to workspace invoked by:    " + Objects.getTrace());
            }

            // Throws UnavailableResourceException when no matching logical server is found, which
            // the catch below logs and rethrows.
            LogicalServerInterface logicalServer  = getLogicalServerFromContext(session, serverContextName);
            String logicalServerName = logicalServer.getName();
            suffix += "(logical="+logicalServerName+")";

            long startMillis = System.currentTimeMillis();
            // The delegate must be injected through setDelegate first; while it is null this line
            // throws and is reported as a connection failure.
            wsi = _delegate.newWorkspaceByLogicalName(logicalServerName);
            long endMillis = System.currentTimeMillis();
            String wid = "";
            try {
                // The workspace id is used only for the debug line; failure to read it leaves the
                // id empty rather than failing the connect.
                wid = wsi.getInfo().getID();
            }catch (Exception e) {

            }
            log.debug( riskSessionTxt + " connect to workspace server took="+(endMillis - startMillis) + " ms  for connection="+wid+ " " + suffix);

            return wsi;
        } catch (Exception e) {
            // The original exception is rethrown unchanged after logging, so callers see the same
            // type.
            log.error( riskSessionTxt + " failed to create workspace server connection." + suffix  + " " + e.getMessage(), e);
            throw e;
        }
    }




    /**
     * Returns the logical server based on the server context and user context.
     *
     * @param session
     * @param serverContextName
     *            The name of the server context name.
     * @return the logical server.
     * @throws Exception
     */
    private LogicalServerInterface getLogicalServerFromContext(
            RiskSession session, String serverContextName) throws Exception
    {
        // login to metadata and locate server context
        UserContextInterface uci = FoundationHelper.getUserContext(session);
        // Searches run in the repository of the user's own identity, so results follow that user's
        // metadata view.
        IdentityInterface person  = uci.getPerson();
        RepositoryInterface repository = person.getRepository();

        Filter filter = new Filter();
        FilterComponent fc1 = new FilterComponent(NAME_FIELD,
                0, serverContextName);

        filter.setFilterComponent(fc1);
        filter.setType("ServerContext");
        // May return several contexts; they are scanned in returned order and the first qualifying
        // logical server wins.
        List serverContexts = repository.search(filter);

        // iterate over server contexts returned
        Iterator ctxIter = serverContexts.iterator();
        while (ctxIter.hasNext()) {
            Object svrCtx = ctxIter.next();
            // Entries of other types are skipped, not treated as errors.
            if (svrCtx instanceof ServerContextInterface) {

                ServerContextInterface serverContext = (ServerContextInterface) svrCtx;
                // Get a list of the logical servers from this context.

                List servers = serverContext.getServers();
                Iterator srvIter = servers.iterator();

                // iterate over servers returned
                while (srvIter.hasNext()) {
                    Object svr = srvIter.next();
                    if (svr instanceof LogicalServerInterface) {
                        LogicalServerInterface logicalServer = (LogicalServerInterface) svr;

                        String currClassId = logicalServer
                                .getClassIdentifier();

                        // Only a logical server whose class identifier equals this value, ignoring
                        // case, is returned; all others are passed over.
                        if ("440196d4-90f0-11d0-9f41-00a024bb830c"
                                .equalsIgnoreCase(currClassId)) {
                            // return this server as the serverContext has been
                            // located.
                            return logicalServer;
                        }
                    }
                }
            }
        }
        // Reached when the search is empty or no context holds a server with the required class
        // identifier.
        throw new UnavailableResourceException("No server context was associated with this application");

    }

    /**
     *DI setter for the delegate workspace factory. 
     */
	public void setDelegate(WorkspaceFactoryServiceInterface delegate) {
		this._delegate = delegate;
	}
    
    
    
}
