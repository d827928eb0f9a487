package com.ralnoro.risk.modimp.domain;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.TrustedUserSessionFactory;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * <p>
 * Factory for both returning a runtime user session, and populating the current thread with it.
 * </p>
 */
public class ModImpSessionFactory {

    /** Logger. */
    private static final Logger logger = Logger.getLogger(ModImpSessionFactory.class);

    /** creates trusted sessions */
    private TrustedUserSessionFactory trustedUserSessionFactory;

    /** provides the security context (user name and authorities) */
    private SecurityContext securityContext;

    /**
     * The user the trusted session is created for. It must be set before createSession is called.
     */
    private String sessionUserId;

    public ModImpSessionFactory(TrustedUserSessionFactory trustedUserSessionFactory, SecurityContext securityContext) {
        this.trustedUserSessionFactory = trustedUserSessionFactory;
        this.securityContext = securityContext;
    }

    public void setSessionUserId(String sessionUserId) {
        this.sessionUserId = sessionUserId;
    }

    /**
     * Binds a trusted session and the stored security context to the calling thread. Call
     * destroyCurrentSession on the same thread when done, since both are kept in thread-bound
     * holders.
     */
    public void createSession(String requesterName) {
        try {
            // create a trusted session (we have no knowledge of user credentials)
            // and set the session so that RiskSessionHolder.getSession() will
            // return a valid session.
            RiskSession createSession = trustedUserSessionFactory.createSession(sessionUserId, Locale.getDefault());
            RiskSessionHolder.setSession(createSession);
            logger.info(String.format("Created and set session for %s", requesterName));

            // Now set the security context, such that security has somebody to validate against.
            securityContext.getAuthentication();
            // Installs the same context instance that was passed in, so every thread using this
            // factory shares it.
            SecurityContextHolder.setContext(securityContext);
            logger.debug(String.format("Set security context for %s", requesterName));

        } catch (Exception ee) {
            // Any failure is wrapped in an unchecked exception; a session set before the failure
            // stays bound to the thread.
            throw new RuntimeException(ee);
        }
    }

    public void destroyCurrentSession() {
        logger.info(String.format("Destroying session for current thread"));
        // clear current session
        SecurityContextHolder.clearContext();
        // This throws if no session was created on this thread, because getSession would return
        // nothing to destroy.
        RiskSessionHolder.getSession().destroy();
        RiskSessionHolder.setSession(null);
    }

}
