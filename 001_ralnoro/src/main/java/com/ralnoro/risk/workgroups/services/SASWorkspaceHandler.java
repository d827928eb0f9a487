/*
 * Opens a workspace server connection for the current risk session through the Spring bean
 * configuredMvaConnectionFactory; the application context comes from setApplicationContext.
 * getWorkspace simply delegates to createSASWorkspace. A missing session raises
 * NullPointerException, and a destroyed cached session raises a plain Exception. A missing OS
 * identity or any other failure is logged as a warning and yields null, which callers must handle.
 */
package com.ralnoro.risk.workgroups.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.mva.ConfiguredMvaConnectionFactory;
import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.svcs.authentication.client.MissingIdentityForDomainException;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.ObjectDoesntExistException;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Handles the workspace server interactions via the user.
 */
public class SASWorkspaceHandler {

    static final Log log = LogFactory.getLog(SASWorkspaceHandler.class);

    /**
     * Must be injected before createSASWorkspace runs; if it is null, the resulting
     * NullPointerException is caught by the general handler and null is returned.
     */
    private ApplicationContext _appCtxt;

    public WorkspaceServiceInterface getWorkspace() throws Exception {
        return createSASWorkspace();
    }

    public WorkspaceServiceInterface createSASWorkspace() throws Exception {

        RiskSession session = RiskSessionHolder.getSession();
        if (session == null) {
            NullPointerException npe = new NullPointerException();
            log.error(Objects.whoAreYou(session) + "Retrieval of SASWorkspace "
                    + "failed.  The risk session is null.  The SAS Workspace session "
                    + "cannot be created with a null session. " + npe);
            throw npe;
        }
        // Unknown is logged when the session has no user; the name appears only in the warning
        // messages.
        String userName = (session.getUser() == null) ? "Unknown" : session.getUser().getName();

        try {
            // Raw cast; the factory bean is looked up on every call rather than held in a field.
            ConfiguredMvaConnectionFactory<WorkspaceServiceInterface> mvaConnectionFactory =
                    (ConfiguredMvaConnectionFactory) getApplicationContext()
                            .getBean("configuredMvaConnectionFactory");

            return mvaConnectionFactory.connect(session);

        } catch (ObjectDoesntExistException e) {
            log.error(Objects.whoAreYou(session) + "Retrieval of SASWorkspace failed.  "
                    + "You are trying to retrieve a connection on a cached "
                    + " SAS Workspace session that has been destroyed.   "
                    + "Message Details: " + e.getClass().getSimpleName() + " : "
                    + e.getMessage(), e);
            // The new exception carries only a message; the ObjectDoesntExistException is logged
            // above but not attached as its cause.
            throw new Exception("The SAS Workspace connection in no longer valid.");
        } catch (MissingIdentityForDomainException e) {
            // Credentials are not set for the OS identity so no connection is returned.

            log.warn(Objects.whoAreYou(session) + "The user " + userName
                    + " does not have workspace server OS access, all "
                    + "paths will be inaccessible.  Message Details: "
                    + e.getClass().getSimpleName() + " : " + e.getMessage());
        } catch (Exception e) {
            // Covers every other failure, including a failed bean lookup, so these errors do not
            // propagate.
            log.warn(Objects.whoAreYou(session) + "The user " + userName
                    + " does not have workspace server OS access, all "
                    + "paths will be inaccessible. Message Details: "
                    + e.getClass().getSimpleName() + " : " + e.getMessage(), e);
        }
        // Reached only after the identity or general catch blocks, because a successful connect
        // returns inside the try.
        return null;
    }

    public ApplicationContext getApplicationContext() {
        return _appCtxt;
    }

    @Autowired
    public void setApplicationContext(ApplicationContext ctxt) {
        _appCtxt = ctxt;
    }

}
